package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;

/**
 * Expert functionality: Represents a REFLOCATION component in CAP files.
 * <p>
 * A CAP file's reflocation component is used to specify the exact locations within the CAP
 * file's method component that require link-time symbolic resolution. The reflocation
 * component contains two lists, one with offsets to be used in conjunction with the type
 * table component and another list of offsets to be used in conjunction with the method
 * component.
 * </p>
 */
public final class RefLocationComponent extends Component {

    /**
     * Package-private constructor that hands the raw bytes and version to Component; neither
     * offset list is parsed by this class.
     */
    RefLocationComponent(byte[] data, Version version) {
        super(data, version);
    }
}
