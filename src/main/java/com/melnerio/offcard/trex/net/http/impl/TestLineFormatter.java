package com.melnerio.offcard.trex.net.http.impl;

import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicLineFormatter;
import org.apache.http.util.CharArrayBuffer;

/**
 * LineFormatter which can change the protocol version during run-time
 * 
 *
 */
public class TestLineFormatter extends BasicLineFormatter {
	
	/**
	 * Default instance of this class.
	 */
	public static final TestLineFormatter DEFAULT = new TestLineFormatter();
	
	// override protocol version. If null use actual protocol version
	private String sProtocolVersion = null;

	// empty constructor
	public TestLineFormatter() {
		super();
	}

	/**
	 * Sets the override protocol string In order to use invalid protocol strings
	 * @param sProtocolVersion
	 */
	public void setProtocolVersionString(String sProtocolVersion) {
		// The value stays in force for every later line this instance formats until it is set
		// again. Null switches back to the real ProtocolVersion.
		this.sProtocolVersion = sProtocolVersion;
	}
	
    /**
     * Appends the protocol version to the argument or the override protocol version
     *
     * @param buffer            the buffer to append to, or
     *                          <code>null</code> to create a new one
     * @param version           the protocol version to format, must not be
     *                          <code>null</code>
     *
     * @return  the formatted protocol version
     */
    public CharArrayBuffer appendProtocolVersion(CharArrayBuffer buffer,
                                                 final ProtocolVersion version) {

        // A version is required even when an override is set, because the capacity estimate below
        // is always taken from it.
        if (version == null) {
            throw new IllegalArgumentException
                ("Protocol version may not be null");
        }
        CharArrayBuffer result = buffer;
        // The estimate comes from the real version, not the override. A longer override string
        // still fits because CharArrayBuffer grows on append.
        final int len = estimateProtocolVersionLen(version);
        if (result == null) {
            result = new CharArrayBuffer(len);
        } else {
            result.ensureCapacity(len);
        }

        // The standard form, e.g. protocol "HTTP" with major 1 and minor 1 gives "HTTP/1.1".
        if (sProtocolVersion == null) {
	        result.append(version.getProtocol());
	        result.append('/');
	        result.append(Integer.toString(version.getMajor()));
	        result.append('.');
	        result.append(Integer.toString(version.getMinor()));
        } else {
        	// The override is written verbatim with no syntax check, so malformed versions reach
        	// the output as given.
        	result.append(sProtocolVersion);
        }

        return result;
    } 

	
}
