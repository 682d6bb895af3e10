package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;

/**
 * Expert functionality: Represents a CONSTANTPOOL component in CAP files.
 * <p>
 * A CAP file's constant_pool component represents all the constants referenced, either
 * directly or indirectly, by a package's methods and/or types defined within the CAP file.
 * It is intended to serve as a global constant database used by all of the CAP file's
 * components.
 * </p>
 */
public final class ConstantPoolComponent extends Component {

    /**
     * Package-private, so only code in this package can create instances; no constant pool entries
     * are parsed here.
     */
    ConstantPoolComponent(byte[] data, Version version) {
        super(data, version);
    }
}
