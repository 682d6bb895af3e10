package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.javacard.Version;

/**
 * Expert functionality: Represents an EXPORT component in CAP files.
 * <p>
 * An export component consists of information indicating other software components which
 * are permitted to import and access a CAP file's public classes, public and protected
 * variables, and methods. This information includes the definition of the type, offset,
 * and reference for the number of public and protected types, methods, and fields defined
 * within the package.
 * </p>
 * <p>
 * A CAP file contains an export component only if its package contains at least one visible
 * type, method or field. A CAP file does not require an export component if another CAP
 * file imports it, as the appropriate link-time linking can be performed by referencing
 * the CAP file's constant pool component.
 * </p>
 */
public final class ExportComponent extends Component {

    /**
     * Created only from within this package; the component's contents stay unparsed, held as raw
     * bytes by the base class along with the CAP version.
     */
    ExportComponent(byte[] data, Version version) {
        super(data, version);
    }
}
