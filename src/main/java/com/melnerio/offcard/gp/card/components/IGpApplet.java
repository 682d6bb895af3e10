package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.card.ota.IOtaChannel;
import com.melnerio.offcard.gp.card.ota.OtaParameters;
import com.melnerio.offcard.gp.card.ota.SimTlkParameters;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.card.securechannel.IGpSecureChannelInfo;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.GpKeySetCache;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.gp.util.DataGrouping;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.httpota.IHttpChannel;
import com.melnerio.offcard.httpota.IHttpParameters;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;

/**
 * Interface abstracting a GlobalPlatform (GP) applet available in the card and/or managed by a Security Domain.
 */
public interface IGpApplet extends ICardApplet {

    /**
     * Closes the current HTTP session.
     *
     * @see #openHttpSession(IHttpParameters)
     */
    void closeHttpSession();

    /**
     * Closes the current OTA session.
     *
     * @see #openOtaSession(OtaKeySet, OtaParameters)
     * @see #openOtaSession(OtaKeySet, OtaParameters, SimTlkParameters)
     */
    public void closeOtaSession();

    /**
     * Closes the current secure channel.
     */
    public void closeSecureChannel();

    /**
     * Ensures that a secure channel with the desired security level is established.
     *
     * @param keyVersion            GP key set version to be used.
     * @param keyRepository         Repository providing the keys for the secure channel.
     * @param requiredSecurityLevel Security level required for the secure channel.
     * @return The GlobalPlatform state of the channel.
     * @throws TerminalException Thrown if no secure communication could be established.
     */
    GpChannelState ensureSecured(int keyVersion, GpKeyRepository keyRepository, GpSecureChannel.SecurityLevel requiredSecurityLevel)
            throws TerminalException;

    /**
     * Sends the EXTERNAL AUTHENTICATE command with security level.
     *
     * @param securityLevel Security level of the secure channel to be established.
     * @throws TerminalException Thrown on transmission error or error response from the card.
     * @see #ensureSecured(int, GpKeyRepository, GpSecureChannel.SecurityLevel)
     */
    void externalAuthenticate(GpSecureChannel.SecurityLevel securityLevel) throws TerminalException;

    /**
     * Retrieves the data object identified by the given tag.
     *
     * @param tag Tag of the data object.
     * @return Value of the data object.
     * @throws TerminalException Thrown on transmission error or error response from the card.
     */
    Bytes getData(Tag tag) throws TerminalException;

    /**
     * Retrieves the data object identified by the given tag.
     *
     * @param tag    Tag of the data object.
     * @param length Length parameter of the command.
     * @return Value of the data object.
     * @throws TerminalException Thrown on transmission error or error response from the card.
     */
    Bytes getData(Tag tag, int length) throws TerminalException;

    /**
     * Returns the GlobalPlatform version.
     *
     * @return The GlobalPlatform version.
     */
    GpVersion getGpVersion();

    /**
     * Returns the HTTP channel.
     *
     * @return HTTP channel.
     */
    IHttpChannel getHttpChannel();

    /**
     * Returns the key set cache.
     *
     * @return Key set cache.
     */
    GpKeySetCache getKeySetCache();

    /**
     * Returns the OTA channel.
     *
     * @return OTA channel.
     */
    IOtaChannel getOtaChannel();

    /**
     * Gets the secure channel information.
     *
     * @return The GP secure channel information.
     */
    IGpSecureChannelInfo getSecureChannelInfo();

    /**
     * Returns the security level of the secure channel.
     *
     * @return Security level.
     */
    GpSecureChannel.SecurityLevel getSecurityLevel();

    /**
     * Sets the key set used for authentication.
     *
     * @param keySet Key set to be used.
     */
    void initializeAuthentication(IGpSecureChannelKeySet keySet);

    /**
     * Selects the key set used for authentication from the given key sets.
     *
     * @param keySets Candidate key sets.
     * @return The selected key set.
     */
    IGpSecureChannelKeySet initializeAuthentication(IGpSecureChannelKeySet[] keySets);

    /**
     * Sends the INITIALIZE UPDATE command.
     *
     * @param keySetVersionRef The key set version reference.
     * @param keySetIndexRef   The key set index reference.
     * @return The value of the sequence counter returned by the card.
     * @throws TerminalException Thrown on transmission error or error response from the card.
     */
    int initializeUpdate(int keySetVersionRef, int keySetIndexRef) throws TerminalException;

    /**
     * Checks if an HTTP session is established.
     *
     * @return <code>true</code> if an HTTP session is established, <code>false</code> otherwise.
     * @see #openHttpSession(IHttpParameters)
     */
    boolean isHttpSessionOpen();

    /**
     * Checks if an OTA session is established.
     *
     * @return <code>true</code> if an OTA session has been established, <code>false</code> otherwise.
     * @see #openOtaSession(OtaKeySet, OtaParameters)
     * @see #openOtaSession(OtaKeySet, OtaParameters, SimTlkParameters)
     */
    boolean isOtaSessionOpen();

    /**
     * Checks if the GP secure channel protocol can be used with the applet/SD.
     *
     * @return <code>true</code> if the GP secure channel protocol can be used with the applet/SD, <code>false</code>
     * otherwise.
     */
    boolean isSecurable();

    /**
     * Opens an HTTP session.
     *
     * @param httpParameters The HTTP session parameters.
     * @return <code>true</code> if the session was opened, <code>false</code> otherwise.
     * @throws TerminalException Thrown on error conditions.
     */
    boolean openHttpSession(IHttpParameters httpParameters)
            throws TerminalException;

    /**
     * Opens an OTA session.
     *
     * @param keySet        The key set to be used for the OTA session.
     * @param otaParameters The OTA session parameters.
     * @return <code>true</code> if the session was opened, <code>false</code> otherwise.
     * @throws TerminalException Thrown on error conditions.
     */
    boolean openOtaSession(OtaKeySet keySet, OtaParameters otaParameters) throws TerminalException;

    /**
     * Opens an OTA session.
     *
     * @param keySet           The key set to be used for the OTA session.
     * @param otaParameters    The OTA session parameters.
     * @param simTlkParameters The SIM toolkit parameters.
     * @return <code>true</code> if the session was opened, <code>false</code> otherwise.
     * @throws TerminalException Thrown on error conditions.
     */
    boolean openOtaSession(OtaKeySet keySet, OtaParameters otaParameters, SimTlkParameters simTlkParameters)
            throws TerminalException;

    /**
     * Sends the PUT DATA command with the given data object.
     *
     * @param tlv Data object.
     * @throws TerminalException Thrown on transmission error or error response from the card.
     */
    void putData(Tlv tlv) throws TerminalException;

    /**
     * Redeclared from ICardApplet with the same signature and contract. It selects the applet and
     * returns the FCI buffer the card sent back, which getFci then reports until the next
     * selection.
     */
    @Override
    Bytes select() throws TerminalException;

    /**
     * Sets the life cycle state.
     *
     * @param status Life cycle state.
     * @throws TerminalException Thrown on transmission error or error response from the card.
     */
    void setStatus(IGpLifeCycleState status) throws TerminalException;

    /**
     * Sends the STORE DATA command with the given data.
     *
     * @param data Data to be stored.
     * @throws TerminalException Thrown on transmission error or error response from the card.
     */
    void storeData(Bytes data) throws TerminalException;

    /**
     * Sends the STORE DATA command with the given data groupings.
     *
     * @param dataGroupings Data groupings to be stored.
     * @param flag          Command flag.
     * @throws TerminalException Thrown on transmission error or error response from the card.
     */
    void storeData(DataGrouping[] dataGroupings, boolean flag) throws TerminalException;

    /**
     * Sends the STORE DATA command with the given data object.
     *
     * @param tlv Data object.
     * @throws TerminalException Thrown on transmission error or error response from the card.
     */
    void storeData(Tlv tlv) throws TerminalException;

    /**
     * Sends the STORE DATA command with the given data objects.
     *
     * @param tlvs Data objects.
     * @throws TerminalException Thrown on transmission error or error response from the card.
     */
    void storeData(Tlv[] tlvs) throws TerminalException;

    /**
     * Updates the given data object.
     *
     * @param tlv Data object.
     * @throws TerminalException Thrown on transmission error or error response from the card.
     */
    void updateData(Tlv tlv) throws TerminalException;

    /**
     * Updates the given data objects.
     *
     * @param tlvs Data objects.
     * @throws TerminalException Thrown on transmission error or error response from the card.
     */
    void updateData(Tlv[] tlvs) throws TerminalException;
}
