package com.melnerio.offcard.httpota;

import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.httpota.server.IHttpResponseParameters;
import com.melnerio.offcard.httpota.sms.ITriggerSmsParameters;
import com.melnerio.offcard.util.IXmlNsSerializable;

import java.io.Serializable;

/**
 * Interface for parameters of the Triad HTTP scripting channel
 *
 */
public interface IHttpParameters extends IXmlNsSerializable, Serializable, Cloneable {
	/** @return Returns a copy of this instance. */
	Object clone();

	/** @return Returns the object containing possible parameters for HTTP directives. */
	IHttpResponseParameters getHttpResponseParameters();

	/** @return Returns the OTA keyset. */
	OtaKeySet getOtaKeySet();

	/** @return Returns the OTA parameters. */
	OtaParameters getOtaParameters();

	/** @return Returns the object containing possible parameters for SMS directives. */
	ITriggerSmsParameters getTriggerSmsParameters();

	/**
	 * Set a new {@link IHttpResponseParameters} object
	 * 
	 * @param httpResponseParameters New {@link IHttpResponseParameters} object that shall be saved.
	 */
	void setHttpResponseParameters(IHttpResponseParameters httpResponseParameters);

	/**
	 * Set a new {@link OtaKeySet}
	 * 
	 * @param keySet New {@link OtaKeySet} that shall be saved.
	 */
	void setOtaKeySet(OtaKeySet keySet);

	/**
	 * Set new {@link OtaParameters}
	 * 
	 * @param otaParameters New {@link OtaParameters} that shall be saved.
	 */
	void setOtaParameters(OtaParameters otaParameters);

	/**
	 * Set a new {@link ITriggerSmsParameters} object
	 * 
	 * @param triggerSmsParameters New {@link ITriggerSmsParameters} object that shall be saved.
	 */
	void setTriggerSmsParameters(ITriggerSmsParameters triggerSmsParameters);

}
