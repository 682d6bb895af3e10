package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesContentProvider;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Like SendApduTask, except the command and the expected response are raw byte strings, and header
 * fields are read by position.
 */
public class SendBytesTask extends Task
{
    public interface Xml
    {
        XmlElementName ElementName = new XmlElementName(MacroFile.NamespaceUri, "ogpt", "SendBytesTask");
        String CommandElementName = "Command";
        String CommandCallbackElementName = "CommandCallback";
        String ExpectedResponseElementName = "ExpectedResponse";
        String NameAttributeName = "Name";
    }

    // XML elements
    private Bytes _command = null;
    private IBytesContentProvider _commandCallback = null;
    /**
     * Null means no check. Otherwise it is compared with the whole Bytes returned by send.
     */
    private Bytes _expectedResponse = null;

    // Runtime properties
    private transient Bytes _response = null;

    public SendBytesTask(Bytes bytes)
    {
        Util.assertParameter(bytes);
        _command = bytes;
    }

    public SendBytesTask(Bytes bytes, Bytes expectedResponse)
    {
        Util.assertParameter(bytes);
        _command = bytes;
        _expectedResponse = expectedResponse;
    }

    /**
     * The provider fills the whole command, so the command itself must reach
     * getMinContainerLength() bytes.
     */
    public SendBytesTask(Bytes bytes, IBytesContentProvider provider, Bytes expectedResponse)
    {
        Util.assertParameter(bytes);
        if (provider != null && bytes.getLength() < provider.getMinContainerLength())
        {
            throw new IllegalArgumentException("command length too short for command callback parameter");
        }
        _command = bytes;
        _commandCallback = provider;
        _expectedResponse = expectedResponse;
    }

    public SendBytesTask(Element xmlNode) throws XmlLoadException
    {
        // loadXml fills this existing object, so it must exist before the call.
        _command = new Bytes();
        loadXml(xmlNode);
    }

    /**
     * Each header test first requires at least 4 bytes, so get(0) to get(2) stay in range for
     * short commands.
     */
    protected void internalExecute(ITaskEngine engine, GpChannelState state) throws TerminalException
    {
        IGpApplet applet = engine.getSelectedCardApplet();

        // Determine if an isd selection command is sent in the clear (no secure channel);
        // this is necessary in order to clear the information in a prior 'Open Secure Channel' command
        if (_command.getLength() >= 4
                && (_command.get(0) == 0x00 || _command.get(0) == 0xA0)
                && _command.get(1) == 0xA4
                && _command.get(2) == 0x04)
        {
            // The select is sent in the clear, so the channel is closed before sending.
            applet.closeSecureChannel();
            state.setSecured(GpSecureChannel.SecurityLevel.None);
        }

        // Fill the command with user input data if necessary
        if (_commandCallback != null)
        {
            // Runs before send so the transmitted bytes carry the user input.
            _commandCallback.fill(_command);
        }

        // Send the command APDU
        _response = applet.send(_command);

        // Determine if a selection command was sent;
        // this is necessary in order to clear the information about the selected applet
        if (_command.getLength() >= 4
                && (_command.get(0) == 0x00 || _command.get(0) == 0xA0)
                && _command.get(1) == 0xA4
                && _command.get(2) == 0x04)
        {
            // Updated before the response comparison, so it takes effect even if that comparison
            // throws.
            state.setSelected(null);
        }

        // Determine if a close secure command is sent;
        // this is necessary in order to clear the information in a prior 'Open Secure Channel' command
        if (_command.getLength() >= 4 && _command.get(0) == 0x80 && _command.get(1) == 0x50)
        {
            state.setSecured(GpSecureChannel.SecurityLevel.None);
        }

        // Determine if a open secure command is sent;
        // this is necessary in order to set the information of the new security level
        if (_command.getLength() >= 4 && _command.get(0) == 0x84 && _command.get(1) == 0x82)
        {
            // Byte 2, the P1 position, is taken as the new security level.
            state.setSecured(GpSecureChannel.SecurityLevel.from(_command.get(2)));
        }

        if (_expectedResponse != null && !_expectedResponse.equals(_response))
        {
            throw new CardException("Unexpected response bytes");
        }
    }

    public Bytes getCommand()
    {
        return _command;
    }

    public IBytesContentProvider getCommandCallback()
    {
        return _commandCallback;
    }

    public Bytes getExpectedResponse()
    {
        return _expectedResponse;
    }

    public Bytes getResponse()
    {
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
            // Reset so that reloading does not keep a callback or expectation the new XML omits.
            _commandCallback = null;
            _expectedResponse = null;

            // An absent attribute yields an empty string, which matches saveXml writing it only
            // when non-empty.
            _name = xmlNode.getAttribute(Xml.NameAttributeName);
            _command.loadXml(Util.Dom.getElementByTagNameNsAsserted(xmlNode, Xml.CommandElementName));

            Element xmlElement = Util.Dom.getElementByTagNameNs(xmlNode, Xml.CommandCallbackElementName);
            if (xmlElement != null)
            {
                _commandCallback = (IBytesContentProvider) ModelTransformer.createModelFromXmlNode(xmlElement);
                // The same length rule as the constructor, reported as an XmlLoadException.
                if (_command.getLength() < _commandCallback.getMinContainerLength())
                {
                    throw new XmlLoadException(this, "command length too short for command callback parameter", null);
                }
            }
            xmlElement = Util.Dom.getElementByTagNameNs(xmlNode, Xml.ExpectedResponseElementName);
            if (xmlElement != null)
            {
                _expectedResponse = new Bytes(xmlElement);
            }
        }
        catch (XmlLoadException e)
        {
            // Rethrown unchanged; other exceptions are wrapped below.
            throw e;
        }
        catch (Exception e)
        {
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
            if (_name.length() > 0)
            {
                result.setAttribute(Xml.NameAttributeName, _name);
            }

            _command.saveXml(result, targetNamespace, targetNamespacePrefix, Xml.CommandElementName);

            if (_commandCallback != null)
            {
                _commandCallback.saveXml(result, targetNamespace, targetNamespacePrefix, Xml.CommandCallbackElementName);
            }

            if (_expectedResponse != null)
            {
                _expectedResponse.saveXml(
                        result, targetNamespace, targetNamespacePrefix, Xml.ExpectedResponseElementName);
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
     *      Bytes command = ...;
     *      Bytes response = applet.send(command);
     *      Bytes expectedResponse = ...;                -- optional
     *      if (!expectedResponse.equals(response)) {    -- optional
     *          throw new CardException("Unexpected response bytes");
     *      }
     * </pre>
     */
    public void toSourceCode(ITaskCodeGenerationContext context)
    {
        // No code is generated when the context rejects the current state for an applet task.
        if (!context.checkState(ICardComponent.Type.Applet, this))
        {
            return;
        }

        String bytesType = context.addImport(Bytes.class);
        // The task number suffix keeps variable names distinct across tasks in one generated body.
        String command = "command" + context.getTaskNumber();
        String response = "response" + context.getTaskNumber();
        String expectedResponse = "expectedResponse" + context.getTaskNumber();

        StringBuffer code = new StringBuffer();
        code.append(bytesType).append(" ").append(command).append(" = ");
        code.append(_command.toSourceCode(context)).append(";\r\n");
        code.append(bytesType).append(" ").append(response).append(" = ");
        code.append(context.getApplet()).append(".send(" + command + ");\r\n");

        if (_expectedResponse != null)
        {
            // Registered only when the throw statement is emitted.
            String exception = context.addException(CardException.class);
            code.append(bytesType).append(" ").append(expectedResponse).append(" = ");
            code.append(_expectedResponse.toSourceCode(context)).append(";\r\n");

            code.append("if (!").append(expectedResponse).append(".equals(").append(response).append(")) {\r\n");
            code.append(context.getIndent(1)).append("throw new ").append(exception).append("(\"Unexpected response bytes\");\r\n");
            code.append("}");
        }

        context.addTaskCode(code.toString());
    }

    /**
     * With inclResult true this shows the response, empty before execution; with false it shows
     * the command.
     */
    public String toString(boolean inclResult)
    {
        StringBuffer result = new StringBuffer();
        if (inclResult)
        {
            if (_response != null)
            {
                result.append("Response: ").append(_response.toString());
            }
        }
        else
        {
            result.append("Send bytes, Command: ").append(_command.toString());
        }
        return result.toString();
    }
}
