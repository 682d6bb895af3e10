package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;

/**
 * Expert functionality: Represents an IMPORT component in CAP files.
 * <p>
 * An import component describes packages and class names imported by the package contained
 * by the CAP file and serves to facilitate the symbolic resolution of those name-related
 * components within a converted applet file.
 * </p>
 */
public final class ImportComponent extends Component {

    /**
     * Package-private; passes raw bytes and version to Component without further parsing.
     */
    ImportComponent(byte[] data, Version version) {
        super(data, version);
    }
}
