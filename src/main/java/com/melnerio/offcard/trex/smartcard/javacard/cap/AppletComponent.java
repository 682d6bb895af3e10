package com.melnerio.offcard.trex.smartcard.javacard.cap;

import com.melnerio.offcard.trex.smartcard.iso7816.AID;
import com.melnerio.offcard.trex.smartcard.javacard.Version;

/**
 * Expert functionality: Represents an APPLET component in CAP files.
 * <p>
 * An applet component consists of a list of all applet classes defined in the CAP file
 * and their corresponding instance-creation methods. It is required only if one or more
 * public classes that are instances of subclasses of the class {@code javacard.framework.Applet}
 * are defined within the package described by the CAP file.
 * </p>
 */
public final class AppletComponent extends Component {

    AppletComponent(byte[] data, Version version) {
        super(data, version);
    }

    /**
     * Returns the applet classes defined in this applet component.
     * @return a (possibly empty) array of applet classes
     */
    public AID[] getAppletClasses() {
        // The first byte is the applet count (0 to 255); a count of zero yields an empty array.
        AID[] classes = new AID[getUnsignedByte(0)];
        int index = 1;
        for (int i = 0; i < classes.length; i++) {
            classes[i] = new AID(data, index);
            // Each entry is an AID length byte, the AID, then a two-byte offset, so a 7-byte AID
            // advances index by 10.
            index += getUnsignedByte(index) + 3 /* length field + offset field */;
        }
        return classes;
    }
}
