/*
 * Builds OTA scripts with OtaScriptTask.getOtaScriptCommands, which runs a macro against a
 * GpIssuerSecurityDomain over an offline GpSecurityDomainChannel and returns the commands that
 * channel recorded. The macro comes either from a saved TaskFile (path given, macro null) or from
 * an in-memory Macro (path null). The channel is given the same key set that the authenticate task
 * uses, so the offline handshake succeeds and later commands get a valid C-MAC. The tests check
 * the order and headers of the recorded commands. They also check that an unanswered GET DATA
 * still ends up in the script, that an unsupported PUT DATA throws instead of being dropped, and
 * that a select is refused before anything is recorded.
 */
package com.melnerio.offcard.gp.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melnerio.offcard.gp.card.components.GpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.card.securechannel.GpSecurityDomainChannel;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.GpSecureChannelKeySet;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.PrimitiveTlv;
import com.melnerio.offcard.util.Tag;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * OTA scripts: a task file run against an offline copy of the security domain, whose commands
 * are recorded.
 */
public class OtaScriptTaskTest
{
    /**
     * The same AID serves as the channel's security domain and the component's AID, so the two
     * agree on which domain the script addresses.
     */
    private static final Aid Isd = new Aid("A000000003000000");
    /**
     * One 16-byte value is used for all three keys of each key set in these tests.
     */
    private static final Bytes Key = new Bytes("404142434445464748494A4B4C4D4E4F");

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @Test
    public void scriptFromTaskFileBecomesSecuredCommands() throws Exception
    {
        GpSecureChannelKeySet keySet = new GpSecureChannelKeySet(Key, Key, Key);
        // The key set version travels into INITIALIZE UPDATE, where GlobalPlatform puts it in P1
        // (0x20 in the first expected header).
        keySet.setKeySetVersion(0x20);
        File script = _folder.newFile("script.xml");
        TaskFile taskFile = new TaskFile(script.getPath());
        taskFile.setMacro(new Macro(new ITask[] {
            new AuthenticateTask(keySet, GpSecureChannel.SecurityLevel.CMac),
            new DeleteTask(new Bytes("4F07F0000000010101"), false)}, "script", ""));
        // The macro has to be written to script.xml before getOtaScriptCommands opens it by path.
        taskFile.save();

        // the security domain the script is made for answers offline as well
        GpSecurityDomainChannel card = new GpSecurityDomainChannel(Isd, new Bytes("00 05"), new GpCardProductionLifeCycleData());
        card.setKeySet(keySet);
        GpIssuerSecurityDomain isd = new GpIssuerSecurityDomain(card, Isd);

        Bytes[] commands = OtaScriptTask.getOtaScriptCommands(script.getPath(), null, isd, new GpKeyRepository(),
            ITaskEngine.CapContentDeserialization.Cache);
        // Three commands: INITIALIZE UPDATE (CLA 80), then EXTERNAL AUTHENTICATE and DELETE, both
        // with CLA 84 for secure messaging.
        assertEquals(3, commands.length);
        assertEquals("80502000", commands[0].getLeft(4).toString());
        // P1 01 of EXTERNAL AUTHENTICATE is the C-MAC security level requested by the task.
        assertEquals("84820100", commands[1].getLeft(4).toString());
        // DELETE with its C-MAC: 9 data bytes and 8 MAC bytes
        assertEquals("84E4000011", commands[2].getLeft(5).toString());
        // With C-MAC only, the nine data bytes stay in clear right after the header, and the eight
        // MAC bytes follow them.
        assertEquals("4F07F0000000010101", commands[2].getMid(5, 9).toString());
    }

    @Test
    public void failingTaskFailsTheScriptWhileUnansweredReadsStayInIt() throws Exception
    {
        GpSecureChannelKeySet keySet = new GpSecureChannelKeySet(Key, Key, Key);
        // No key set version is set here; the test checks only the commands after authentication.
        GpSecurityDomainChannel card = new GpSecurityDomainChannel(Isd, new Bytes("00 05"), new GpCardProductionLifeCycleData());
        card.setKeySet(keySet);
        GpIssuerSecurityDomain isd = new GpIssuerSecurityDomain(card, Isd);
        ITask authenticate = new AuthenticateTask(keySet, GpSecureChannel.SecurityLevel.CMac);

        // the recording channel does not answer GET DATA; its command is in the script all the same
        Macro script = new Macro(new ITask[] {authenticate, new GetDataTask(new Tag(new Bytes("9F7F")))}, "script", "");
        Bytes[] commands = OtaScriptTask.getOtaScriptCommands(null, script, isd, new GpKeyRepository(),
            ITaskEngine.CapContentDeserialization.Cache);
        assertEquals(3, commands.length);
        // The GET DATA for tag 9F7F follows the two authentication commands and carries the secure
        // messaging CLA 84.
        assertEquals("84CA9F7F", commands[2].getLeft(4).toString());

        // a PUT DATA the security domain does not support fails the script rather than being left out of it
        script = new Macro(new ITask[] {authenticate, new PutDataTask(new PrimitiveTlv("5F20", new Bytes("AA")))}, "script", "");
        try {
            OtaScriptTask.getOtaScriptCommands(null, script, isd, new GpKeyRepository(),
                ITaskEngine.CapContentDeserialization.Cache);
            // Reached only if no UnsupportedOperationException was thrown, which would mean the
            // PUT DATA was silently dropped.
            fail("script without its PUT DATA");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void scriptMustNotSelectOrReset() throws Exception
    {
        // Select (and reset) tasks are not allowed in a script; the domain is taken as already
        // selected by the script's carrier.
        Macro script = new Macro(new ITask[] {new SelectAppletTask(Isd, ICardComponent.Type.IssuerSecurityDomain)}, "script", "");
        GpSecurityDomainChannel card = new GpSecurityDomainChannel(Isd, new Bytes("00 05"), new GpCardProductionLifeCycleData());
        try {
            OtaScriptTask.getOtaScriptCommands(null, script, new GpIssuerSecurityDomain(card, Isd), new GpKeyRepository(),
                ITaskEngine.CapContentDeserialization.Cache);
            fail("script with a select accepted");
        } catch (InvalidDataException expected) {
        }
        // No command was recorded, so the script is checked before any of its tasks reach the
        // channel; this channel has no key set at all.
        assertEquals(0, card.getCommands().length);
    }
}
