/*
 * Reads examples/gp/hello.cap through CapFileParser, CapFile and LoadFile. The tests cover the
 * header, import and applet components, the C4 load file data block and its load order, and round
 * trips through XML by way of ModelTransformer. They also cover change detection for files named
 * relative to CapFilePathBuilder's root path. That root path is static shared state, so every test
 * that changes it restores the earlier value in a finally block. Variant CAP files are made by
 * copying the zip entry by entry and changing an entry or the compression level.
 */
package com.melnerio.offcard.gp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * The example CAP file parsed component by component, its load file data block, and CAP and load
 * files through XML.
 */
public class CapFilesTest
{
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /**
     * Reads the whole CAP file again on every call, with a path relative to the working directory,
     * so the tests must run from the project root.
     */
    private static Bytes hello() throws Exception
    {
        return new Bytes(Files.readAllBytes(new File("examples/gp/hello.cap").toPath()));
    }

    @Test
    public void parsesHeaderImportAndAppletComponents() throws Exception
    {
        CapFileParser parser = new CapFileParser(hello());
        assertEquals(new Aid("F00000000101"), parser.getPackageAid());
        ICapFileParser.IHeaderComponent header = parser.getHeaderComponent();
        // 0xDECAFFED is the Java Card CAP magic; the long literal is needed because the value
        // exceeds the int range.
        assertEquals(0xDECAFFEDL, header.getMagic());
        assertEquals(2, header.getMajorVersion());
        assertEquals(1, header.getMinorVersion());
        assertTrue(header.hasApplet());
        assertFalse(header.hasExport());
        assertEquals("hello", header.getPackageName());
        assertEquals(1, header.getPackageInfo().getMajorVersion());
        ICapFileParser.IPackageInfo[] imports = parser.getImportComponent().getPackages();
        assertEquals(1, imports.length);
        assertEquals(new Aid("A0000000620101"), imports[0].getAid());
        ICapFileParser.IAppletComponent applets = parser.getAppletComponent();
        assertEquals(1, applets.getCount());
        assertEquals(new Aid("F0000000010101"), applets.getApplets()[0].getAid());
        assertEquals(1, applets.getApplets()[0].getInstallMethodOffset());
        // Component tag 7 is the method component in the Java Card CAP numbering.
        assertEquals(7, parser.getComponent(ICapFile.ComponentId.Method).getTag());
        assertFalse(parser.hasComponent(ICapFile.ComponentId.Export));
        // The class component exists in hello.cap, but the parser does not decode it and throws
        // instead.
        try {
            parser.getClassComponent();
            fail("class component decoded");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void parserFoundThroughTheRootPathListsEveryImport() throws Exception
    {
        // hello.cap with an import component of two packages: java.lang 1.0 and the UICC toolkit 1.1
        Bytes imports = new Bytes("04 001E 02 00 01 07 A0000000620001 01 01 10 A0000000090005FFFFFFFF8911000000");
        File cap = _folder.newFile("two-imports.cap");
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(hello().toByteArray()));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(cap))) {
            // Every entry is copied under its own name; only the entry whose name ends in
            // /import.cap gets the new bytes.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                // readAllBytes on a ZipInputStream reads only up to the end of the current entry,
                // so each entry's data is copied separately.
                out.write(entry.getName().endsWith("/import.cap") ? imports.toByteArray() : in.readAllBytes());
            }
        }
        // The previous root path is kept so that the finally block can restore the shared static
        // setting for other tests.
        String rootPath = CapFilePathBuilder.getRootPath();
        CapFilePathBuilder.setRootPath(_folder.getRoot().getPath());
        try {
            // as the Uri content deserialization reloads it: by file name, under the root path
            CapFileParser parser = new CapFileParser("two-imports.cap");
            // The parser reports the name as given, not the path it was resolved to under the root
            // path.
            assertEquals("two-imports.cap", parser.getFileName());
            assertEquals(new Aid("F00000000101"), parser.getPackageAid());
            ICapFileParser.IImportComponent importComponent = parser.getImportComponent();
            assertEquals(2, importComponent.getCount());
            ICapFileParser.IPackageInfo[] packages = importComponent.getPackages();
            assertEquals(new Aid("A0000000620001"), packages[0].getAid());
            assertEquals(1, packages[0].getMajorVersion());
            assertEquals(new Aid("A0000000090005FFFFFFFF8911000000"), packages[1].getAid());
            assertEquals(1, packages[1].getMajorVersion());
            // In each package entry the first byte is the minor version and the second the major,
            // so 01 01 gives version 1.1.
            assertEquals(1, packages[1].getMinorVersion());
        } finally {
            CapFilePathBuilder.setRootPath(rootPath);
        }
    }

    @Test
    public void loadFileDataBlockHoldsTheComponentsInLoadOrder() throws Exception
    {
        CapFileParser parser = new CapFileParser(hello());
        Tlv loadData = parser.getLoadData();
        // C4 is the GlobalPlatform tag of the load file data block.
        assertEquals("C4", loadData.getTag().toString());
        // Export and Descriptor are not in this list; hello.cap has no export component, and the
        // block must equal exactly these components concatenated in this order.
        ICapFile.ComponentId[] order = {ICapFile.ComponentId.Header, ICapFile.ComponentId.Directory,
            ICapFile.ComponentId.Import, ICapFile.ComponentId.Applet, ICapFile.ComponentId.Class,
            ICapFile.ComponentId.Method, ICapFile.ComponentId.StaticField, ICapFile.ComponentId.ConstantPool,
            ICapFile.ComponentId.Reflocation};
        Bytes expected = new Bytes();
        for (int i = 0; i < order.length; i++)
            expected.append(parser.getComponent(order[i]).getContent());
        assertEquals(expected, loadData.getValue());

        // the same block read as a load file (IJC)
        LoadFile loadFile = new LoadFile(loadData.getValue());
        assertEquals(new Aid("F00000000101"), loadFile.getPackageAid());
        assertEquals(loadData.getValue(), loadFile.getLoadData().getValue());

        try {
            // Only the zip local file header signature with nothing after it, which the parser
            // rejects as invalid data.
            new CapFileParser(new Bytes("504B0304"));
            fail("broken CAP file parsed");
        } catch (InvalidDataException expected2) {
        }
    }

    @Test
    public void capAndLoadFilesTravelThroughXml() throws Exception
    {
        Element parent = Util.Dom.createDocument().createElement("Helper");
        Element saved = new CapFileParser(hello()).saveXml(parent);
        // ModelTransformer picks the model class from the saved element itself; the caller does
        // not name the type.
        Object reloaded = ModelTransformer.createModelFromXmlNode(saved);
        assertTrue(reloaded instanceof CapFileParser);
        assertEquals(new Aid("F0000000010101"), ((CapFileParser)reloaded).getAppletAids()[0]);

        LoadFile loadFile = new LoadFile(new CapFile(hello()).getLoadData().getValue());
        Object reloadedLoadFile = ModelTransformer.createModelFromXmlNode(loadFile.saveXml(parent));
        assertTrue(reloadedLoadFile instanceof LoadFile);
        // The loaded file is compared by its CAP file hash rather than by object equality.
        assertEquals(loadFile.getCapFileHash(null), ((LoadFile)reloadedLoadFile).getCapFileHash(null));
    }

    @Test
    public void capAndLoadFilesNamedUnderTheRootPathSeeTheirFileChange() throws Exception
    {
        CapFileParser parser = new CapFileParser(hello());
        Bytes loadData = parser.getLoadData().getValue();
        // Both files start as exact copies of hello.cap and of its load file data block.
        File cap = _folder.newFile("changing.cap");
        File ijc = _folder.newFile("changing.ijc");
        Files.write(cap.toPath(), hello().toByteArray());
        Files.write(ijc.toPath(), loadData.toByteArray());
        String rootPath = CapFilePathBuilder.getRootPath();
        CapFilePathBuilder.setRootPath(_folder.getRoot().getPath());
        try {
            CapFile capFile = new CapFile("changing.cap");
            LoadFile loadFile = new LoadFile("changing.ijc");
            // Freshly constructed objects match their files, so neither reports stale.
            assertFalse(capFile.isStale(false));
            assertFalse(loadFile.isStale(false));

            // the same components zipped without compression, and the load file with its header twice
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(hello().toByteArray()));
                 ZipOutputStream out = new ZipOutputStream(new FileOutputStream(cap))) {
                // Level 0 keeps every component's content the same but changes the bytes of the
                // zip, and that change alone must make the CAP file stale.
                out.setLevel(0);
                for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    out.write(in.readAllBytes());
                }
            }
            // The load file gets the header component appended a second time, so its bytes differ
            // from those read at construction.
            Files.write(ijc.toPath(), new Bytes(loadData).append(parser.getComponent(ICapFile.ComponentId.Header).getContent()).toByteArray());
            assertTrue(capFile.isStale(false));
            // reload returns true after a change is detected, and each object is checked for
            // staleness before it is reloaded.
            assertTrue(capFile.reload());
            assertTrue(loadFile.isStale(false));
            assertTrue(loadFile.reload());
        } finally {
            CapFilePathBuilder.setRootPath(rootPath);
        }
    }
}
