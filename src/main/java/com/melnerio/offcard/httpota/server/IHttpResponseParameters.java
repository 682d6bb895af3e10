package com.melnerio.offcard.httpota.server;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IXmlNsSerializable;

import java.io.Serializable;

/**
 * Parameters of HTTP elements with URIs
 *
 */
public interface IHttpResponseParameters extends IXmlNsSerializable, Serializable {
	/**
	 * Returns the chunk size in bytes.
	 *
	 * @return The chunk size in bytes.
	 */
	int getChunksize();

	/**
	 * Returns the {@link IContentTypes} of the HTTP response.
	 *
	 * @return The {@link IContentTypes} of the HTTP response.
	 */
	IContentTypes getContentType();

	/**
	 * Returns the protocol.
	 *
	 * @return The protocol.
	 */
	String getProtocol();

	/**
	 * Returns the target application from which a response is expected
	 *
	 * @return The target application from which a response is expected
	 */
	String getTargetApplication();

	/**
	 * Returns the target application AID.
	 *
	 * @return The target application AID.
	 */
	Aid getTargetApplicationAid();

	/**
	 * Returns the server's URI to which a HTTP POST request is sent
	 *
	 * @return The server's URI
	 */
	String getUri();

	/**
	 * Returns whether chunk encoding is enabled or not.
	 *
	 * @return True if chunked encoding is used, false otherwise.
	 */
	boolean isChunkEncoding();

	/**
	 * Returns whether definite length coding is enabled or not.
	 *
	 * @return True if definite length coding is used, false otherwise.
	 */
	boolean isDefiniteLengthCoding();

	/**
	 * Enables or disables chunk encoding.
	 *
	 * @param chunkEncoding The value.
	 */
	void setChunkEncoding(boolean chunkEncoding);

	/**
	 * Sets the chunk size in bytes.
	 *
	 * @param chunksize The chunk size in bytes.
	 */
	void setChunksize(int chunksize);

	/**
	 * Sets the {@link IContentTypes} of the HTTP response.
	 *
	 * @param contentType The {@link IContentTypes} of the HTTP response.
	 */
	void setContentType(IContentTypes contentType);

	/**
	 * Enables or disables definite length coding.
	 *
	 * @param definiteLengthCoding The value.
	 */
	void setDefiniteLengthCoding(boolean definiteLengthCoding);

	/**
	 * Sets the protocol.
	 *
	 * @param protocol The protocol.
	 */
	void setProtocol(String protocol);

	/**
	 * Sets the target application AID.
	 *
	 * @param targetApplicationAid The target application AID.
	 */
	void setTargetApplicationAid(Aid targetApplicationAid);

	/**
	 * Sets the server's URI. The server's URI defines the destination for a HTTP POST
	 * request according to the Triad specification.
	 *
	 * @param uri The server's URI.
	 */
	void setUri(String uri);

}
