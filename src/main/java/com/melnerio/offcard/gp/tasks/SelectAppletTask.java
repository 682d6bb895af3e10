/*
 * Selects an applet or security domain by AID through the engine and keeps the returned FCI for
 * display. It then sets the channel state to the selected AID with no security, no TAR and an
 * undefined class byte. The constructor and loadXml both reject an empty AID except for
 * IssuerSecurityDomain, which may be selected without one. XML holds the type as an attribute and
 * the AID as a child element written only when non-empty. toSourceCode records the selection in
 * the generation context before emitting a select() call that stores the FCI.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Represents a Select Applet request.
 */
public class SelectAppletTask extends Task {

    // <editor-fold defaultstate="collapsed" desc="Public interfaces">
    public interface Xml {

        public static final XmlElementName ElementName = new XmlElementName(
                "http://www.gi-de.com/offcard/gptasks/1.0",
                "ogpt",
                "SelectAppletTask");

        public static final String NameAttributeName = "Name";

        public static final String TypeAttributeName = "Type";

        public static final String AppletInstanceAidElementName =
                "AppletInstanceAid";
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Private variables">
    private Aid _aid;
    /**
     * The constructor stores GpApplet as Applet; loadXml stores whatever type the attribute names.
     */
    private ICardComponent.Type _type;
    private transient Bytes _fci;
    // </editor-fold>

    public SelectAppletTask(Aid aid, ICardComponent.Type type) {
        // Any type outside these four, including null (which equals none of them), is rejected.
        if (!((type == ICardComponent.Type.Applet)
                || (type == ICardComponent.Type.GpApplet)
                || (type == ICardComponent.Type.SecurityDomain)
                || (type == ICardComponent.Type.IssuerSecurityDomain))) {
            throw new IllegalArgumentException("illegal type");
        }

        if (type == ICardComponent.Type.GpApplet) {
            _type = ICardComponent.Type.Applet;
        } else {
            _type = type;
        }

        _aid = new Aid(aid);
        // The check uses the original parameter, so GpApplet and Applet both need a non-empty AID.
        if (_aid.isEmpty() && (type != ICardComponent.Type.IssuerSecurityDomain)) {
            throw new IllegalArgumentException("illegal AID");
        }
    }

    public SelectAppletTask(Element node) throws XmlLoadException {
        this.loadXml(node);
    }

    @Override
    protected void internalExecute(ITaskEngine engine, GpChannelState channelState)
            throws TerminalException {
        // The FCI is kept for toString(true).
        _fci = engine.select(_aid, _type);

        Aid selectedAid = _aid;

        // The engine's selected applet AID wins when it is non-empty. For example, an
        // IssuerSecurityDomain selected with an empty AID records the card's actual AID in the
        // channel state.
        IGpApplet cardApplet = engine.getSelectedCardApplet();
        if ((cardApplet != null) && (cardApplet.getAid() != null) && !cardApplet.getAid().isEmpty()) {
            selectedAid = cardApplet.getAid();
        }

        channelState.setSelected(selectedAid);
        // After a select, the channel state holds no security level and no TAR, so later tasks
        // start from an unsecured state.
        channelState.setSecured(GpSecureChannel.SecurityLevel.None);
        channelState.setTar(null);
        channelState.setClassByte(-1); // Undefined
    }

    public Aid getAid() {
        return _aid;
    }

    public ICardComponent.Type getType() {
        return _type;
    }

    public Bytes getFci() {
        return _fci;
    }

    @Override
    public void loadXml(Element node) throws XmlLoadException {
        try {
            _name = node.getAttribute(Xml.NameAttributeName);
            // A failure from Type.from is wrapped into XmlLoadException by the generic catch.
            ICardComponent.Type type = ICardComponent.Type.from(node.getAttribute(Xml.TypeAttributeName));

            Aid aid = new Aid();
            Element appletAidNode = Util.Dom.getElementByTagNameNs(node, Xml.AppletInstanceAidElementName);
            if (appletAidNode != null) {
                aid.loadXml(appletAidNode);
            }

            // An InvalidDataException is turned into an XmlLoadException by the catch below unless
            // it already is one.
            if (aid.isEmpty() && (type != ICardComponent.Type.IssuerSecurityDomain)) {
                throw new InvalidDataException("illegal AID");
            }

            // Fields are assigned only after validation, so a failed load leaves the previous
            // values in place.
            _type = type;
            _aid = aid;
        } catch (XmlLoadException e) {
            throw e;
        } catch (Exception e) {
            throw new XmlLoadException(this, e);
        }
    }

    @Override
    public Element saveXml(Element node, String namespace, String prefix, String tagName)
            throws XmlSaveException {
        try {
            Element elem = Util.Dom.createElementNs(
                    node,
                    namespace,
                    prefix,
                    tagName,
                    Xml.ElementName);

            if (_name.length() > 0) {
                elem.setAttribute(Xml.NameAttributeName, _name);
            }

            elem.setAttribute(Xml.TypeAttributeName, _type.toString());
            // An empty AID is not written; loading then yields an empty Aid, which is accepted
            // only for IssuerSecurityDomain.
            if ((_aid != null) && (_aid.getLength() > 0)) {
                Bytes aid = new Bytes(_aid);
                aid.saveXml(
                        elem,
                        namespace,
                        prefix,
                        Xml.AppletInstanceAidElementName);
            }

            node.appendChild(elem);

            return elem;
        } catch (Exception e) {
            throw new XmlSaveException(this, e);
        }
    }

    @Override
    public void toSourceCode(ITaskCodeGenerationContext context) {
        if (!context.checkState(null, this)) {
            return;
        }

        // The selection is registered first so that getApplet below names the selected applet.
        context.select(_aid, _type);

        String fciName = context.addImport(Bytes.class);
        StringBuffer sb = new StringBuffer();
        sb.append(fciName).append(" fci").append(context.getTaskNumber());
        // For task number 4 this emits a line such as "Bytes fci4 = applet.select();", with the
        // type name as returned by addImport.
        sb.append(" = ").append(context.getApplet()).append(".select();");
        context.addTaskCode(sb.toString());
        return;
    }

    @Override
    public String toString(boolean inclResult) {
        StringBuffer sb = new StringBuffer();

        if (inclResult) {
            if (_fci != null) {
                sb.append("FCI: ").append(_fci.toString());
            }

        } else {
            sb.append("Select Applet");

            // The AID is appended only when its text form is non-empty, which for an
            // IssuerSecurityDomain may not be the case.
            if ((_aid != null) && (_aid.toString().length() > 0)) {
                sb.append(", ").append(_aid.toString());
            }
        }

        return sb.toString();
    }
}
