package com.melnerio.offcard.trex.usb.vopsocket;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;
import com.melnerio.offcard.trex.usb.USBRequest;
import com.melnerio.offcard.trex.usb.USBResponse;
import com.melnerio.offcard.trex.usb.USBSession;
import com.melnerio.offcard.trex.usb.descriptor.DeviceDescriptor;
import com.melnerio.offcard.trex.usb.iccd.bulk.IccdBulkRequest;
import com.melnerio.offcard.xtrex.util.StringUtil;

import lombok.SneakyThrows;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * A VOP USB over socket connection session implementation.
 */
@Deprecated
public class VOPSocketUSBSession extends USBSession {

	/** VOP commands. */
	private final byte IccPowerOnRequest = (byte) 0x62;
	private final byte IccPowerOnResponse = (byte) 0x80;
	private final byte IccPowerOffRequest = (byte) 0x63;
	private final byte IccPowerOffResponse = (byte) 0x81;

	private final byte IccXfrBlockRequest = (byte) 0x6f;
	/**
	 * Same value as IccPowerOnResponse; both reply types start with it.
	 */
	private final byte IccXfrBlockResponse = (byte) 0x80;
	private final byte GetResponse = (byte) 0xC0;

	/** Terminal this session is attached to. */
	private VOPSocketUSBTerminal terminal;

	/** ATR of the card after the last reset. */
	private ATR atr = null;

	/**
	 * Set from the "UseInternalGetResponse" config key; off by default.
	 */
	private boolean useInternalGetResponse = false;

	/**
	 * Creates a new session with a VOP driver.
	 * 
	 * @param terminal
	 *            the terminal to which the session is attached
	 */
	@Deprecated
	public VOPSocketUSBSession(final VOPSocketUSBTerminal terminal) {
		this(terminal, 0, 0);
	}

	/**
	 * Creates a new session with a VOP driver and the given initial endpoints.
	 * 
	 * @param terminal
	 *            the terminal to which the session is attached
	 * @param sendEndpoint
	 *            the initial send endpoint
	 * @param receiveEndpoint
	 *            the initial receive endpoint
	 */
	@Deprecated
	public VOPSocketUSBSession(final VOPSocketUSBTerminal terminal, final int sendEndpoint, final int receiveEndpoint) {
		super(sendEndpoint, receiveEndpoint);
		this.terminal = terminal;
	}

	/**
	 * Converts a byte sequence to a ifdsim data sequence.
	 * 
	 * @param seq
	 *            the byte sequence
	 * @return the ifdsim data sequence
	 */
	private static SCData toSCData(final ByteSequence seq) {
		byte[] arr = seq.toByteArray();
		int size = arr.length;
		short[] arr2 = new short[size];
		for (int i = 0; i < size; ++i) {
			// Widens each byte to its unsigned value 0..255.
			arr2[i] = (short) (arr[i] & 0xff);
		}
		return new SCData(arr2);
	}

	@Override
	protected DeviceDescriptor connectRaw() {
		// Connecting always ends in a power-on reset, which sets atr; the power-on request below
		// relies on it.
		terminal.connect();
		return resetInternal();
	}

	@Override
	protected void disconnectRaw() {
		terminal.disconnect();
	}

	@Override
	public boolean isConnected() {
		return terminal.isConnected();
	}

	@Override
	protected DeviceDescriptor resetRaw() {
		return resetInternal();
	}

	@Override
	protected USBResponse transmitRaw(final USBRequest request) {
		final Timing t = new Timing();
		USBResponse response = null;
		SCData resp = null;

		byte[] requestData = request.toByteArray();

		byte[] vopResponseBytes = null;

		t.start();
		try {
			// Only bulk transfers of ICCD requests are handled. Everything else is rejected and
			// rethrown below as UnsupportedOperationException.
			if (iMTransferMode == 0) {
                throw new UnsupportedOperationException("Conrtrol Transfer not applicable for VOP");
            } else if (iMTransferMode == 1) {
            	if (request instanceof IccdBulkRequest) {

            		IccdBulkRequest iccdBulkRequest = (IccdBulkRequest) request;

            		// Matched against the byte constants of this class.
            		switch (iccdBulkRequest.getBmRequestType()) {

					// Answered locally without contacting the card. The 10-byte reply header
					// echoes the request sequence in byte 6.
					case IccPowerOffRequest:
						resp = new SCData(new byte[] { IccPowerOffResponse, 0x00, 0x00, 0x00, 0x00, 0x00,
								(byte) iccdBulkRequest.getSequence(), 0x01, 0x00, 0x00 });
						break;
					// Answered from the ATR cached by the last reset, with the ATR length in
					// header byte 1; the card is not contacted.
					case IccPowerOnRequest:
						resp = new SCData(new byte[] { IccPowerOnResponse, (byte) atr.getLength(), 0x00, 0x00, 0x00,
								0x00, (byte) iccdBulkRequest.getSequence(), 0x00, 0x00, 0x00 });
						resp.append(new SCData(atr.toByteArray()));
						break;
					case IccXfrBlockRequest:
						/* lets send apdu */
						byte[] apdu = Arrays.copyOfRange(requestData, 10, requestData.length);
						// The APDU is everything after the 10-byte bulk header.
						vopResponseBytes = terminal.send(VOPSocketUSBTerminal.CommandTarget.SMARTCARD, apdu);
						// A reply shorter than two bytes holds a single VOP error code; error()
						// always throws.
						if (vopResponseBytes.length < 2) {
                            VOPSocketUSBTerminal.error(vopResponseBytes[0]);
                        }

						// check if there is a 61xx to be handled
						if (useInternalGetResponse) {
							// When enabled, a bare 61xx status triggers one GET RESPONSE with Le =
							// xx, e.g. 61 10 sends 00 C0 00 00 10. Only one round is made.
							if (vopResponseBytes.length == 2 && vopResponseBytes[0] == 0x61) {
								// lets construct the get response command
								byte[] getResponseAPDUBytes = new byte[] { 0x00, GetResponse, 0x00, 0x00,
										vopResponseBytes[1] };
								vopResponseBytes = terminal.send(VOPSocketUSBTerminal.CommandTarget.SMARTCARD,
										getResponseAPDUBytes);
								if (vopResponseBytes.length < 2) {
                                    VOPSocketUSBTerminal.error(vopResponseBytes[0]);
                                }
							}
						}

						/* Create the SCDATA */
						resp = new SCData(new byte[] { IccXfrBlockResponse, (byte) vopResponseBytes.length,
								(byte) (vopResponseBytes.length >> 8), (byte) (vopResponseBytes.length >> 16),
								(byte) (vopResponseBytes.length >> 24), 0x00, (byte) iccdBulkRequest.getSequence(),
								0x00, 0x00, 0x00 });
						// Header bytes 1-4 carry the reply length little-endian and byte 6 echoes
						// the sequence; the card's bytes follow the header.
						resp.append(new SCData(vopResponseBytes));
						break;
					default:
						// class specific request not supported!
						throw new UnsupportedOperationException("Unsupported bmRequestType not applicable for VOP");
					}
            	} else {
            		throw new RuntimeException("USB request is not a ICCD bulk request!");
            	}
            }
            else {
                throw new RuntimeException("Unknown transfer mode!");
            }
        }
        catch( RuntimeException e) {
        	// Only runtime exceptions are wrapped. IOExceptions thrown via @SneakyThrows from
        	// terminal.send and error() are not caught here and pass through unchanged.
        	throw new UnsupportedOperationException("Error during Send", e);            
        }

        response = new USBResponse(resp.toByteArray(), t);
        t.stop();
        return response;
    }

	/**
	 * Powers the card off and on again and builds the device descriptor.
	 */
	private DeviceDescriptor resetInternal() {
		DeviceDescriptor descriptor = null;
		final Timing timing = new Timing(TimeUnit.MICROSECONDS);
		if (isConnected()) {
			// The card is powered off first, so the following power-on yields the cold reset the
			// ATR is recorded as.
			terminal.powerCardOff();

			final byte[] command = VOPSocketUSBTerminal.POWER_ON_AND_RESET;
			timing.start();
			final byte[] response = terminal.send(VOPSocketUSBTerminal.CommandTarget.SMARTCARD, command);
			timing.stop();
			// error() always throws, so a null descriptor is never returned from this branch.
			if (response.length < 2) {
				error(response[0]);
			} else {
				// The first response byte is the VOP status (0x20), not part of the ATR.
				atr = new ATR(new ATRTiming(timing.getTotalTime(), timing.getTimeUnit(), timing.isPrecise(),
						APDUSession.ResetType.COLD_RESET), Arrays.copyOfRange(response, 1, response.length));
				// A fixed descriptor that does not depend on the card; the port speed is always
				// passed as 1.
				final byte[] deviceDesc = new byte[] { 0x12, 0x01, 0x00, 0x02, 0x00, 0x00, 0x00, 0x40, 0x43, 0x10,
						0x12, (byte) 0x80, 0x00, 0x01, 0x01, 0x02, 0x00, 0x01 };
				descriptor = new DeviceDescriptor(new USBResponse(deviceDesc), (short) 1);
			}
		} else {

			throw new IllegalStateException("terminal is not connected");
		}
		return descriptor;
	}

	@SneakyThrows
	static void error(byte error) {
		StringBuilder sb = new StringBuilder(StringUtil.toHexString(error, 2)).append(" - ");
		switch (error) {
		case (byte) 0xE0:
			sb.append("unable to perform management function");
			break;
		case (byte) 0xE1:
			sb.append("card is not responding");
			break;
		case (byte) 0xE2:
			sb.append("card is absent");
			break;
		case (byte) 0xE3:
			sb.append("card has been removed");
			break;
		case (byte) 0xE4:
			sb.append("protocol error");
			break;
		case (byte) 0xE5:
			sb.append("parity error");
			break;
		case (byte) 0x21:
			sb.append("card present");
			break;
		default:
			sb.append("unknown error");
		}
		throw new IOException(sb.toString());
	}

	@Override
	public void configure(ConfigSection configSection, Configuration configuration) {
		// Base settings are applied first, then the local option.
		super.configure(configSection, configuration);

		useInternalGetResponse = configSection.getValue("UseInternalGetResponse", false);
	}

	/**
	 * Endpoints have no meaning for the socket, so both values are ignored.
	 */
	@Override
	public void setEndpoints(int sendEndpoint, int receiveEndpoint) {
		// dont care!
	}
}
