package com.melnerio.offcard.httpota;

/**
 * Interface for error handling for the Triad HTTP server
 * 
 */
public interface IHttpErrorHandler {

	/**
	 * Main method which handles all service errors
	 * 
	 * Implement this method in a way to inform the SCS that a service error must be signaled.
	 * 
	 * @param ex the exception thrown
	 */
	void handleError(Exception ex);

}
