/*
 * Sends one or more data groupings to the card applet the task engine has selected, together with
 * a flag marking the last block. The groupings and the flag come from a constructor or from XML.
 * loadXml and saveXml map them to a task element that has a Final attribute and one child element
 * per grouping. toSourceCode emits Java that declares the grouping or groupings and then calls
 * storeData with the flag.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.util.DataGrouping;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * A <code>StoreDataTask</code> stores a list of specified
 * data groupings on a (currently selected) card applet.
 * @see ITask
 * @see Task
 * @see DataGrouping
 */
public class StoreDataTask extends Task {
	/**
	 * Constructors reject a null array, but loading XML that has no grouping elements leaves this
	 * empty. toSourceCode then emits only a warning.
	 */
	private DataGrouping[] _dgs;
	private boolean _lastBlock;

	public StoreDataTask(Element element) throws XmlLoadException {
		loadXml(element);
	}

	public StoreDataTask(DataGrouping dg, boolean lastBlock) {
		Util.assertParameter(dg);
		_dgs = new DataGrouping[] { dg } ;
		_lastBlock = lastBlock;
	}

	public StoreDataTask(DataGrouping[] dgs, boolean lastBlock) {
		Util.assertParameter(dgs);
		_dgs = dgs;
		_lastBlock = lastBlock;
	}

	public DataGrouping[] getDataGroupings() {
		return _dgs;
	}

	public boolean isLastBlock() {
		return _lastBlock;
	}

	@Override
	protected void internalExecute(ITaskEngine engine, GpChannelState gpState)
	throws TerminalException {
		// The whole array and the flag are passed unchanged in a single storeData call.
		engine.getSelectedCardApplet().storeData(_dgs, _lastBlock);
	}

	@Override
	public void loadXml(Element element) throws XmlLoadException {
		try {
			_name = element.getAttribute(Xml.NameAttributeName);
			// Any value other than "false", ignoring case, yields true. This includes a missing
			// attribute, because DOM getAttribute returns "" for it, so an absent Final means the
			// last block.
			_lastBlock = !"false".equalsIgnoreCase(
					element.getAttribute(Xml.FinalAttributeName));
			// Groupings are found by the local name of the DataGrouping element and kept in the
			// order that lookup returns them.
			Element[] dgElements = Util.Dom.getElementsByTagNameNs(element,
					DataGrouping.Xml.ElementName.getLocalName());
			_dgs = new DataGrouping[dgElements.length];
			for (int i = 0; i < dgElements.length; i++) {
				_dgs[i] = new DataGrouping(dgElements[i]);
			}
		}
		catch (XmlLoadException e) {
			throw e;
		}
		catch (Exception e) {
			throw new XmlLoadException(this, e);
		}
	}

	@Override
	public Element saveXml(Element parent, String uri, String pfx, String local)
	throws XmlSaveException {
		try {
			Element taskElement =
				Util.Dom.createElementNs(parent, uri, pfx, local,
						Xml.ElementName);
			if (_name.length() > 0) {
				taskElement.setAttribute(Xml.NameAttributeName, _name);
			}
			// Final is always written explicitly, because an absent attribute would load back as
			// true.
			taskElement.setAttribute(Xml.FinalAttributeName, _lastBlock ? "true" : "false");
			for (int i = 0; i < _dgs.length; i++) {
				_dgs[i].saveXml(taskElement, uri, pfx, null);
			}
			parent.appendChild(taskElement);
			return taskElement;
		}
		catch (XmlSaveException e) {
			throw e;
		}
		catch (Exception e) {
			throw new XmlSaveException(this, e);
		}
	}

	@Override
	public void toSourceCode(ITaskCodeGenerationContext sgContext) {
		if (!sgContext.checkState(ICardComponent.Type.GpApplet, this)) return;
		// Returns early after the warning, so no storeData call is generated without data.
		if (_dgs.length == 0) {
			sgContext.addWarning(
				"// Code generation warning: no data grouping to be stored");
			return;
		}
		String dgClass = sgContext.addImport(DataGrouping.class);
		String identifier = null;
		StringBuffer sb = new StringBuffer();
		// A single grouping becomes one variable, and several become an array initializer. Names
		// carry the task number, so task 4 yields dataGrouping4 or dataGroupings4 and stays
		// distinct from other tasks' variables.
		if (_dgs.length == 1) {
			identifier = "dataGrouping" + sgContext.getTaskNumber();
			sb.append(dgClass).append(" ").append(identifier).append(" = ");
			sb.append(_dgs[0].toSourceCode(sgContext)).append(";\r\n");
		}
		else {
			identifier = "dataGroupings" + sgContext.getTaskNumber();
			sb.append(dgClass).append("[] ").append(identifier);
			sb.append(" = new ").append(dgClass).append("[] {\r\n");
			for (int i = 0; i < _dgs.length; i++) {
				sb.append(sgContext.getIndent(1)).append(
						_dgs[i].toSourceCode(sgContext));
				// A comma follows every element except the last.
				if (i < _dgs.length - 1) sb.append(",\r\n");
				else sb.append("\r\n");
			}
			sb.append("};\r\n");
		}
		// Yields, for example, "<applet>.storeData(dataGroupings4, true);" with no trailing line
		// break.
		sb.append(sgContext.getApplet()).append(".storeData(").
		append(identifier).
		append(_lastBlock ? ", true" : ", false").append(");");
		sgContext.addTaskCode(sb.toString());
	}

	@Override
	public String toString(boolean inclResult) {
		// The result form is empty; otherwise the summary reads "Store Data, g1; g2".
		if (inclResult) return "";
		StringBuffer sb = new StringBuffer("Store Data");
		for (int i = 0; i < _dgs.length; i++) {
			if (i == 0) sb.append(", ");
			else sb.append("; ");
			sb.append(_dgs[i].toString());
		}
		return sb.toString();
	}

	/**
	 * <code>Xml</code> contains constants to serialize or deserialize
	 * XML-format of class {@link StoreDataTask}.
	 */
	public interface Xml {
		XmlElementName ElementName =
			new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt",
					"StoreDataTask");
		String NameAttributeName = "Name";
		String FinalAttributeName = "Final";
	}
}
