package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;

/**
 * Expert functionality: Represents a STATICFIELD component in CAP files.
 * <p>
 * A CAP file's static field component contains the image of the defined package's static
 * fields and its default values upon instantiation.
 * </p>
 */
public final class StaticFieldComponent extends Component {

    /**
     * Stores bytes and version through Component; the field image is not interpreted here.
     */
    StaticFieldComponent(byte[] data, Version version) {
        super(data, version);
    }
}
