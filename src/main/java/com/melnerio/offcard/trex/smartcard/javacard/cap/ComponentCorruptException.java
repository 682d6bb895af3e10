package com.melnerio.offcard.trex.smartcard.javacard.cap;

/**
 * Indicates that a component of a CAP file is corrupt or its contents are inconsistent.
 */
public final class ComponentCorruptException extends RuntimeException {

    /**
     * A fixed value keeps serialized instances of this exception compatible when the class is
     * recompiled.
     */
    static final long serialVersionUID = 7143033817620813996L;

    ComponentCorruptException(String message) {
        super(message);
    }

    ComponentCorruptException(String message, Throwable cause) {
        super(message, cause);
    }
}
