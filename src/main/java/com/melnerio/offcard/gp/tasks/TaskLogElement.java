/*
 * Records one executed task for a log: a description, an optional result, an optional error, a
 * duration and the APDU log elements the task produced, kept in the order they were added. An
 * instance is built either from a live ITask, whose toString(false) and toString(true) fill info
 * and result, or from a Task XML element through loadXml. saveXml writes the same fields back in
 * the order loadXml expects them: Info, then Result and Error when present, then one child per
 * APDU. The toString overloads render the task lines and the APDU text for the log.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Task log element
 */
public class TaskLogElement extends LogElement {
	
	// *****************************************************************************
	// Interfaces
	// *****************************************************************************
	
	public interface Xml {
		
		/**
		 * &lt;xsd:element name="Task">
		 */
		public static final XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "Task");
		
		/**
		 * &lt;xsd:element name="Info"/>
		 */
		public static final String InfoElementName = "Info";
		
		/**
		 * &lt;xsd:element name="Result"/>
		 */
		public static final String ResultElementName = "Result";
		
		/**
		 * &lt;xsd:element name="Error"/>
		 */
		public static final String ErrorElementName = "Error";
		
		/**
		 * &lt;xsd:attribute name="Time"/>
		 */
		public static final String TimeAttributeName = "Time";
	}

	
	// *****************************************************************************
	// Fields
	// *****************************************************************************
	
	/**
	 * APDU log elements
	 */
	private List _apdus = new ArrayList();	// List<ApduLogElement>

	/**
	 * Task duration
	 */
	private long _duration = -1;

	/**
	 * Task error
	 */
	private String _error;
	
	/**
	 * Task info
	 */
	private String _info;
	
	/**
	 * Task result
	 */
	private String _result;

	/**
	 * Logged task; <i>null</i> if this element was loaded from XML.
	 */
	private ITask _task;
	
	
	// *****************************************************************************
	// Constructor
	// *****************************************************************************

	/**
	 * Serialization constructor
	 * 
	 * @param xml
	 * @throws XmlLoadException
	 */
	public TaskLogElement(Element xml) throws XmlLoadException {
		// All fields are filled by loadXml, and _task stays null, so the delegating
		// toString(boolean, ITaskFormat) needs an element built from an ITask.
		this.loadXml(xml);
	}
	
	/**
	 * Constructor
	 * 
	 * @param task Not <i>null</i>
	 */
	public TaskLogElement(ITask task) {
		_task = task;
		// Info and result are captured as text once, at construction; setResult can later replace
		// the result.
		_info = task.toString(false);
		_result = task.toString(true);
	}
	
	
	// *****************************************************************************
	// Methods
	// *****************************************************************************

	public void addApdu(ApduLogElement apdu) {
		_apdus.add(apdu);
	}
	
	public int getApduCount() {
		return _apdus.size();
	}
	
	public ApduLogElement[] getApdus() {
		// Returns a new array on each call, so callers can't change the internal list through it;
		// the ApduLogElement objects are shared.
		return (ApduLogElement[]) _apdus.toArray(new ApduLogElement[_apdus.size()]);
	}
	
	public long getDuration() {
		return _duration;
	}

	public String getError() {
		return _error;
	}
	
	public String getInfo() {
		return _info;
	}
	
	public String getResult() {
		return _result;
	}

	/**
	 * @return <i>true</i> if this task triggerd APDUs
	 */
	public boolean hasApdus() {
		return !_apdus.isEmpty();
	}
	
	/*
	 * @see com.melnerio.offcard.util.ISerializableXml#loadXml(org.w3c.dom.Element)
	 */
	@Override
	public void loadXml(Element xml) throws XmlLoadException {
		try {
			// Clearing first makes a reload replace the earlier APDUs rather than add to them.
			_apdus.clear();
			
			// duration
			String time = xml.getAttribute(Xml.TimeAttributeName);
			// A missing Time attribute gives an empty string and maps to -1, which saveXml and
			// toString treat as no duration; a non-numeric value throws NumberFormatException,
			// wrapped below.
			if (time.length() > 0)
				_duration = Long.parseLong(time);
			else
				_duration = -1;
			
			int i = 0;
			// The first child is taken as Info whatever its name, so an element with no children
			// fails and ends in XmlLoadException. Result and Error are read only if the next child
			// has that local name; e.g. children Info, Error, CommandApdu give result "", the
			// error text and one APDU.
			Element[] xmlChildren = Util.Dom.getChildElements(xml);
			// info
			_info = xmlChildren[i++].getTextContent();
			// result
			if ((i<xmlChildren.length) && (Xml.ResultElementName.equals(Util.Dom.getLocalName(xmlChildren[i]))))
				_result = xmlChildren[i++].getTextContent();
			else
				_result = "";
			// error
			if ((i<xmlChildren.length) && (Xml.ErrorElementName.equals(Util.Dom.getLocalName(xmlChildren[i]))))
				_error = xmlChildren[i++].getTextContent();
			else
				_error = null;
			// APDUs
			ApduLogElement apdu;
			// Every remaining child is an APDU: local name CommandApdu gives a command element,
			// any other name a response element.
			for (;i<xmlChildren.length;i++) {
				if ("CommandApdu".equals(Util.Dom.getLocalName(xmlChildren[i]))) {
					apdu = new CommandApduLogElement(xmlChildren[i]);
				} else {
					apdu = new ResponseApduLogElement(xmlChildren[i]);
				}
				// Each loaded APDU is linked back to this task element.
				apdu.setTask(this);
				
				this.addApdu(apdu);
			}
		}
		catch (XmlLoadException e) {
			// XmlLoadException from nested APDU loading passes through unwrapped; any other
			// exception is wrapped with this element.
			throw e;
		}
		catch (Exception e) {
			throw new XmlLoadException(this, e);
		}
	}

	/*
	 * @see com.melnerio.offcard.util.ISerializableXml#saveXml(org.w3c.dom.Element, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Element saveXml(Element parent, String namespace, String prefix, String name) throws XmlSaveException {
		try {
			// Time is written only for a non-negative duration, Result only when non-empty and
			// Error only when non-null, which loadXml restores as -1, "" and null.
			Element xml = Util.Dom.createElementNs(parent, namespace, prefix, name, Xml.ElementName);

			// duration
			if (_duration >= 0)
				xml.setAttribute(Xml.TimeAttributeName, Long.toString(_duration));
			
			// info
			Element xmlInfo = Util.Dom.createElementNs(parent, namespace, prefix, Xml.InfoElementName);
			xmlInfo.setTextContent(_info);
			xml.appendChild(xmlInfo);
			
			// result
			if (_result.length() > 0) {
				Element xmlResult = Util.Dom.createElementNs(parent, namespace, prefix, Xml.ResultElementName);
				xmlResult.setTextContent(_result);
				xml.appendChild(xmlResult);
			}
			
			// error
			if (_error != null) {
				Element xmlError = Util.Dom.createElementNs(parent, namespace, prefix, Xml.ErrorElementName);
				xmlError.setTextContent(_error);
				xml.appendChild(xmlError);
			}
			
			// APDUs
			for (Iterator it=_apdus.iterator();it.hasNext();) {
				ApduLogElement apdu = (ApduLogElement) it.next();
				// A null name lets each APDU choose its own element name, which loadXml later
				// dispatches on.
				apdu.saveXml(xml, namespace, prefix, null);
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
	
	public void setDuration(long duration) {
		_duration = duration;
	}

	/**
	 * @param error Can be <i>null</i>
	 */
	public void setError(String error) {
		_error = error;
	}

	/**
	 * Set result
	 * 
	 * @param result
	 */
	public void setResult(String result) {
		_result = result;		
	}

	/*
	 * @see com.melnerio.offcard.gp.tasks.LogElement#toString(int, boolean)
	 */
	@Override
	public String toString(int apduIndent, boolean expandApdus) {
		// expandApdus selects TasksApdus, otherwise Tasks, as the content to render.
		return toString(expandApdus ? TaskLog.LogContent.TasksApdus : TaskLog.LogContent.Tasks, apduIndent);
	}
	
	/*
	 * Text of the task and/or its APDUs, depending on the requested log content.
	 */
	public String toString(TaskLog.LogContent content, int apduIndent) {
		StringBuffer s = new StringBuffer();

		if (content.tasks()) {
			// A blank line and the info line come first, then indented Result, Error and Task time
			// lines, each only when set; e.g. duration 120 adds "    Task time: 120 ms".
			s.append("\r\n").append(_info).append("\r\n");
			if (_result.length() > 0)
				s.append("    Result: ").append(_result).append("\r\n");
			if (_error != null)
				s.append("    Error: ").append(_error).append("\r\n");
			if (_duration >= 0)
				s.append("    Task time: ").append(Long.toString(_duration)).append(" ms").append("\r\n");
		}

		if (content.apdus()) {
			// APDUs
			for (Iterator it=_apdus.iterator();it.hasNext();) {
				ApduLogElement apdu = (ApduLogElement) it.next();
				s.append(apdu.toString(apduIndent, true));
			}
		}
		
		return s.toString();
	}
	
	/*
	 * Delegates to the logged task.
	 */
	public String toString(boolean inclResult, ITaskFormat formatter) {
		// Works only on elements built from an ITask, since loading from XML sets no task.
		return _task.toString(inclResult, formatter);
	}
}
