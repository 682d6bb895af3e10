package com.melnerio.offcard.util;

/**
 * Exception which indicates that XML or other kinds of input data is not valid. 
 */
public class InvalidDataException extends RuntimeException {
  /**
   * The class is Serializable through RuntimeException; keeping this value fixed keeps serialized
   * forms compatible.
   */
  private static final long serialVersionUID = 4445163046346912948L;

  /** 
	 * Creates an empty exception.
	 */
	public InvalidDataException() {
		// empty exception
	}
	
	
	/**
	 * Creates an exception with the specified message. 
	 * 
	 * @param message_ message 
	 */
	public InvalidDataException(String message_) {
		super(message_);
	}
	
	
	/**
	 * Creates an exception with the specified message and the specified inner throwable.
	 * 
	 * @param message_ message.
	 * @param cause_ cause.
	 */
	public InvalidDataException(String message_, Throwable cause_) {
		super(message_, cause_);
	}
	
	
	/**
	 * Creates an exception with the specified throwable.
	 * 
	 * @param cause_ cause
	 */
	public InvalidDataException(Exception cause_) {
		// A null cause gives an empty message instead of "null"; otherwise the cause's toString()
		// becomes the message.
		super(cause_ == null ? "" : cause_.toString(), cause_);
	}
}
