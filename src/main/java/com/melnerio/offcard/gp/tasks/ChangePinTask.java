package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * This task changes the card PIN.
 */
public class ChangePinTask extends Task {
	/**
	 * This interface holds XML constants used by this class.
	 */
	public interface Xml {
		public static final XmlElementName ElementName = new XmlElementName(
				MacroFile.NamespaceUri,
				"ogpt",
				"ChangePinTask");

		public static final String NameAttributeName = "Name";
		public static final String NewPinAttributeName = "NewPin";
		public static final String RetryLimitAttributeName = "RetryLimit";
	}
	
	/** New PIN */
	private String _newPin;
	
	/** Retry limit */
	private int _retryLimit;
	
	/**
	 * Constructor used to load this object from a DOM element.
	 * 
	 * @param element XML element
	 * 
	 * @throws XmlLoadException
	 */
	public ChangePinTask(Element element) throws XmlLoadException {
		loadXml(element);
	}

	/**
	 * Constructor.
	 * 
	 * @param newPin New card PIN
	 * @param retryLimit Retry limit of card PIN
	 */
	public ChangePinTask(String newPin, int retryLimit) {
		assignParameters(newPin, retryLimit);
	}
	
	/**
	 * Checks parameters and assigns them to member variables.
	 * 
	 * @param newPin New card PIN
	 * @param retryLimit Retry limit of card PIN
	 */
	private void assignParameters(String newPin, int retryLimit) {
		// A null PIN fails here with NullPointerException. Accepted PINs have 4 to 12 characters,
		// so parseLong cannot overflow: 12 digits stay far below Long.MAX_VALUE.
		if ((newPin.length() < 4) || newPin.length() > 12) {
			throw new IllegalArgumentException("illegal PIN length");	
		}
		
		try {
			// The PIN must parse as a long that is not negative. For example, "1234" passes while
			// "12a4" and "-123" fail. Leading zeros survive because the string, not the number, is
			// stored.
			long val = Long.parseLong(newPin);
			if (val < 0) {
				throw new IllegalArgumentException("illegal PIN");
			}
		}
		catch (NumberFormatException e) {
			throw new IllegalArgumentException("illegal PIN");
		}
		
		// Accepted retry limits are 3 to 15 inclusive.
		if ((retryLimit < 3) || retryLimit > 15) {
			throw new IllegalArgumentException("retry limit out of range");
		}
		
		// Fields are assigned only after all checks pass, so a failed call leaves the previous
		// values in place.
		_newPin = newPin;
		_retryLimit = retryLimit;
	}
	
	/**
	 * Gets the new PIN.
	 * 
	 * @return New PIN
	 */
	public String getNewPin() {
		return _newPin;
	}

	/**
	 * Gets the retry limit.
	 * 
	 * @return Retry limit
	 */
	public int getRetryLimit() {
		return _retryLimit;
	}

	@Override
	protected void internalExecute(ITaskEngine taskEngine, GpChannelState state) throws TerminalException {
		taskEngine.getSelectedIssuerSecurityDomain().changePin(_newPin, _retryLimit);
	}

	@Override
	public void loadXml(Element element) throws XmlLoadException {
		try {
	        _name = element.getAttribute(Xml.NameAttributeName);
	        // A missing NewPin attribute reads as an empty string and fails the length check.
	        // Every failure, including IllegalArgumentException, is wrapped in XmlLoadException.
	        assignParameters(
	        		element.getAttribute(Xml.NewPinAttributeName),
	        		Util.Dom.getAttributeValue(element, Xml.RetryLimitAttributeName, 10, 3));
        }
        catch (Exception exception) {
            throw new XmlLoadException(this, exception);
        }
	}

	@Override
	public Element saveXml(Element parent, String namespaceUri, String prefix,
			String tagName) throws XmlSaveException {
		try {
			Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, tagName, Xml.ElementName);

			if (_name.length() > 0) {
				element.setAttribute(Xml.NameAttributeName, _name);
			}
			element.setAttribute(Xml.NewPinAttributeName, _newPin);
			element.setAttribute(Xml.RetryLimitAttributeName, Integer.toString(_retryLimit));

			parent.appendChild(element);
	        return element;
		}
        catch (Exception exception) {
            throw new XmlSaveException(this, exception);
        }
	}

	@Override
	public void toSourceCode(ITaskCodeGenerationContext context) {
		if ( ! context.checkState(ICardComponent.Type.IssuerSecurityDomain, this)) {
			return;
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(context.getApplet()).append(".changePin(");
		// Validation keeps the PIN to characters parseLong accepts, so it is placed inside the
		// string literal as is.
		sb.append("\"").append(_newPin).append("\", ").append(_retryLimit).append(");");
		
		context.addTaskCode(sb.toString());
	}

	@Override
	public String toString(boolean inclResult) {
		return inclResult ? "" : "Change PIN";
	}
}
