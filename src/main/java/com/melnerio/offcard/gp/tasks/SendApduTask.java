/*
 * Sends one command APDU through the engine's selected applet and keeps the shared channel state
 * in step with select, open-secure and close-secure commands. It can also check the response
 * status word and data. The task is built either from an APDU with an optional fill-in provider
 * and expectations, or from an XML element through loadXml; saveXml writes the same element
 * structure back. toSourceCode emits equivalent Java statements. The toString variants describe
 * either the command or, once internalExecute has run, the stored response.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.IBytesContentProvider;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

public class SendApduTask extends Task
{
    /**
     * Element and attribute names shared by loadXml and saveXml, so renaming any of them changes
     * the saved file format in both directions.
     */
    public interface Xml
    {
        XmlElementName ElementName = new XmlElementName(MacroFile.NamespaceUri, "ogpt", "SendApduTask");
        String AnswerElementName = "Answer";
        String CommandElementName = "Command";
        String CommandCallbackElementName = "CommandCallback";
        String ResponseDataElementName = "Data";
        String SwElementName = "Sw";
        String NameAttributeName = "Name";
    }

    // XML elements
    private CommandApdu _command = null;
    /**
     * Optional provider that writes user input into the command data just before sending;
     * constructors and loadXml reject it when the command data is shorter than its
     * getMinContainerLength().
     */
    private IBytesContentProvider _commandCallback = null;
    private Bytes _expectedData = null;
    /**
     * A value of -1 means no status word check; execution, saveXml and toSourceCode all treat any
     * value >= 0 as an expectation.
     */
    private int _expectedSw = -1;

    // Runtime properties
    private transient ResponseApdu _response = null;

    public SendApduTask(CommandApdu apdu)
    {
        Util.assertParameter(apdu);
        _command = apdu;
    }

    public SendApduTask(CommandApdu apdu, Bytes expectedData, int expectedSw)
    {
        Util.assertParameter(apdu);
        _command = apdu;
        _expectedData = expectedData;
        _expectedSw = expectedSw;
    }

    /**
     * The length check only runs for a non-null provider; for example a provider needing 8 bytes
     * with 5 bytes of command data throws IllegalArgumentException.
     */
    public SendApduTask(CommandApdu apdu, IBytesContentProvider provider, Bytes expectedData, int expectedSw)
    {
        Util.assertParameter(apdu);
        if (provider != null && apdu.getData().getLength() < provider.getMinContainerLength())
        {
            throw new IllegalArgumentException("command data length too short for command callback parameter");
        }
        _command = apdu;
        _commandCallback = provider;
        _expectedData = expectedData;
        _expectedSw = expectedSw;
    }

    /**
     * loadXml fills the existing CommandApdu in place, so an empty one must exist before it runs.
     */
    public SendApduTask(Element xmlNode) throws XmlLoadException
    {
        _command = new CommandApdu();
        loadXml(xmlNode);
    }

    /**
     * Order matters: the secure channel is closed before the send, the callback fills data, the
     * command is sent, the channel state is updated, and only then are expectations checked. A
     * failed expectation therefore still leaves the state matching what was sent.
     */
    protected void internalExecute(ITaskEngine engine, GpChannelState state) throws TerminalException
    {
        IGpApplet applet = engine.getSelectedCardApplet();

        // Determine if an isd selection command is sent in the clear (no secure channel);
        // this is necessary in order to clear the information in a prior 'Open Secure Channel' command
        if ((_command.getCla() == 0x00 || _command.getCla() == 0xA0)
                && _command.getIns() == 0xA4
                && _command.getP1() == 0x04)
        {
            // Done before the send so the select command itself goes out without the earlier
            // session applied.
            applet.closeSecureChannel();
            state.setSecured(GpSecureChannel.SecurityLevel.None);
        }

        // Fill the command with user input data if necessary
        if (_commandCallback != null)
        {
            // Runs on every execution, so repeated runs overwrite the same data region again with
            // fresh input.
            _commandCallback.fill(_command.getData());
        }

        // Send the command APDU
        _response = applet.send(_command);

        // Determine if a selection command was sent;
        // this is necessary in order to clear the information about the selected applet
        if ((_command.getCla() == 0x00 || _command.getCla() == 0xA0)
                && _command.getIns() == 0xA4
		    && _command.getP1() == 0x04)
        {
            // Same CLA/INS/P1 test as before the send; the selected applet is cleared whatever
            // status word the card returned.
            state.setSelected(null);
        }

        // Determine if a close secure command is sent;
        // this is necessary in order to clear the information in a prior 'Open Secure Channel' command
        if (_command.getCla() == 0x80 && _command.getIns() == 0x50)
        {
		    // Recorded from the command header alone; the response status is not consulted.
		    state.setSecured(GpSecureChannel.SecurityLevel.None);
        }

        // Determine if a open secure command is sent;
        // this is necessary in order to set the information of the new security level
        if (_command.getCla() == 0x84 && _command.getIns() == 0x82)
        {
		    // The new security level is derived from P1 of the sent command, not from anything in
		    // the response.
		    state.setSecured(GpSecureChannel.SecurityLevel.from(_command.getP1()));
        }

        // Check expectations wrt the response
        if (_expectedSw >= 0)
        {
            // Status is checked first, so a wrong status word is reported before any data
            // mismatch.
            _response.checkStatus(_expectedSw, null);
        }
        // Data is compared only when an expected value was given; an empty expected value still
        // requires empty response data.
        if (_expectedData != null && !_expectedData.equals(_response.getData()))
        {
            throw new CardException("Unexpected response data");
        }
    }

    public CommandApdu getCommandApdu()
    {
        return _command;
    }

    public IBytesContentProvider getCommandCallback()
    {
        return _commandCallback;
    }

    public Bytes getExpectedData()
    {
        return _expectedData;
    }

    public int getExpectedSw()
    {
        return _expectedSw;
    }

    public ResponseApdu getResponseApdu()
    {
        // Null until internalExecute has sent the command.
        return _response;
    }

    /**
     * Fills object with xml info.
     *
     * @param xmlNode xml-node
     * @throws XmlLoadException XmlLoadException -- if load operation fails
     */
    public void loadXml(Element xmlNode) throws XmlLoadException
    {
        try
        {
            // Optional fields are reset so reloading from XML that lacks them does not keep values
            // from an earlier load.
            _commandCallback = null;
            _expectedData = null;
            _expectedSw = -1;

            // DOM getAttribute returns an empty string when the attribute is absent, which saveXml
            // treats as no name.
            _name = xmlNode.getAttribute(Xml.NameAttributeName);
            // The Command element is mandatory; the asserted lookup fails the whole load when it
            // is missing.
            _command.loadXml(Util.Dom.getElementByTagNameNsAsserted(xmlNode, Xml.CommandElementName));

            Element xmlElement = Util.Dom.getElementByTagNameNs(xmlNode, Xml.CommandCallbackElementName);
            if (xmlElement != null)
            {
                _commandCallback = (IBytesContentProvider) ModelTransformer.createModelFromXmlNode(xmlElement);
                if (_command.getData().getLength() < _commandCallback.getMinContainerLength())
                {
                    // Thrown inside the try, but the first catch passes XmlLoadException through
                    // unchanged instead of wrapping it.
                    throw new XmlLoadException(this, "command data length too short for command callback parameter", null);
                }
            }
            xmlElement = Util.Dom.getElementByTagNameNs(xmlNode, Xml.AnswerElementName);
            if (xmlElement != null)
            {
                Element xmlData = Util.Dom.getElementByTagNameNs(xmlElement, Xml.ResponseDataElementName);
                if (xmlData != null)
                {
                    _expectedData = new Bytes(xmlData);
                }
                Element xmlSw = Util.Dom.getElementByTagNameNs(xmlElement, Xml.SwElementName);
                if (xmlSw != null)
                {
                    // The status word is stored as an int taken from the element's bytes; saveXml
                    // writes it back as two bytes.
                    _expectedSw = (new Bytes(xmlSw)).toInt();
                }
            }
        }
        catch (XmlLoadException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure, such as a malformed element or a failed cast of the callback
            // model, is wrapped with this task as context.
            throw new XmlLoadException(this, e);
        }
    }

    /**
     * Creates the xml representation and appends it to the parent node.
     *
     * @param xmlNode parent xml-node
     * @param targetNamespace target namespace
     * @param targetNamespacePrefix target namespace prefix
     * @param elementName element name
     * @return xml representation
     * @throws XmlSaveException if operation fails
     */
    public Element saveXml(Element xmlNode, String targetNamespace, String targetNamespacePrefix, String elementName)
            throws XmlSaveException
    {
        try
        {
            Element result = Util.Dom.createElementNs(xmlNode,
                    targetNamespace, targetNamespacePrefix, elementName, Xml.ElementName);
            // An empty name leaves the attribute out, matching the empty string loadXml reads for
            // a missing attribute.
            if (_name.length() > 0)
            {
                result.setAttribute(Xml.NameAttributeName, _name);
            }

            // The command's own name is blanked while it is written so it is not saved inside the
            // Command element, then restored; names are only kept at task level.
            String commandName = _command.getName();
            if (commandName.length() > 0)
            {
                _command.setName("");
                _command.saveXml(result, targetNamespace, targetNamespacePrefix, Xml.CommandElementName);
                _command.setName(commandName);
            }
            else
            {
                _command.saveXml(result, targetNamespace, targetNamespacePrefix, Xml.CommandElementName);
            }

            if (_commandCallback != null)
            {
                _commandCallback.saveXml(result, targetNamespace, targetNamespacePrefix, Xml.CommandCallbackElementName);
            }

            // The Answer element is written only when at least one expectation exists, and loadXml
            // treats its absence as no expectations.
            if (_expectedData != null || _expectedSw >= 0)
            {
                Element xmlAnswer = Util.Dom.createElementNs(
                        result, targetNamespace, targetNamespacePrefix, Xml.AnswerElementName);
                if (_expectedData != null)
                {
                    _expectedData.saveXml(
                            xmlAnswer, targetNamespace, targetNamespacePrefix, Xml.ResponseDataElementName);
                }
                // Written as a two-byte value; for example 0x9000 is saved as the bytes 90 00.
                if (_expectedSw >= 0)
                {
                    (new Bytes(2)).setLong(0, _expectedSw, 2)
                                  .saveXml(xmlAnswer, targetNamespace, targetNamespacePrefix, Xml.SwElementName);
                }
                result.appendChild(xmlAnswer);
            }

            xmlNode.appendChild(result);
            return result;
        }
        catch (XmlSaveException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new XmlSaveException(this, e);
        }
    }

    /**
     * {@inheritDoc}
     * <br>
     * The following code is generated for this task:
     * <pre>
     *      CommandApdu command   = ...;
     *      ResponseApdu response = applet.send(command);
     *      response.checkStatus(0x..., null);              -- optional
     *      Bytes expectedData = ...;                        -- optional
     *      if (!expectedData.equals(response.getData())) {  -- optional
     *          throw new CardException("Unexpected response data");
     *      }
     * </pre>
     */
    public void toSourceCode(ITaskCodeGenerationContext context)
    {
        // When the context state check fails, no code is added for this task.
        if (!context.checkState(ICardComponent.Type.Applet, this))
        {
            return;
        }

        String bytesType = context.addImport(Bytes.class);
        String commandApduType = context.addImport(CommandApdu.class);
        String responseApduType = context.addImport(ResponseApdu.class);
        // The task number keeps variable names unique in the generated code; task 3 yields
        // command3, response3 and expectedData3.
        String command = "command" + context.getTaskNumber();
        String response = "response" + context.getTaskNumber();
        String expectedData = "expectedData" + context.getTaskNumber();

        StringBuffer code = new StringBuffer();
        code.append(commandApduType).append(" ").append(command).append(" = ");
        code.append(_command.toSourceCode(context)).append(";\r\n");
        code.append(responseApduType).append(" ").append(response).append(" = ");
        code.append(context.getApplet()).append(".send(" + command + ");\r\n");

        if (_expectedSw >= 0)
        {
            // Integer.toHexString gives lowercase hex without padding, so 0x9000 becomes
            // checkStatus(0x9000, null) and 0x6a82 stays lowercase.
            code.append(response).append(".checkStatus(0x")
                                 .append(Integer.toHexString(_expectedSw))
                                 .append(", null);\r\n");
        }

        if (_expectedData != null)
        {
            // The exception type is registered with the context only when a data check is
            // generated.
            String exception = context.addException(CardException.class);
            code.append(bytesType).append(" ").append(expectedData).append(" = ");
            code.append(_expectedData.toSourceCode(context)).append(";\r\n");

            code.append("if (!").append(expectedData).append(".equals(").append(response).append(".getData())) {\r\n");
            code.append(context.getIndent(1)).append("throw new ").append(exception).append("(\"Unexpected response data\");");
            code.append("}");
        }

        context.addTaskCode(code.toString());
    }

    /**
     * With inclResult true this describes the response, and it is empty if the task has not run
     * yet. With false it describes the command.
     */
    public String toString(boolean inclResult)
    {
        StringBuffer result = new StringBuffer();
        if (inclResult)
        {
            if (_response != null)
            {
                result.append("SW: ").append(_response.getStatusHexString());
                if (!_response.getData().isEmpty())
                {
                    result.append("; Data: ").append(_response.getData().toString());
                }
            }
        }
        else
        {
            result.append("Send APDU, Command header: ");
            // The first four bytes of the encoded command are its header, CLA, INS, P1 and P2.
            result.append(_command.toBytes().getLeft(4).toString());
            if (!_command.getData().isEmpty())
            {
                result.append("; Data: ").append(_command.getData().toString());
            }
            if (_commandCallback != null)
            {
                result.append("; User input: ").append(_commandCallback.toString());
            }
        }
        return result.toString();
    }

    public String toString(boolean inclResult, ITaskFormat format)
    {
        // Only MultiLineTaskInfoFormat selects the multi-line layout; any other format, including
        // null, falls back to the single-line toString.
        if (format instanceof MultiLineTaskInfoFormat)
        {
            // Data is printed 16 bytes per line with a two-space indent, for both response and
            // command data.
            BasicBytesFormatter dataFormat = new BasicBytesFormatter();
            dataFormat.setBytesPerLine(16);
            dataFormat.setLineIndent("  ");
            StringBuffer result = new StringBuffer();
            if (inclResult)
            {
                if (_response != null)
                {
                    result.append("SW: ").append(_response.getStatusHexString());
                    if (!_response.getData().isEmpty())
                    {
                        result.append("\r\n").append("Data:").append("\r\n");
                        result.append(_response.getData().toString(dataFormat));
                    }
                }
            }
            else
            {
                result.append("Send APDU:").append("\r\n");
                result.append("Command header:").append(_command.toBytes().getLeft(4).toString());
                if (!_command.getData().isEmpty())
                {
                    result.append("\r\n").append("Data:").append("\r\n");
                    result.append(_command.getData().toString(dataFormat));
                }
                if (_commandCallback != null)
                {
                    result.append("\r\n").append("User input:").append("\r\n");
                    result.append(_commandCallback.toString());
                }
            }
            return result.toString();
        }
        else
        {
            return toString(inclResult);
        }
    }

    /**
     * Carries no members; it only acts as a type marker checked in toString(boolean, ITaskFormat).
     */
    public static class MultiLineTaskInfoFormat implements ITaskFormat
    {
    }
}
