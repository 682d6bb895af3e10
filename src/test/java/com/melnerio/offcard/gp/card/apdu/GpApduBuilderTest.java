/*
 * Drives GpApduBuilder through its command builders, PUT KEY encoding and GET STATUS parsing,
 * comparing the produced APDUs either as full hex strings or through their header fields and data.
 * The first test reads examples/gp/hello.cap relative to the working directory. The PUT KEY test
 * recomputes the expected encrypted key and check value with the JCE instead of using fixed bytes.
 */
package com.melnerio.offcard.gp.card.apdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.keysets.GpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.GpGenericKey;
import com.melnerio.offcard.gp.keysets.GpGenericKeyComponent;
import com.melnerio.offcard.gp.keysets.GpGenericKeySet;
import com.melnerio.offcard.gp.keysets.GpSecureChannelKeySet;
import com.melnerio.offcard.gp.util.CapFile;
import com.melnerio.offcard.gp.util.DataGrouping;
import com.melnerio.offcard.gp.util.GpLifeCycleState;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.Tag;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * GP command APDUs, PUT KEY encoding and GET STATUS response parsing of the APDU builder.
 */
public class GpApduBuilderTest
{
    private static String hex(CommandApdu apdu)
    {
        // Compares the whole command bytes, header and length included, as hex text from
        // Bytes.toString.
        return apdu.toBytes().toString();
    }

    @Test
    public void buildsCardManagementCommands() throws Exception
    {
        GpApduBuilder builder = new GpApduBuilder();
        assertEquals("80CA9F7F00", hex(builder.getGetDataApdu(new Tag("9F7F"))));
        assertEquals("80E40080094F07F000000001010100", hex(builder.getDeleteCardComponentApdu(new Aid("F0000000010101"), true)));
        assertEquals("80F0400707F0000000010101", hex(builder.getSetStatusApdu(GpLifeCycleState.AppletGp211.Selectable, new Aid("F0000000010101"))));

        // Install parameters go in a raw Map keyed by text names such as "CapFile"; the key
        // strings must match what the builder looks up.
        Map load = new HashMap();
        // A missing file makes readAllBytes throw IOException, failing the test before any APDU is
        // built.
        load.put("CapFile", new CapFile(new Bytes(java.nio.file.Files.readAllBytes(new java.io.File("examples/gp/hello.cap").toPath()))));
        CommandApdu installForLoad = builder.getInstallForLoadApdu(load);
        assertEquals(0x02, installForLoad.getP1());
        // Only the prefix of the INSTALL data is checked; the message argument prints the full
        // data on failure.
        assertTrue(installForLoad.getData().toString(), installForLoad.getData().toString().startsWith("06F00000000101"));

        Map install = new HashMap();
        install.put("Package AID", new Aid("F00000000101"));
        install.put("Applet Class AID", new Aid("F0000000010101"));
        install.put("Applet Instance AID", new Aid("F0000000010101"));
        install.put("Application Privileges", new GpPrivileges());
        CommandApdu installForInstall = builder.getInstallForInstallApdu(install, true);
        assertEquals(0x0C, installForInstall.getP1());
        // Only the first 50 hex digits, 25 bytes, are compared.
        assertEquals("06F0000000010107F000000001010107F00000000101010100", installForInstall.getData().toString().substring(0, 50));

        // LOAD blocks: 255 bytes each, the last one with P1 80 and numbered in P2
        Bytes loadFile = new Bytes(600);
        // A 600-byte file splits as 255 + 255 + 90, so three blocks; P2 counts blocks from 0,
        // which makes the last one 2.
        CommandApdu[] blocks = builder.getLoadApdus(loadFile);
        assertEquals(3, blocks.length);
        assertEquals(255, blocks[0].getData().getLength());
        assertEquals(0x00, blocks[1].getP1());
        assertEquals(0x80, blocks[2].getP1());
        assertEquals(2, blocks[2].getP2());
        assertEquals(90, blocks[2].getData().getLength());
        // room for the C-MAC of a secure channel
        builder.setMaxSecureDataLength(8);
        // The plain limit is the 255-byte maximum minus the 8 reserved bytes: 255 - 8 = 247.
        assertEquals(247, builder.getPlainMaxDataLength());
        // STORE DATA: a 150-byte data grouping in blocks of 100, the last one marked
        builder.setMaxDataLength(108);
        // With a 108-byte maximum and 8 bytes still reserved, each block carries 100 bytes. Tag
        // 0101, the length byte 0x96 for 150, and the 150 data bytes make 153, split as 100 and
        // 53. The last block has P1 bit 0x80 set and P2 1.
        CommandApdu[] stores = builder.getStoreDataApdus(new DataGrouping[] {new DataGrouping(new Bytes("0101"), new Bytes(150))}, true);
        assertEquals(2, stores.length);
        assertEquals(0xE2, stores[0].getIns());
        assertEquals(0, stores[0].getP1() & 0x80);
        assertEquals(0x80, stores[1].getP1() & 0x80);
        assertEquals(1, stores[1].getP2());
        assertEquals("010196", stores[0].getData().getLeft(3).toString());
        assertEquals(53, stores[1].getData().getLength());
    }

    @Test
    public void putKeyEncryptsKeysUnderTheDataEncryptionKeyWithCheckValues() throws Exception
    {
        Bytes dek = new Bytes("404142434445464748494A4B4C4D4E4F");
        Bytes key = new Bytes("505152535455565758595A5B5C5D5E5F");
        GpApduBuilder builder = new GpApduBuilder();
        ((PutKeyDataEncoder)builder.getPutKeyDataEncoder()).setDataEncryptionKeySet(new GpDataEncryptionKeySet(dek));
        // All three keys are equal, so the three key fields in the command data are identical.
        GpSecureChannelKeySet keySet = new GpSecureChannelKeySet(key, key, key);
        keySet.setKeySetVersion(0x30);
        CommandApdu[] apdus = builder.getPutKeyApdus(0, keySet);
        assertEquals(1, apdus.length);
        assertEquals(0x00, apdus[0].getP1());
        assertEquals(0x81, apdus[0].getP2());

        // Expected values: the key encrypted under the DEK in ECB, and the check value as the
        // first 3 bytes of 8 zero bytes encrypted under the key itself.
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(des3(dek), "DESede"));
        Bytes encrypted = new Bytes(cipher.doFinal(key.toByteArray()));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(des3(key), "DESede"));
        Bytes checkValue = new Bytes(cipher.doFinal(new byte[8])).getLeft(3);
        // Each key field is 80, the encrypted length 0x10 = 16, the 16 encrypted bytes, the check
        // value length 3 and its 3 bytes.
        Bytes field = new Bytes("80 10").append(encrypted).append(3).append(checkValue);
        // The data is the key set version 0x30 followed by the three fields.
        assertEquals(new Bytes("30").append(field).append(field).append(field), apdus[0].getData());
    }

    @Test
    public void putKeyWritesLengthsFrom128OnInTwoBytes()
    {
        // an RSA 1024 public key: the 128-byte modulus has the BER length 81 80
        Bytes modulus = new Bytes(128).set(0, 0xC1);
        GpGenericKeySet keySet = new GpGenericKeySet(new GpGenericKey(new GpGenericKeyComponent[] {
            new GpGenericKeyComponent(0xA1, modulus), new GpGenericKeyComponent(0xA0, new Bytes("010001"))}));
        keySet.setKeySetVersion(0x73);
        CommandApdu[] apdus = new GpApduBuilder().getPutKeyApdus(0, keySet);
        // The 128-byte modulus needs a two-byte length, while the 3-byte exponent keeps the single
        // length byte 03.
        assertEquals(new Bytes("73 A1 8180").append(modulus).append(new Bytes("A0 03 010001")), apdus[0].getData());
    }

    private static byte[] des3(Bytes key)
    {
        // Expands a 16-byte key to the 24 bytes a JCE DESede key takes by appending its first 8
        // bytes.
        return new Bytes(key).append(key.getLeft(8)).toByteArray();
    }

    @Test
    public void getStatusResponsesBecomeComponentProperties()
    {
        GpApduBuilder builder = new GpApduBuilder();
        IGetStatusResponseIterator iterator = builder.getGetStatusResponseIterator();
        // Each record is read as an AID length, the AID, a life cycle byte and a privileges byte,
        // matching the properties asserted below.
        iterator.init(new Bytes("08 A000000003000000 0F 9E"), ICardComponent.Subset.IssuerSecurityDomain);
        assertTrue(iterator.hasNext());
        ICardComponentProperties isd = iterator.next();
        assertEquals(new Aid("A000000003000000"), isd.getComponentAid());
        assertEquals(GpLifeCycleState.Card.Secured, isd.getLifeCycleState());
        assertTrue(isd.getPrivileges().isSecurityDomain());
        // The single record has been consumed, so the iterator is empty.
        assertFalse(iterator.hasNext());

        // an application and a security domain: the applet subset keeps the application
        iterator.init(new Bytes("07 F0000000010101 07 00  08 F000000001020304 07 80"), ICardComponent.Subset.Applets);
        assertTrue(iterator.hasNext());
        ICardComponentProperties applet = iterator.next();
        assertEquals(new Aid("F0000000010101"), applet.getComponentAid());
        assertEquals(GpLifeCycleState.AppletGp211.Selectable, applet.getLifeCycleState());
        // The second record, the security domain, was skipped, so nothing remains for the Applets
        // subset.
        assertFalse(iterator.hasNext());

        // hasNext twice keeps the pending application
        iterator.init(new Bytes("07 F0000000010101 07 00  07 F0000000010102 07 00"), ICardComponent.Subset.Applets);
        assertTrue(iterator.hasNext());
        // A second hasNext must not advance past the pending record.
        assertTrue(iterator.hasNext());
        assertEquals(new Aid("F0000000010101"), iterator.next().getComponentAid());
        assertEquals(new Aid("F0000000010102"), iterator.next().getComponentAid());
        assertFalse(iterator.hasNext());

        // a load file with its modules
        iterator.init(new Bytes("06 F00000000101 01 00 01 07 F0000000010101"), ICardComponent.Subset.PackagesAppletClasses);
        ICardComponentProperties loadFile = iterator.next();
        assertEquals(GpLifeCycleState.Package.Loaded, loadFile.getLifeCycleState());
        // The load file record also lists its module AIDs, read back through getAppletClassAids.
        assertEquals(new Aid("F0000000010101"), loadFile.getAppletClassAids()[0]);
    }
}
