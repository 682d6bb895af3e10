/*
 * A log entry for a response APDU. Storage and XML loading come from ApduLogElement; this class
 * fixes the saved element name to "ResponseApdu" and the display label to "<- Response".
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

public class ResponseApduLogElement extends ApduLogElement {

    public interface Xml {

        public static final String ResponseApduElementName = "ResponseApdu";

    }

    public ResponseApduLogElement(Bytes responseApdu, TaskLogElement parent) {
        super(responseApdu, parent);
    }

    public ResponseApduLogElement(Element node) throws XmlLoadException {
        super(node);
    }

    @Override
    public Element saveXml(Element node, String namespace, String prefix, String tagName)
            throws XmlSaveException {
        // The caller's tagName is ignored; the element is always saved as ResponseApdu.
        return super.saveXml(node, namespace, prefix, Xml.ResponseApduElementName);
    }

    @Override
    public String toString(int maxTextLen, boolean filter) {
        // The filter flag is not used; only the label and maxTextLen reach the base class.
        return super.toString("<- Response", maxTextLen);
    }
}
