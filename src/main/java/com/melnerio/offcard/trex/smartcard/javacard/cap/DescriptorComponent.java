package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;

/**
 * Expert functionality: Represents a DESCRIPTOR component in CAP files.
 * <p>
 * A CAP file's descriptor component contains information related to the version of the Virtual
 * Machine and Runtime Environment associated with the CAP file, information related to symbolic
 * linking with other packages, the package contents (class, method and field entries), version
 * information. Please refer to the Java Card 2.1 and 2.2 Off-Card Verifier specifications for
 * detailed information.
 * </p>
 */
public final class DescriptorComponent extends Component {

    /**
     * Keeps the raw bytes and version through Component; DirectoryComponent can clear the
     * directory's size field for this component when writing.
     */
    DescriptorComponent(byte[] data, Version version) {
        super(data, version);
    }
}
