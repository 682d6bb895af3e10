/*
 * Takes the CAP file path from its configuration section, parses the file with
 * JCPackage.createFromCAPFile, and checks the package data and the load file bytes against what
 * CapFiles.write produces. configure must run before focus, or capFile is null.
 */
package com.melnerio.offcard.trex.smartcard.javacard;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Result;
import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.smartcard.iso7816.AID;

import java.io.IOException;

/**
 * Parses the CAP file named by the key CapFile of [TestCase/CapFileTestCase] and checks what
 * {@link CapFiles} wrote into it.
 */
public class CapFileTestCase extends TestCase implements Configurable {

    private String capFile;

    @Override
    public void configure(ConfigSection section, Configuration configuration) {
        capFile = section.getValue("CapFile");
    }

    @Override
    public Result focus() {
        JCPackage jcPackage;
        try {
            jcPackage = JCPackage.createFromCAPFile(capFile);
        } catch (IOException e) {
            // focus declares no checked exception, so a failed read is rethrown unchecked and
            // fails the test case.
            throw new IllegalStateException(e);
        }
        assert jcPackage.getAID().equals(new AID(CapFiles.PACKAGE_AID)) : jcPackage.getAID();
        assert "demo/wallet".equals(jcPackage.getName()) : jcPackage.getName();
        assert jcPackage.getCAPFileVersion().equals(Version.JAVA_CARD_2_2);
        assert jcPackage.getPackageVersion().toString().equals("1.0") : jcPackage.getPackageVersion();
        assert jcPackage.getAppletClasses().length == 1;
        assert jcPackage.getAppletClasses()[0].equals(new AID(CapFiles.APPLET_AID));
        // load file data block: the header comes first, the descriptor only on request
        byte[] loadFile = jcPackage.toByteArray();
        // Byte 0 is the header component's tag 1, and byte 4 is the second magic byte CA, after
        // the tag and the two size bytes.
        assert loadFile[0] == 1 && loadFile[4] == (byte) 0xCA : loadFile[0];
        int withoutDescriptor = loadFile.length;
        jcPackage.setIncludeDescriptor(true);
        // The descriptor component adds 5 bytes: its tag, two size bytes and two info bytes.
        assert jcPackage.toByteArray().length == withoutDescriptor + 5;
        return Result.OK;
    }
}
