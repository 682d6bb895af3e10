/*
 * Compares two DOM elements for structural equality: namespace URI, qualified node name,
 * attributes in both directions, text of leaf elements and, recursively, child elements in any
 * order. equals drives the recursion and leaves the per-element checks to equalsElement, which
 * combines the helper methods below.
 */
package com.melnerio.offcard.util;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlUtil {
    public XmlUtil() {
    }

    /**
     * Returns true when both elements pass equalsElement and their children can be paired
     * one-to-one into equal pairs. Pairing is greedy: each child of the first element takes the
     * first still-unmatched equal child of the second, so children A,B and B,A compare equal.
     */
    public static boolean equals(Element elementOne, Element elementTwo) {
        if (!equalsElement(elementOne, elementTwo)) {
            return false;
        }
        Element[] childrenOne = Util.Dom.getChildElements(elementOne);
        Element[] childrenTwo = Util.Dom.getChildElements(elementTwo);

        // Child lists of different sizes can never pair up, so this ends the comparison before the
        // nested matching loop.
        if (childrenOne.length != childrenTwo.length) {
            return false;
        }
        boolean found;
        // Matching is one-to-one: each child of the second element is matched by at most one
        // child of the first.
        boolean[] matched = new boolean[childrenTwo.length];
        for (int i = 0; i < childrenOne.length; i++) {
            found = false;
            for (int j = 0; j < childrenTwo.length; j++) {
                if (matched[j])
                    continue;
                found = equals(childrenOne[i], childrenTwo[j]);
                if (found) {
                    matched[j] = true;
                    break;
                }
            }
            // A child of the first element with no equal partner makes the whole comparison fail
            // at once.
            if (!found) {
                return false;
            }
        }
        // nodes are equal
        return true;
    }

    /**
     * True when both namespace URIs are null, or both are non-null and equal; a null on only one
     * side counts as unequal.
     */
    static boolean equalsNamespace(Element elementOne, Element elementTwo) {
        String namespaceOne = elementOne.getNamespaceURI();
        String namespaceTwo = elementTwo.getNamespaceURI();
        if (namespaceOne == null && namespaceTwo == null) {
            return true;
        } else {
            if (namespaceOne != null && namespaceTwo == null) {
                return false;
            }
            if (namespaceOne == null && namespaceTwo != null) {
                return false;
            }
            if (namespaceOne.equals(namespaceTwo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks one direction only: each attribute of elementOne must exist in elementTwo under the
     * same namespace URI and local name with an identical value. equalsElement calls it both ways,
     * so an extra attribute on either side is caught.
     */
    static boolean equalsAttributes(Element elementOne, Element elementTwo) {
        String namespaceOne = elementOne.getNamespaceURI();

        NamedNodeMap attributesOne = elementOne.getAttributes();
        NamedNodeMap attributesTwo = elementTwo.getAttributes();

        for (int i = 0; i < attributesOne.getLength(); i++) {
            Node oneNode = attributesOne.item(i);
            String namespaceTwo = oneNode.getNamespaceURI();
            // An attribute whose value equals the element's namespace URI is not looked up; when
            // the element has no namespace, every attribute is checked.
            if (namespaceOne == null || !namespaceOne.equals(oneNode.getNodeValue())) {
                Node twoNode = attributesTwo.getNamedItemNS(namespaceTwo, oneNode.getLocalName());
                if (twoNode == null) {
                    return false;
                }
                if (!twoNode.getNodeValue().equals(oneNode.getNodeValue())) {
                    return false;
                }
            }
        }

        // attributes are equal
        return true;
    }

    static boolean equalsElement(Element elementOne, Element elementTwo) {
        // check name space
        if (!equalsNamespace(elementOne, elementTwo)) {
            return false;
        }
        // check node names
        if (!equalsElementName(elementOne, elementTwo)) {
            return false;
        }
        // only check node values if there are not child elements
        if (!hasChildElement(elementOne)) {
            if (!equalsElementValue(elementOne, elementTwo)) {
                return false;
            }
        }

        // check attributes
        return equalsAttributes(elementOne, elementTwo) && equalsAttributes(elementTwo, elementOne);
    }

    static boolean equalsElementName(Element elementOne, Element elementTwo) {
        if (elementOne.getNodeName().equals(elementTwo.getNodeName())) {
            return true;
        }
        return false;
    }

    static boolean equalsElementValue(Element elementOne, Element elementTwo) {
        if (elementOne.getTextContent().equals(elementTwo.getTextContent())) {
            return true;
        }
        return false;
    }

    static boolean hasChildElement(Element element) {
        // if there is a child element a comparison of values with another elements are not allowed
        Element[] children = Util.Dom.getChildElements(element);
        if (children.length > 0) {
            return true;
        }
        return false;
    }

}
