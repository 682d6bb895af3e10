/*
 * Builds each CAP component as a tag, two size bytes and the info, keeping the components in
 * insertion order. It derives the directory component from their sizes and writes everything into
 * a JAR under demo/wallet/javacard. CapFileTestCase parses the result and checks the AIDs, name,
 * versions and load file layout.
 */
package com.melnerio.offcard.trex.smartcard.javacard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

/**
 * Writes a small Java Card 2.2 CAP file (package demo/wallet, AID A0000000010101 version 1.0, one
 * applet class A000000001010101) for tests. The method and class components hold no byte code.
 */
public final class CapFiles {

    public static final byte[] PACKAGE_AID = { (byte) 0xA0, 0, 0, 0, 1, 1, 1 };
    public static final byte[] APPLET_AID = { (byte) 0xA0, 0, 0, 0, 1, 1, 1, 1 };

    private CapFiles() {
    }

    /**
     * Writes the CAP file into the given directory; with {@code magic} other than 0xDECAFFED the
     * header component is malformed.
     */
    public static File write(File directory, int magic) throws IOException {
        byte[] name = "demo/wallet".getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // After the magic come the CAP format version 2, 2, one more byte, the package version 0,
        // 1 that the parser reads as 1.0, and the AID length.
        header.write(new byte[] { (byte) (magic >> 24), (byte) (magic >> 16), (byte) (magic >> 8), (byte) magic,
            2, 2, 0x04, 0, 1, (byte) PACKAGE_AID.length });
        header.write(PACKAGE_AID);
        header.write(name.length);
        header.write(name);

        ByteArrayOutputStream applet = new ByteArrayOutputStream();
        applet.write(1);
        applet.write(APPLET_AID.length);
        applet.write(APPLET_AID);
        applet.write(new byte[] { 0, 1 });

        byte[] javacardFramework = { (byte) 0xA0, 0, 0, 0, 0x62, 1, 1 };
        ByteArrayOutputStream imports = new ByteArrayOutputStream();
        // One import, of javacardFramework, with version bytes 2 and 1 and then its AID length.
        imports.write(new byte[] { 1, 2, 1, (byte) javacardFramework.length });
        imports.write(javacardFramework);

        // LinkedHashMap keeps insertion order, so the header is the first JAR entry written and
        // the directory, added last, is the last.
        Map<String, byte[]> components = new LinkedHashMap<>();
        components.put("Header.cap", component(1, header.toByteArray()));
        components.put("Import.cap", component(4, imports.toByteArray()));
        components.put("Applet.cap", component(3, applet.toByteArray()));
        components.put("Class.cap", component(6, new byte[] { 0, 0 }));
        components.put("Method.cap", component(7, new byte[] { 0, 0x7A }));
        components.put("StaticField.cap", component(8, new byte[10]));
        components.put("ConstantPool.cap", component(5, new byte[] { 0, 0 }));
        components.put("RefLocation.cap", component(9, new byte[4]));
        components.put("Descriptor.cap", component(11, new byte[] { 0, 0 }));

        // directory: sizes of the 12 components, static field sizes, import, applet and custom count
        byte[] directoryInfo = new byte[24 + 6 + 3];
        for (byte[] component : components.values()) {
            // A component with tag n writes its size at offset 2(n-1). For example, Method.cap has
            // tag 7 and 2 info bytes, so it puts 00 02 at offsets 12 and 13.
            int index = component[0] - 1;
            int size = component.length - 3;
            directoryInfo[2 * index] = (byte) (size >> 8);
            directoryInfo[2 * index + 1] = (byte) size;
        }
        // The directory is not in the map yet, so its own size is set here; it equals the 33 bytes
        // of directoryInfo.
        directoryInfo[2] = 0;
        directoryInfo[3] = (byte) directoryInfo.length;
        directoryInfo[30] = 1;
        directoryInfo[31] = 1;
        components.put("Directory.cap", component(2, directoryInfo));

        File file = new File(directory, "wallet.cap");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> entry : components.entrySet()) {
                jar.putNextEntry(new ZipEntry("demo/wallet/javacard/" + entry.getKey()));
                jar.write(entry.getValue());
                jar.closeEntry();
            }
        }
        return file;
    }

    private static byte[] component(int tag, byte[] info) {
        // The size takes two bytes, big-endian, which limits info to 65535 bytes. For example,
        // info 00 7A with tag 7 gives 07 00 02 00 7A.
        byte[] component = new byte[info.length + 3];
        component[0] = (byte) tag;
        component[1] = (byte) (info.length >> 8);
        component[2] = (byte) info.length;
        System.arraycopy(info, 0, component, 3, info.length);
        return component;
    }
}
