/*
 * Emulates the host side of an HCI link to a simulated SWP card. Outgoing HCI events are cut into
 * frames of at most 28 payload bytes, each behind a pipe byte. A daemon PipeReceiver thread reads
 * frames from the card, answers frames on unmapped pipes itself, reassembles multi-frame messages
 * per gate, and hands them to a registered listener or to a per-gate queue. The two flags
 * connectedHCI and connectedISOoverSWP share one card activation, and the maps, current pipe,
 * receiver and flags are static, so every instance shares them. Connecting resets the card and
 * spins until the receiver marks itself configured; only then can events be sent.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.ifdsim.api.SwpCard;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.internal.InterruptedError;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.etsi.CCEAPDUSession;
import com.melnerio.offcard.trex.smartcard.etsi.HCIEvent;
import com.melnerio.offcard.trex.smartcard.etsi.HCIGateSession;
import com.melnerio.offcard.trex.smartcard.etsi.HCIListener;
import com.melnerio.offcard.trex.smartcard.etsi.HCIMessage;
import com.melnerio.offcard.trex.smartcard.etsi.HCISession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

public class IFDSIMFullHCISession extends IFDSIMHCISession {

    /**
     * ATR returned until a real one arrives and restored on every reset: zero microseconds timing,
     * warm reset, bytes 0x3B 0x00.
     */
    final static ATR DUMMY_ATR = new ATR(new ATRTiming(0, TimeUnit.MICROSECONDS, false, APDUSession.ResetType.WARM_RESET), (byte)0x3B, (byte)0x00);

    /**
     * True only when the constructor got an explicit pipe; a PipeReceiver built while it is true
     * starts with useETSI false, so processATR queries that fixed pipe instead of announcing a new
     * one.
     */
    protected boolean pipeIsStatic = false;
    /**
     * Pipe used by transmitRaw(HCIEvent); being static, a later constructor with an explicit pipe
     * or processATR's announcement path overwrites it for all sessions.
     */
    protected static byte thePipe = 0x70;
    /**
     * Pipe number to gate, filled by create-pipe frames and processATR; an incoming frame whose
     * pipe is absent here, or is 0 or 1, is answered by processFrame instead of being reassembled.
     */
    protected static Map<Integer, GateType> gateMap = new HashMap<Integer, GateType>();
    /**
     * Reverse of gateMap, read by fakeDisabledContactless; when two pipes are created for one
     * gate, the later pipe wins.
     */
    protected static Map<GateType, Integer> pipeMap = new HashMap<GateType, Integer>();
    /**
     * Milliseconds passed to receiveEvent; zero or below waits without deadline, and a negative
     * value only sets when a warning is logged.
     */
    protected final int theTimeout;
    /**
     * Single receiver shared by all sessions, created lazily by getPipeReceiver and set back to
     * null by terminate.
     */
    protected static PipeReceiver thepipereceiver;
    protected static IFDSIMFullHCITerminal theterminal;
    /**
     * Logging ID for raw frames, kept apart from physicalInterfaceID, which is used for whole HCI
     * events.
     */
    protected int SHDLCphysicalInterfaceID;

    protected ATR lastATR = DUMMY_ATR;
    /**
     * Together with connectedHCI, decides whether the card must be activated or may be
     * deactivated; both are cleared whenever the receiver terminates.
     */
    protected static boolean connectedHCI = false;
    protected static boolean connectedISOoverSWP = false;

    /**
     * While true, transmit(HCIEvent, int) fails with an IOException, rethrown unchecked, instead
     * of sending.
     */
    protected static boolean fakeDisable = false;

    /**
     * Each constant pairs a gate number with a dense index that addresses the receiver's per-gate
     * queue and reassembly arrays; INVALID's index 8 doubles as their length, so a new routable
     * constant needs an index below INVALID's.
     */
    public enum GateType {
        APDU_GATE(0x30,0),
        CCE_A(0x23,1),
        CCE_B(0x21,2),
        CCE_B_(0x22,3),
        CCE_F(0x24,4),
        READER_A(0x13,5),
        READER_B(0x11,6),
        CONNECTIVITY(0x41,7),
        INVALID(0xFF, 8);

        private int gate;
        private int index;

        GateType(int setgate,int setindex){
            this.gate = setgate;
            this.index = setindex;
        }

        public int getGate(){
            return gate;
        }

        public int getIndex(){
            return index;
        }

        /**
         * Any gate number not listed, for example 0x12, yields INVALID, which the receiver cannot
         * route.
         */
        public static GateType fromGateNumber(int g) {
            switch (g) {
                case 0x30:
                    return  APDU_GATE;
                case 0x23:
                    return  CCE_A;
                case 0x21:
                    return  CCE_B;
                case 0x22:
                    return  CCE_B_;
                case 0x24:
                    return  CCE_F;
                case 0x13:
                    return  READER_A;
                case 0x11:
                    return  READER_B;
                case 0x41:
                    return  CONNECTIVITY;
                default:
                    return INVALID;
            }
        }

    }

    /**
     * When a gate has a listener here, its reassembled events go to the listener and never reach
     * the gate queue, so receiveEvent for that gate waits in vain.
     */
    protected static Map<GateType, HCIListener> listenerMap = new HashMap<GateType, HCIListener>();

    /**
     * A pipe of -1 leaves the shared pipe and dynamic negotiation alone; any other value is cut to
     * its low byte, so 0x170 becomes 0x70, and marks the pipe as static.
     */
    public IFDSIMFullHCISession(IFDSIMFullHCITerminal setTerminal, int pipe, int timeout) {
        super(setTerminal);
        theterminal = setTerminal;
        theTimeout = timeout;
        if (pipe != -1){
            thePipe =  (byte)pipe;
            pipeIsStatic = true;
        }
        this.SHDLCphysicalInterfaceID = Session.createUniquePhysicalInterfaceID();
    }

    @Override
    protected ATR connectRaw() {
        // Only the first of the two logical connections activates the card; if ISO-over-SWP is
        // already up, this only sets the flag and returns the ATR already held.
        if (!connectedHCI && !connectedISOoverSWP) {
            connectInternal();
        }
        connectedHCI = true;
        return lastATR;
    }

    @Override
    protected void disconnectRaw() {
        // The flag is cleared first so the check sees the new state; the card stays active while
        // ISO-over-SWP is still connected.
        connectedHCI = false;
        if (!connectedHCI && !connectedISOoverSWP) {
            disconnectInternal();
        }
    }

    @Override
    @NotLogged
    public synchronized boolean isConnected() {
        return connectedHCI;
    }

    /**
     * Deactivates the card when forced or when it reports being active, stopping the receiver,
     * then reactivates after 5 ms and starts a fresh receiver. Because terminate clears both
     * connection flags, their values are saved first and restored after reactivation.
     */
    @Override
    protected void resetInternal(boolean alwaysReset){
        lastATR = DUMMY_ATR;
        boolean oldHCI = connectedHCI;
        boolean oldISO = connectedISOoverSWP;
        SwpCard card = getCard();
        if (alwaysReset || IFDSIMInvoker.invoke(card, Boolean.class, "isActivated")) {
            try {
                IFDSIMInvoker.invoke(card, null, "deactivate");
                // terminate already nulls the shared field; this also drops the local reference
                // path used here.
                if (thepipereceiver != null) {
                    thepipereceiver.terminate();
                    thepipereceiver = null;
                }
            } catch (RuntimeException ex) {
                //IGNORE
            }
        }
        try {
            Thread.sleep(5);
            IFDSIMInvoker.invoke(card, null, "activate");
            // Starts a new receiver thread, which begins reading frames at once and is not
            // configured yet.
            getPipeReceiver();
            connectedHCI = oldHCI;
            connectedISOoverSWP = oldISO;
        } catch (Exception ex) {
            //give it one more chance
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                //IGNORE
            }
            // Second attempt has no catch, so a failure here reaches the caller with the flags as
            // terminate left them.
            IFDSIMInvoker.invoke(card, null, "activate");
            getPipeReceiver();
            connectedHCI = oldHCI;
            connectedISOoverSWP = oldISO;
        }
    }

    @Override
    public void transmitRaw(HCIEvent message) {
        // Sends on the shared pipe, so whichever session last set thePipe decides the target.
        transmitInternal(message, thePipe);
    }

    /**
     * Mirror of connectRaw for the ISO-over-SWP flag; the card is activated only if neither flag
     * was set.
     */
    public ATR connectToISOoverSWP() {
        if (!connectedHCI && !connectedISOoverSWP) {
            connectInternal();
        }
        connectedISOoverSWP = true;
        return lastATR;
    }

    /**
     * Mirror of disconnectRaw: the card is deactivated only once HCI is disconnected too.
     */
    public void disconnectFromISOoverSWP() {
        connectedISOoverSWP = false;
        if (!connectedHCI && !connectedISOoverSWP) {
            disconnectInternal();
        }
    }

    public boolean isConnectedToISOoverSWP() {
        return connectedISOoverSWP;
    }

    /**
     * Sets the card's internal protocol to 0x1f before the reset, then spins with no time limit
     * until the new receiver is configured, so callers get a real ATR rather than the dummy.
     */
    protected void connectInternal() {
        IFDSIMInvoker.invoke(terminal.getVirtualCard(true), null, "setInternalProtocol", 0x1f);
        resetInternal(false);

        while (!getPipeReceiver().isConfigured()) {
            //WAIT
        }
    }

    /**
     * Deactivates the card, deletes the virtual card when the terminal started it on connect, then
     * stops the receiver, which also clears both connection flags.
     */
    protected void disconnectInternal() {
        SwpCard card = getCard();
        if (card != null) {
            IFDSIMInvoker.invoke(card, null, "deactivate");
            //the virtual card only lives as long as the connection when started on connect
            if (terminal.getStartIFDSIM() == IFDSIMMultiInterfaceTerminal.StartMode.ON_CONNECT) {
                terminal.deleteVirtualCard();
            }
        }
        if (thepipereceiver != null) {
            thepipereceiver.terminate();
            thepipereceiver = null;
        }
    }

    /**
     * No card counts as not connected; a runtime failure of the activation query is turned into an
     * IOException.
     */
    protected synchronized boolean isConnectedInternal() throws IOException {
        SwpCard card = getCard();
        if (card != null) {
            try {
                return IFDSIMInvoker.invoke(card, Boolean.class, "isActivated");
            }catch (RuntimeException ex){
                throw new IOException("failed to query virtual card activation state", ex);
            }
        }
        return false;
    }

    /**
     * Requires the ISO-over-SWP connection, not the HCI one, and sends on the shared pipe.
     */
    public synchronized void transmit(HCIEvent message, boolean throwTimeout) throws IOException {
        if (!isConnectedToISOoverSWP()) {
            throw new IOException(toString() + " is not connected");
        }
        LogUtil.logSequenceNumber(physicalInterfaceID, "transmit");
        transmitRaw(message);
    }

    /**
     * The checked IOException for the faked-disabled state is rethrown through sneakyThrow, so
     * this method declares no exception.
     */
    protected void transmit(HCIEvent message, int pipe) {
        try {
            if (fakeDisable){
                throw new IOException("The contactless interface fakes being disabled.");
            }
            LogUtil.logSequenceNumber(physicalInterfaceID, "transmit");
            transmitRaw(message, pipe);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    protected void transmitRaw(final HCIEvent message, final int pipe) {
        transmitInternal(message, pipe);
    }

    /**
     * Waits until the receiver is configured, then splits the encoded event into frames of up to
     * 28 payload bytes, each led by the pipe byte; only the last frame carries bit 0x80 and goes
     * out after a 6 ms pause. Example: a 60-byte event yields frames of 28, 28 and 4 bytes with
     * first bytes pipe, pipe, pipe|0x80. An empty event sends nothing.
     */
    protected void transmitInternal(final HCIEvent message, final int pipe) {
        while (!getPipeReceiver().isConfigured()) {
            //wait
        }
        byte[] hciMessage = message.toByteArray();
        int postix;
        while (hciMessage.length > 0) {
            postix = hciMessage.length;
            if (postix > 28) {
                postix = 28;
            }
            byte[] b = new byte[postix + 1];
            System.arraycopy(hciMessage, 0, b, 1, postix);
            // Drops the bytes just framed so the loop ends once everything is sent.
            hciMessage = Arrays.copyOfRange(hciMessage, postix, hciMessage.length);
            if (hciMessage.length==0) {
                b[0] = (byte)(pipe | 0x80);
                try {
                    Thread.sleep(6);
                } catch (InterruptedException e){
                    //IGNORE
                }
            } else {
                b[0] = (byte)pipe;
            }
            //transmit frame
            transmit(new ByteCommand("SHDLC frame",b));
        }
    }

    /**
     * Returns lastATR right after sending event 0x11; it does not wait for the card to report a
     * new ATR.
     */
    public ATR sendResetEvent(){
        transmit(new HCIEvent(0x11));
        return lastATR;
    }

    /**
     * Returns the ATR from the new activation: resetInternal sets the dummy first, and the
     * receiver stores the new ATR before it marks itself configured.
     */
    public ATR fullReset(){
        resetInternal(false);
        while (!getPipeReceiver().isConfigured()) {
            //wait
        }
        return lastATR;
    }

    /**
     * Every frame overload ends in transmit(ByteCommand), which logs under the SHDLC ID and hands
     * the frame to the card; the boolean arguments do not change how it is sent.
     */
    protected void transmit(boolean wait, ByteCommand byteCommand){
        transmit(wait, wait, byteCommand);
    }

    protected void transmit(boolean fullwait, boolean retryOnfulLWait, ByteCommand byteCommand){
        transmit(byteCommand);
    }

    public void transmit(ByteCommand byteCommand) {
        LogUtil.logSequenceNumber(SHDLCphysicalInterfaceID, "transmit");
        transmitRaw(byteCommand);
    }

    /**
     * Converts the command with the terminal's SCData helper and passes it to the card's
     * sendSHDLCMessage.
     */
    public void transmitRaw(ByteCommand byteCommand) {
        SwpCard card = getCard();
        SCData send = IFDSIMMultiInterfaceTerminal.toSCData(byteCommand);
        IFDSIMInvoker.invoke(card, null, "sendSHDLCMessage", send);
    }

    /**
     * receivePipe is used as a GateType index, not a pipe number, so only 0 to 7 are valid;
     * returns null when theTimeout expires without an event.
     */
    protected HCIEvent transmitRaw(int receivePipe) {
        HCIEvent result = getPipeReceiver().receiveEvent(receivePipe, theTimeout);
        LogUtil.logSequenceNumber(physicalInterfaceID, "receive");
        return result;
    }

    public synchronized HCIEvent transmit(int receivePipe) {
        return transmitRaw(receivePipe);
    }

    /**
     * The receiver calls transmit(0, frame) on each frame it reads; these overloads only log a
     * receive sequence number under the SHDLC ID and return the frame unsent.
     */
    protected void transmit(int receivePipe, ByteCommand byteCommand){
        transmit(receivePipe, receivePipe, byteCommand);
    }

    protected void transmit(int receivePipe, int sendPipe, ByteCommand byteCommand){
        transmit(receivePipe, sendPipe, sendPipe, byteCommand);
    }

    protected void transmit(int receivePipe, int sendPipe, int postByte, ByteCommand byteCommand){
        LogUtil.logSequenceNumber(SHDLCphysicalInterfaceID, "receive");
        transmitRaw(receivePipe, sendPipe, postByte, byteCommand);
    }

    protected ByteCommand transmitRaw(int receivePipe, int sendPipe, int postByte, ByteCommand byteCommand){
        return byteCommand;
    }

    /**
     * Synchronized so concurrent callers share one receiver; whenever the field is null a new
     * thread is created and started.
     */
    protected synchronized PipeReceiver getPipeReceiver() {
        if (thepipereceiver == null) {
            thepipereceiver = new PipeReceiver();
        }
        return thepipereceiver;
    }

    /**
     * Background thread that owns all reads from the card: it reassembles fragments per gate,
     * answers frames on unmapped pipes, and builds the ATR and pipe setup after activation.
     */
    class PipeReceiver extends Thread implements Terminatable {

        /**
         * receiveFrame's read timeout starts at 10 ms, grows by 10 ms per empty read up to 250 ms,
         * and falls back to 10 ms after a frame.
         */
        private static final int MIN_TIMEOUT = 10;
        private static final int MAX_TIMEOUT = 250;
        private static final int STEP_TIMEOUT = 10;

        private int timeout = MIN_TIMEOUT;
        /**
         * One queue per routable gate index; INVALID has none because its index is the array
         * length.
         */
        private final Queue<HCIEvent>[] gateQueue = new ArrayDeque[GateType.INVALID.getIndex()];

        private volatile boolean goOn = true;
        private SwpCard card;
        /**
         * Pipe 0x70 is skipped when handed out, since create-pipe for gate 0xF0 reserves it for
         * the APDU gate.
         */
        private byte dynamicpipe = 2; // next pipe id handed out for newly created pipes
        /**
         * Set after an APDU-gate message starting with 0x52 or after processATR's fixed-pipe path;
         * cleared by every frame handed to processFrame.
         */
        private boolean configured = false;
        /**
         * True makes processATR announce a new dynamic pipe; false makes it query thePipe
         * directly. A static pipe or a create-pipe for gate 0xF0 clears it.
         */
        private boolean useETSI = true;
        /**
         * Partial message per gate index, growing until a frame with bit 0x80 completes it.
         */
        private SCData[] packetData = new SCData[GateType.INVALID.getIndex()];


        /**
         * Queues and card are set before start(), so run never sees them missing; the thread is a
         * daemon and does not keep the JVM alive.
         */
        PipeReceiver(){
            for (int i = 0;i<gateQueue.length;i++) {
                gateQueue[i] = new ArrayDeque<HCIEvent>();
            }
            if (pipeIsStatic) useETSI = false;
            card = theterminal.getVirtualCard(false);
            theterminal.register(card, this);
            setDaemon(true);
            setName("Pipe Receiver");
            start();
        }

        /**
         * Reads one frame per pass until terminate. Example with pipe 0x70 mapped to the APDU
         * gate: 0x70 0x50 AA starts a message, 0xF0 BB ends it, and 0x50 AA BB becomes an event.
         */
        @Override
        public void run() {
            for (int i = 0;i<GateType.INVALID.getIndex();i++){
                packetData[i] = new SCData();
            }
            do {
                SCData recData = receiveFrame();
                if (!recData.isEmpty())
                {
                    //check vor valid packet.
                    boolean multiIndicator = (((recData.getByte(0) & 0x80) != 0x00));
                    int target;
                    // Low seven bits of the first byte are the pipe; the top bit marks the last
                    // fragment.
                    int tempGate = recData.getByte(0)&0x7f;
                    if (tempGate > 1 && gateMap.get(tempGate) != null){
                        target = gateMap.get(tempGate).getIndex();
                    } else {
                        target = GateType.INVALID.getIndex();
                    }
                    // A frame on a mapped pipe that starts a message must have 01 in the top two
                    // bits of its second byte, for example 0x50; otherwise, like unmapped pipes,
                    // it resets all partial messages and goes to processFrame.
                    if (target == GateType.INVALID.getIndex() || (packetData[target].isEmpty() && !((recData.getByte(1) & 0xC0) == 0x40))) {
                        //invalid package received, clear all parts of in progress messages
                        configured = false;
                        for (int i = 0;i<GateType.INVALID.getIndex();i++){
                            packetData[i] = new SCData();
                        }
                        processFrame(recData);
                        continue;
                    }
                    //remove pipe id from message
                    recData.removeByte(0);
                    //append new data to current message
                    packetData[target].append(recData);
                    //last packet is received, process data.
                    if (multiIndicator) {
                        // Non-APDU gates deliver every message; the APDU gate delivers only those
                        // starting with 0x50 or 0x51, handles 0x52 below, and drops any other.
                        if (target!=GateType.APDU_GATE.getIndex() || (packetData[target].getByte(0) == 0x50) || (packetData[target].getByte(0) == 0x51)) {
                            HCIEvent theEvent = (HCIEvent) HCIMessage.createMessage(IFDSIMMultiInterfaceTerminal.toByteArray(packetData[target]));
                            if (listenerMap.containsKey(gateMap.get(tempGate))){

                                HCIListener theListener = listenerMap.get(gateMap.get(tempGate));
                                // notify under the listener's monitor wakes one thread waiting on
                                // that listener.
                                synchronized (theListener) {
                                    theListener.receiveRaw(theEvent);
                                    theListener.notify();
                                }

                            } else {

                                synchronized (gateQueue[target]) {
                                    gateQueue[target].add(theEvent);
                                    gateQueue[target].notify();
                                }

                            }

                        }
                        // A 0x52 message on the APDU gate carries the ATR in its remaining bytes;
                        // one further frame is then read from the card within 250 ms and logged,
                        // failures ignored, before the receiver marks itself configured.
                        if (target==GateType.APDU_GATE.getIndex() && packetData[target].getByte(0) == 0x52)
                        {
                            packetData[target].removeByte(0);
                            lastATR = new ATR(new ATRTiming(0, TimeUnit.MICROSECONDS, false, APDUSession.ResetType.WARM_RESET), IFDSIMMultiInterfaceTerminal.toByteArray(packetData[target]) );
                            try {
                                IFDSIMInvoker.invoke(card, Integer.class, "receive", recData, MAX_TIMEOUT);
                                transmit(0, new ByteCommand("SHDLC frame", recData.toByteArray()));
                            } catch (RuntimeException e) {
                                //do nothing
                            }
                            configured = true;
                        }
                        // The reassembly buffer is reset after every complete message, delivered
                        // or not.
                        packetData[target] = new SCData();
                    }
                }
            } while (goOn);
            // Setting goOn back to true is the signal terminate spins on to know that run has
            // finished.
            goOn = true;
        }

        @Override
        public void terminate() {
            goOn = false;
            try {
                interrupt();
                Thread.yield();
            } catch (RuntimeException ex) {
                //IGNORE
            }
            for (final Queue<HCIEvent> q : gateQueue) {
                synchronized (q) {
                    q.notifyAll();
                }
            }
            thepipereceiver = null;
            connectedHCI = false;
            connectedISOoverSWP = false;
            terminal.unregister(this);
            while (!goOn) {
                //wait until run finished.
            }
        }

        boolean isConfigured(){
            return configured;
        }

        /**
         * Timeout zero or below waits without deadline, re-polling each second; a negative value
         * -t only logs a warning with the overshoot if more than t ms passed, and an interrupt
         * ends the wait, possibly returning null. A positive timeout waits until an event or the
         * deadline and returns null when time runs out.
         */
        private HCIEvent receiveEvent(final int pipeId, final int timeout){
            HCIEvent result = null;
            if (timeout<=0) {
                synchronized (gateQueue[pipeId]) {
                    long maxTime = System.nanoTime() + Timing.convertTimeRounded(-timeout,TimeUnit.MILLISECONDS, TimeUnit.NANOSECONDS);
                    result = gateQueue[pipeId].poll();
                    if (result == null) {
                        try {
                            while ((result = gateQueue[pipeId].poll()) == null) {
                                gateQueue[pipeId].wait(1000L);
                            }
                        } catch (InterruptedException e) {
                            //IGNORE
                        }
                    }
                    long now = System.nanoTime();
                    if ((timeout != 0) && now > maxTime){
                        LogUtil.logWarning("Time exceeded ("+(now-maxTime)+"ns).");
                    }
                }
            } else {
                long end = System.nanoTime() + Timing.convertTimeRounded(timeout, TimeUnit.MILLISECONDS, TimeUnit.NANOSECONDS);
                synchronized (gateQueue[pipeId]) {
                    while ((result = gateQueue[pipeId].poll()) == null && System.nanoTime() < end) {
                        try {
                            // At least 1 ms, because rounding can give 0 when under a millisecond
                            // remains, and wait(0) would block until notified.
                            gateQueue[pipeId].wait(Math.max(1,Timing.convertTimeRounded(end - System.nanoTime(), TimeUnit.NANOSECONDS, TimeUnit.MILLISECONDS)));
                        } catch (InterruptedException e) {
                            //IGNORE
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Frames without the last-fragment bit get no answer. Each answer reuses the request's
         * first byte, then 0x80, then any data. Example create-pipe: 0x81 0x10 0x23 a b with
         * dynamicpipe 2 maps pipe 2 to CCE_A, answers 0x81 0x80 0x02 0x23 a b 0x02, and leaves
         * dynamicpipe at 3.
         */
        private void processFrame(final SCData request){
            if (request.getByte(0)<0x80) return;
            byte[] response = null;
            switch(request.getByte(1)) {//second byte is the command
                case 0x01:
                case 0x03:
                case 0x04:
                case 0x11:
                    //plain acknowledge
                    response = new byte[]{(byte)request.getByte(0), (byte)0x80};
                    break;
                case 0x02://get parameter
                    switch(request.getByte(2)) {//third byte is the parameter ID
                        case 0x01:
                            response = new byte[]{(byte)request.getByte(0), (byte)0x80, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF};
                            break;
                        case 0x03:
                            response = new byte[]{(byte)request.getByte(0), (byte)0x80, (byte)0x00};
                            break;
                        case 0x04:
                            response = new byte[]{(byte)request.getByte(0), (byte)0x80, (byte)0x00, (byte)0x01, (byte)0x02, (byte)0xC0};
                            break;
                        case 0x05:
                            response = new byte[]{(byte)request.getByte(0), (byte)0x80, (byte)0x02};
                            break;
                        default://undefined parametr ID
                            response = new byte[]{(byte)request.getByte(0), (byte)0x80, (byte)0xFF};
                            break;
                    }
                    break;
                case 0x10://create pipe
                    response = new byte[7];
                    response[1] = (byte)0x80;
                    // Gate 0xF0 gets the fixed pipe 0x70 bound to the APDU gate and switches
                    // processATR to the fixed-pipe path.
                    if (request.getByte(2) == 0xF0){
                        response[2] = (byte)0xC0;
                        response[6] = 0x70;
                        useETSI = false;
                        gateMap.put(0x70,GateType.APDU_GATE);
                        pipeMap.put(GateType.APDU_GATE,0x70);
                    } else {
                        response[2] = 0x02;
                        if (dynamicpipe == 0x70) dynamicpipe += 1;
                        gateMap.put((int)dynamicpipe,GateType.fromGateNumber(request.getByte(2)));
                        pipeMap.put(GateType.fromGateNumber(request.getByte(2)),(int)dynamicpipe);
                        response[6] = dynamicpipe;
                        dynamicpipe += 1;
                    }
                    response[3] = (byte)request.getByte(2);
                    response[4] = (byte)request.getByte(3);
                    response[5] = (byte)request.getByte(4);
                    break;
                // Resets reassembly, both maps and the pipe counter, then falls into default,
                // which adds nothing.
                case 0x14://clear all pipes
                    response = new byte[]{(byte)request.getByte(0), (byte)0x80};
                    for (int i = 0;i<GateType.INVALID.getIndex();i++){
                        packetData[i] = new SCData();
                    }
                    gateMap.clear();
                    pipeMap.clear();
                    dynamicpipe = 2;
                default:
                    break;
            }
            if (response!=null) {
                response[0] = (byte)request.getByte(0);
                try {
                    transmit(true, new ByteCommand("SHDLC frame", response));
                    // After the answer to 0x81 0x01 0x01 is sent, processATR runs on this receiver
                    // thread; exceptions from sending or from ATR handling are dropped.
                    if (request.getByte(0)==0x81 && request.getByte(1)==0x01 && request.getByte(2)==0x01 ){
                        processATR();
                    }
                } catch (Exception e) {
                    //IGNORE
                }
            }
        }

        /**
         * Reads and logs one frame, then either queries thePipe for the ATR or announces a new
         * pipe to gate 0x30. Any reply that does not match returns early, leaving the pipe
         * unmapped or the receiver unconfigured.
         */
        private void processATR(){
            //get and send atr
            SCData message = new SCData();
            try {
                IFDSIMInvoker.invoke(card, Integer.class, "receive", message, MAX_TIMEOUT);
                transmit(0, new ByteCommand("SHDLC frame", message.toByteArray()));
            } catch (RuntimeException e){
                //do nothing
            }
            //open pipe if needed etc
            if (!useETSI) {
                // Sends 0x02 0x01 as the last fragment on thePipe and collects reply fragments
                // until one carries bit 0x80.
                transmit(true, new ByteCommand("SHDLC frame", new byte[]{(byte)(thePipe | 0x80),0x02,0x01}));
                boolean lastpartfound = false;
                SCData returndata = new SCData();
                do {
                    SCData packet = receiveFrame();
                    // A frame shorter than two bytes, which includes the empty frame returned
                    // after terminate, or one on another pipe aborts without an ATR.
                    if (packet.size()<2 || (packet.getByte(0) & 0x7F) != thePipe){
                        return;
                    }
                    if (packet.getByte(0) == (thePipe | 0x80)) lastpartfound = true;
                    packet.removeByte(0);
                    if (returndata.isEmpty()){
                        // The first reply fragment must start with 0x80 after the pipe byte; only
                        // the bytes after it go into the ATR.
                        if (packet.getByte(0) != 0x80) return;
                        packet.removeByte(0);
                    }
                    returndata.append(packet);
                } while (goOn && !lastpartfound);
                lastATR = new ATR(new ATRTiming(0, TimeUnit.MICROSECONDS, false, APDUSession.ResetType.WARM_RESET), IFDSIMMultiInterfaceTerminal.toByteArray(returndata) );
                configured = true;
                return;
            }
            //announce a new pipe to the APDU gate
            transmit(true, new ByteCommand("SHDLC frame", new byte[]{(byte)0x81,0x12,0x01,0x30,0x02,0x30,thePipe=dynamicpipe++}));
            SCData response= receiveFrame();
            if (response.size()!=2 || response.getByte(0)!=0x81 || response.getByte(1)!=0x80){
                return;
            }
            transmit(true, new ByteCommand("SHDLC frame", new byte[]{(byte)(thePipe | 0x80),0x03}));
            response= receiveFrame();
            // Expects exactly three bytes: the new pipe with bit 0x80, then 0x80, then one byte
            // that is not checked.
            if (response.size()!=3 || response.getByte(0)!=(thePipe | 0x80) || response.getByte(1)!=0x80){
                return;
            }
            gateMap.put((int)thePipe,GateType.APDU_GATE);
            pipeMap.put(GateType.APDU_GATE, (int)thePipe);
            //done, transmit should be ready to work, receiver runs until connection is terminated.
        }

        /**
         * Polls the card until a frame arrives or terminate stops the loop; a RuntimeException or
         * InterruptedError counts as an empty read. An empty result is returned only after
         * termination.
         */
        private SCData receiveFrame(){
            SCData message = new SCData();
            int bytesReceived;
            do {
                //nach kurzem timeout mit mehr timeout nachfragen.
                try {
                    bytesReceived = IFDSIMInvoker.invoke(card, Integer.class, "receive", message, timeout);
                } catch (RuntimeException|InterruptedError e) {
                    bytesReceived = -1;
                }
                if (bytesReceived <= 0) {
                    // After three empty reads the timeout is 40 ms; it stops at 250, reached from
                    // 240, and each empty read also sleeps that long.
                    timeout += (timeout < MAX_TIMEOUT) ? STEP_TIMEOUT : 0;
                    try {
                        sleep(timeout);
                    } catch (InterruptedException e) {
                        //IGNORE
                    }
                }
            }
            while (goOn  && bytesReceived <= 0);
            timeout = MIN_TIMEOUT;
            if (bytesReceived > 0){
                // Only logs a receive sequence number; transmit(int, ByteCommand) sends nothing.
                transmit(0, new ByteCommand("SHDLC frame", message.toByteArray()));
            }
            return message;
        }
    }

    @Override
    protected CCEAPDUSession<IFDSIMHCISession> createContactlessCardEmulation(HCISession.RFTechnology tech, HCISession.PipeHandling pipeHandling) {
        // The new session gets this session and the requested technology.
        return getTestContext().createSession(IFDSIMFullContactlessCardEmulation.class, this, tech);
    }

    @Override
    protected HCIGateSession<IFDSIMHCISession> createConnectivity(HCISession.PipeHandling pipeHandling) {
        // The gate session is bound to the connectivity gate.
        return getTestContext().createSession(IFDSIMFullHCIGateSession.class, this, GateType.CONNECTIVITY);
    }

    public IFDSIMISOoverSWPAPDUSession getISOoverSWPSession(TestContext ctx, @LogFormat(prefix="logical_channel=") int channel) {
        return ctx.createSession(IFDSIMISOoverSWPAPDUSession.class, this, channel);
    }

    /**
     * Replaces the gate's listener, resetting the old one's interface ID to 0; null only removes.
     * The new listener logs under this session's physicalInterfaceID.
     */
    public void setListener(HCIListener listener, GateType gate){
        if (listenerMap.containsKey(gate)){
            listenerMap.get(gate).setPhysicalInterfaceID(0);
            listenerMap.remove(gate);
        }
        if (listener!=null) {
            listener.setPhysicalInterfaceID(physicalInterfaceID);
            listenerMap.put(gate, listener);
        }
    }

    /**
     * For each card-emulation gate with a pipe, disabling sends events 0x12 and 0x14 unless
     * already faking, and enabling sends 0x11 and 0x13. The flag is cleared before enabling and
     * set after disabling because transmit(HCIEvent, int) refuses to send while it is true.
     */
    public void fakeDisabledContactless(boolean isDisabled) {
        if (!isDisabled) {
            fakeDisable = false;
        }
        for (GateType theCurrentTech : new GateType[] {GateType.CCE_A, GateType.CCE_B, GateType.CCE_B_, GateType.CCE_F}) {
            Integer currenPipe = pipeMap.get(theCurrentTech);
            if (currenPipe != null) {
                if (isDisabled) {
                    if (!fakeDisable) {
                        transmit(new HCIEvent("CARD DEACTIVATED", (byte) 0x12), currenPipe);
                        transmit(new HCIEvent("FIELD OFF", (byte) 0x14), currenPipe);
                    }
                } else {
                    transmit(new HCIEvent("FIELD ON", (byte) 0x11), currenPipe);
                    transmit(new HCIEvent("CARD ACTIVATED", (byte) 0x13), currenPipe);
                }
            }
        }
        if (isDisabled) {
            fakeDisable = true;
        }
    }

    public boolean isFakingDisabled() {
        return fakeDisable;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the cast is unchecked and the
        // original exception propagates; the return type only lets callers write throw.
        throw (T) thrown;
    }
}
