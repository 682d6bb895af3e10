/*
 * Checks that key files load into a GpKeyRepository, and that lookup by key set type, AID and
 * version returns sets in a fixed order: bound to the AID, then for any AID, then for any version.
 * It also checks that a saved repository loads again with the same results, that a missing file is
 * reported, and that a Visa key set derives card keys as triple-DES ECB of diversification data
 * under the master key.
 */
package com.melnerio.offcard.gp.keysets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlLoadException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Key files, the key repository's lookup by type, security domain and version, and key
 * derivation.
 */
public class KeySetsTest
{
    private static final Aid Isd = new Aid("A000000003000000");

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @Test
    public void repositoryFindsKeySetsOfKeyFiles() throws Exception
    {
        GpKeyRepository repository = new GpKeyRepository();
        repository.add(new GpKeyFile("examples/gp/keys.xml"));
        File more = _folder.newFile("more.xml");
        // Uses the repository's own namespace, so the file is read as a key repository. It holds a
        // version 00 set with no AID and a version FF set bound to the ISD.
        Files.write(more.toPath(), ("<KeyRepository xmlns=\"" + GpKeyRepository.Xml.ElementName.getNamespaceUri() + "\">"
            + "<GpSecureChannelKeySet Version=\"00\" Name=\"any version\"><SecureChannelEncKey><DesEdeKey>"
            + "505152535455565758595A5B5C5D5E5F</DesEdeKey></SecureChannelEncKey><SecureChannelMacKey><DesEdeKey>"
            + "505152535455565758595A5B5C5D5E5F</DesEdeKey></SecureChannelMacKey></GpSecureChannelKeySet>"
            + "<GpSecureChannelKeySet Version=\"FF\" Aid=\"A000000003000000\" Name=\"isd\"><SecureChannelEncKey><DesEdeKey>"
            + "606162636465666768696A6B6C6D6E6F</DesEdeKey></SecureChannelEncKey><SecureChannelMacKey><DesEdeKey>"
            + "606162636465666768696A6B6C6D6E6F</DesEdeKey></SecureChannelMacKey></GpSecureChannelKeySet>"
            + "</KeyRepository>").getBytes(StandardCharsets.UTF_8));
        repository.add(new GpKeyFile(more.getPath()));

        // The array returned has the requested type as its component type, which the next line
        // checks.
        Object[] found = repository.getKeySets(IGpSecureChannelKeySet.class, Isd, 0xFF);
        assertTrue(found instanceof IGpSecureChannelKeySet[]);
        // bound to the AID first, then for any AID, then for any version
        assertEquals(3, found.length);
        assertEquals("isd", ((IGpKeySet)found[0]).getName());
        // The set in the middle is the one from the example file, identified by its encryption key
        // value.
        assertEquals(new Bytes("404142434445464748494A4B4C4D4E4F"), ((IGpSecureChannelKeySet)found[1]).getScEncKeyValue());
        // A version 00 set is still returned for a version FF lookup, behind the sets whose
        // version matches.
        assertEquals("any version", ((IGpKeySet)found[2]).getName());
        assertEquals(1, repository.getKeySets(IGpSecureChannelKeySet.class, new Aid("A0000001510000"), 0x30).length);
        // A key set type that neither file holds gives an empty array, not null.
        assertEquals(0, repository.getKeySets(OtaKeySet.class, Isd, 0xFF).length);

        // saved, the repository is a key file again
        Document document = Util.Dom.createDocument();
        // saveXml writes the repository under the given parent and returns an element that the
        // GpKeyRepository constructor reads again.
        Element saved = repository.saveXml(document.createElement("Helper"));
        GpKeyRepository reloaded = new GpKeyRepository(saved);
        assertEquals(3, reloaded.getKeySets(IGpSecureChannelKeySet.class, Isd, 0xFF).length);

        try {
            // GpKeyFile reads its file when it is constructed, so a missing path fails here with
            // XmlLoadException.
            new GpKeyFile(new File(_folder.getRoot(), "missing.xml").getPath());
            fail("missing key file loaded");
        } catch (XmlLoadException expected) {
        }
    }

    @Test
    public void visaKeySetDerivesCardKeysFromTheMasterKey() throws Exception
    {
        Bytes master = new Bytes("404142434445464748494A4B4C4D4E4F");
        Bytes keyDivData = new Bytes("00008358001168914581");
        VisaSecureChannelKeySet keySet = new VisaSecureChannelKeySet(master, VisaSecureChannelKeySet.Type.Cmk);
        keySet.derive(keyDivData);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new Bytes(master).append(master.getLeft(8)).toByteArray(), "DESede"));
        // Takes bytes 4 to 9 of the diversification data, here 001168914581.
        Bytes half = keyDivData.getMid(4, 6);
        // Encryption key input: half F001 half 0F01, 16 bytes. The MAC key input differs only in
        // F002 and 0F02.
        Bytes encData = new Bytes(half).append(new Bytes("F001")).append(half).append(new Bytes("0F01"));
        assertEquals(new Bytes(cipher.doFinal(encData.toByteArray())), keySet.getScEncKeyValue());
        Bytes macData = new Bytes(half).append(new Bytes("F002")).append(half).append(new Bytes("0F02"));
        assertEquals(new Bytes(cipher.doFinal(macData.toByteArray())), keySet.getScMacKeyValue());
        // The derived key set keeps the master set's Cmk type.
        assertSame(VisaSecureChannelKeySet.Type.Cmk, ((VisaSecureChannelKeySet)keySet.getDerivedKeySet()).getKeyType());
    }
}
