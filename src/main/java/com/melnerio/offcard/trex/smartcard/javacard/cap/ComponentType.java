/*
 * Maps each component to its one-byte tag and to the name of its entry in a CAP file. Component
 * uses the tag to pick a subclass, and typeOf(String) maps entry names back to types.
 */
package com.melnerio.offcard.trex.smartcard.javacard.cap;

/**
 * The component types of CAP files, declared in the order in which they are loaded onto a card.
 */
public enum ComponentType {
    /**
     * Ordinal order is the declared load order, not tag order: IMPORT (4) comes before APPLET (3).
     */
    HEADER(1, "Header.cap"),
    DIRECTORY(2, "Directory.cap"),
    IMPORT(4, "Import.cap"),
    APPLET(3, "Applet.cap"),
    CLASS(6, "Class.cap"),
    METHOD(7, "Method.cap"),
    STATIC_FIELD(8, "StaticField.cap"),
    EXPORT(10, "Export.cap"),
    CONSTANT_POOL(5, "ConstantPool.cap"),
    REFERENCE_LOCATION(9, "RefLocation.cap"),
    DESCRIPTOR(11, "Descriptor.cap"),
    DEBUG(12, "Debug.cap");

    /** Tag of the component in its CAP file. */
    final byte tag;

    private final String fileName;

    ComponentType(int tag, String fileName) {
        this.tag = (byte) tag;
        this.fileName = fileName;
    }

    /**
     * Returns the component type stored in a CAP file entry of the given name (without its path),
     * or null if the name is that of no component.
     */
    public static ComponentType typeOf(String fileName) {
        for (ComponentType type : values()) {
            // Case-insensitive, so "header.CAP" also gives HEADER. No match gives null rather than
            // an exception.
            if (type.fileName.equalsIgnoreCase(fileName)) {
                return type;
            }
        }
        return null;
    }
}
