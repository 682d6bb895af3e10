package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardApplet;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementDesKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.GpToken;
import com.melnerio.offcard.gp.keysets.IGpTokenParameter;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A DeleteCardComponentTask is used to delete a card component
 * using the currently selected GP Security Domain.
 *
 */
public class DeleteCardComponentTask extends Task {

    /**
     * internalExecute can replace this array with mapped applet AIDs. After one execution,
     * getComponentAids, saveXml and toString then report the mapped AIDs.
     */
    private boolean _deleteRelated;
    private Bytes[] _aids;

    // if set, the AIDs are mapped to the applet AIDs of the selected security domain
    private boolean _deleteRelatedAlias = false;

    /**
     * Null when built without a map. loadXml always sets a map, which is empty if no token element
     * is found. The key "Delete token" holds an IGpTokenParameter.
     */
    private Map _parameters;

    /**
     * Creates an instance for deleting a single card component specified by AID.  If
     * parameter <code>deleteRelated</code> is set <code>true</code>, all instances
     * of components with this AID are deleted (either applet instances for an applet,
     * or applet instances for all loaded files for a loaded file).
     *
     * @param aid the AID of the card component to be deleted.
     * @param deleteRelated if <code>true</code> all related components are deleted.
     */
    public DeleteCardComponentTask(Bytes aid, boolean deleteRelated) {
        Util.assertParameter(aid);
        _aids = new Bytes[] { aid };
        _deleteRelated = deleteRelated;
    }

    /**
     * Creates an instance for deleting a list of card components, optionally
     * mapping the AIDs to the applet AIDs of the selected security domain.
     *
     * @param aids the AIDs of the card components to be deleted.
     * @param deleteRelated if <code>true</code> all related components are deleted.
     * @param deleteRelatedAlias if <code>true</code> the AIDs are mapped to applet AIDs.
     */
    public DeleteCardComponentTask(Bytes[] aids, boolean deleteRelated, boolean deleteRelatedAlias) {
        Util.assertParameter(aids);
        _aids = aids;
        _deleteRelated = deleteRelated;
        _deleteRelatedAlias = deleteRelatedAlias;
    }

    /**
     * Creates an instance for deleting card components with explicitly
     * specified delete token.
     *
     * @param aid the AID of the card component to be deleted.
     * @param deleteRelated if <code>true</code> all related components are deleted.
     * @param parameters the parameter specifying the delete token.
     * @see IGpTokenParameter
     */
    public DeleteCardComponentTask(Bytes aid, boolean deleteRelated, Map parameters) {
        Util.assertParameter(aid);
        _aids = new Bytes[] { aid };
        _deleteRelated = deleteRelated;
        if (parameters != null) {
            try {
                // The cast checks only the value's type. A value of another type raises
                // ClassCastException, reported as IllegalArgumentException. A missing key yields
                // null and is accepted.
                IGpTokenParameter token = (IGpTokenParameter)parameters.get("Delete token");
            }
            catch (Exception exc) {
                throw new IllegalArgumentException("illegal parameter", exc);
            }
        }
        _parameters = parameters;
    }

    /**
     * Creates an instance for deleting a list of card components.
     *
     * @param aids the AIDs of the card components to be deleted.
     * @param deleteRelated if <code>true</code> all related components are deleted.
     */
    public DeleteCardComponentTask(Bytes[] aids, boolean deleteRelated) {
        Util.assertParameter(aids);
        _aids = aids;
        _deleteRelated = deleteRelated;
    }

    /**
     * Creates an instance for deleting a list of card components with explicitly
     * specified delete token.
     *
     * @param aids the AIDs of the card components to be deleted.
     * @param deleteRelated if <code>true</code> all related components are deleted.
     * @param parameters the parameter specifying the delete token.
     * @see IGpTokenParameter
     */
    public DeleteCardComponentTask(Bytes[] aids, boolean deleteRelated, Map parameters) {
        Util.assertParameter(aids);
        _aids = aids;
        _deleteRelated = deleteRelated;
        if (parameters != null) {
            try {
                // Same type check on the "Delete token" entry as in the single-AID constructor.
                IGpTokenParameter token = (IGpTokenParameter)parameters.get("Delete token");
            }
            catch (Exception exc) {
                throw new IllegalArgumentException("illegal parameter", exc);
            }
        }
        _parameters = parameters;
    }

    /**
     * Constructs an instance from the specified XML representation.
     *
     * @param element the XML element representing the object.
     * @throws XmlLoadException if the instance cannot be constructed from the XML representation.
     * @see com.melnerio.offcard.util.IXmlSerializable
     */
    public DeleteCardComponentTask(Element element) throws XmlLoadException {
        loadXml(element);
    }


    /**
     * Gets the AIDs of the card components to be deleted.
     *
     * @return the AIDs of the card components to be deleted.
     */
    public Bytes[] getComponentAids() {
        return _aids;
    }

    /**
     * Gets a value indicating whether all related components are deleted.
     *
     * @return <code>true</code> if all related components are deleted,
     *      <code>false</code> otherwise.
     */
    public boolean getDeleteRelated() {
        return _deleteRelated;
    }
    
    /**
     * Gets a map with the parameters specifying the delete task.
     * @return the parameters specifying the delete task.
     */
    public Map getParameters() {
        return _parameters;
    }

    /**
     * Maps the AIDs first if alias mapping is on, then deletes through the selected security
     * domain and reports the AIDs actually used to the engine.
     */
    protected void internalExecute(ITaskEngine engine, GpChannelState secureChannelState) throws TerminalException {
        // Let IGpSecurityDomain.deleteCardComponent do the real work.
        IGpSecurityDomain securityDomain = engine.getSelectedSecurityDomain();
        ICardApplet[] cardApplets = securityDomain.getApplets();

        ArrayList aidList = new ArrayList();

        // map the AIDs to the applet AIDs if requested
        if (_deleteRelatedAlias) {
            // indexOf <= 0 covers both "not found" (-1) and a match at position 0. This branch
            // runs when there are no applets or the first applet's text has no "Applet" after its
            // first character.
            if (cardApplets.length <= 0 || cardApplets[0].toString().indexOf("Applet") <= 0) {
                // take the AIDs of all applets
                for (int j=0; j<cardApplets.length; j++) {
                    aidList.add(cardApplets[j].getAid().toBytes());
                }
                // With no applets the list stays empty and the configured AIDs are kept.
                if (aidList.size() > 0) { // override AID array
                    _aids = (Bytes[])aidList.toArray( new Bytes[aidList.size()] );
                }

            } else { // map to applet AID(s)

                Bytes[] secondAidList = new Bytes[_aids.length];

                // loop through all entries
                Bytes[] securityAids = _aids;
                for (int i=0; i<securityAids.length; i++) {

                    // loop to find applets whose description contains the AID
                    for (int j=0; j<cardApplets.length; j++) {
                        // Only a match after the first character counts (index > 0). An applet
                        // matching several AIDs is added once per match, so the list can hold
                        // duplicates.
                        if (cardApplets[j].toString().indexOf( securityAids[i].toString() ) > 0) {
                            aidList.add(cardApplets[j].getAid().toBytes());
                        }
                    }
                }
                // If no applet matched, the configured AIDs are deleted unchanged.
                if (aidList.size() > 0) { // override AID array
                    _aids = (Bytes[])aidList.toArray( new Bytes[aidList.size()] );
                }
            }
        }

        // Exactly one AID goes to the single-component overload. Any other count goes to the array
        // overload.
        if (_aids.length == 1) {
            securityDomain.deleteCardComponent(_aids[0], _deleteRelated, _parameters);
        }
        else {
            securityDomain.deleteCardComponent(_aids, _deleteRelated, _parameters);
        }

        // inform task engine about deleted card component(s)
        engine.updateDeletedComponents(_aids);


    }

    /**
     * DeleteRelated is true only for "true" in any letter case; a missing or other value gives
     * false. At least one Aid element is required. Token elements are searched by local name in
     * the order GpToken, delegated management key set, DES key set. Only the first one found is
     * stored.
     */
    public void loadXml(Element element) throws XmlLoadException {
        try {
            _name = element.getAttribute(Xml.NameAttributeName);
            _deleteRelated= Util.Dom.getAttributeValue(
                element, Xml.DeleteRelatedAttributeName, "false").equalsIgnoreCase("true");
            Element[] aidElements = Util.Dom.getElementsByTagNameNs(
                element, Xml.AidElementName);
            if (aidElements.length == 0)
                throw new XmlLoadException("Aid element not found", null);
            _aids = new Bytes[aidElements.length];
            for (int i=0; i<aidElements.length; i++) {
                _aids[i] = new Bytes(aidElements[i]);
            }
            Map parameters = new HashMap();
            Element tokenElement = Util.Dom.getElementByTagNameNs(
                element, GpToken.Xml.ElementName.getLocalName());
            if (tokenElement != null)
                parameters.put("Delete token", new GpToken(tokenElement));
            else {
                tokenElement = Util.Dom.getElementByTagNameNs(
                    element, GpDelegatedManagementKeySet.Xml.ElementName.getLocalName());
                if (tokenElement != null)
                    parameters.put("Delete token", new GpDelegatedManagementKeySet(tokenElement));
                else {
                    tokenElement = Util.Dom.getElementByTagNameNs(
                        element, GpDelegatedManagementDesKeySet.Xml.ElementName.getLocalName());
                    if (tokenElement != null) {
                        parameters.put("Delete token", new GpDelegatedManagementDesKeySet(tokenElement));
                    }
                }
            }
            _parameters = parameters;
        }
        catch (XmlLoadException exc) {
            // Passed on unchanged so the "Aid element not found" message is not wrapped a second
            // time.
            throw exc;
        }
        catch (Exception exc) {
            throw new XmlLoadException(this, exc);
        }
    }

    public Element saveXml(Element superElement, String defaultNamespace,
            String prefix, String elementName) throws XmlSaveException {
        try {
            Element element = Util.Dom.createElementNs(superElement, defaultNamespace,
                prefix, elementName, Xml.ElementName);
            if (_name.length() > 0) {
                element.setAttribute(Xml.NameAttributeName, _name);
            }
            element.setAttribute(Xml.DeleteRelatedAttributeName,
                _deleteRelated ? "true" : "false");
            for (int i=0; i<_aids.length; i++) {
                Bytes aid = new Bytes(_aids[i]);
                aid.saveXml(element, defaultNamespace, prefix, Xml.AidElementName);
            }
            if (_parameters != null) {
                IGpTokenParameter token =
                    (IGpTokenParameter)_parameters.get("Delete token");
                if (token != null) {
                    token.saveXml(element, defaultNamespace, prefix, null);
                }
            }
            superElement.appendChild(element);
            return element;
        }
        catch (Exception exc) {
            throw new XmlSaveException(this, exc);
        }
    }

    /**
     * The generated call passes only the AIDs and the delete-related flag. A delete token in
     * _parameters is not reproduced.
     */
    public void toSourceCode(ITaskCodeGenerationContext context) {
        if (!context.checkState(ICardComponent.Type.SecurityDomain, this))
            return;
        if (_aids.length == 0) {
            context.addWarning("// Code generation warning: no component to be deleted");
            return;
        }
        StringBuffer buffer = new StringBuffer();
        if (_aids.length == 1) {
            buffer.append(context.getApplet()).append(".deleteCardComponent(");
            buffer.append(_aids[0].toSourceCode(context)).append(", ");
        }
        else {
            String typeName = context.addImport(Bytes.class);
            // Suffixing the task number keeps array names distinct when several delete tasks end
            // up in the same generated code.
            String parameterName = "appletAids" + context.getTaskNumber();
            buffer.append(typeName).append("[] ").append(parameterName);
            buffer.append(" = new ").append(typeName).append("[] {\r\n");
            for (int i=0; i<_aids.length; i++) {
                buffer.append(context.getIndent(1)).append(_aids[i].toSourceCode(context));
                // A comma follows every element but the last. With three AIDs, the first two lines
                // end in ",".
                if (i < _aids.length - 1)
                    buffer.append(",\r\n");
                else
                    buffer.append("\r\n");
            }
            buffer.append("};\r\n");
            buffer.append(context.getApplet()).append(".deleteCardComponent(");
            buffer.append(parameterName).append(", ");
        }
        buffer.append(_deleteRelated ? "true" : "false").append(");\r\n");
        context.addTaskCode(buffer.toString());
    }

    public String toString(boolean inclResult) {
        if (inclResult)
            return "";
        StringBuffer buffer = new StringBuffer((_aids.length > 1) ? "Delete Card Components" : "Delete Card Component");
        if (_deleteRelated) {
            buffer.append(", Delete related");
        }
        for (int i=0; i<_aids.length; i++) {
            // The first AID follows ", " only without the delete-related part; every other AID
            // follows "; ". Examples: "Delete Card Component, A" and "Delete Card Components,
            // Delete related; A; B".
            if (i == 0 && !_deleteRelated) {
                buffer.append(", ");
            }
            else {
                buffer.append("; ");
            }
            Aid aid = new Aid(_aids[i]);
            buffer.append(aid.toString());
        }
        return buffer.toString();
    }

    public static interface Xml {
        public static final XmlElementName ElementName = new XmlElementName(
                "http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "DeleteCardComponentTask");
        public static final String NameAttributeName = "Name";
        public static final String DeleteRelatedAttributeName = "DeleteRelated";
        public static final String AidElementName = "Aid";
    }

}
