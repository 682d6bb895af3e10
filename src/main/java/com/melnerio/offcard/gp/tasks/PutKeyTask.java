/*
 * Hands a new key set, an optional data encryption key set and the version of the key set being
 * replaced to the putKey method of the engine's selected security domain. loadXml and saveXml
 * share one layout: the old version as a hex attribute, the key set as the first child element and
 * the data encryption key set, if present, as the second. toSourceCode emits declarations for the
 * key sets before the putKey call that uses them. toString compares the old and new versions to
 * label the operation as a create, modify or replace.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.keysets.GpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.IGpDataEncryptionKeySet;
import com.melnerio.offcard.gp.keysets.IGpKeySet;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * ***************************************************************************
 * Represents a GlobalPlatform Put Key task.
 * ***************************************************************************
 */
public class PutKeyTask extends Task {

    // <editor-fold defaultstate="collapsed" desc="Public interfaces">
    public interface Xml {

        /**
         * Qualified element name that saveXml passes to Util.Dom.createElementNs when it builds
         * the task element.
         */
        public static final XmlElementName ElementName = new XmlElementName(
                "http://www.gi-de.com/offcard/gptasks/1.0",
                "ogpt",
                "PutKeyTask");

        public static final String NameAttributeName = "Name";

        /**
         * saveXml writes this attribute with Util.byteToHexString, and loadXml reads it back
         * passing 16 and 0x00 to Util.Dom.getAttributeValue.
         */
        public static final String OldVersionAttributeName = "OldVersion";

    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Private variables">
    private int _oldKeySetVersion;
    /**
     * Source of the new version number that toString compares against _oldKeySetVersion.
     */
    private IGpKeySet _keySet;
    /**
     * Null unless the three-argument constructor or a second XML child supplies it; putKey then
     * receives null.
     */
    private IGpDataEncryptionKeySet _dek;
    // </editor-fold>

    public PutKeyTask(Element node) throws XmlLoadException {
        this.loadXml(node);
    }

    /**
     * Leaves _dek null, so execution and generated code pass no data encryption key set.
     */
    public PutKeyTask(int oldKeySetVersion, IGpKeySet keySet) {
        Bytes.assertByte(oldKeySetVersion);
        Util.assertParameter(keySet);
        _oldKeySetVersion = oldKeySetVersion;
        _keySet = keySet;
    }

    public PutKeyTask(int oldKeySetVersion, IGpKeySet keySet,
                      IGpDataEncryptionKeySet dek) {
        Bytes.assertByte(oldKeySetVersion);
        Util.assertParameter(keySet);
        _oldKeySetVersion = oldKeySetVersion;
        _keySet = keySet;
        _dek = dek;
    }

    public IGpDataEncryptionKeySet getDataEncKeySet() {
        return _dek;
    }

    /**
     * Returns null both when no data encryption key set is held and when it is a different
     * implementation of the interface.
     */
    public GpDataEncryptionKeySet getDek() {
        GpDataEncryptionKeySet keySet = null;

        if (_dek instanceof GpDataEncryptionKeySet) {
            keySet = (GpDataEncryptionKeySet) _dek;
        }

        return keySet;
    }

    public IGpKeySet getKeySet() {
        return _keySet;
    }

    public int getOldKeySetVersion() {
        return _oldKeySetVersion;
    }

    @Override
    protected void internalExecute(ITaskEngine engine, GpChannelState channelState)
            throws TerminalException {
        // The task acts on whatever security domain the engine currently has selected;
        // toSourceCode likewise requires the SecurityDomain state through checkState.
        engine.getSelectedSecurityDomain().putKey(_oldKeySetVersion,
                _keySet,
                _dek);
    }

    @Override
    public void loadXml(Element node) throws XmlLoadException {
        try {
            _name = node.getAttribute(Xml.NameAttributeName);
            _oldKeySetVersion = Bytes.assertByte(Util.Dom.getAttributeValue(
                    node,
                    Xml.OldVersionAttributeName,
                    16,
                    0x00));

            // The first child holds the key set, an optional second child the
            // data encryption key set.
            Element[] keySetNodes = Util.Dom.getChildElements(node);
            // With no child elements, indexing [0] throws; a wrong model type makes the cast
            // throw. The generic catch wraps both into XmlLoadException.
            _keySet = (IGpKeySet) ModelTransformer
                    .createModelFromXmlNode(keySetNodes[0]);

            if (keySetNodes.length > 1) {
                _dek = (IGpDataEncryptionKeySet) ModelTransformer
                        .createModelFromXmlNode(keySetNodes[1]);
            } else {
                // Clears a data encryption key set left over from an earlier load into this
                // object.
                _dek = null;
            }
        } catch (XmlLoadException e) {
            // Rethrown as is so the generic catch below does not wrap an XmlLoadException a second
            // time.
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

            // An empty name is left out; loadXml's DOM getAttribute returns "" for a missing
            // attribute, so the value survives a save and load.
            if (_name.length() > 0) {
                elem.setAttribute(Xml.NameAttributeName, _name);
            }

            elem.setAttribute(Xml.OldVersionAttributeName, Util.byteToHexString(_oldKeySetVersion));
            // The key set is written before the data encryption key set, matching the child order
            // that loadXml expects.
            _keySet.saveXml(elem, namespace, prefix, null);

            if (_dek != null) {
                _dek.saveXml(elem, namespace, prefix, null);
            }

            node.appendChild(elem);

            return elem;
        } catch (XmlSaveException e) {
            throw e;
        } catch (Exception e) {
            throw new XmlSaveException(this, e);
        }
    }

    @Override
    public void toSourceCode(ITaskCodeGenerationContext context) {
        if (!context.checkState(ICardComponent.Type.SecurityDomain, this)) {
            return;
        }

        // The task number makes each variable name unique within the generated code. The name is
        // set on the context before the key set's toSourceCode runs with that context.
        String keySetVar = "keySet" + context.getTaskNumber();
        context.setVariable(keySetVar);
        _keySet.toSourceCode(context);

        String dekVar = null;
        if (_dek != null) {
            dekVar = "dek" + context.getTaskNumber();
            context.setVariable(dekVar);
            _dek.toSourceCode(context);
        }

        StringBuffer sb = new StringBuffer();
        // With applet "sd", old version 0x20 and task number 3, this produces "sd.putKey(0x20,
        // keySet3, dek3);", or omits ", dek3" when no data encryption key set is held.
        sb.append(context.getApplet()).append(".putKey(0x");
        sb.append(Util.byteToHexString(_oldKeySetVersion));
        sb.append(", ").append(keySetVar);
        if (_dek != null) {
            sb.append(", ").append(dekVar);
        }
        sb.append(");");

        context.addTaskCode(sb.toString());
        return;
    }

    @Override
    public String toString(boolean inclResult) {
        // The task keeps no result, so the result view is empty.
        if (inclResult) {
            return "";
        }

        StringBuffer sb = new StringBuffer("Put Key, ");

        int newKeySetVersion = _keySet.getKeySetVersion();

        // Old version 0 gives "Create version: 30" for new version 0x30. Old 0x30 with new 0x30
        // gives "Modify version: 30". Old 0x20 with new 0x30 gives "Replace version: 20 by 30".
        if (_oldKeySetVersion == 0) {
            sb.append("Create version: ").append(Util.byteToHexString(newKeySetVersion));

        } else if (newKeySetVersion == _oldKeySetVersion) {
            sb.append("Modify version: ").append(Util.byteToHexString(_oldKeySetVersion));

        } else {
            sb.append("Replace version: ").append(Util.byteToHexString(_oldKeySetVersion));
            sb.append(" by ").append(Util.byteToHexString(newKeySetVersion));
        }

        sb.append("; Type: ").append(Legacy.getClassGetSimpleName(_keySet));

        return sb.toString();
    }
}
