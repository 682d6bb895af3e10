package com.melnerio.offcard.gp.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melnerio.offcard.util.XmlLoadException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vopcard.GpCard;
import vopcard.VopSocketCard;

/**
 * MacroExecution from its command line against the VOP socket card, with the example macro, key
 * file and CAP file of examples/gp.
 */
public class MacroExecutionTest
{
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private VopSocketCard _card;

    @Before
    public void startCard() throws Exception
    {
        _card = new VopSocketCard();
        _card.start(0);
    }

    @After
    public void stopCard()
    {
        _card.stop();
    }

    private String reader()
    {
        return "-rsimulation|localhost|" + _card.getPort();
    }

    @Test
    public void runsExampleMacroAndSavesTextAndXmlLogs() throws Exception
    {
        File textLog = new File(_folder.getRoot(), "log.txt");
        assertEquals(0, new MacroExecution().execute(new String[] {reader(), "-kexamples/gp/keys.xml",
            "-pexamples/gp", "-vTask", "-l" + textLog.getPath(), "examples/gp/demo.xml"}));
        String text = new String(Files.readAllBytes(textLog.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Load Package, Package: hello"));
        assertTrue(text, text.contains("Put Key, Create version: 30"));
        // loaded, installed and deleted again; the new key set is on the card
        for (GpCard.Entry entry : _card.getCard().getRegistry())
            assertEquals(0x80, entry.kind);
        assertTrue(_card.getCard().getKeySets().containsKey(0x30));

        File xmlLog = new File(_folder.getRoot(), "log.xml");
        assertEquals(0, new MacroExecution().execute(new String[] {reader(), "-kexamples/gp/keys.xml",
            "-pexamples/gp", "-l" + xmlLog.getPath(), "examples/gp/demo.xml"}));
        TaskLog log = new TaskLog();
        log.load(xmlLog.getPath());
        // the connection and the ten tasks
        assertEquals(11, log.getTasks().length);
        // a missing log file fails to load and leaves the loaded log as it is
        try {
            log.load(new File(_folder.getRoot(), "missing.xml").getPath());
            fail("missing log file loaded");
        } catch (XmlLoadException expected) {
        }
        assertEquals(11, log.getTasks().length);
    }

    @Test
    public void usageAndFailuresGiveTheirExitCodes() throws Exception
    {
        // no reader
        assertEquals(-1, new MacroExecution().execute(new String[] {"examples/gp/demo.xml"}));
        // missing macro file
        assertEquals(-2, new MacroExecution().execute(new String[] {reader(), "missing.xml"}));
        // unknown task element
        File unknown = _folder.newFile("unknown.xml");
        Files.write(unknown.toPath(), ("<Macros xmlns=\"" + MacroFile.NamespaceUri + "\"><Macro Name=\"x\"><Tasks>"
            + "<FormatCardTask/></Tasks></Macro></Macros>").getBytes(StandardCharsets.UTF_8));
        assertEquals(-2, new MacroExecution().execute(new String[] {reader(), unknown.getPath()}));
        // other keys: the card cryptogram does not verify, nothing gets loaded
        File keys = _folder.newFile("keys.xml");
        String keyFile = new String(Files.readAllBytes(new File("examples/gp/keys.xml").toPath()), StandardCharsets.UTF_8);
        Files.write(keys.toPath(), keyFile.replace("4E4F<", "4E40<").getBytes(StandardCharsets.UTF_8));
        assertEquals(-2, new MacroExecution().execute(new String[] {reader(), "-k" + keys.getPath(),
            "-pexamples/gp", "examples/gp/demo.xml"}));
        assertEquals(1, _card.getCard().getRegistry().size());
        assertFalse(_card.getCard().getKeySets().containsKey(0x30));
    }
}
