package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;

/**
 * Expert functionality: Represents a METHOD component in CAP files.
 * <p>
 * A CAP file's method component contains information concerning the exception handling
 * capabilities of a CAP file methods and  byte code instructions for each method defined
 * within the CAP file.
 * </p>
 */
public final class MethodComponent extends Component {

    /**
     * Only delegates to Component; bytecode and handler tables are not decoded here.
     */
    MethodComponent(byte[] data, Version version) {
        super(data, version);
    }
}
