package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpCardRecognitionData;
import com.melnerio.offcard.gp.util.GpResponseMessages;
import com.melnerio.offcard.gp.util.GpSecurityDomainManagementData;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.Tag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Class representing a GlobalPlatform issuer security domain.
 */
public class GpIssuerSecurityDomain extends GpSecurityDomain implements IGpIssuerSecurityDomain {

    /**
     * Constructs an instance.
     *
     * @param channel The Channel used to communicate with the corresponding card OS component.
     * @param aid     The AID of the card OS component.
     */
    public GpIssuerSecurityDomain(IChannel channel, Aid aid) {
        super(channel, aid);
    }

    /**
     * {@inheritDoc}
     *
     * @throws TerminalException {@inheritDoc}
     */
    @Override
    public void changePin(String newPin, int retryCounter) throws TerminalException {
        /* ensure PIN change is supported */
        if (!getGpVersion().getProperties().getBooleanProperty("Cmd.ChangePin", false)) {
            // Only cards whose GP version properties set Cmd.ChangePin to true support this; an
            // absent property counts as false.
            throw new UnsupportedOperationException("PIN CHANGE is not supported");
        }
        /* check PIN length to be between 4 and 12 */
        int newPinLength = newPin.length();
        // The 4 to 12 limit keeps the length within one hex digit (4 to C) in the PIN block and
        // leaves room for at least two pad characters.
        if ((newPinLength < 4) || (newPinLength > 12)) {
            throw new IllegalArgumentException("illegal PIN length");
        }
        /* check PIN to be a non-negative number */
        long pin;
        try {
            // Non-digit characters fail here. At most 12 digits always fit in a long, so parsing
            // cannot overflow.
            pin = Long.parseLong(newPin);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("illegal PIN");
        }
        // parseLong accepts a leading minus sign, so negative values are rejected separately.
        if (pin < 0) {
            throw new IllegalArgumentException("illegal PIN");
        }
        /* check retry counter to be between 3 and 15 */
        if (!(retryCounter >= 3 && retryCounter <= 15)) {
            throw new IllegalArgumentException("retry limit out of range");
        }
        /* build the PIN block: '2', length nibble, PIN digits, padded with 'F' */
        StringBuffer tmp = new StringBuffer("2");
        // For PIN 1234 the parts are '2', '4', '1234' and then ten 'F', giving 241234FFFFFFFFFF.
        // The loop pads to 16 characters for every allowed length, so a 12-digit PIN gets '2C' and
        // two 'F'.
        tmp.append(Integer.toHexString(newPinLength).toUpperCase()).append(newPin);
        for (int i = newPinLength; i < 14; i++) {
            tmp.append("F");
        }
        /* check if a secure channel is instantiated */
        if (_secureChannel == null) {
            throw new IllegalStateException("secure channel not available for PIN encryption");
        }
        Bytes unlockingData = _secureChannel.encryptData(new Bytes(tmp.toString()));
        send(_apduBuilder.getPinChangeApdu(unlockingData, retryCounter)).checkStatus(
                0x9000, "PIN UNBLOCK");
    }

    /**
     * {@inheritDoc}
     *
     * @throws TerminalException {@inheritDoc}
     */
    @Override
    public GpCardRecognitionData getCardRecognitionData() throws TerminalException {
        /* get the tag '66' value */
        Bytes value = getData(new Tag("66"));
        /* throw an exception if the value is empty */
        if (value.isEmpty()) {
            // An empty value is rejected before parsing, so it never reaches the management data
            // or recognition data constructors.
            throw new CardException("card recognition data is empty");
        }
        /* construct the return object */
        try {
            // The management data is set first and any failure there is ignored, so recognition
            // data is still returned. The builder may keep the new management data even if the
            // recognition data constructor then fails.
            try {
                /* try to set the management data */
                getApduBuilder().setSecurityDomainManagementData(
                        new GpSecurityDomainManagementData(value));
            } catch (Exception impossibleToSetManagementData) {
                /* ignore */
            }
            // Any exception from parsing the recognition data becomes a CardException with the
            // original as its cause.
            return new GpCardRecognitionData(value);
        } catch (Exception e) {
            /* throw a CardException if the tag ''66'' value has an unknown format */
            throw new CardException("card recognition data is invalid", e);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    @Override
    public Aid getDefaultAid() {
        // A new Aid is built on every call, always with the same value, whatever AID this instance
        // was constructed with.
        return new Aid("A0 00 00 00 03 00 00 00", "Issuer Security Domain");
    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}. An empty array if IssuerSecurityDomain does not contain any SecurityDomain.
     * @throws TerminalException {@inheritDoc}
     */
    @Override
    public IGpSecurityDomain[] getSecurityDomains() throws TerminalException {
        /* get the security domains contained by IssuerSecurityDomain */
        ArrayList securityDomains = getCardComponents(ICardComponent.Subset.SecurityDomains);

        // Every listed component must implement IGpSecurityDomain, or toArray throws
        // ArrayStoreException. An empty list gives an empty array.
        return (IGpSecurityDomain[]) securityDomains.toArray(new IGpSecurityDomain[securityDomains
                .size()]);
    }

    /**
     * {@inheritDoc}
     *
     * @param memoryResource {@inheritDoc}
     * @return {@inheritDoc}
     * @throws TerminalException {@inheritDoc}
     */
    @Override
    public int getFreeSpace(IGpIssuerSecurityDomain.MemoryResource memoryResource) throws TerminalException {
        // When both properties are set, the GET FREE SPACE command is used rather than GET DATA.
        if (getGpVersion().getProperties().getBooleanProperty("Cmd.GetFreeSpace",
                false)) {
            CommandApdu cmd = _apduBuilder.getGetFreeSpaceApdu(memoryResource);
            // This is sent over the OTA channel rather than through send.
            ResponseApdu response = getOtaChannel().send(cmd);
            response.checkStatus(0x9000, "GET FREE SPACE");
            return response.getData().toInt();
        } else if (getGpVersion().getProperties().getBooleanProperty("Cmd.GetData.FreeSpace", false)) {
            // Resources without a tag cannot be read by GET DATA.
            Tag tag = memoryResource.getTag();
            if (tag == null) {
                throw new UnsupportedOperationException("free space information for memory resource '" + memoryResource
                        + "' not available");
            }
            /* get the set of available tags */
            String[] aTag = Legacy.split(getGpVersion().getProperties().getStringProperty
                    ("Cmd.GetData.FreeSpace.Set", ""), ":");
            Set tags = new HashSet();
            for (int i = 0; i < aTag.length; i++) {
                tags.add(new Tag(aTag[i]));
            }
            // The lookup depends on Tag's equals and hashCode, since the set is a HashSet.
            if (!tags.contains(tag)) {
                throw new UnsupportedOperationException("free space information for memory resource '"
                        + memoryResource + "' not available");
            }
            Bytes data = getData(tag);
            return data.toInt();
        } else {
            throw new UnsupportedOperationException("free space information for memory resource '" + memoryResource
                    + "' not available");
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param properties {@inheritDoc}
     */
    @Override
    public void setProperties(ICardComponentProperties properties) {
        // Replaces the current properties; nothing is merged.
        _properties = properties;
    }

    /**
     * {@inheritDoc}
     *
     * @param status {@inheritDoc}
     * @throws TerminalException {@inheritDoc}
     */
    @Override
    public void setStatus(IGpLifeCycleState status) throws TerminalException {
        // Only card life cycle states apply here, because the command targets this domain's own
        // AID.
        if (!(status instanceof IGpLifeCycleState.ICardLifeCycleState)) {
            throw new IllegalArgumentException("illegal life cycle status");
        }
        CommandApdu cmd = _apduBuilder.getSetStatusApdu(status, getAid());
        ResponseApdu response = send(cmd);
        response.setResponseMessages(GpResponseMessages.SET_STATUS);
        response.checkStatus(0x9000, "SET STATUS");
    }

    /**
     * {@inheritDoc}
     *
     * @param status {@inheritDoc}
     * @param aid    {@inheritDoc}
     * @throws TerminalException {@inheritDoc}
     */
    @Override
    public void setStatus(IGpLifeCycleState status, Bytes aid) throws TerminalException {
        // Any state except a package state is passed on, including null, since instanceof is false
        // for null.
        if (status instanceof IGpLifeCycleState.IPackageLifeCycleState) {
            throw new IllegalArgumentException("illegal life cycle status");
        }
        CommandApdu cmd = _apduBuilder.getSetStatusApdu(status, aid);
        ResponseApdu response = send(cmd);
        response.setResponseMessages(GpResponseMessages.SET_STATUS);
        response.checkStatus(0x9000, "SET STATUS");
    }

    /**
     * {@inheritDoc}
     *
     * @throws TerminalException {@inheritDoc}
     */
    @Override
    public void unblockPin() throws TerminalException {
        // Gated by Cmd.UnblockPin in the GP version properties; an absent property counts as
        // false.
        if (!getGpVersion().getProperties()
                .getBooleanProperty("Cmd.UnblockPin", false)) {
            throw new UnsupportedOperationException("PIN UNBLOCK is not supported");
        }
        send(_apduBuilder.getPinUnblockApdu()).checkStatus(0x9000, "PIN UNBLOCK");
    }
}
