package com.melnerio.offcard.gp.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnerio.offcard.gp.card.components.GpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.ota.MockOtaChannelDecorator;
import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.card.securechannel.GpSecurityDomainChannel;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.GpSecureChannel03KeySet;
import com.melnerio.offcard.gp.keysets.GpSecureChannelKeySet;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.gp.util.CapFilePathBuilder;
import com.melnerio.offcard.gp.util.GpLifeCycleState;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.IAppletInstallParameters;
import com.melnerio.offcard.gp.util.UiccSystemSpecificInstallParameters;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ConstructedTlv;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.PrimitiveTlv;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.XmlLoadException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * Macro, task and collection files, LOP and JCL files, and Java source generated from recorded
 * tasks.
 */
public class FilesTest
{
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private static Macro loadExample() throws Exception
    {
        // the CAP file of the example is named relative to the folder given by -p
        CapFilePathBuilder.setRootPath("examples/gp");
        MacroFile macroFile = new MacroFile("examples/gp/demo.xml");
        macroFile.load();
        return macroFile.getCollection().getMacros()[0];
    }

    @Test
    public void macroTaskAndCollectionFilesRoundTrip() throws Exception
    {
        Macro macro = loadExample();
        assertEquals("demo", macro.getName());
        ITask[] tasks = macro.getTasks();
        assertEquals(10, tasks.length);
        assertTrue(tasks[1] instanceof AuthenticateTask);
        assertEquals(0xFF, ((IGpSecureChannelKeySet)((AuthenticateTask)tasks[8]).getKeySet()).getKeySetVersion());

        // a collection saved and loaded again
        File collectionFile = _folder.newFile("collection.xml");
        MacroFile saved = new MacroFile(collectionFile.getPath());
        saved.getCollection().add(macro);
        saved.save();
        MacroFile reloaded = new MacroFile(collectionFile.getPath());
        reloaded.load();
        assertEquals(Arrays.asList(names(tasks)), Arrays.asList(names(reloaded.getCollection().getMacros()[0].getTasks())));

        // a task file, enciphered with a password
        File taskFile = _folder.newFile("tasks.xml");
        TaskFile protectedFile = new TaskFile(taskFile.getPath());
        protectedFile.setMacro(macro);
        protectedFile.setPassword("secret");
        protectedFile.save();
        assertTrue(!new String(Files.readAllBytes(taskFile.toPath()), StandardCharsets.ISO_8859_1).contains("Macro"));
        TaskFile readBack = new TaskFile(taskFile.getPath());
        readBack.setPassword("secret");
        readBack.load();
        assertEquals(10, readBack.getMacro().getTasks().length);
        try {
            TaskFile wrongPassword = new TaskFile(taskFile.getPath());
            wrongPassword.setPassword("other");
            wrongPassword.load();
            fail("loaded with the wrong password");
        } catch (XmlLoadException expected) {
        }
    }

    private static String[] names(ITask[] tasks)
    {
        String[] names = new String[tasks.length];
        for (int i = 0; i < tasks.length; i++)
            names[i] = tasks[i].getClass().getSimpleName() + ":" + tasks[i].toString(false);
        return names;
    }

    @Test
    public void lopAndJclFilesBecomeTasks() throws Exception
    {
        File lop = _folder.newFile("perso.lop");
        Files.write(lop.toPath(), "rem select\n00 A4 04 00 \\\n 08 A0 00 00 00 03 00 00 00\n\n80 CA 9F 7F 00\n".getBytes(StandardCharsets.ISO_8859_1));
        LopFile lopFile = new LopFile(lop.getPath());
        lopFile.load();
        ITask[] lopTasks = lopFile.getMacro().getTasks();
        assertEquals(2, lopTasks.length);
        assertTrue(lopTasks[0] instanceof SendBytesTask);

        File jcl = _folder.newFile("hello.jcl");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jcl))) {
            zip.putNextEntry(new ZipEntry("hello.cap"));
            zip.write(Files.readAllBytes(new File("examples/gp/hello.cap").toPath()));
            zip.putNextEntry(new ZipEntry("hello.ini"));
            zip.write(("[general]\norder=Load|Install_1|Selectable_1\n[package]\nloadfileaid=F00000000101\nignore=no\n"
                + "[applet_1]\nexecutablemoduleaid=F0000000010101\napplicationaid=F0000000010102\nignore=no\n"
                + "[selectable_1]\nignore=no\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        JclFile jclFile = new JclFile(jcl.getPath());
        jclFile.load();
        ITask[] jclTasks = jclFile.getMacro().getTasks();
        assertEquals(2, jclTasks.length);
        assertEquals("Load hello", jclTasks[0].getName());
        assertTrue(jclTasks[1] instanceof InstallForInstallTask);

        try {
            new LopFile(new File(_folder.getRoot(), "missing.lop").getPath()).load();
            fail("missing LOP file loaded");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void jclAppletOfAUiccToolkitCapGetsItsMaxServices() throws Exception
    {
        // hello.cap importing the UICC toolkit 1.1; the applet section names no channel count
        Bytes imports = new Bytes("04 001E 02 00 01 07 A0000000620001 01 01 10 A0000000090005FFFFFFFF8911000000");
        File jcl = _folder.newFile("toolkit.jcl");
        try (ZipInputStream in = new ZipInputStream(new FileInputStream("examples/gp/hello.cap"));
             ZipOutputStream cap = new ZipOutputStream(new FileOutputStream(_folder.newFile("toolkit.cap")))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                cap.putNextEntry(new ZipEntry(entry.getName()));
                cap.write(entry.getName().endsWith("/import.cap") ? imports.toByteArray() : in.readAllBytes());
            }
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jcl))) {
            zip.putNextEntry(new ZipEntry("toolkit.cap"));
            zip.write(Files.readAllBytes(new File(_folder.getRoot(), "toolkit.cap").toPath()));
            zip.putNextEntry(new ZipEntry("toolkit.ini"));
            zip.write(("[general]\norder=Install_1\n[package]\nloadfileaid=F00000000101\nignore=no\n"
                + "[applet_1]\nexecutablemoduleaid=F0000000010101\napplicationaid=F0000000010102\nignore=no\n"
                + "prioritylevel=01\nmaxnumberoftimers=00\nmaxentrylengthofmenu=10\nmaxnumberofmenus=00\nmaxservices=05\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        }
        JclFile jclFile = new JclFile(jcl.getPath());
        jclFile.load();
        Map<?, ?> parameters = ((InstallForInstallTask)jclFile.getMacro().getTasks()[0]).getParameters();
        UiccSystemSpecificInstallParameters uicc = (UiccSystemSpecificInstallParameters)parameters.get(IAppletInstallParameters.ea);
        assertEquals(5, uicc.getMaxNumberOfServices());
    }

    @Test
    public void recordedTasksGiveJavaSourceThatCompiles() throws Exception
    {
        TaskRecorder recorder = new TaskRecorder();
        recorder.start();
        ITask[] tasks = loadExample().getTasks();
        for (int i = 0; i < tasks.length; i++)
            recorder.record(tasks[i]);
        ITask[] recorded = recorder.stop();
        assertEquals(tasks.length, recorded.length);

        JavaTaskCodeGenerationContext context = new JavaTaskCodeGenerationContext();
        context.init(new String[] {"generated", "Demo", null, null, "examples/gp/keys.xml"});
        for (int i = 0; i < recorded.length; i++)
            recorded[i].toSourceCode(context);
        String source = context.finish();
        assertEquals(0, context.getNumberOfErrors());
        assertCompiles("Demo", source);
    }

    /** Writes the generated class to its file and compiles it against the test class path. */
    private void assertCompiles(String className, String source) throws Exception
    {
        File file = new File(_folder.newFolder("generated"), className + ".java");
        Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
        int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-d",
            _folder.newFolder("classes").getPath(), "-cp", System.getProperty("java.class.path"), file.getPath());
        assertEquals(source, 0, result);
    }

    /** Opens an OTA session with the test keys 40..4F on the security domain isd. */
    private static ITask openOtaSessionOn(Aid isd)
    {
        Bytes key = new Bytes("404142434445464748494A4B4C4D4E4F");
        OtaKeySet otaKeySet = new OtaKeySet(new Bytes("12"), key, new Bytes("12"), key, key, new Bytes("1621"));
        otaKeySet.setAid(isd);
        return new OpenOtaSessionTask(otaKeySet, new OtaParameters());
    }

    @Test
    public void closingTheEncapsulatedChannelKeepsTheOtaSessionInGeneratedJava() throws Exception
    {
        Aid isd = new Aid("A000000003000000");
        ITask openOtaSession = openOtaSessionOn(isd);

        JavaTaskCodeGenerationContext context = new JavaTaskCodeGenerationContext();
        context.init(new String[] {"generated", "Encapsulated", null, null});
        new SelectAppletTask(isd, ICardComponent.Type.IssuerSecurityDomain).toSourceCode(context);
        openOtaSession.toSourceCode(context);
        new CloseEncapsulatedSCP03Task().toSourceCode(context);
        // the OTA session is still open, so opening it again needs no second reset
        openOtaSession.toSourceCode(context);
        String source = context.finish();
        assertEquals(0, context.getNumberOfErrors());
        assertTrue(source, source.contains(".closeEncapsulatedSecureChannel();"));
        assertFalse(source, source.contains(".closeOtaSession();"));
        assertEquals(source, source.indexOf(".reset("), source.lastIndexOf(".reset("));
        assertCompiles("Encapsulated", source);
    }

    @Test
    public void encapsulatedScp03TaskOpensTheEncapsulatedChannelInGeneratedJava() throws Exception
    {
        Aid isd = new Aid("A000000003000000");
        Bytes key = new Bytes("404142434445464748494A4B4C4D4E4F");

        JavaTaskCodeGenerationContext context = new JavaTaskCodeGenerationContext();
        context.init(new String[] {"generated", "EncapsulatedScp03", null, null});
        new SelectAppletTask(isd, ICardComponent.Type.IssuerSecurityDomain).toSourceCode(context);
        openOtaSessionOn(isd).toSourceCode(context);
        // by key set autodetection, then with an explicit key set
        new EncapsulatedSCP03Task(0x30, 0, GpSecureChannel.SecurityLevel.CMac, new Bytes("80CA006600"),
            new Aid("A000000151000000")).toSourceCode(context);
        new EncapsulatedSCP03Task(new GpSecureChannel03KeySet(key, key, key), GpSecureChannel.SecurityLevel.CMac,
            new Bytes("80F28002024F0000"), new Aid("A000000151000001")).toSourceCode(context);
        String source = context.finish();
        assertEquals(0, context.getNumberOfErrors());
        assertEquals(source, 2, source.split("\\.initSecureChannel\\(new GpSecureChannel03Encapsulated\\(").length - 1);
        assertTrue(source, source.contains(".getOtaChannel(), SecurityLevel.CMac, new Aid(\"A000000151000000\")));"));
        assertTrue(source, source.contains(".getOtaChannel(), SecurityLevel.CMac, new Aid(\"A000000151000001\")));"));
        assertTrue(source, source.contains(".send(new Bytes(\"80CA006600\"));"));
        assertTrue(source, source.contains(".send(new Bytes(\"80F28002024F0000\"));"));
        assertFalse(source, source.contains(".externalAuthenticate("));
        assertCompiles("EncapsulatedScp03", source);
    }

    @Test
    public void encapsulatedScp03TaskSavedForKeySetAutodetectionRunsWithTheRepositoryKeySet() throws Exception
    {
        Aid isd = new Aid("A000000003000000");
        Bytes key = new Bytes("404142434445464748494A4B4C4D4E4F");
        GpSecureChannel03KeySet keySet = new GpSecureChannel03KeySet(key, key, key);
        keySet.setKeySetVersion(0x30);
        Element keys = Legacy.createDocument().createElementNS(GpKeyRepository.Xml.ElementName.getNamespaceUri(), "KeyRepository");
        keySet.saveXml(keys, GpKeyRepository.Xml.ElementName.getNamespaceUri(), null, null);

        Element saved = new EncapsulatedSCP03Task(0x30, 0, GpSecureChannel.SecurityLevel.CMac, new Bytes("80CA006600"),
            new Aid("A000000151000000")).saveXml(Legacy.createDocument().createElement("Tasks"));
        EncapsulatedSCP03Task task = new EncapsulatedSCP03Task(saved);
        assertEquals(new Bytes("80CA006600"), task.getEncapsulatedCommand());
        assertEquals(new Aid("A000000151000000"), task.getAid());

        // the security domain answers INITIALIZE UPDATE offline; its open OTA session takes the encapsulated commands
        GpSecurityDomainChannel card = new GpSecurityDomainChannel(isd, new Bytes("002A"), new GpCardProductionLifeCycleData());
        card.setKeySet(new GpSecureChannelKeySet(key, key, key));
        final List<Bytes> overOta = new ArrayList<Bytes>();
        GpIssuerSecurityDomain sd = new GpIssuerSecurityDomain(card, isd) {
            {
                _otaChannel = new MockOtaChannelDecorator(card) {
                    public boolean isOpen() { return true; }
                    public Bytes send(Bytes buffer) { overOta.add(buffer); return new Bytes("9000"); }
                };
            }
        };
        task.execute(new OtaScriptTaskEngine(sd, new GpKeyRepository(keys)));
        assertEquals(1, overOta.size());
        // INITIALIZE UPDATE for the version the card returned, then EXTERNAL AUTHENTICATE and the command
        assertEquals(new Bytes("80 50 30 00 08"), overOta.get(0).getLeft(5));
        assertEquals(new Bytes("84 82 01 00 10"), overOta.get(0).getMid(18, 5));
        assertEquals(new Bytes("84 CA 00 66 08"), overOta.get(0).getMid(39, 5));
    }

    @Test
    public void getStatusSubsetOfAnotherClassIsNamedInGeneratedJava() throws Exception
    {
        // AppletsSecurityDomains is a StatusSubset, a constant of ICardComponent.Subset but not of its own class
        JavaTaskCodeGenerationContext context = new JavaTaskCodeGenerationContext();
        context.init(new String[] {"generated", "Status", null, null});
        new SelectAppletTask(new Aid("A000000003000000"), ICardComponent.Type.IssuerSecurityDomain).toSourceCode(context);
        new GetStatusTask(ICardComponent.Subset.AppletsSecurityDomains).toSourceCode(context);
        String source = context.finish();
        assertTrue(source, source.contains("Subset.AppletsSecurityDomains"));
        assertFalse(source, source.contains("Subset.null"));
    }

    @Test
    public void installAndRegistryUpdateGiveTheirMemoryAndAliasToGeneratedJava() throws Exception
    {
        Map<String, Object> install = new HashMap<String, Object>();
        install.put(IAppletInstallParameters.appletClassAid, new Aid("F0000000010101"));
        install.put(IAppletInstallParameters.appletInstanceAid, new Aid("F0000000010101"));
        install.put(IAppletInstallParameters.applicationPrivileges, new GpPrivileges());
        install.put(IAppletInstallParameters.tag82, new Bytes("1082"));
        install.put(IAppletInstallParameters.tag83, new Bytes("1083"));
        Map<String, Object> alias = new HashMap<String, Object>(install);
        alias.put(IAppletInstallParameters.appletAliasAid, new Aid("F0000000010102"));
        Map<String, Object> registry = new HashMap<String, Object>();
        registry.put(IAppletInstallParameters.tag82, new Bytes("2082"));
        registry.put(IAppletInstallParameters.tag83, new Bytes("2083"));

        JavaTaskCodeGenerationContext context = new JavaTaskCodeGenerationContext();
        context.init(new String[] {"generated", "Memory", null, null});
        new SelectAppletTask(new Aid("A000000003000000"), ICardComponent.Type.IssuerSecurityDomain).toSourceCode(context);
        new InstallForInstallTask(install, true).toSourceCode(context);
        new InstallForAliasTask(alias, true).toSourceCode(context);
        new UpdateRegistryTask(registry).toSourceCode(context);
        String source = context.finish();
        for (String memory : new String[] {"1082", "1083", "2082", "2083"})
            assertTrue(source, source.contains("new Bytes(\"" + memory + "\")"));
        assertFalse(source, source.contains("new Bytes()"));
        assertTrue(source, source.contains(".appletAliasAid, new Aid(\"F0000000010102\")"));
        assertTrue(source, source.contains(".installAliasAID("));
    }

    @Test
    public void tasksSavedWithTheirPrefixLoadAgain() throws Exception
    {
        Element parent = Legacy.createDocument().createElement("Tasks");
        Tlv data = new ConstructedTlv(new Tag(new Bytes("70")), new Tlv[] {new PrimitiveTlv("5F20", new Bytes("AABB"))});
        Element update = new UpdateDataTask(data).saveXml(parent);
        assertEquals(data.toBytes(), new UpdateDataTask(update).getData()[0].toBytes());
        Element setStatus = new SetStatusTask(GpLifeCycleState.Card.Secured).saveXml(parent);
        assertEquals(GpLifeCycleState.Card.Secured, new SetStatusTask(setStatus).getStatus());
    }
}
