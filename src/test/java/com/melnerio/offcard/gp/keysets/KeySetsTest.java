package com.melnerio.offcard.gp.keysets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnerio.offcard.crypto.AesKey;
import com.melnerio.offcard.gp.card.apdu.GpApduBuilder;
import com.melnerio.offcard.gp.card.apdu.PutKeyDataEncoder;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.JavaCodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlLoadException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.tools.ToolProvider;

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
        Files.write(more.toPath(), ("<KeyRepository xmlns=\"" + GpKeyRepository.Xml.ElementName.getNamespaceUri() + "\">"
            + "<GpSecureChannelKeySet Version=\"00\" Name=\"any version\"><SecureChannelEncKey><DesEdeKey>"
            + "505152535455565758595A5B5C5D5E5F</DesEdeKey></SecureChannelEncKey><SecureChannelMacKey><DesEdeKey>"
            + "505152535455565758595A5B5C5D5E5F</DesEdeKey></SecureChannelMacKey></GpSecureChannelKeySet>"
            + "<GpSecureChannelKeySet Version=\"FF\" Aid=\"A000000003000000\" Name=\"isd\"><SecureChannelEncKey><DesEdeKey>"
            + "606162636465666768696A6B6C6D6E6F</DesEdeKey></SecureChannelEncKey><SecureChannelMacKey><DesEdeKey>"
            + "606162636465666768696A6B6C6D6E6F</DesEdeKey></SecureChannelMacKey></GpSecureChannelKeySet>"
            + "</KeyRepository>").getBytes(StandardCharsets.UTF_8));
        repository.add(new GpKeyFile(more.getPath()));

        Object[] found = repository.getKeySets(IGpSecureChannelKeySet.class, Isd, 0xFF);
        assertTrue(found instanceof IGpSecureChannelKeySet[]);
        // bound to the AID first, then for any AID, then for any version
        assertEquals(3, found.length);
        assertEquals("isd", ((IGpKeySet)found[0]).getName());
        assertEquals(new Bytes("404142434445464748494A4B4C4D4E4F"), ((IGpSecureChannelKeySet)found[1]).getScEncKeyValue());
        assertEquals("any version", ((IGpKeySet)found[2]).getName());
        assertEquals(1, repository.getKeySets(IGpSecureChannelKeySet.class, new Aid("A0000001510000"), 0x30).length);
        assertEquals(0, repository.getKeySets(OtaKeySet.class, Isd, 0xFF).length);

        // saved, the repository is a key file again
        Document document = Util.Dom.createDocument();
        Element saved = repository.saveXml(document.createElement("Helper"));
        GpKeyRepository reloaded = new GpKeyRepository(saved);
        assertEquals(3, reloaded.getKeySets(IGpSecureChannelKeySet.class, Isd, 0xFF).length);

        try {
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
        Bytes half = keyDivData.getMid(4, 6);
        Bytes encData = new Bytes(half).append(new Bytes("F001")).append(half).append(new Bytes("0F01"));
        assertEquals(new Bytes(cipher.doFinal(encData.toByteArray())), keySet.getScEncKeyValue());
        Bytes macData = new Bytes(half).append(new Bytes("F002")).append(half).append(new Bytes("0F02"));
        assertEquals(new Bytes(cipher.doFinal(macData.toByteArray())), keySet.getScMacKeyValue());
        assertSame(VisaSecureChannelKeySet.Type.Cmk, ((VisaSecureChannelKeySet)keySet.getDerivedKeySet()).getKeyType());
    }

    @Test
    public void confidentialAndDefaultKeySetsStaySoInTheSavedKeyFile() throws Exception
    {
        GpKeyRepository repository = new GpKeyRepository();
        repository.add(new GpKeyFile("examples/gp/keys.xml"));
        GpKeySet keySet = (GpKeySet)repository.getKeySets()[0];
        assertFalse(keySet.isConfidential() || keySet.isDefault());
        keySet.setConfidential();
        keySet.setDefault(true);

        Element saved = repository.saveXml(Util.Dom.createDocument().createElement("Helper"));
        IGpKeySet reloaded = new GpKeyRepository(saved).getKeySets()[0];
        assertTrue(reloaded.isConfidential());
        assertTrue(reloaded.isDefault());
        // a confidential key set prints no key values
        assertEquals("Confidential key set\r\n", reloaded.toString());
    }

    /** A Visa key set derived from the master key by AES, with AES keys. */
    private static VisaSecureChannelKeySet aesKmcKeySet(Bytes master)
    {
        VisaSecureChannelKeySet keySet = new VisaSecureChannelKeySet(master, VisaSecureChannelKeySet.Type.Kmc,
            new Bytes("00008358001168914581"), VisaSecureChannelKeySet.Transformation.AesEcbNoPadding);
        keySet.setDerivationKeyType(GpKeyInformation.KeyType.Aes);
        return keySet;
    }

    @Test
    public void visaKeySetsDerivedCopyPutsItsKeysAsAesKeys() throws Exception
    {
        Bytes master = new Bytes("404142434445464748494A4B4C4D4E4F");
        VisaSecureChannelKeySet keySet = aesKmcKeySet(master);
        keySet.setKeySetVersion(0x30);
        GpApduBuilder builder = new GpApduBuilder();
        ((PutKeyDataEncoder)builder.getPutKeyDataEncoder()).setDataEncryptionKeySet(new GpDataEncryptionKeySet(master));
        Bytes put = builder.getPutKeyApdus(0, keySet)[0].getData();
        assertEquals(0x88, put.get(1));
        assertEquals(put, builder.getPutKeyApdus(0, keySet.getDerivedKeySet())[0].getData());
    }

    @Test
    public void keySetsWithAesOrACipherSuiteSerializeAndGiveJavaSourceForTheSameKeys() throws Exception
    {
        Bytes master = new Bytes("404142434445464748494A4B4C4D4E4F");
        VisaSecureChannelKeySet visa = aesKmcKeySet(master);
        VisaSecureChannelKeySet underived = new VisaSecureChannelKeySet(master, VisaSecureChannelKeySet.Type.Isk);
        underived.setTransformation(VisaSecureChannelKeySet.Transformation.AesEcbNoPadding);
        GpPskTlsKeySet psk = new GpPskTlsKeySet(new AesKey(master), GpPskTlsKeySet.CipherSuiteType.Aes128CbcSha256);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(visa);
        out.writeObject(psk);
        out.close();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        VisaSecureChannelKeySet visaCopy = (VisaSecureChannelKeySet)in.readObject();
        assertSame(VisaSecureChannelKeySet.Transformation.AesEcbNoPadding, visaCopy.getTransformation());
        assertEquals(visa.getScMacKeyValue(), visaCopy.getScMacKeyValue());
        assertSame(GpPskTlsKeySet.CipherSuiteType.Aes128CbcSha256, ((GpPskTlsKeySet)in.readObject()).getCipherSuiteType());

        // the generated code builds the key set and hands back what it holds
        String keys = "keySet + \"\" + keySet.getScEncKeyValue() + keySet.getScMacKeyValue() + keySet.getDataEncKeyValue()";
        assertEquals(visa + "" + visa.getScEncKeyValue() + visa.getScMacKeyValue() + visa.getDataEncKeyValue(),
            runGeneratedSource(visa, keys));
        assertEquals(underived.toString(), runGeneratedSource(underived, "keySet.toString()"));
        assertEquals(psk.toString(), runGeneratedSource(psk, "keySet.toString()"));
    }

    private String runGeneratedSource(IGpKeySet keySet, String result) throws Exception
    {
        JavaCodeGenerationContext context = new JavaCodeGenerationContext();
        context.init("", "Generated", null, null);
        context.setVariable("keySet");
        keySet.toSourceCode(context);
        context.addCodeFragment("args[0] = " + result + ";");
        String source = context.finish();
        File dir = _folder.newFolder();
        File file = new File(dir, "Generated.java");
        Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
        int compiled = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-d", dir.getPath(),
            "-cp", System.getProperty("java.class.path"), file.getPath());
        assertEquals(source, 0, compiled);
        String[] args = new String[1];
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, getClass().getClassLoader())) {
            loader.loadClass("Generated").getMethod("main", String[].class).invoke(null, (Object)args);
        }
        return args[0];
    }
}
