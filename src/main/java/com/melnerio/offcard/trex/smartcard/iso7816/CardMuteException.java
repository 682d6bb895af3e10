package com.melnerio.offcard.trex.smartcard.iso7816;

import java.io.IOException;

/**
 * <p>An {@code IOException} which may indicate abnormal behavior of a Smart Card which may either be
 * absent (i.e. in a reader slot), powered off or not responding at all (is &quot;mute&quot;).</p>
 *
 * @see java.io.IOException
 *
 */
public class CardMuteException extends IOException {
	
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	static final long serialVersionUID = -8328323434630546555L;

	public CardMuteException() {
		
		super();
		
	}
	
	public CardMuteException(Throwable cause) {
		
		super(cause);
		
	}
	
	public CardMuteException(String message) {
		
		super(message);
		
	}
	
	public CardMuteException(String message, Throwable cause) {
		
		super(message, cause);
		
	}
	
}
