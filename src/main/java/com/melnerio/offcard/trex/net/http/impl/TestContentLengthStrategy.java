/*
 * Extends the lax Apache HttpCore content length strategy without changing its behaviour, so it
 * decides message lengths exactly as LaxContentLengthStrategy does.
 */
package com.melnerio.offcard.trex.net.http.impl;

import org.apache.http.impl.entity.LaxContentLengthStrategy;

/**
 * Content length strategy for outgoing test messages: unlike the default strict strategy it
 * accepts invalid or contradicting Content-Length and Transfer-Encoding headers, so that such
 * messages can be sent.
 */
public class TestContentLengthStrategy extends LaxContentLengthStrategy {

	public TestContentLengthStrategy() {
		super();
	}
}
