/*
 * Holds a card type, including its ISD and SSD property sets, and hands it to the task engine on
 * execution and to the code generation context during code generation. No card command is sent.
 * loadXml looks up a registered type by name and id, clones it, then replaces or clears its ISD
 * and SSD properties from the XML. saveXml writes the id, the name and only non-empty property
 * sets, and loadXml reads an absent set back as cleared.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.GpCardType;
import com.melnerio.offcard.gp.card.GpCardTypeRegistry;
import com.melnerio.offcard.util.StringProperties;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

public class SetCardTypeTask extends Task
{
    public interface Xml
    {
        XmlElementName ElementName = new XmlElementName(MacroFile.NamespaceUri, "ogpt", "SetCardTypeTask");
        String NameAttributeName = "Name";
        String TypeAttributeName = "Type";
        String TypeNameAttributeName = "TypeName";

        String LogAttributeName = "Log";

        String CardPropertiesElementName = "CardProperties";
        String IsdPropertiesElementName = "IsdProperties";
        String SsdPropertiesElementName = "SsdProperties";
    }

    /**
     * Never null once constructed; the constructors either assert the parameter or fail the load.
     */
    private GpCardType _cardType;

    public SetCardTypeTask(Element xmlNode) throws XmlLoadException
    {
        loadXml(xmlNode);
    }

    public SetCardTypeTask(GpCardType cardType)
    {
        Util.assertParameter(cardType);
        _cardType = cardType;
    }

    /**
     * Only passes the stored card type to the engine; nothing is sent to a card.
     */
    public void execute(ITaskEngine engine)
    {
        engine.setCardType(_cardType);
    }

    public GpCardType getCardType()
    {
        return _cardType;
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
            _name = xmlNode.getAttribute(Xml.NameAttributeName);
            String cardTypeId = xmlNode.getAttribute(Xml.TypeAttributeName);
            String cardTypeName = xmlNode.getAttribute(Xml.TypeNameAttributeName);
            // Both name and id from the attributes are passed to the registry lookup; the result
            // is cloned before the property sets below are replaced or cleared on it.
            _cardType = (GpCardType) GpCardTypeRegistry.getInstance().getCardType(cardTypeName, cardTypeId).clone();

            Element xmlElement = Util.Dom.getElementByTagNameNs(xmlNode, Xml.IsdPropertiesElementName);
            if (xmlElement != null)
            {
                _cardType.setIsdProperties(new StringProperties(xmlElement));
            }
            else
            {
                // A missing IsdProperties element leaves the loaded type with an empty set rather
                // than the properties the registered type carries.
                _cardType.getIsdProperties().clear();
            }
            xmlElement = Util.Dom.getElementByTagNameNs(xmlNode, Xml.SsdPropertiesElementName);
            if (xmlElement != null)
            {
                _cardType.setSsdProperties(new StringProperties(xmlElement));
            }
            else
            {
                // Same rule for SSD properties: absence in XML means an empty set after loading.
                _cardType.getSsdProperties().clear();
            }
        }
        catch (XmlLoadException e)
        {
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
            // Id and name are both written so that loadXml can look the type up in the registry
            // again.
            result.setAttribute(Xml.TypeAttributeName, _cardType.getId());
            result.setAttribute(Xml.TypeNameAttributeName, _cardType.getName());
            // Empty sets are omitted, and loadXml turns a missing element into a cleared set, so
            // empty sets survive a save and reload.
            if (!_cardType.getIsdProperties().isEmpty())
            {
                _cardType.getIsdProperties().saveXml(
                        result, targetNamespace, targetNamespacePrefix, Xml.IsdPropertiesElementName);
            }
            if (!_cardType.getSsdProperties().isEmpty())
            {
                _cardType.getSsdProperties().saveXml(
                        result, targetNamespace, targetNamespacePrefix, Xml.SsdPropertiesElementName);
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
     * This task is a code generation info.
     * <br>
     * The card type defined with this task has influence on the program code of following select applet tasks.
     */
    public void toSourceCode(ITaskCodeGenerationContext context)
    {
        // Logged with a null first argument; no state check is made because the task needs no
        // selected applet.
        context.logTask(null, this);

        // Just set the card type
        context.setCardType(_cardType);

        context.addTaskCode("// Code generation info: the card type has an influence on following select applet tasks.");
    }

    public String toString(boolean inclResult)
    {
        // The result form is always an empty string.
        if (inclResult)
        {
            // Nothing is produced when this task runs, so the result form has no text.
            return "";
        }

        StringBuffer buffer = new StringBuffer("Set Card Type, ");
        buffer.append(_cardType.getName());
        return buffer.toString();
    }
}
