/*
 * Talks to one named PC/SC card reader through the native Winscard binding, using a single library
 * context shared by all instances and set up by the first constructor. Once configure supplies the
 * reader name, accepted protocols and post-ATR delay, connect opens or resets the card, reads the
 * ATR and negotiated protocol, and transmit sends raw APDU bytes under that protocol. The card
 * handle doubles as the connected flag: connect sets it and disconnect clears it. Each native
 * result passes through check, which turns non-zero codes into an IOException wrapping a
 * PCSCException.
 */
package com.melnerio.offcard.trex.smartcard.pcsc;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Reusable;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816Protocol;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

@Reusable
public class PCSCTerminal
        extends APDUTerminal<PCSCTerminalSession, ByteCommand, ByteResponse, ByteResponse>
        implements Configurable {

    /* static to be shared between all PCSC terminals */
    protected static Winscard.WinscardLibInfo libInfo;
    /**
     * Established once, when the first terminal is constructed, and then reused by every later
     * instance.
     */
    private static Winscard.SCardContext context;

    /**
     * Null means not connected; isConnected and disconnect rely on this.
     */
    protected Winscard.SCardHandle card;
    //name of the PCSC terminal as configured
    private String terminalName;
    //milliseconds to sleep after the ATR was obtained, -1 for no delay
    private int atrSleep;
    /**
     * Turned into the PC/SC protocol mask on each connect.
     */
    private ISO7816Protocol[] protocols;
    /**
     * Stays 0 until the first createSession assigns a unique value.
     */
    protected int interfaceID;

    /**
     * Protocol reported by SCardStatus after connecting: 1 for T=0, 2 for T=1, 65536 for raw;
     * transmit picks its protocol header from it.
     */
    protected int currentProtocol;
    /**
     * Filled only for a direct connection to a reader whose name contains CLOUD 4700.
     */
    protected byte[] deviceInfo;

    /**
     * Constructor to create an instance to communicate with a card terminal
     * that supports the PCSC interface.
     */
    protected PCSCTerminal(final String subType) {
        super(subType);
        // A zero result from SCardEstablishContext is required; any other leaves the context
        // unset, and the constructor throws.
        if (PCSCTerminal.context == null) {
            PCSCTerminal.libInfo = Winscard.openLib();
            Winscard.SCardContextByReference cByRef = new Winscard.SCardContextByReference();
            Winscard.Dword rv = PCSCTerminal.libInfo.lib.SCardEstablishContext(
                    new Winscard.Dword(0L), null, null, cByRef);
            if (rv.intValue() != 0) {
                throw new IllegalStateException(
                        "Could not initialize PCSC subsytem");
            }
            PCSCTerminal.context = cByRef.getValue();
        }
    }

    @Override
    public void configure(final ConfigSection section, final Configuration conf) {
        // With a subtype, settings come from a child section named after it, so section Terminal
        // with subtype X reads Terminal/X.
        final ConfigSection activeSection = (getSubType()
                != null) ? conf.getSection(section.getName() + '/' + getSubType()) : section;

        this.terminalName = activeSection.getValue("TerminalName", (String) null);
        assert this.terminalName != null : "Configure the TerminalName property under the [Terminal/PCSC] section of the configuration file";
        this.protocols = activeSection.getValue("AcceptedProtocols",
                new ISO7816Protocol[]{ISO7816Protocol.T0, ISO7816Protocol.T1}, new char[0]);
        this.atrSleep = activeSection.getValue("DelayAfterATR_ms", -1);
    }

    @Override
    public APDUSession createSession(final TestContext ctx, int sessionID) {
        if (interfaceID == 0) {
            interfaceID = Session.createUniquePhysicalInterfaceID();
        }
        return ctx.createSession(PCSCAPDUSession.class, this, sessionID);
    }

    @Override
    public String getTerminalVersion() {
        return terminalName;
    }

    @Override
    public void close() {
        // disconnect runs before super.close, and the finally block still closes the terminal if
        // disconnect throws.
        if (!isClosed()) {
            try {
                disconnect();
            } finally {
                super.close();
            }
        }
    }

    @SneakyThrows
    ATR connect(final APDUSession.ResetType resetType) {
        // Builds the mask from the configured protocols, e.g. T0 plus T1 gives 1 | 2 = 3; any
        // other protocol throws.
        int winscardProtocols = 0;
        for (ISO7816Protocol p : this.protocols) {
            switch (p) {
                case T0:
                    winscardProtocols |= 1; // SCARD_PROTOCOL_T0
                    break;
                case T1:
                    winscardProtocols |= 2; // SCARD_PROTOCOL_T1
                    break;
                default:
                    throw new IOException("Unsupported Protocol: " + p);
            }
        }

        // For a cold reset any existing connection is released and the card unpowered first, so
        // the branch below starts from a fresh SCardConnect; a warm reset reconnects instead.
        if (resetType == APDUSession.ResetType.COLD_RESET) {
            // After this the handle is null, so the code below takes the fresh SCardConnect path
            // rather than SCardReconnect.
            disconnect();
        }

        final Winscard.SCardHandleByReference pCard = new Winscard.SCardHandleByReference();
        final Winscard.DwordByReference pdwProtocol = new Winscard.DwordByReference();
        final Winscard.DwordByReference pcchReaderLen = new Winscard.DwordByReference();
        final Winscard.DwordByReference pdwState = new Winscard.DwordByReference();
        final Winscard.DwordByReference pdwProt = new Winscard.DwordByReference();
        final ByteBuffer pbAtr = ByteBuffer.allocate(128);
        final Winscard.DwordByReference pcbAtrLen = new Winscard.DwordByReference(new Winscard.Dword(128L));

        ATRTiming timing = new ATRTiming(TimeUnit.MICROSECONDS);
        timing.start();
        if (!isConnected()) {
            // An empty mask means no protocol was configured, so the reader is opened in direct
            // mode without a card protocol.
            if ((winscardProtocols & 3) == 0) {
                //No protocol accepted: connect directly to the reader
                int dwPreferredProtocols = 0;
                pdwProtocol.setValue(new Winscard.Dword(-1L));
                check(libInfo.lib.SCardConnect(context, this.terminalName,
                        new Winscard.Dword(3L), // SCARD_SHARE_DIRECT
                        new Winscard.Dword(dwPreferredProtocols),
                        pCard, pdwProtocol));

                final ByteBuffer Buffer = ByteBuffer.wrap(new byte[2000]);
                final Winscard.DwordByReference BufLen = new Winscard.DwordByReference();
                if (this.terminalName.contains("CLOUD 4700")) {
                    final int SCARD_READER_GET_READER_FIRMWARE = 30;

                    final ByteBuffer ReqIn = ByteBuffer.wrap(new byte[]{(byte) SCARD_READER_GET_READER_FIRMWARE});
                    final int RequestCode3 = 0x3136B0; // SCARD_CTL_CODE(3500)
                    check(libInfo.lib.SCardControl(pCard.getValue(), new Winscard.Dword(RequestCode3), ReqIn, new Winscard.Dword(ReqIn.capacity()), Buffer,
                            new Winscard.Dword(Buffer.capacity()), BufLen));
                    final int DeviceInfoLen = BufLen.getValue().intValue();

                    final byte[] buf = Buffer.array();
                    final byte Fw1 = buf[0];
                    final byte Fw2 = buf[1];
                    final byte BoardId = buf[2];
                    final byte HwVersion = buf[3];
                    final byte Rev = buf[8];

                    // The product name starts at byte 10 of the reply and ends 10 bytes before its
                    // reported length.
                    final byte[] ProductName = Arrays.copyOfRange(buf, 10, DeviceInfoLen - 10);
                    // Five header bytes plus every second product-name byte: a 30-byte name gives
                    // 15 bytes at offsets 5 to 19, 20 bytes in all.
                    this.deviceInfo = new byte[ProductName.length / 2 + 5];

                    this.deviceInfo[0] = Fw1;
                    this.deviceInfo[1] = Fw2;
                    this.deviceInfo[2] = BoardId;
                    this.deviceInfo[3] = HwVersion;
                    this.deviceInfo[4] = Rev;

                    // keep every second byte of the product name
                    for (int i = ProductName.length / 2 - 1; i >= 0; i--) {
                        this.deviceInfo[i + 5] = ProductName[i * 2];
                    }
                }
                assert false : "'DIRECT': Not implemented yet.";
            } else {
                check(libInfo.lib.SCardConnect(context, this.terminalName,
                        new Winscard.Dword(1L), // SCARD_SHARE_EXCLUSIVE
                        new Winscard.Dword(winscardProtocols),
                        pCard, pdwProtocol));
            }
            // Storing the handle is what makes isConnected true.
            card = pCard.getValue();
        } else {
            // SCARD_UNPOWER_CARD for a cold reset, SCARD_RESET_CARD otherwise
            final Winscard.Dword initialized = new Winscard.Dword((resetType == APDUSession.ResetType.COLD_RESET) ? 2L : 1L);
            check(libInfo.lib.SCardReconnect(card, new Winscard.Dword(1L), // SCARD_SHARE_EXCLUSIVE
                    new Winscard.Dword(winscardProtocols), initialized, pdwProtocol));
        }

        // The first SCardStatus call passes no buffer and only learns the reader name length,
        // which sizes the buffer for the second call.
        check(libInfo.lib.SCardStatus(card, null, pcchReaderLen, pdwState, pdwProt, pbAtr, pcbAtrLen));
        final ByteBuffer pszReaderName = ByteBuffer.allocate(pcchReaderLen.getValue().intValue());
        check(libInfo.lib.SCardStatus(card, pszReaderName, pcchReaderLen, pdwState, pdwProt, pbAtr, pcbAtrLen));
        // pcbAtrLen now holds the real ATR length, so only those bytes of the 128-byte buffer are
        // copied.
        pbAtr.limit(pcbAtrLen.getValue().intValue());
        final byte[] atr = new byte[pbAtr.remaining()];
        pbAtr.get(atr);

        currentProtocol = pdwProt.getValue().intValue();

        // Timing stops before the optional sleep, so the delay is not counted in the ATR timing.
        timing.stop(resetType);
        // -1, the default, skips the delay.
        if (this.atrSleep != -1) {
            try {
                Thread.sleep(this.atrSleep);
            } catch (InterruptedException e) {
                // not handled intentionally
            }
        }
        return new ATR(timing, atr);
    }

    boolean isConnected() {
        return this.card != null;
    }

    void disconnect() {
        if (isConnected()) {
            // The handle is cleared before SCardDisconnect, so the terminal counts as disconnected
            // even if that call fails and check throws.
            Winscard.SCardHandle ctmp = this.card;
            this.card = null;
            check(libInfo.lib.SCardDisconnect(ctmp, new Winscard.Dword(2L))); // SCARD_UNPOWER_CARD
        }
    }

    byte[] transmit(final byte[] rawCommand) {
        final ByteBuffer inBuffer = ByteBuffer.wrap(rawCommand);

        // Receive buffer size offered to SCardTransmit; replies longer than this cannot be
        // received.
        final ByteBuffer outBuffer = ByteBuffer.allocate(32868);

        Winscard.ScardIoRequest scardIO;
        switch (currentProtocol) {
            case 1: // SCARD_PROTOCOL_T0
                scardIO = libInfo.SCARD_PCI_T0;
                break;
            case 2: // SCARD_PROTOCOL_T1
                scardIO = libInfo.SCARD_PCI_T1;
                break;
            case 65536: // SCARD_PROTOCOL_RAW
                scardIO = libInfo.SCARD_PCI_RAW;
                break;
            default:
                throw new IllegalStateException("Don't know how to transmit "
                        + "for protocol " + currentProtocol);
        }
        // In, the buffer capacity; on return, the number of bytes received.
        final Winscard.DwordByReference recv_len = new Winscard.DwordByReference(new Winscard.Dword(outBuffer.remaining()));
        check(libInfo.lib.SCardTransmit(card, scardIO, inBuffer,
                new Winscard.Dword(inBuffer.remaining()), null, outBuffer, recv_len));

        // outBuffer's position is still 0, so get copies exactly the received bytes.
        byte[] res = new byte[recv_len.getValue().intValue()];
        outBuffer.get(res);
        return res;
    }

    /**
     * Checks if the error code indicated by the Dword is a success value.
     *
     * @param code the error code to check.
     * @throws IOException wrapping a PCSCException with the error code
     */
    @SneakyThrows
    void check(final Winscard.Dword code) {
        // The error name comes from WinscardConstants; a code missing there is shown as Unknown
        // error: 0x followed by its hex digits. @SneakyThrows lets the IOException escape without
        // a throws clause.
        int rawErr = code.intValue();
        if (rawErr != 0) {
            String name = WinscardConstants.ERROR_TO_VARIABLE_NAME.get(rawErr);
            if (name == null) {
                name = "Unknown error: 0x" + Integer.toHexString(rawErr);
            }
            throw new IOException(new PCSCException(rawErr, name));
        }
    }
}
