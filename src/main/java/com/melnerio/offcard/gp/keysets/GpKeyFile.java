/*
 * Reads an XML key file from a path and builds a GpKeyRepository from its root element, so the
 * file exposes only the key sets that repository parsed; GpKeyRepository.add then appends them to
 * another repository.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlLoadException;

import org.w3c.dom.Document;

/**
 * A key file: an XML document whose root is a KeyRepository element in the key file namespace
 * (see GpKeyRepository), holding key set elements such as
 * <pre>
 * &lt;KeyRepository xmlns="http://www.gi-de.com/offcard/gpkeyfile/1.0"&gt;
 *   &lt;GpSecureChannelKeySet Version="FF"&gt;
 *     &lt;SecureChannelEncKey&gt;&lt;DesEdeKey&gt;40 41 .. 4F&lt;/DesEdeKey&gt;&lt;/SecureChannelEncKey&gt; ...
 * </pre>
 */
public class GpKeyFile {

    private GpKeyRepository _content;

    /**
     * Loads the key file.
     *
     * @throws XmlLoadException if the file cannot be read or holds something else than key sets
     */
    public GpKeyFile(String path) throws XmlLoadException {
        Document document = Util.Dom.loadDocument(path);
        // The root's children become key sets; GpKeyRepository.loadXml does not check the root
        // element's own name.
        _content = new GpKeyRepository(document.getDocumentElement());
    }

    public IGpKeySet[] getKeySets() {
        return _content.getKeySets();
    }
}
