/*
 * Describes a task that sends one or more TLV data objects through updateData to the card applet
 * selected in the task engine. The TLVs come from a constructor or from an UpdateDataTask XML
 * element. In that element each child is either a ConstructedDataItem holding nested items or a
 * primitive data item, and loadTlv and saveTlv walk this tree recursively. The same TLV array
 * drives execution, XML saving, generated source code and the log text.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ConstructedTlv;
import com.melnerio.offcard.util.PrimitiveTlv;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.TlvIterator;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Update data task
 */
public class UpdateDataTask extends Task {
	
	// *****************************************************************************
	// Interfaces
	// *****************************************************************************
	
	public interface Xml {
		
		/**
		 * &lt;xsd:element name="UpdateDataTask">
		 */
		public static final XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "UpdateDataTask");
		
		/**
		 * &lt;xsd:element name="ConstructedDataItem">
		 */
		public static final String ConstructedDataItemElementName = "ConstructedDataItem";

		/**
		 * &lt;xsd:element name="PrimitiveDataItem">
		 */
		public static final String PrimitiveDataItemElementName = "PrimitiveDataItem";

		/**
		 * &lt;xsd:attribute name="Dgi"/>
		 */
		public static final String DgiAttributeName = "Dgi";
		
		/**
		 * &lt;xsd:attribute name="Name"/>
		 */
		public static final String NameAttributeName = "Name";
		
		/**
		 * &lt;xsd:attribute name="Tag"/>
		 */
		public static final String TagAttributeName = "Tag";
	}
	
	
	// *****************************************************************************
	// Fields
	// *****************************************************************************
	
	/**
	 * TLVs
	 */
	private Tlv[] _tlvs;

	
	// *****************************************************************************
	// Constructors
	// *****************************************************************************
	
	/**
	 * Serialization constructor
	 * 
	 * @param xml
	 * @throws XmlLoadException
	 */
	public UpdateDataTask(Element xml) throws XmlLoadException {
		this.loadXml(xml);
	}

	/**
	 * Constructor
	 * 
	 * @param data Not <i>null</i>
	 */
	public UpdateDataTask(Tlv data) {
		Util.assertParameter(data);
		// A single TLV is wrapped in a one-element array so that every other method deals only
		// with arrays.
		_tlvs = new Tlv[] { data };
	}

	/**
	 * Constructor
	 * 
	 * @param data Not <i>null</i>
	 */
	public UpdateDataTask(Tlv[] data) {
		Util.assertParameter(data);
		// The caller's array is kept by reference, and getData returns that same array, so changes
		// to it affect this task.
		_tlvs = data;
	}

	
	// *****************************************************************************
	// Methods
	// *****************************************************************************
	
	/**
	 * Get TLV to be updated.
	 * 
	 * @return TLV array
	 */
	public Tlv[] getData() {
		return _tlvs;
	}

	/*
	 * @see com.melnerio.offcard.gp.tasks.Task#internalExecute(com.melnerio.offcard.gp.tasks.ITaskEngine, com.melnerio.offcard.gp.card.securechannel.GpChannelState)
	 */
	@Override
	protected void internalExecute(ITaskEngine executor, GpChannelState channelState) throws TerminalException {
		executor.getSelectedCardApplet().updateData(_tlvs);
	}
	
	/**
	 * Load a TLV from an XML TLV element.
	 * 
	 * @param xml
	 * @return TLV
	 */
	private Tlv loadTlv(Element xml) throws XmlLoadException {
		Tlv tlv = null;
		
		// The tag is read from the Tag attribute for both item kinds.
		Tag tag = new Tag(new Bytes(xml.getAttribute(Xml.TagAttributeName)).trimLeft(0));
		// The prefix is stripped from the qualified name, so an element named ConstructedDataItem
		// with or without prefix is read as constructed. Any other element is read as primitive.
		String tagName = xml.getTagName();
		if (tagName.substring(tagName.indexOf(':') + 1).equals(Xml.ConstructedDataItemElementName)) {
			// Each child element becomes one nested TLV, loaded recursively in document order, so
			// the nesting in the XML matches the nesting of the TLV tree.
			Element[] xmlChildren = Util.Dom.getChildElements(xml);
			
			Tlv[] values = new Tlv[xmlChildren.length];
			for (int i=0;i<xmlChildren.length;i++)
				values[i] = this.loadTlv(xmlChildren[i]);
			
			tlv = new ConstructedTlv(tag, values, false);
		} else {
			// A primitive item's value is read from the element itself by Bytes(Element).
			Bytes value = new Bytes(xml);
			tlv = new PrimitiveTlv(tag, value, false);
		}
		
		return tlv;
	}

	/*
	 * @see com.melnerio.offcard.util.ISerializableXml#loadXml(org.w3c.dom.Element)
	 */
	@Override
	public void loadXml(Element xml) throws XmlLoadException {
		try {
			_name = xml.getAttribute(Xml.NameAttributeName);
			
			// Each direct child becomes one top-level TLV; an element with no children gives an
			// empty array, for which toSourceCode later emits only a warning.
			Element[] xmlChildren = Util.Dom.getChildElements(xml);
			_tlvs = new Tlv[xmlChildren.length];
			for (int i=0;i<xmlChildren.length;i++)
				_tlvs[i] = this.loadTlv(xmlChildren[i]);
		}
		catch (XmlLoadException e) {
			throw e;
		}
		catch (Exception e) {
			throw new XmlLoadException(this, e);
		}
	}
	
	/**
	 * Save a TLV as XML TLV element.
	 * 
	 * @param parent
	 * @param namespace
	 * @param prefix
	 * @param tlv
	 * @return
	 */
	private Element saveTlv(Element parent, String namespace, String prefix, Tlv tlv) throws XmlSaveException {
		// Constructed TLVs are written by hand as ConstructedDataItem with a Tag attribute and one
		// child per nested TLV, mirroring loadTlv; primitive TLVs save themselves under the
		// PrimitiveDataItem name.
		if (tlv instanceof ConstructedTlv) {
			Element xmlTlv = Util.Dom.createElementNs(parent, namespace, prefix, Xml.ConstructedDataItemElementName);
			parent.appendChild(xmlTlv);
			xmlTlv.setAttribute(Xml.TagAttributeName, tlv.getTag().toString());
			// Each nested TLV is saved recursively under the new element.
			for (TlvIterator it = tlv.iterator();it.hasNext(false);)
				saveTlv(xmlTlv, namespace, prefix, it.getNext(false));

			parent.appendChild(xmlTlv);
			return xmlTlv;
		} else {
			return tlv.saveXml(parent, namespace, prefix, Xml.PrimitiveDataItemElementName);
		}
	}
	
	/*
	 * @see com.melnerio.offcard.util.ISerializableXml#saveXml(org.w3c.dom.Element, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Element saveXml(Element parent, String namespace, String prefix, String name) throws XmlSaveException {
		try {
			Element xml = Util.Dom.createElementNs(parent, namespace, prefix, name, Xml.ElementName);
			if (_name.length() > 0)
				xml.setAttribute(Xml.NameAttributeName, _name);

			// Top-level TLVs are saved in array order, which loadXml restores.
			for (int i=0; i<_tlvs.length; ++i) {
				saveTlv(xml, namespace, prefix, _tlvs[i]);
			}
			
			parent.appendChild(xml);
			return xml;
		}
		catch (XmlSaveException e) {
			throw e;
		}
		catch (Exception e) {
			throw new XmlSaveException(this, e);
		}
	}

	/*
	 * @see com.melnerio.offcard.gp.tasks.ITask#toSourceCode(com.melnerio.offcard.gp.tasks.ITaskCodeGenerationContext)
	 */
	@Override
	public void toSourceCode(ITaskCodeGenerationContext context) {
		
		// Code is generated only when the context accepts the GP applet state for this task.
		if (!context.checkState(ICardComponent.Type.GpApplet, this)) {
			return;
		}
		
		// Check parameter
		if (_tlvs.length == 0) {
			context.addWarning("// Code generation warning: no data to be updated");
			return;
		}
		
		String importTlv = context.addImport(Tlv.class);
		StringBuffer src = new StringBuffer();
		
		// Declare TLV(s)
		String paramName = null;
		// One TLV becomes a single variable, more become an array; e.g. task number 4 with two
		// TLVs yields tlvs4 as an array initializer of two create calls over several lines, then
		// updateData(tlvs4) on the applet. The type name used is whatever addImport returned.
		if (_tlvs.length == 1) {
			paramName = "tlv" + context.getTaskNumber();
			src.append(importTlv).append(" ").append(paramName).append(" = ");
			src.append(importTlv).append(".create(\"").append(_tlvs[0].toString()).append("\");").append("\r\n");
		} else {
			paramName = "tlvs" + context.getTaskNumber();
			src.append(importTlv).append("[] ").append(paramName).append(" = new ").append(importTlv).append("[] {").append("\r\n");
			for (int i=0; i<_tlvs.length; ++i) {
				src.append(context.getIndent(1)).append(importTlv).append(".create(\"").append(_tlvs[i].toString());
				// Every entry except the last ends with a comma so the generated array initializer
				// is valid.
				if (i<_tlvs.length-1)
					src.append("\"),").append("\r\n");
				else
					src.append("\")").append("\r\n");
			}
			src.append("};").append("\r\n");
		}
		
		src.append(context.getApplet()).append(".updateData(").append(paramName).append(");");
		
		context.addTaskCode(src.toString());
	}

	/*
	 * @see com.melnerio.offcard.gp.tasks.ITask#toString(boolean)
	 */
	@Override
	public String toString(boolean inclResult) {
		// There is no result text; only the description is built.
		if (inclResult)
			return "";
		
		StringBuffer s = new StringBuffer("Update Data");
		
		// The first TLV is preceded by a comma and later ones by a semicolon; e.g. two TLVs give
		// "Update Data, Tag: a Data: b; Tag: c Data: d".
		for (int i=0; i<_tlvs.length; ++i) {
			if (i == 0)
				s.append(",");
			else
				s.append(";");
			
			s.append(" Tag: ").append(_tlvs[i].getTag().toString());
			s.append(" Data: ").append(_tlvs[i].getValue().toString());
		}
		
		return s.toString();
	}
}
