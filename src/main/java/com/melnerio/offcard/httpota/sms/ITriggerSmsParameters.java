package com.melnerio.offcard.httpota.sms;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IXmlNsSerializable;

import java.io.Serializable;

/**
 * Parameters which should be applied to the SMS triad configuration.
 *
 */
public interface ITriggerSmsParameters extends IXmlNsSerializable, Serializable, Cloneable {

	/** @return Returns a copy of this object. */
	Object clone();

	/**
	 * Returns the administration host ( in DNS notation or in IP address notation). This value
	 * defines where the SCS is located. The full URI specifying the SCS is "host:port/URI".
	 *
	 * @return The administration host.
	 */
	String getAdministrationHost();

	/**
	 * Returns the URI.
	 * The full URI specifying the SCS is "host:port/URI"
	 *
	 * @return The URI.
	 */
	String getAdministrationUri();

	/**
	 * Returns the agent id.
	 *
	 * @return The agent id.
	 */
	String getAgentId();

	/**
	 * Returns the buffer size in bytes.
	 *
	 * @return The buffer size in bytes.
	 */
	int getBufferSize();

	/**
	 * Returns the destination ip address.
	 *
	 * @return The destination ip address.
	 */
	String getDestinationIpAddress();

	/**
	 * Returns the key identifier
	 *
	 * @return The key identifier
	 */
	int getKeyIdentifier();

	/**
	 * Returns the key version.
	 *
	 * @return The key version.
	 */
	int getKeyVersion();

	/**
	 * Returns the network access name.
	 *
	 * @return The network access name.
	 */
	String getNetworkAccessName();

	/**
	 * Returns the port.
	 *
	 * @return The port.
	 */
	int getPort();

	/**
	 * Returns the protocol type.
	 *
	 * @return The protocol type.
	 */
	int getProtocolType();

	/**
	 * Returns the PSK identifier.
	 *
	 * @return The PSK identifier.
	 */
	Bytes getPskIdentifier();

	/**
	 * Sets the administration host (in DNS notation or in IP address notation). This value
	 * defines where the SCS is located. The full URI specifying the SCS is "host:port/URI".
	 *
	 * @param administrationHost The administration host.
	 */
	void setAdministrationHost(String administrationHost);

	/**
	 * Sets the URI.
	 * The full URI specifying the SCS is "host:port/URI"
	 *
	 * @param administrationUri The URI.
	 */
	void setAdministrationUri(String administrationUri);

	/**
	 * Sets the agent id.
	 *
	 * @param agentId The agent id.
	 */
	void setAgentId(String agentId);

	/**
	 * Sets the buffer size in bytes.
	 *
	 * @param bufferSize The buffer size in bytes.
	 */
	void setBufferSize(int bufferSize);

	/**
	 * Sets the destination ip address.
	 *
	 * @param destinationIpAddress The destination ip address.
	 */
	void setDestinationIpAddress(String destinationIpAddress);

	/**
	 * Sets the key identifier
	 *
	 * @param keyIdentifier The key identifier
	 */
	void setKeyIdentifier(int keyIdentifier);

	/**
	 * set the key version.
	 * <p>
	 * Version information for the key that may be used in the SMS to identify the PSK to use.
	 * </p>
	 * 
	 * @param keyVersion The key version.
	 */
	void setKeyVersion(int keyVersion);

	/**
	 * Sets the network access name.
	 *
	 * @param networkAccessName the network access name.
	 */
	void setNetworkAccessName(String networkAccessName);

	/**
	 * Sets the port.
	 * <p>
	 * The port specifies where the SCS resides resolved in network ports. The full uri
	 * specifying the SCS is "host:port/URI".
	 * </p>
	 *
	 * @param port The port.
	 */
	void setPort(int port);

	/**
	 * Sets the protocol type.
	 *
	 * @param protocolType The protocol type.
	 */
	void setProtocolType(int protocolType);

	/**
	 * Set the PSK identifier.
	 * <p>
	 * Identifier string for the key that may be placed in the SMS. This identifier should not
	 * contain secrets as it is visible over the air to possible attackers.
	 * </p>
	 *
	 * @param pskIdentifier The PSK identifier.
	 */
	void setPskIdentifier(Bytes pskIdentifier);
}
