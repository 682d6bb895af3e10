/*
 * Opens an SCP03 secure channel wrapped inside the OTA session already open on the selected
 * applet, then sends one command over it. It can also save itself as XML and emit equivalent Java
 * source. Keys come either from an explicit key set or, in autodetection mode, from a key set
 * version and index; in that mode the key set is looked up in the engine's key repository once
 * INITIALIZE UPDATE has answered. internalExecute records the prior security level and drops the
 * channel state to None. It then runs INITIALIZE UPDATE, derives session keys, installs the
 * encapsulated channel and sends the command, and only then raises the state to the requested
 * level. loadXml and saveXml mirror each other: an Autodetection child element stands for the
 * version/index mode, while a key set's own XML child stands for the explicit mode.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.card.apdu.GpApduBuilder;
import com.melnerio.offcard.gp.card.components.GpApplet;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel.SecurityLevel;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel03Encapsulated;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel03SessionKeys;
import com.melnerio.offcard.gp.card.securechannel.IGpSecureChannelInfo;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.open.IAuthenticationStrategy;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.Util.Dom;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Open an SCP03 channel encapsulated in the open OTA channel of the selected
 * GP Applet, addressed to the given AID.
 */
public class EncapsulatedSCP03Task extends Task
{
    /**
     * Namespace, element and attribute names shared by loadXml and saveXml, so a saved task loads
     * back through the same names.
     */
    public interface Xml
    {
        XmlElementName ElementName =
                new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0",
                        "ogpt", "EncapsulatedSCP03Task");
        String NameAttributeName = "Name";
        String AutodetectionElementName = "Autodetection";
        String VersionAttributeName = "Version";
        String IdentifierAttributeName = "Identifier";
        String SecurityLevelAttributeName = "SecurityLevel";
        String EncapsulatedCommand = "EncapsulatedCommand";
        String AidAttributeName = "Aid";
    }

    /**
     * Used only when _keySet is null: both numbers are sent in INITIALIZE UPDATE and written to
     * the Autodetection element.
     */
    private int _keySetVersion;
    private int _keyIndex;
    /**
     * When non-null, its own version and index replace the two ints above, and it feeds session
     * key derivation directly without a repository lookup.
     */
    private IGpSecureChannelKeySet _keySet;
    private SecurityLevel _securityLevel;
    private Bytes _encapsulatedCommand;
    /**
     * Transient, so Java serialization skips it; saveXml does not write it either, and it only has
     * a value after internalExecute has run.
     */
    private transient SecurityLevel _previousSecurityLevel;
    /**
     * Set only by the strategy constructor; loadXml resets it to null.
     */
    private transient IAuthenticationStrategy _strategy;
    /**
     * Checked in internalExecute: it must be non-null and at least 5 bytes long, or execution
     * stops with a TerminalException.
     */
    private Aid _aid;

    /**
     * Create {@link EncapsulatedSCP03Task}.
     */
    public EncapsulatedSCP03Task(IAuthenticationStrategy strategy)
    {
        // Only the strategy is set here; key set, security level, command and AID keep their
        // defaults.
        Util.assertParameter(strategy);
        _strategy = strategy;
    }

    /**
     * Create {@link EncapsulatedSCP03Task}.
     */
    public EncapsulatedSCP03Task(IGpSecureChannelKeySet keySet,
            SecurityLevel securityLevel,
            Bytes encapsulatedCommand,
            Aid aid)
    {
        // Key set and security level are mandatory; command and AID may be null, and a null AID is
        // refused later by internalExecute.
        Util.assertParameter(keySet);
        Util.assertParameter(securityLevel);
        _keySet = keySet;
        _securityLevel = securityLevel;
        _encapsulatedCommand = encapsulatedCommand;
        _aid = aid;
    }

    /**
     * Create {@link EncapsulatedSCP03Task}.
     */
    public EncapsulatedSCP03Task(int keySetVersion,
            int keyIndex,
            SecurityLevel securityLevel,
            Bytes encapsulatedCommand,
            Aid aid)
    {

        // No parameter checks here, and _keySet stays null, so execution takes the autodetection
        // path with these two numbers.
        _keySetVersion = keySetVersion;
        _keyIndex = keyIndex;
        _securityLevel = securityLevel;
        _encapsulatedCommand = encapsulatedCommand;
        _aid = aid;
    }

    /**
     * Create {@link EncapsulatedSCP03Task}.
     */
    public EncapsulatedSCP03Task(Element nodeEncapsulatedSCP03Task)
            throws XmlLoadException
    {
        // All persistent fields come from the element; see loadXml for the defaults used when
        // attributes are absent.
        loadXml(nodeEncapsulatedSCP03Task);
    }

    public IGpSecureChannelKeySet getKeySet()
    {
        return _keySet;
    }

    public int getKeySetVersion()
    {
        return _keySetVersion;
    }

    public int getKeyIndex()
    {
        return _keyIndex;
    }

    /**
     * See {@link IGpSecureChannelInfo#getSecurityLevel}, or
     * {@link SecurityLevel#None} if there was no previous GP security level
     * active.
     */
    public SecurityLevel getPreviousSecurityLevel()
    {
        // Null until internalExecute has run, since nothing else assigns this field.
        return _previousSecurityLevel;
    }

    public SecurityLevel getSecurityLevel()
    {
        return _securityLevel;
    }

    public Bytes getEncapsulatedCommand()
    {
        return _encapsulatedCommand;
    }

    public Aid getAid()
    {
        return _aid;
    }

    @Override
    protected void internalExecute(ITaskEngine engine, GpChannelState state)
            throws TerminalException
    {
        // The cast throws ClassCastException if the selected applet is not a GpApplet, before any
        // command is sent.
        GpApplet applet = (GpApplet) engine.getSelectedCardApplet();
        if (applet.isOtaSessionOpen() == false)
        {
            throw new TerminalException(
                    "Please Open OTA Channel before executing this task");
        }

        // Refuses to stack a second encapsulated session on the same applet.
        if (applet.isEncapsulatedSCP03SessionOpen() == true)
        {
            throw new TerminalException("EncapsulatedSCP03 is already running");
        }
        // Make note of the previous channel status (located in the keyset
        // cache)
        IGpSecureChannelInfo channelInfo =
                applet.getKeySetCache().getSecureChannelInfo();
        // Read before the state is reset below, so the level that was active before this task
        // survives in the field.
        _previousSecurityLevel = (channelInfo != null)
                        ? channelInfo.getSecurityLevel()
                        : SecurityLevel.None;

        // The state stays None during the handshake; if any later step throws, it is left at None
        // rather than at the requested level.
        state.setSecured(GpSecureChannel.SecurityLevel.None);

        ResponseApdu rspINITIALIZE_UPDATE =
                new ResponseApdu(new Bytes("0000"));

        // Fresh 8-byte random host challenge for INITIALIZE UPDATE.
        Bytes hostChallenge =
                Cryptography.getInstance().getRandom(8);

        // key version and index for authentication
        int keySetVersion = (_keySet != null) ? _keySet.getKeySetVersion() : _keySetVersion;
        // An explicit key set wins over the stored ints; for example, a task built with version
        // 0x30 and no key set sends 0x30 in INITIALIZE UPDATE.
        int keyIndex = (_keySet != null) ? _keySet.getKeyIndex() : _keyIndex;

        // The whole response is kept because its bytes feed both the session key derivation and
        // the encapsulated channel constructor below.
        rspINITIALIZE_UPDATE =
                applet.send(applet.getApduBuilder()
                        .getInitializeUpdateApdu(keySetVersion, keyIndex,
                                hostChallenge));

        // check the received response
        if (rspINITIALIZE_UPDATE.getStatusWord() == 0x6A88)
        {
            // Only status 0x6A88 is turned into an error here; any other status word goes on to
            // key derivation.
            throw new TerminalException(
                    "InitializeUpdate failed, please check SCP03 keys");
        }

        // calculate session keys from the received response. Without a key set (autodetection),
        // the first key set of the repository for the selected applet and the key set version in
        // the response is used, looked up as in the generated code.
        IGpSecureChannelKeySet keySet = _keySet;
        // Autodetection path: the key set is chosen after the card has answered, scoped to the
        // applet's AID.
        if (keySet == null)
        {
            // The lookup uses the byte at offset 10 of the response data, not the version sent in
            // the command.
            Object[] keySets = engine.getKeyRepository().getKeySets(IGpSecureChannelKeySet.class,
                    applet.getAid(), rspINITIALIZE_UPDATE.getData().get(10));
            // An empty result stops execution before any session keys are derived.
            if (keySets.length == 0)
            {
                throw new TerminalException("No key set found for the key set version of the card");
            }
            // When several key sets match, the first one returned by the repository is used.
            keySet = (IGpSecureChannelKeySet) keySets[0];
        }
        GpSecureChannel03SessionKeys sessionKeys =
                new GpSecureChannel03SessionKeys(
                        keySet, rspINITIALIZE_UPDATE.toBytes(), true);



        // These checks run after INITIALIZE UPDATE has already reached the card. A 4-byte AID is
        // rejected and a 5-byte one passes.
        if(_aid == null)
        {
            throw new TerminalException("AID should not be empty");
        }
        else if(_aid.getLength() < 5)
        {
            throw new TerminalException("Enter at least 5 bytes for AID");
        }

        // The encapsulated channel runs over the OTA channel with the
        // session keys and the requested security level.
        GpSecureChannel03Encapsulated protocolAdapter =
                new GpSecureChannel03Encapsulated(
                        applet.getChannel(),
                        rspINITIALIZE_UPDATE.toBytes(),
                        new GpApduBuilder(),
                        sessionKeys,
                        applet.getOtaChannel(),
                        _securityLevel,
                        _aid);

        // The adapter is installed on the applet before the send below, so the command goes
        // through the encapsulated channel.
        applet.initSecureChannel(protocolAdapter);
        
        // Send the encapsulated command over the new channel.
        applet.send(_encapsulatedCommand);

        // Reached only if the send above returned without throwing; only then does the state
        // report the requested level.
        state.setSecured(_securityLevel);
    }

    /**
     * Reloads the security level, command, AID and key source from XML. Strategy, key set and
     * both numbers are reset first, so no values from an earlier load remain.
     */
    @Override
    public void loadXml(Element nodeEncapsulatedSCP03Task)
            throws XmlLoadException
    {
        try
        {
            _name = nodeEncapsulatedSCP03Task.getAttribute(Xml.NameAttributeName);
            // The radix 16 matches the hexadecimal text that saveXml writes for the encoded
            // security level.
            int keySecurityLevel = Dom.getAttributeValue(
                            nodeEncapsulatedSCP03Task,
                            Xml.SecurityLevelAttributeName,
                            16,
                            0);
            _securityLevel = SecurityLevel.from(keySecurityLevel);
            // Command and AID are null when their attributes are absent, as the constructors allow.
            _encapsulatedCommand = nodeEncapsulatedSCP03Task.hasAttribute(Xml.EncapsulatedCommand)
                    ? new Bytes(nodeEncapsulatedSCP03Task.getAttribute(Xml.EncapsulatedCommand)) : null;
            _aid = nodeEncapsulatedSCP03Task.hasAttribute(Xml.AidAttributeName)
                    ? new Aid(nodeEncapsulatedSCP03Task.getAttribute(Xml.AidAttributeName)) : null;
            _strategy = null;
            _keySet = null;
            _keySetVersion = 0;
            _keyIndex = 0;
            // The presence of an Autodetection child selects the version/index mode; otherwise a
            // key set element is expected.
            Element nodeAutodetection =
                    Dom.getElementByTagNameNs(
                            nodeEncapsulatedSCP03Task,
                            Xml.AutodetectionElementName);
            if (nodeAutodetection != null)
            {
                _keySetVersion = Dom.getAttributeValue(
                        nodeAutodetection,
                        Xml.VersionAttributeName,
                        16, 0);
                _keyIndex = Dom.getAttributeValue(
                        nodeAutodetection,
                        Xml.IdentifierAttributeName,
                        16, 0);
            }
            else
            {
                // The first child element must describe a key set; any other model type fails the
                // cast, and the failure is wrapped below.
                _keySet =
                        (IGpSecureChannelKeySet) ModelTransformer.createModelFromXmlNode(Dom.getFirstChildElement(nodeEncapsulatedSCP03Task));
            }

        }
        catch (XmlLoadException ex)
        {
            // Rethrown unchanged so it is not wrapped a second time by the generic handler.
            throw ex;
        }
        catch (Exception ex)
        {
            // Any other failure, such as unparsable hex, an unknown level or a wrong model type,
            // is reported as an XmlLoadException.
            throw new XmlLoadException(this, ex);
        }
    }

    @Override
    public Element saveXml(Element nodeParent, String ns, String prefix,
            String elementName)
            throws XmlSaveException
    {
        try
        {
            Element nodeEncapsulatedSCP03Task =
                    Dom.createElementNs(
                            nodeParent, ns, prefix, elementName,
                            Xml.ElementName);
            // The name is written only when it is not empty; on load, DOM getAttribute returns an
            // empty string for the missing attribute, so the round trip keeps "".
            if (_name.length() > 0)
            {
                nodeEncapsulatedSCP03Task.setAttribute(Xml.NameAttributeName,
                        _name);
            }
            // Written as the hex text of the level's encoding, which loadXml parses back through
            // SecurityLevel.from.
            nodeEncapsulatedSCP03Task.setAttribute(
                    Xml.SecurityLevelAttributeName,
                    Util.byteToHexString(_securityLevel.getEncoded()));
            // Absent command and AID attributes load back as null, matching how these values are
            // written here.
            if (_encapsulatedCommand != null)
            {
                nodeEncapsulatedSCP03Task.setAttribute(Xml.EncapsulatedCommand, _encapsulatedCommand.toString());
            }
            if (_aid != null)
            {
                nodeEncapsulatedSCP03Task.setAttribute(Xml.AidAttributeName, _aid.toString(false));
            }

            // Mirrors loadXml: without a key set an Autodetection element carries version and
            // index in hex. With a key set, its saveXml writes the child that loadXml reads as the
            // first child element.
            if (_keySet == null)
            {
                Element nodeAutodetection =
                        Dom.createElementNs(nodeEncapsulatedSCP03Task, ns,
                                prefix, Xml.AutodetectionElementName);
                nodeAutodetection.setAttribute(Xml.VersionAttributeName,
                        Util.byteToHexString(_keySetVersion));
                nodeAutodetection.setAttribute(Xml.IdentifierAttributeName,
                        Util.byteToHexString(_keyIndex));
                nodeEncapsulatedSCP03Task.appendChild(nodeAutodetection);
            }
            else
            {
                _keySet.saveXml(nodeEncapsulatedSCP03Task, ns, prefix, null);
            }
            nodeParent.appendChild(nodeEncapsulatedSCP03Task);
            return nodeEncapsulatedSCP03Task;
        }
        catch (XmlSaveException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            // Any unexpected failure, for example a null security level, is reported as an
            // XmlSaveException.
            throw new XmlSaveException(this, ex);
        }
    }

    /**
     * Emits the calls internalExecute makes: INITIALIZE UPDATE, the encapsulated SCP03 channel over
     * the OTA channel with the session keys, and the command sent on it. Nothing is emitted unless
     * the generation state has a GP applet.
     */
    @Override
    public void toSourceCode(ITaskCodeGenerationContext cg)
    {
        if (cg.checkState(ICardComponent.Type.GpApplet, this) == false)
        {
            return;
        }

        String simpleTypeName =
                cg.addImport(GpSecureChannel.SecurityLevel.class);
        // The generated expression casts the current applet variable to GpApplet, as
        // internalExecute does.
        String gpApplet = "((" + cg.addImport(GpApplet.class) + ") " + cg.getApplet() + ")";

        StringBuffer sb = new StringBuffer();
        // Numbered by task, so task 3 uses keySet3 and initializeUpdate3, keeping names unique
        // across tasks.
        String keySetName = "keySet" + cg.getTaskNumber();
        String responseName = "initializeUpdate" + cg.getTaskNumber();
        cg.setVariable(keySetName);
        sb.append(cg.addImport(ResponseApdu.class)).append(" ").append(responseName).append(" = ");
        sb.append(gpApplet).append(".send(").append(gpApplet).append(".getApduBuilder().getInitializeUpdateApdu(");
        // The generated INITIALIZE UPDATE reads version and index from the variable named
        // keySetName, so the key set emits its own code first.
        if (_keySet != null)
        {
            _keySet.toSourceCode(cg);
            sb.append(keySetName).append(".getKeySetVersion(), ");
            sb.append(keySetName).append(".getKeyIndex(), ");
            sb.append(cg.addImport(Cryptography.class)).append(".getInstance().getRandom(8)));\r\n");
        }
        else
        {
            // The generated code takes the first key set in keyRepository for the applet AID and
            // the key set version in the INITIALIZE UPDATE response.
            String simpleTypeName2 =
                    cg.addImport(IGpSecureChannelKeySet.class);
            // In autodetection the stored numbers are emitted as hex literals with a 0x prefix.
            sb.append("0x").append(Util.byteToHexString(_keySetVersion))
                    .append(", ");
            sb.append("0x").append(Util.byteToHexString(_keyIndex)).append(", ");
            sb.append(cg.addImport(Cryptography.class)).append(".getInstance().getRandom(8)));\r\n");
            // The emitted lookup refers to a variable named keyRepository, which must exist in the
            // surrounding generated code, and takes element [0] of the result.
            sb.append(simpleTypeName2).append(" ");
            sb.append(keySetName).append(" = ");
            sb.append("(").append(simpleTypeName2).append(")");
            sb.append(" keyRepository.getKeySets(");
            sb.append(simpleTypeName2).append(".class, ").append(
                    cg.getApplet()).append(".getAid()");
            sb.append(", ").append(responseName).append(".getData().get(10))[0];\r\n");
        }
        // The constructor arguments are emitted in the same order internalExecute passes them:
        // channel, response bytes, APDU builder, session keys, OTA channel, level and AID.
        sb.append(gpApplet).append(".initSecureChannel(new ").append(cg.addImport(GpSecureChannel03Encapsulated.class));
        sb.append("(").append(cg.getApplet()).append(".getChannel(), ").append(responseName).append(".toBytes(), new ");
        sb.append(cg.addImport(GpApduBuilder.class)).append("(), new ").append(cg.addImport(GpSecureChannel03SessionKeys.class));
        sb.append("(").append(keySetName).append(", ").append(responseName).append(".toBytes(), true), ");
        sb.append(cg.getApplet()).append(".getOtaChannel(), ").append(simpleTypeName);
        // The security level is emitted as a reference to its static constant, using the imported
        // simple type name.
        sb.append(".").append(Util.getStaticFieldName(_securityLevel));
        sb.append(", ").append((_aid != null) ? _aid.toSourceCode(cg) : "null").append("));\r\n");
        // Without a command the generated send gets null, as the task's own send does.
        sb.append(cg.getApplet()).append(".send(").append((_encapsulatedCommand != null)
                ? _encapsulatedCommand.toSourceCode(cg) : "(" + cg.addImport(Bytes.class) + ") null").append(");");
        // The INITIALIZE UPDATE, the channel set-up and the send are added as one code block for
        // this task.
        cg.addTaskCode(sb.toString());
    }

    @Override
    public String toString(boolean inclResult)
    {
        // This task has no result value, so the result form is empty.
        if (inclResult)
        {
            return "";
        }
        else
        {
            // For example, this gives "EncapsulatedSCP03, Security level: X; Key set version: 30".
            // In autodetection the version part is left out because _keySet is null.
            StringBuffer sb = new StringBuffer();
            sb.append("EncapsulatedSCP03");

            if (_securityLevel != null)
            {
                sb.append(", ").append("Security level: ");
                sb.append(_securityLevel.toString());
            }
            if (_keySet != null)
            {
                sb.append("; ");
                sb.append("Key set version: ").append(
                        Util.byteToHexString(_keySet.getKeySetVersion()));
            }
            return sb.toString();
        }
    }
}
