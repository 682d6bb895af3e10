package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * This is the base class for {@link CommandApduLogElement} and
 * {@link ResponseApduLogElement}. Do not needed to use directly.
 */
public abstract class ApduLogElement extends LogElement {
	/**
	 * This interface holds the XML constants used by ApduLogElement.
	 */
	public interface Xml {
        /**
         * Attribute holding the duration in milliseconds as a decimal string. It is written only
         * when a duration is known.
         */
        public static final String TimeAttributeName = "Time";
    }

	/** APDU */
	private Bytes _apdu;
	
	/** Parent task */
	private transient TaskLogElement _task;
	
	/** Command duration in milliseconds if available */
	private long _duration = -1L;

	/**
	 * Constructor.
	 * 
	 * @param apdu The APDU
	 * @param task Parent task
	 */
	public ApduLogElement(Bytes apdu, TaskLogElement task) {
		_apdu = apdu;
		_task = task;
	}

	/**
	 * Constructor.
	 * 
	 * @param element The DOM element to use for initialization
	 * 
	 * @throws XmlLoadException
	 */
	public ApduLogElement(Element element) throws XmlLoadException {
		// Elements built from XML start with no parent task. The task reference is transient and
		// not part of the saved form, so it must be set with setTask.
		loadXml(element);
	}

	/**
	 * Gets the APDU.
	 * 
	 * @return APDU
	 */
	public Bytes getApdu() {
		return _apdu;
	}
	
	/**
	 * Gets the command duration.
	 * 
	 * @return Command duration in milliseconds or -1 if not available.
	 */
	public long getDuration() {
		return _duration;
	}
	
	/**
	 * Gets the parent task.
	 * 
	 * @return Parent task
	 */
	public TaskLogElement getTask() {
		return _task;
	}

	@Override
	public void loadXml(Element element) throws XmlLoadException {
		try {
			_apdu = new Bytes(element);
			String timeString = element.getAttribute(Xml.TimeAttributeName);
			// A missing attribute comes back from DOM as an empty string, which maps to -1
			// (unknown). A non-numeric value fails parseLong and is wrapped below.
			if (timeString.length() > 0) {
				_duration = Long.parseLong(timeString);
			}
			else {
				_duration = -1;
			}
		}
		catch (XmlLoadException loadException) {
			// Rethrown unchanged so that load errors from Bytes are not wrapped twice.
			throw loadException;
		}
		catch (Exception exception) {
			throw new XmlLoadException(this, exception);
		}
	}

	@Override
	public Element saveXml(Element parent, String namespaceUri, String prefix,
			String tagName) throws XmlSaveException {
		try {
			Element element = _apdu.saveXml(parent, namespaceUri, prefix, tagName);
			// A duration of -1 is left out of the XML, so it reads back as unknown. A duration of
			// zero is still written.
			if (_duration >= 0) {
				element.setAttribute(Xml.TimeAttributeName, Long.toString(_duration));
			}
			return element;
		}
		catch (XmlSaveException saveException) {
			throw saveException;
		}
		catch (Exception exception) {
			throw new XmlSaveException(this, exception);
		}
	}
	
	/**
	 * Sets the command duration in milliseconds.
	 * 
	 * @param duration
	 */
	public void setDuration(long duration) {
		_duration = duration;
	}

	/**
	 * Sets the parent task.
	 * 
	 * @param task Parent task
	 */
	public void setTask(TaskLogElement task) {
		_task = task;
	}
	
	/**
	 * Creates a string representation.
	 * 
	 * @param header Header of the APDU
	 * @param bytesPerLine Number of bytes to dump per line
	 * 
	 * @return String representation of APDU
	 */
	String toString(String header, int bytesPerLine) {
		StringBuffer sb = new StringBuffer();
		
		sb.append("\r\n ").append(header).append(" APDU:\r\n");
		BasicBytesFormatter formatter = new BasicBytesFormatter();
		formatter.setLineIndent("    ");
		formatter.setBytesPerLine(bytesPerLine);
		formatter.setLineSeparator("\r\n");
		sb.append(_apdu.toString(formatter));
		// Unlike saveXml, this skips a zero duration as well as an unknown one.
		if (_duration > 0) {
			sb.append("\r\n    Command time: ").append(Long.toString(_duration)).append(" ms\r\n");
		}
		
		return sb.toString();
	}
}
