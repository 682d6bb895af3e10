package com.melnerio.offcard.trex.net.http.wrapper;

import com.melnerio.offcard.trex.core.logging.LogUtil;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.message.BasicHttpResponse;

/**
 * Response which can wrap an HttpResponse Object, buffering its entity
 *
 */
public class HttpResponseWrapper extends BasicHttpResponse {

	/**
	 * Constructs an {@code HttpResponse} from protocol version, status code
	 * and reason phrase.
	 * 
	 * @param ver
	 *            the protocol version of the response
	 * @param code
	 *            the status code of the response
	 * @param reason
	 *            the reason phrase to the status code
	 */
	public HttpResponseWrapper(final ProtocolVersion ver, final int code,
			final String reason) {
		super(ver, code, reason);
	}

    /**
     * Constructs an {@code HttpResponse} copying status line, locale, headers
     * and parameters of the given response. An entity is buffered.
     *
     * @param response          the response to wrap
     */
	public HttpResponseWrapper(final HttpResponse response) {
		// The status line is taken over as is. The English catalog only supplies a reason phrase
		// if the status code is changed later.
		super(response.getStatusLine(), EnglishReasonPhraseCatalog.INSTANCE,
				response.getLocale());
		setHeaders(response.getAllHeaders());
		setParams(response.getParams());
		
		try {
			if (response.getEntity() != null) {		
				// Buffering reads the whole entity into memory, so its content stays readable
				// after the original stream is consumed and can be read more than once.
				setEntity(new BufferedHttpEntity(response.getEntity()));			
			}
		} catch (Exception e) {
			// On any failure only an error is logged and the wrapper has no entity, so callers
			// must expect getEntity() to return null.
			LogUtil.logError("Cannot create Entity for response");
		}
	}

}
