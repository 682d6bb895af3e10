package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.ISender;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * This class is a decorating sender for T=0 protocol compatibility.
 * The basic decoration functions are implemented by the super class
 * {@linkplain com.melnerio.offcard.terminal.util.SenderDecorator SenderDecorator}.
 * <p>
 * If the card delivers a 6Cxx response, the command APDU is sent again with its Le field
 * updated to the suggested length xx.
 * If the card delivers a 61xx response, the remaining response data is fetched via
 * GET RESPONSE commands as long as the card answers with 61xx; the data is appended to the response.
 * If the card delivers a 9Exx or 9Fxx response, a single GET RESPONSE command with Le xx is sent
 * and its response is returned.
 * <p>
 * This sender implements support of a T=0 simulated extended APDU processing.
 * An extended APDU of case 2 is sent as a short APDU.
 * An extended APDU of case 3 or 4 with more than 255 data bytes is split into parts of up to 255 bytes,
 * each sent embedded in an ENVELOPE command APDU. Only if the card responds with the status word 9000h
 * the next part is sent. This loop is continued until the APDU is complete or until the card does not
 * respond with the status word 9000h.
 * It is pre-configurable if an extended APDU is handled this way.
 * See {@linkplain com.melnerio.offcard.terminal.util.T0SenderDecorator#enableEnvelopeChaining(boolean)}.
 *
 * @see com.melnerio.offcard.terminal.util.T0SenderDecorator#enableEnvelopeChaining(boolean)
 */
public class T0SenderDecorator extends SenderDecorator {

    /**
     * Off by default, so extended APDUs take the short path and go to the card unchanged until
     * envelope chaining is enabled.
     */
    boolean enableEnvelopeChaining = false;

    public T0SenderDecorator(ISender sender) {
	super(sender);
    }

    /**
     * Configures the behavior of an implementation for extended APDUs.
     * It depends on target platform features and capabilities
     * if the implemented envelope chaining should be disabled,
     * for example if the platform does not support envelope command.
     * <p>
     * This implementation sends the APDU cases 3 and 4 command APDU
     * chained with an embedded ENVELOPE command APDU to the smart card.
     * <p>
     * This implementation sends an empty ENVELOPE APDU
     * after sending the last part of an extended command APDU.
     *
     * @param state true to enable envelope chaining for extended APDUs
     * @see com.melnerio.offcard.terminal.util.T0SenderDecorator#isEnvelopeChaining()
     */
    public void enableEnvelopeChaining(boolean state) {
	enableEnvelopeChaining = state;
    }

    public boolean isEnvelopeChaining() {
	return enableEnvelopeChaining;
    }

    /**
     * Fetches the remaining data with GET RESPONSE, using SW2 as Le, and repeats while the status
     * byte read from rapdu after each append is still 61.
     */
    protected ResponseApdu handle61(int cla, ResponseApdu rapdu) throws TerminalException {
	do {
	    // CLA 0x2X or 0x3X becomes 0x00. With bit 0x40 set the whole byte is kept. Otherwise only
	    // the low two bits survive, for example 0x8D becomes 0x01.
	    if ((cla & 0xF0) == 0x20 || (cla & 0xF0) == 0x30) {
		cla = 0x00;
	    } else {
		if ((cla & 0x40) == 0x40) {
		    cla &= 0xFF;
		} else {
		    cla &= 0x03;
		}
	    }
	    CommandApdu getResponse = new CommandApdu(cla, 0xC0, 0x00, 0x00, rapdu.getStatusByte2());
	    rapdu.append(_sender.send(getResponse));
	} while (rapdu.getStatusByte1() == 0x61);
	return rapdu;
    }

    /**
     * Unlike handle61, the class byte is used unchanged. Only the GET RESPONSE answer is returned
     * and the 9E/9F response is dropped.
     */
    protected ResponseApdu handle9E9F(int cla, ResponseApdu rapdu) throws TerminalException {
	CommandApdu getResponse = new CommandApdu(cla, 0xC0, 0x00, 0x00, rapdu.getStatusByte2());
	return _sender.send(getResponse);
    }

    protected Bytes handle6C(Bytes apdu, ResponseApdu rapdu) throws TerminalException {
	CommandApdu ca = new CommandApdu(apdu);
	// The card's suggested length is taken from SW2, so 6C10 resends with Le 0x10.
	ca.setLe(rapdu.getStatusByte2()); // update field Le
	apdu = ca.toBytes();
	// The parsed copy's data is wiped only after serialization, so the outgoing bytes still carry
	// it. Those bytes are wiped after sending, even on failure.
	ca.getData().zeroFill();
	try {
	    return _sender.send(apdu);
	} finally {
	    apdu.zeroFill(); // command APDU maybe with plain text secret data
	}
    }

    protected ResponseApdu handle6C(CommandApdu capdu, ResponseApdu rapdu) throws
	    TerminalException {
	// The clone receives the new Le, leaving the caller's command's Le untouched.
	capdu = (CommandApdu) capdu.clone(); // this command still may have plain text secret data
	capdu.setLe(rapdu.getStatusByte2()); // update field Le
	try {
	    return _sender.send(capdu);
	} finally {
	    capdu.getData().zeroFill();
	}
    }

    @Override
    protected Bytes decoratedSend(Bytes apdu) throws TerminalException {
	CommandApdu capdu = new CommandApdu(apdu);
	if (capdu.isExtended() && enableEnvelopeChaining) {
	    return decoratedSendForExtendedApdu(capdu).toBytes();
	} else {
	    return decoratedSendForShortApdu(apdu);
	}
    }

    @Override
    protected ResponseApdu decoratedSend(CommandApdu capdu) throws TerminalException {
	if (capdu.isExtended() && enableEnvelopeChaining) {
	    return decoratedSendForExtendedApdu(capdu);
	} else {
	    return decoratedSendForShortApdu(capdu);
	}
    }

    protected Bytes decoratedSendForShortApdu(Bytes capdu) throws TerminalException {
	Bytes respBytes = _sender.send(capdu);
	// Fewer than two bytes holds no status word, so the response is returned as received.
	if (respBytes.getLength() < 2) {
	    return respBytes;
	}
	ResponseApdu rapdu = new ResponseApdu(respBytes);
	if (rapdu.getStatusByte1() == 0x61) {
	    return handle61(capdu.get(0), rapdu).toBytes();
	} else if ((rapdu.getStatusByte1() & 0x9E) == 0x9E) {
	    return handle9E9F(capdu.get(0), rapdu).toBytes();
	} else if (rapdu.getStatusByte1() == 0x6C) {
	    return handle6C(capdu, rapdu);
	} else {
	    return respBytes;
	}
    }

    protected ResponseApdu decoratedSendForShortApdu(CommandApdu capdu) throws TerminalException {
	ResponseApdu rapdu = _sender.send(capdu);
	if (rapdu.getStatusByte1() == 0x61) {
	    return handle61(capdu.getCla(), rapdu);
	} else if ((rapdu.getStatusByte1() & 0x9E) == 0x9E) {
	    return handle9E9F(capdu.getCla(), rapdu);
	} else if (rapdu.getStatusByte1() == 0x6C) {
	    return handle6C(capdu, rapdu);
	} else {
	    return rapdu;
	}
    }

    protected ResponseApdu decoratedSendForExtendedApdu(CommandApdu capdu)
	    throws TerminalException {
	switch (capdu.getCase()) {
	case 2:
	    // Le 0 or 256 and above becomes short Le 0x00, for example 0x1000 becomes 0x00. A smaller
	    // Le such as 0x80 is kept.
	    if (capdu.getLe() == 0x000 || capdu.getLe() >= 0x100) {
		capdu = new CommandApdu(capdu.getCla(), capdu.getIns(), capdu.getP1(), capdu.getP2(),
			0x00);
	    } else {
		capdu = new CommandApdu(capdu.getCla(), capdu.getIns(), capdu.getP1(), capdu.getP2(),
			capdu.getLe());
	    }
	    return decoratedSendForShortApdu(capdu);

	case 4:
	case 3:
	    // The short command is rebuilt from header and data only, so a case 4 Le is not carried
	    // over.
	    if (capdu.getData().getLength() <= 0xFF) {
		capdu = new CommandApdu(capdu.getCla(), capdu.getIns(), capdu.getP1(), capdu.getP2(),
			capdu.getData());
		return decoratedSendForShortApdu(capdu);
	    }

	    ResponseApdu rapdu;
	    // The whole serialized extended APDU is split, including header, Lc and Le, not just the
	    // data. For example, 300 data bytes in case 3 give 307 bytes, sent as parts of 255 and 52.
	    Bytes data = capdu.toBytes();
	    while (data.getLength() > 0) {
		int _length = Math.min(data.getLength(), 0xFF);
		Bytes _data = data.getLeft(_length);
		CommandApdu envcapdu = new CommandApdu(0x00, 0xC2, 0x00, 0x00, _data);
		rapdu = decoratedSendForShortApdu(envcapdu); // envelope command
		// Every part goes through the short path, so 61, 6C and 9E/9F replies are resolved before
		// this check. Any other status word stops sending and is returned.
		if (rapdu.getStatusWord() != 0x9000) {
		    return rapdu; // abort if not 9000h
		}
		data = data.remove(0, _length);
	    }

	    // empty envelope APDU to start processing on device side
	    return decoratedSendForShortApdu(new CommandApdu(0x00, 0xC2, 0x00, 0x00, 0x00));

	default:
	    // Only cases 2, 3 and 4 are handled here.
	    throw new TerminalException("wrong case: " + capdu.getCase());
	}
    }

}
