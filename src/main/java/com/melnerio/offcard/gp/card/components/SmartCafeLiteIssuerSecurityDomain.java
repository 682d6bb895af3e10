/*
 * Tailors the inherited GP 2.0.1 issuer security domain to a card with fewer features. The
 * constructor clones the version properties set up by the superclass and switches off free-space
 * GET DATA, DAP on LOAD, install tokens and most PUT KEY key set kinds. It then installs the
 * result as the APDU builder's version. getData() replaces the inherited parsing: it accepts a
 * response with one leading zero byte and returns only the value of a TLV whose tag matches the
 * request.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpResponseMessages;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IProperties;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;

/**
 * Issuer security domain of the Smart Cafe Lite card platform.
 */
public class SmartCafeLiteIssuerSecurityDomain extends
        Gp201IssuerSecurityDomain {

    public SmartCafeLiteIssuerSecurityDomain(IChannel channel, Aid aid) {
        super(channel, aid);

        // The property set is cloned before it is changed; the result replaces the version on the
        // APDU builder at the end of the constructor.
        IProperties props = (IProperties) getGpVersion()
                .getProperties().clone();
        props.setBooleanProperty("Cmd.GetData.FreeSpace", false);
        props.setStringProperty("Cmd.GetData.FreeSpace.Set", "");
        props.setBooleanProperty("Cmd.Load.Dap", false);
        props.setBooleanProperty("Cmd.Load.Dap.Des", false);
        props.setBooleanProperty("Cmd.Load.Dap.Des.Full", false);
        props.setBooleanProperty("Cmd.Load.Dap.Des.Retail", false);
        props.setBooleanProperty("Cmd.Load.Dap.Rsa", false);
        props.setBooleanProperty("Cmd.Install.Token", false);
        props.setBooleanProperty("Cmd.Install.Token.Rsa", false);
        props.setBooleanProperty("Cmd.Install.Install.Ca", false);
        props.setBooleanProperty("Cmd.Install.Install.Ea", false);

        props.setHexIntProperty("Cmd.PutKey.DesId", 0x81);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dek.Des", false);

        GpVersion version = new GpVersion(props);
        getApduBuilder().setVersion(version);
    }

    @Override
    public Bytes getData(Tag tag) throws TerminalException {
        // Any status other than 9000 is raised by checkStatus, using the GET DATA message table,
        // before any parsing starts.
        ResponseApdu response = send(_apduBuilder.getGetDataApdu(tag));
        response.setResponseMessages(GpResponseMessages.GET_DATA);
        response.checkStatus(0x9000, "GET DATA");

        Tlv dataTlv;
        try {
            Bytes buffer = response.getData();
            // A leading zero byte is skipped
            int offset = (buffer.get(0) == 0x00) ? 1 : 0;

            // The single-element array passes the start index to the parser. For "00 CF 01 05"
            // parsing starts at index 1, so it reads tag CF with value 05. Any exception while
            // reading or parsing is turned into a CardException.
            dataTlv = Tlv.create(buffer, new int[] { offset });
        } catch (Exception e) {
            throw new CardException("GET DATA returned invalid TLV structure");
        }
        // A well-formed TLV with a different tag is rejected instead of its value being returned.
        if (!tag.equals(dataTlv.getTag())) {
            throw new CardException("GET DATA returned unexpected tag");
        }

        return dataTlv.getValue();
    }
}
