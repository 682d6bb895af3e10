package com.melnerio.offcard.gp.tasks;

import java.lang.reflect.Constructor;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecurityDomainChannel;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.keysets.VisaSecureChannelKeySet;
import com.melnerio.offcard.gp.util.GpCardProductionLifeCycleData;
import com.melnerio.offcard.gp.util.GpResponseMessages;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**<p style="margin: 0em 1em">Transmits a sequence of commands (OTA script). The script may be given directly through the
 * respective parameter of a {@link Macro} or indirectly by a URI.</p>
 * <p style="margin: 0em 1em">The script tasks are executed against a copy of the selected applet whose channel records
 * the commands; the recorded commands are then sent over the OTA channel of the selected applet.</p>
 * <div class="remarks">Tasks that close the OTA session, connect, disconnect or reset the card, select applets, set
 * the card type, as well as nested macros and OTA script tasks are not supported in an OTA script.<br />Authentication
 * is supported. However, the use of a <em>Visa</em> key set is not supported by this task.</div> */
public class OtaScriptTask extends Task {
    /**
     * Serialized by saveXml; the inline script macro is not written to XML, so a reloaded task
     * only knows this URI.
     */
    private String _uri;
    private Macro _otaScript;
    /**
     * Null means execute performs no response check.
     */
    private Bytes _expectedResponse;
    /**
     * Transient: the last OTA response is not kept when the task is serialized.
     */
    private transient Bytes _response;

    /**<p style="margin: 0em 1em">Asserts that the passed <em>macro</em> complies to the OTA script rules. If not
     * an appropriate <em>InvalidDataException</em> is thrown.</p>
     * <p style="margin: 0em 1em">Not allowed are authentication with a <em>Visa</em> key set and the tasks
     * <em>CloseOtaSessionTask</em>, <em>ConnectCardTask</em>, <em>DisconnectCardTask</em>, <em>Macro</em>,
     * <em>OpenOtaSessionTask</em>, <em>OtaScriptTask</em>, <em>ResetCardTask</em>, <em>SelectAppletTask</em> and
     * <em>SetCardTypeTask</em>.</p>
     * @param macro The macro containing an OTA script */
    public static void assertOtaScript(Macro macro) {
        ITask[] tasks = macro.getTasks();

        for (int i = 0; i < tasks.length; i++) {
            ITask task = tasks[i];

            if (task instanceof AuthenticateTask) {
                AuthenticateTask authenticateTask = (AuthenticateTask)task;

                if (authenticateTask.getKeySet() instanceof VisaSecureChannelKeySet) {
                    throw new InvalidDataException("VisaSecureChannelKeySet not supported in OTA script");
                }
                // An allowed AuthenticateTask skips the remaining checks.
                continue;
            }
            if (task instanceof CloseOtaSessionTask) {
                throw new InvalidDataException("CloseOtaSessionTask not supported in OTA script");
            }
            if (task instanceof ConnectCardTask) {
                throw new InvalidDataException("ConnectCardTask not supported in OTA script");
            }
            if (task instanceof DisconnectCardTask) {
                throw new InvalidDataException("DisconnectCardTask not supported in OTA script");
            }
            if (task instanceof Macro) {
                throw new InvalidDataException("Macro not supported in OTA script");
            }
            if (task instanceof OpenOtaSessionTask) {
                throw new InvalidDataException("OpenOtaSessionTask not supported in OTA script");
            }
            if (task instanceof OtaScriptTask) {
                throw new InvalidDataException("OtaScriptTask not supported in OTA script");
            }
            if (task instanceof ResetCardTask) {
                throw new InvalidDataException("ResetCardTask not supported in OTA script");
            }
            if (task instanceof SelectAppletTask) {
                throw new InvalidDataException("SelectAppletTask not supported in OTA script");
            }
            if (task instanceof SetCardTypeTask) {
                throw new InvalidDataException("SetCardTypeTask not supported in OTA script");
            }
        }
    }

    private static boolean containsAuthenticateTask(Macro macro) {
        ITask[] tasks = macro.getTasks();

        for (int i = 0; i < tasks.length; i++) {
            ITask task = tasks[i];

            if (task instanceof AuthenticateTask) {
                return true;
            }
        }
        return false;
    }

    private static IGpApplet createOtaScriptApplet(Macro otaScript, IGpApplet applet) {
        Aid aid = applet.getAid();
        Bytes sequenceCounter = getSequenceCounter(otaScript, applet);
        // Null when the script has no AuthenticateTask; the channel then keeps no key set.
        IGpSecureChannelKeySet keySet = getGpSecureChannelKeySet(otaScript);
        GpSecurityDomainChannel scriptSd = new GpSecurityDomainChannel(aid, sequenceCounter,
            new GpCardProductionLifeCycleData());

        if (keySet != null) {
            scriptSd.setKeySet(keySet);
        }

        IGpApplet scriptApplet = null;

        // The applet class must have a public constructor taking (IChannel, Aid). Any reflection
        // or configure failure becomes InvalidDataException without its cause.
        try {
            Constructor constructor = applet.getClass().getConstructor(new Class[]{IChannel.class, Aid.class});

            scriptApplet = (IGpApplet)constructor.newInstance(new Object[]{scriptSd, aid});
            // Copies the GP version properties so the script applet builds commands the way the
            // selected applet would.
            scriptApplet.configure(applet.getGpVersion().getProperties());
        }
        catch (Exception e) {
            throw new InvalidDataException("failed to create OTA script applet");
        }
        return scriptApplet;
    }

    private static IGpSecureChannelKeySet getGpSecureChannelKeySet(Macro macro) {
        IGpSecureChannelKeySet result = null;
        ITask[] tasks = macro.getTasks();

        for (int i = 0; i < tasks.length; i++) {
            ITask task = tasks[i];

            if (task instanceof AuthenticateTask) {
                return ((AuthenticateTask)task).getKeySet();
            }
        }
        return result;
    }

    private static Bytes getSequenceCounter(Macro macro, IGpApplet applet) {
        Bytes result = new Bytes("00 00");

        if (containsAuthenticateTask(macro)) {
            try {
                IGpSecureChannelKeySet keySet = getGpSecureChannelKeySet(macro);
                int keyVersion = keySet.getKeySetVersion();
                int keyIndex = keySet.getKeyIndex();
                int p2Byte;

                if ((keyIndex != 0) && !applet.getGpVersion().getProperties().getBooleanProperty(
                    "Cmd.InitializeUpdate.P2Kid", false)) {
                    p2Byte = 0;
                }
                else {
                    p2Byte = keyIndex;
                }

                Bytes hostChallenge = Cryptography.getInstance().getRandom(8);
                // Key set version in P1 and an 8-byte random host challenge, as sent by INITIALIZE
                // UPDATE.
                CommandApdu command = new CommandApdu(0x80, 0x50, keyVersion, p2Byte, hostChallenge, 0);
                ResponseApdu re = applet.send(command);

                re.setResponseMessages(GpResponseMessages.INITIALIZE_UPDATE);
                re.checkStatus(0x9000, "INITIALIZE UPDATE");
                // The two bytes at offsets 12 and 13 of the response data are taken as the
                // sequence counter.
                result = re.getData().getMid(12, 2);
            }
            catch (Exception msg) {
                try {
                    result = applet.getData(new Tag("C1"));
                }
                catch (Exception ignored) {
                    // Ignore
                }
            }
        }
        return result;
    }

    /** Loads a new OTA script task from an XML element.
     * @param element Element including child elements that specify an OTA script
     * @exception XmlLoadException Base type for loader exceptions */
    public OtaScriptTask(Element element) throws XmlLoadException {
        loadXml(element);
    }

    /**<p style="margin: 0em 1em">Creates a new OTA script task.</p>
     * @param uri A URI that identifies the OTA script */
    public OtaScriptTask(String uri) {
        _uri = Util.assign(uri);
    }

    /**<p style="margin: 0em 1em">Creates a new OTA script task with available expected response bytes.</p>
     * @param uri A URI that identifies the OTA script
     * @param expectedResponse An OTA response that is checked at execution time (if null, the script execution
     * response will not be checked)
     * @see #getExpectedResponse */
    public OtaScriptTask(String uri, Bytes expectedResponse) {
        _uri = Util.assign(uri);
        _expectedResponse = expectedResponse;
    }

    /**<p style="margin: 0em 1em">Creates a new OTA script task with available OTA script parameter.</p>
     * @param uri OTA script definition file name
     * @param otaScript A macro which command list defines the content of the OTA script
     * @param expectedResponse An OTA response that is checked at execution time (if null, the script execution
     * response will not be checked)
     * @see #assertOtaScript
     * @see #getExpectedResponse */
    public OtaScriptTask(String uri, Macro otaScript, Bytes expectedResponse) {
        _uri = Util.assign(uri);
        _otaScript = otaScript;
        _expectedResponse = expectedResponse;
    }

    public void execute(ITaskEngine engine) throws TerminalException {
        // Captured before the OTA send and restored after it, so the engine channel ends in the
        // state it had before this task.
        GpChannelState channelState = getChannelState(engine);
        IGpApplet applet = engine.getSelectedCardApplet();
        Bytes[] ota = getOtaScriptCommands(_uri, _otaScript, applet, engine.getKeyRepository(),
            engine.getCapDeserialization());

        // An empty script sends nothing and leaves _response unchanged.
        if (ota.length > 0) {
            _response = applet.getOtaChannel().send(ota);
        }
        engine.getChannel().setChannelState(channelState);
        // Checked only after the channel state is restored, so a mismatch throws with the state
        // already reset.
        if ((_expectedResponse != null) && !_expectedResponse.equals(_response)) {
            throw new CardException("Unexpected response bytes");
        }
    }

    /**<p style="margin: 0em 1em">Gets the response bytes that are expected as result of an OTA script execution. If not
     * null, the task validates the response bytes and throws a <em>CardException</em> in case of an unexpected result.</p>
     * @return The expected response bytes (null if no data available that allow a check)
     * @see #OtaScriptTask(String, Macro, Bytes) */
    public Bytes getExpectedResponse() {
        return _expectedResponse;
    }

    /**<p style="margin: 0em 1em">Gets the script commands that result from executing the OTA script (given as parameter
     * or loaded from the URI) against a copy of the applet whose channel records the commands.</p>
     * @param uri A URI that identifies the OTA script
     * @param otaScript A macro which command list defines the content of the OTA script
     * @param applet The selected GlobalPlatform applet
     * @param keyRepository The card specific key repository
     * @param deserialization The cap content deserialization mode
     * @return The recorded script commands
     * @see #OtaScriptTask(String, Macro, Bytes)
     * @see com.melnerio.offcard.gp.tasks.ITaskEngine.CapContentDeserialization */
    public static Bytes[] getOtaScriptCommands(String uri, Macro otaScript, IGpApplet applet,
        GpKeyRepository keyRepository, ITaskEngine.CapContentDeserialization deserialization) {
        // The URI is resolved through the cache; the passed macro may be null, as in the generated
        // source code.
        Macro loadedOtaScript = ITaskEngine.OtaScriptDeserialization.UriCache.updateMacro(otaScript, uri);

        // Validation runs before createOtaScriptApplet, which may already talk to the card. A
        // rejected script therefore causes no card traffic.
        assertOtaScript(loadedOtaScript);

        IGpApplet scriptCardAgent = createOtaScriptApplet(loadedOtaScript, applet);
        OtaScriptTaskEngine scriptEngine = new OtaScriptTaskEngine(scriptCardAgent, keyRepository);

        scriptEngine.setCapDeserialization(deserialization);

        ITask[] tasks = loadedOtaScript.getTasks();

        // Tasks run in script order, so authentication precedes the commands it secures.
        for (int i = 0; i < tasks.length; i++) {
            scriptEngine.execute(tasks[i]);
        }

        // The cast relies on the script applet exposing the GpSecurityDomainChannel created in
        // createOtaScriptApplet.
        GpSecurityDomainChannel channel = (GpSecurityDomainChannel)scriptCardAgent.getChannel();

        return channel.getCommands();
    }

    /**<p style="margin: 0em 1em">Gets the URI of the OTA script</p>
     * @return The URI of the OTA script */
    public String getOtaScriptUri() {
        return _uri;
    }

    /**<p style="margin: 0em 1em">Gets the response from the card when this task has executed a script.</p>
     * @return The response bytes from the OTA channel (null if no commands have been sent)
     * @see #getExpectedResponse */
    public Bytes getResponse() {
        return _response;
    }

    public void loadXml(Element element) throws XmlLoadException {
        try {
            _name = element.getAttribute(Xml.NameAttributeName);

            Element dom = Util.Dom.getElementByTagNameNsAsserted(element, Xml.OtaScriptElementName);

            _uri = dom.getAttribute(Xml.UriAttributeName);
            // Searched under the task element, not under OtaScript. It is optional and is reset to
            // null when absent.
            dom = Util.Dom.getElementByTagNameNs(element, Xml.ExpectedResponseElementName);
            if (dom != null) {
                _expectedResponse = new Bytes(dom);
            }
            else {
                _expectedResponse = null;
            }
        }
        catch (XmlLoadException loadException) {
            throw loadException;
        }
        catch (Exception e) {
            throw new XmlLoadException(this, e);
        }
    }

    public Element saveXml(Element parent, String gpUri, String gpPrefix, String elementName)
        throws XmlSaveException {
        try {
            Element child = Util.Dom.createElementNs(parent, gpUri, gpPrefix, elementName, Xml.ElementName);

            // _name must be non-null here. An empty name omits the attribute, matching loadXml's
            // empty default.
            if (_name.length() > 0) {
                child.setAttribute(Xml.NameAttributeName, _name);
            }

            Element dom = Util.Dom.createElementNs(child, gpUri, gpPrefix, Xml.OtaScriptElementName);

            dom.setAttribute(Xml.UriAttributeName, _uri);
            child.appendChild(dom);
            if (_expectedResponse != null) {
                _expectedResponse.saveXml(child, gpUri, gpPrefix, Xml.ExpectedResponseElementName);
            }
            parent.appendChild(child);
            return child;
        }
        catch (Exception e) {
            throw new XmlSaveException(this, e);
        }
    }

    public void toSourceCode(ITaskCodeGenerationContext context) {
        if (!context.checkState(ICardComponent.Type.GpApplet, this)) {
            return;
        }

        String cls = context.addImport(OtaScriptTask.class);
        String deserialization = context.addImport(ITaskEngine.CapContentDeserialization.class);
        String bytes = context.addImport(Bytes.class);
        // The task number suffix keeps variable names unique when several tasks are emitted into
        // one method.
        String otaCommandsVarName = "otaCommands" + context.getTaskNumber();
        String responseVarName = "response" + context.getTaskNumber();
        StringBuffer result = new StringBuffer();

        result.append(bytes).append("[] ").append(otaCommandsVarName).append(" = ");
        // Generated code always loads by URI with a null macro and UriCache. Backslashes become
        // slashes so the path needs no escaping inside the Java string literal.
        result.append(cls).append(".getOtaScriptCommands(\"").append(_uri.replace('\\', '/')).append("\", null, ");
        result.append(context.getApplet()).append(", keyRepository, ");
        result.append(deserialization).append(".UriCache);\r\n");
        result.append(bytes).append(" ").append(responseVarName).append(" = null;\r\n");
        result.append("if (").append(otaCommandsVarName).append(".length > 0) ");
        result.append(responseVarName).append(" = ").append(context.getApplet()).append(".getOtaChannel().send(");
        result.append(otaCommandsVarName).append(");\r\n");
        if (_expectedResponse != null) {
            String exception = context.addException(CardException.class);

            result.append("if (!").append(_expectedResponse.toSourceCode(context));
            result.append(".equals(").append(responseVarName).append(")) throw new ").append(exception).append(
                "(\"Unexpected response bytes\");\r\n");
        }
        context.addTaskCode(result.toString());
    }

    public String toString(boolean inclResult) {
        StringBuffer result = new StringBuffer();

        // The result form stays empty until a response has been received.
        if (inclResult) {
            if (_response != null) {
                result.append("Response: ").append(_response.toString());
            }
        }
        else {
            result.append("OTA Script, ").append(_uri);
        }
        return result.toString();
    }

    /** Operations for OTA script task XML serialization. */
    public interface Xml {
        XmlElementName ElementName = new XmlElementName(MacroFile.NamespaceUri, "ogpt",
            "OtaScriptTask");
        String OtaScriptElementName = "OtaScript";
        String UriAttributeName = "Uri";
        String ExpectedResponseElementName = "ExpectedResponse";
        String NameAttributeName = "Name";
    }
}
