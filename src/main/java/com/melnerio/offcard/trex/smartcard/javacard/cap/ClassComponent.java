package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;

/**
 * Expert functionality: Represents a CLASS component in CAP files.
 * <p>
 * A class component contains detailed information about the classes defined within
 * the package of a CAP file, with one class_info item per class. Further a class
 * component contains interface information associated with each definition of an
 * interface implemented by a CAP file and information on the instance fields of each
 * class.
 * </p>
 * <p>
 * This information is necessary in order to support instanceof operations, invocations
 * of non-static methods, the casting of object references, and access to instance
 * fields.
 * </p>
 */
public final class ClassComponent extends Component {

    /**
     * Only delegates to Component; this class declares no accessors of its own, so its bytes are
     * reached through inherited members.
     */
    ClassComponent(byte[] data, Version version) {
        super(data, version);
    }
}
