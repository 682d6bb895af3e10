/*
 * Drives a simulated SWP card over HCI: it applies timeout settings, deactivates and activates the
 * virtual card, and keeps one daemon GateReceiver thread per gate. Each receiver polls the
 * simulator service for its gate and sorts incoming messages into separate command, event,
 * response and proprietary queues that callers drain with timeouts. Messages are sent through a
 * receiver's send method; for commands it clears the response queue, sends on the gate's first
 * pipe and blocks for the reply. Receivers are created lazily and cached in the receivers map, and
 * terminate removes them again. Reset and disconnect only work for protocol 33; 30 to 32 are
 * rejected as unsupported and other values as unknown.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.HciPipeInfo;
import com.melnerio.ifdsim.api.SCData;
import com.melnerio.ifdsim.api.SwpCard;
import com.melnerio.ifdsim.api.SwpCardSettings;
import com.melnerio.ifdsim.api.SwpService;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.internal.InterruptedError;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.etsi.CCEAPDUSession;
import com.melnerio.offcard.trex.smartcard.etsi.HCICommand;
import com.melnerio.offcard.trex.smartcard.etsi.HCIEvent;
import com.melnerio.offcard.trex.smartcard.etsi.HCIGateSession;
import com.melnerio.offcard.trex.smartcard.etsi.HCIMessage;
import com.melnerio.offcard.trex.smartcard.etsi.HCIProprietary;
import com.melnerio.offcard.trex.smartcard.etsi.HCIResponse;
import com.melnerio.offcard.trex.smartcard.etsi.HCISession;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * Class {@code IFDSIMHCISession} implements access to the HCI
 * layer of the smartcard.
 */
public class IFDSIMHCISession extends HCISession {

    /**
     * Asynchronous reception of HCI messages on SWP.
     */
    class GateReceiver extends Thread implements Terminatable {

        /**
         * Poll step in milliseconds, used both as the first sleep between polls and as the poll
         * interval while terminate waits for the service to close.
         */
        static final int MIN_TIMEOUT = 10;

        /**
         * Cap for the polling backoff: each empty poll adds 10 ms, so the sleep grows 10, 20, …
         * and reaches 250 ms after 24 empty polls in a row.
         */
        static final int MAX_TIMEOUT = 250;


        /**
         * Identifies the gate when registering the service, when guessing message names and when
         * looking up the pipe to send on.
         */
        private final int gateID;

        /**
         * Milliseconds send waits for a command's response; a non-positive constructor argument
         * becomes 5000.
         */
        private int messageTimeout;

        /**
         * Only used in the timeout IOException text, to name the setting behind messageTimeout.
         */
        private String messageTimeoutName;

        /**
         * Filled by the receiver thread and drained by the receive methods; each queue is also the
         * monitor that guards it and carries its wait/notify.
         */
        private final Queue<HCICommand> commandQueue = new ArrayDeque<HCICommand>();

        private final Queue<HCIEvent> eventQueue = new ArrayDeque<HCIEvent>();

        private final Queue<HCIProprietary> proprietaryQueue = new ArrayDeque<HCIProprietary>();

        private final Queue<HCIResponse> responseQueue = new ArrayDeque<HCIResponse>();

        /**
         * Set to null by run's finally block once the service is closed; terminate spins until it
         * sees that.
         */
        private volatile SwpService service;

        /**
         * Cleared only by terminate; the loop in run and both branches of send check it.
         */
        private volatile boolean goOn = true;

        /**
         * Current sleep between polls; only the receiver thread reads and writes it.
         */
        private int timeout = MIN_TIMEOUT;

        /**
         * Runtime failures since the last received message; empty polls do not reset it.
         */
        private int consecutiveErrorCount = 0;


        /**
         * Registers a service for the gate, registers with the terminal and starts the thread, so
         * polling begins before the constructor returns.
         */
        GateReceiver(String name, int gateID, int messageTimeout,
                String messageTimeoutName) {
            SwpCard card = terminal.getVirtualCard(true);
            this.gateID = gateID;
            this.messageTimeout = messageTimeout > 0? messageTimeout: 5000;
            this.messageTimeoutName = messageTimeoutName;

            // The gate is passed as a two-digit hex string, for example gate 65 gives 41.
            service = IFDSIMInvoker.invoke(card, SwpService.class,
                    "registerService",
                    0,
                    StringUtil.toHexString(gateID, 2));
            // Undone by terminal.unregister in terminate.
            terminal.register(card, this);

            // Daemon so a receiver that is never terminated does not keep the JVM alive.
            setDaemon(true);
            setName(name);
            start();
        }

        @Override
        public void run() {
            try {
                while (goOn) try {
                    SCData data;
                    // A fresh SCData is filled on each poll; a negative size means nothing arrived
                    // and leads to the backoff branch.
                    int size = IFDSIMInvoker.invoke(service, Integer.class,
                            "receiveHciMessage",
                            data =
                            IFDSIMInvoker.create(SCData.class),
                            0);
                    if (size >= 0) {

                        // The name of the parsed message is guessed from this receiver's gate
                        // before it is queued.
                        HCIMessage message = HCIMessage.createMessage(IFDSIMMultiInterfaceTerminal.toByteArray(data)).guessNameFromGate(gateID, false);

                        // notify wakes one thread waiting in receiveMessage on the same queue.
                        if (message.isCommand()) synchronized(commandQueue) {
                            commandQueue.add((HCICommand)message);
                            commandQueue.notify();
                        }
                        else if (message.isEvent()) synchronized(eventQueue) {
                            eventQueue.add((HCIEvent)message);
                            eventQueue.notify();
                        }
                        else if (message.isResponse()) synchronized(responseQueue) {
                            responseQueue.add((HCIResponse)message);
                            responseQueue.notify();
                        }
                        else if (message.isProprietary()) synchronized(proprietaryQueue) {
                            proprietaryQueue.add((HCIProprietary)message);
                            proprietaryQueue.notify();
                        }
                        else LogUtil.logError("received " + message + " of invalid type");

                        // After a message the next poll comes quickly again and the error streak
                        // ends.
                        timeout = MIN_TIMEOUT;
                        consecutiveErrorCount = 0;
                    }
                    else if (timeout < MAX_TIMEOUT) timeout += MIN_TIMEOUT;

                    try {
                        // An interrupt from terminate only cuts the sleep short; the loop then
                        // re-checks goOn.
                        sleep(timeout);
                    }
                    catch (InterruptedException iex) {}
                }
                catch (RuntimeException rex) {
                    // Failures after terminate has cleared goOn are dropped without logging.
                    if (goOn) {
                        // give up after repeated consecutive errors
                        if (consecutiveErrorCount++ >= 4) terminate();
                        LogUtil.logError("failed to receive HCI message", rex);
                    }
                }
                catch (InterruptedError ierr) {}
            }
            finally {
                // release the service
                try {
                    // Close failures are ignored, and service is nulled regardless, which is the
                    // signal terminate waits for.
                    IFDSIMInvoker.invoke(service, null, "closeService");
                }
                catch (RuntimeException rex) {} catch (InterruptedError ie) {}
                service = null;
            }
        }

        @Override
        public void terminate() {
            // Cleared first so the loop exits and any later send fails.
            goOn = false;
            // attempt to interrupt waiting thread

            try {
                // Interrupts the receiver thread, not the caller, ending its sleep early.
                interrupt();
                Thread.yield();
            }
            catch (RuntimeException rex) {}

            // the receiver thread itself releases the service only after leaving its loop
            while (service != null && currentThread() != this) try {
                sleep(MIN_TIMEOUT);
            }
            catch (InterruptedException iex) {}

            // Wakes every thread blocked in receiveMessage so timed waits re-check their deadline
            // instead of sleeping through the remaining slice.
            synchronized(commandQueue) {
                commandQueue.notifyAll();
            }
            synchronized(eventQueue) {
                eventQueue.notifyAll();
            }
            synchronized(responseQueue) {
                responseQueue.notifyAll();
            }
            synchronized(proprietaryQueue) {
                proprietaryQueue.notifyAll();
            }

            // values().remove drops the entry mapped to this receiver so getGateReceiver creates a
            // new one for the gate next time.
            if (receivers.containsValue(this)) receivers.values().remove(this);
            terminal.unregister(this);
        }

        /**
         * Sends an HCI message by using this gate.
         *
         * @param message the HCI message to be sent, must not be null
         *
         * @return the message response, only for HCI command messages
         *
         * @throws IllegalStateException if the receiver has already been terminated
         * @throws IOException if sending the message fails
         */
        @SneakyThrows
        HCIResponse send(HCIMessage<?> message) throws IOException {
            // Stays null for events and proprietary messages.
            HCIResponse response = null;

            // Converted outside the try, so an exception from the conversion is not wrapped in
            // IOException.
            SCData data = IFDSIMMultiInterfaceTerminal.toSCData(message);
            try {
                if (message.isCommand()) {
                    // Microsecond timing spans from just before the send to the arrival of the
                    // response.
                    Timing timing = new Timing(TimeUnit.MICROSECONDS);

                    if (!goOn) throw new IllegalStateException("HCI receiver has been terminated");
                    synchronized(responseQueue) {
                        // Clearing before sending keeps a response left over from an earlier
                        // command, for example one that arrived after its timeout, from being
                        // taken as this command's reply.
                        responseQueue.clear();
                    }
                    timing.start();
                    // The pipe is the first pipe ID from the gate's pipe info, looked up again on
                    // every send.
                    IFDSIMInvoker.invoke(service, null,
                            "sendHciMessage",
                            IFDSIMInvoker.invoke(IFDSIMInvoker.invoke(service, HciPipeInfo.class, "getPipeInfo", gateID), Integer.class, "getFirstPipeID"),
                            data);
                    HCIResponse rsp = receiveResponse(messageTimeout);
                    timing.stop();
                    // Rebuilt so the returned response carries the measured timing along with the
                    // received name, instruction and data.
                    if (rsp != null) response = new HCIResponse(timing, rsp.getName(), rsp.getInstruction(), rsp.getData());
                    else throw new IOException("failed to receive HCI response within " + messageTimeout + " ms (" + messageTimeoutName + ')');
                }
                else {
                    if (!goOn) throw new IllegalStateException("HCI receiver has been terminated");
                    IFDSIMInvoker.invoke(service, null,
                            "sendHciMessage",
                            IFDSIMInvoker.invoke(IFDSIMInvoker.invoke(service, HciPipeInfo.class, "getPipeInfo", gateID), Integer.class, "getFirstPipeID"),
                            data);
                }
            }
            catch (RuntimeException rex) {
                // Any RuntimeException, including the IllegalStateException thrown above after
                // termination, reaches the caller as the cause of an IOException; the timeout
                // IOException passes through unwrapped.
                throw new IOException("failed to send " + message, rex);
            }

            return response;
        }

        /**
         * Receives one HCI command message.
         *
         * @param timeout timeout in milliseconds,  zero for infinite
         *
         * @return a received HCI command message,
         * or {@code null} if no message received within timeout
         */
        HCICommand receiveCommand(int timeout) {
            return (HCICommand)receiveMessage(commandQueue, timeout);
        }

        /**
         * Receives one HCI event message.
         *
         * @param timeout timeout in milliseconds,  zero for infinite
         *
         * @return a received HCI event message,
         * or {@code null} if no message received within timeout
         */
        HCIEvent receiveEvent(int timeout) {
            return (HCIEvent)receiveMessage(eventQueue, timeout);
        }

        /**
         * Receives one HCI response message.
         *
         * @param timeout timeout in milliseconds,  zero for infinite
         *
         * @return a received HCI response message,
         * or {@code null} if no message received within timeout
         */
        HCIResponse receiveResponse(int timeout) {
            return (HCIResponse)receiveMessage(responseQueue, timeout);
        }

        /**
         * Receives one HCI proprietary message.
         *
         * @param timeout timeout in milliseconds,  zero for infinite
         *
         * @return a received HCI proprietary message,
         * or {@code null} if no message received within timeout
         */
        HCIProprietary receiveProprietary(int timeout) {
            return (HCIProprietary)receiveMessage(proprietaryQueue, timeout);
        }

        /**
         * Shared wait logic for the four receive methods: a non-positive timeout waits without
         * limit, a positive one until a deadline.
         */
        private HCIMessage receiveMessage(Queue<? extends HCIMessage> queue,
                int timeout) {
            HCIMessage result;

            // Waits in 1 s slices until a message arrives; an interrupt leaves the loop and
            // returns null.
            if (timeout <= 0) synchronized(queue) {
                if ((result = queue.poll()) == null)
                    try {
                        do queue.wait(1000);
                        while ((result = queue.poll()) == null);
                    }
                    catch (InterruptedException iex) {}
            }
            else {
                // Absolute deadline in nanoseconds, for example a timeout of 5000 gives now plus
                // 5,000,000,000 ns.
                long duration = System.nanoTime() +
                    Timing.convertTimeRounded(timeout, TimeUnit.MILLISECONDS,
                            TimeUnit.NANOSECONDS);

                synchronized(queue) {
                    // Also returns null when the deadline passes with the queue still empty.
                    while ((result = queue.poll()) == null && System.nanoTime() < duration)
                        try {
                            // If the remainder rounds to 0 ms, Math.max makes it 1, because
                            // wait(0) would wait without limit.
                            queue.wait(Math.max(1, Timing.convertTimeRounded(duration - System.nanoTime(),
                                            TimeUnit.NANOSECONDS,
                                            TimeUnit.MILLISECONDS)));
                        }
                        catch (InterruptedException iex) {}
                }
            }
            return result;
        }
    }


    /**
     * Gate IDs used as keys in receivers and for the gate sessions created below; the switch in
     * getGateReceiver gives them their names.
     */
    private static final int READER_TYPE_A = 19;

    private static final int READER_TYPE_B = 17;

    private static final int CONNECTIVITY = 65;


    /**
     * Supplies the virtual card and protocol, and keeps track of receivers through register and
     * unregister.
     */
    final IFDSIMHCITerminal terminal;

    /**
     * One receiver per gate; creation goes through the synchronized getGateReceiver.
     */
    private volatile HashMap<Integer, GateReceiver> receivers;

    /**
     * Set by resetInternal: hciActivated before the activate attempt, cceActivated only after it
     * succeeds.
     */
    boolean cceActivated;
    boolean hciActivated;


    /**
     * Creates a new {@code IFDSIMHCISession} for the given {@code terminal}.
     *
     * @param terminal a {@code IFDSIMHCITerminal}
     */
    public IFDSIMHCISession(IFDSIMHCITerminal terminal) {
        // keep object references
        this.terminal = terminal;

        receivers = new HashMap<Integer, GateReceiver>();

        cceActivated = false;
        hciActivated = false;
    }


    /**
     * May return null, which disconnectRaw and isConnected check for.
     */
    @NotLogged
    public SwpCard getCard() {
        return terminal.getVirtualCard(false);
    }

    /**
     * Synchronized so two callers cannot start two receiver threads for the same gate; for example
     * gate 65 yields a thread named IFDSIM Connectivity Receiver, and an unlisted gate is named by
     * two hex digits.
     */
    synchronized GateReceiver getGateReceiver(int gate) {
        GateReceiver receiver = receivers.get(gate);

        if (receiver == null) {
            String baseName;
            switch (gate) {
            case READER_TYPE_A:
                baseName = "Reader Type A";
                break;
            case READER_TYPE_B:
                baseName = "Reader Type B";
                break;
            case CONNECTIVITY:
                baseName = "Connectivity";
                break;
            default:
                baseName = "Gate " + StringUtil.toHexString(gate, 2);
                break;
            }
            // New receivers use the inherited hciCommandTimeout for their command responses.
            receivers.put(gate,
                    receiver = new GateReceiver("IFDSIM " + baseName + " Receiver",
                            gate, hciCommandTimeout, "HCICommandTimeout_ms"));
        }

        return receiver;
    }

    void setPhysicalInterfaceID(int physicalInterfaceID) {
        // Stores into the inherited field.
        this.physicalInterfaceID = physicalInterfaceID;
    }


    @Override
    protected CCEAPDUSession<IFDSIMHCISession> createContactlessCardEmulation(HCISession.RFTechnology technology, HCISession.PipeHandling pipeHandling) {
        return getTestContext().createSession(IFDSIMContactlessCardEmulation.class, this, technology, pipeHandling);
    }

    @Override
    protected HCIGateSession<IFDSIMHCISession> createContactlessReader(HCISession.RFTechnology technology, HCISession.PipeHandling pipeHandling) {
        // Only types A and B map to a reader gate; every other technology is rejected.
        switch (technology) {
        case TYPE_A:
        case TYPE_B:
            return getTestContext().createSession(IFDSIMHCIGateSession.class, this, (technology == HCISession.RFTechnology.TYPE_A? READER_TYPE_A: READER_TYPE_B), (technology == HCISession.RFTechnology.TYPE_A? "Reader Type A": "Reader Type B"), pipeHandling);
        default:
            throw new UnsupportedOperationException("contactless reader not supported for RF technology " + technology);
        }
    }

    @Override
    protected HCIGateSession<IFDSIMHCISession> createConnectivity(HCISession.PipeHandling pipeHandling) {
        return getTestContext().createSession(IFDSIMHCIGateSession.class, this, CONNECTIVITY, "Connectivity", pipeHandling);
    }


    @Override
    @SneakyThrows
    protected Object connectRaw() {
        // Reads the card's settings, overrides only the timeouts that are set, writes them back
        // and then does a soft reset.
        SwpCard card = terminal.getVirtualCard(true);
        try {
            SwpCardSettings cardSettings = IFDSIMInvoker.invoke(card, SwpCardSettings.class, "getSettings");
            // A zero or negative session timeout keeps the value the card already has.
            if (cceActivationTimeout > 0) cardSettings.cceActivationTimeout = cceActivationTimeout;
            if (cceAPDUTimeout > 0) cardSettings.cceCmdResponseTimeout = cceAPDUTimeout;
            IFDSIMInvoker.invoke(card, null, "setSettings", cardSettings);
        }
        catch (RuntimeException rex) {
            throw new IOException("failed to apply SWP card settings", rex);
        }
        // Soft reset: the card is deactivated only if it reports itself activated.
        resetInternal(false);
        return null;
    }

    @Override
    @SneakyThrows
    protected void disconnectRaw() {
        switch (terminal.getProtocol()) {
        case 30:
        case 31:
        case 32:
            throw new UnsupportedOperationException("protocol not (yet) supported: " + IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(terminal.getProtocol()));
        case 33:
            IOException cause = null;
            SwpCard card = terminal.getVirtualCard(false);
            if (card != null) try {
                // When CCE activation did not succeed, the internal protocol is switched to 32 for
                // the deactivate call and back to 33 afterwards.
                if (!cceActivated) {
                    IFDSIMInvoker.invoke(card, null,
                            "setInternalProtocol",
                            32);
                }
                IFDSIMInvoker.invoke(card, null, "deactivate");
                if (!cceActivated) {
                    IFDSIMInvoker.invoke(card, null,
                            "setInternalProtocol",
                            33);
                }
            }
            catch (RuntimeException rex) {
                cause = new IOException("failed to deactivate virtual card", rex);
            }
            finally {
                // Both flags are cleared even when deactivation fails.
                cceActivated = false;
                hciActivated = false;
            }
            // Thrown only after the flags are cleared, so the session never stays marked active.
            if (cause != null) throw cause;
            break;
        default:
            throw new IllegalStateException("unknown protocol: " + terminal.getProtocol() + (IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(terminal.getProtocol()) != null? " (" + IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(terminal.getProtocol()) + ')': ""));
        }
    }

    @Override
    @NotLogged
    @SneakyThrows
    public synchronized boolean isConnected() {
        boolean result;
        SwpCard card = terminal.getVirtualCard(false);
        try {
            // A null card means not connected, without calling the simulator.
            result = card != null && IFDSIMInvoker.invoke(card, Boolean.class, "isActivated");
        }
        catch (RuntimeException rex) {
            throw new IOException("failed to query virtual card activation state", rex);
        }
        // For protocol 33, a session whose activate call failed after hciActivated was set still
        // counts as connected.
        if (!result && terminal.getProtocol() == 33) {
            result = hciActivated;
        }

        return result;
    }

    @Override
    protected Object resetRaw() {
        // Hard reset: the card is deactivated whether or not it reports itself activated.
        resetInternal(true);
        return null;
    }

    @Override
    protected HCIResponse transmitRaw(HCICommand cmd) {
        // Session-level sends are refused; messages must go through a GateReceiver for a specific
        // gate.
        throw new UnsupportedOperationException("cannot send HCI command without a gate/pipe");
    }

    @Override
    protected void transmitRaw(HCIEvent evt) {
        throw new UnsupportedOperationException("cannot send HCI event without a gate/pipe");
    }

    @Override
    protected void transmitRaw(HCIProprietary prop) {
        throw new UnsupportedOperationException("cannot send HCI proprietary message without a gate/pipe");
    }

    @NotLogged
    @Override
    public synchronized IFDSIMHCISession clone() throws CloneNotSupportedException {
        // Always refused, so no copy can share the receiver threads and the receivers map.
        throw new CloneNotSupportedException(IFDSIMHCISession.class.getSimpleName());
    }


    @SneakyThrows
    void resetInternal(boolean hard) {
        try {
            switch (terminal.getProtocol()) {
            case 30:
            case 31:
            case 32:
                throw new UnsupportedOperationException("protocol not (yet) supported: " + IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(terminal.getProtocol()));
            case 33:
                SwpCard card = terminal.getVirtualCard(false);

                // ensure gate receivers are registered
                getGateReceiver(READER_TYPE_A);
                getGateReceiver(READER_TYPE_B);
                getGateReceiver(CONNECTIVITY);

                // Deactivation errors are ignored, and the flags are cleared either way before
                // activation is tried again.
                if (hard || IFDSIMInvoker.invoke(card, Boolean.class, "isActivated"))  try {
                    IFDSIMInvoker.invoke(card, null, "deactivate");
                }
                catch (RuntimeException rex) {
                    // ignore deactivation failure and keep processing
                }
                finally {
                    hciActivated = false;
                    cceActivated = false;
                }

                // try to activate this card, ignore exceptions
                try {
                    // hciActivated is set before activate, so if activate throws the session stays
                    // HCI-active while cceActivated remains false.
                    hciActivated = true;
                    IFDSIMInvoker.invoke(card, null, "activate");
                    cceActivated = true;
                }
                catch (RuntimeException rex) {
                    // ignore exception
                }
                break;
            default:
                throw new IllegalStateException("unknown protocol: " + terminal.getProtocol() + (IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(terminal.getProtocol()) != null? " (" + IFDSIMMultiInterfaceTerminal.getIFDSIMProtocolName(terminal.getProtocol()) + ')': ""));
            }
        }
        catch (RuntimeException rex) {
            // Wraps every RuntimeException, including the unsupported and unknown protocol
            // exceptions thrown above.
            throw new IOException("failed to reset SWP virtual card", rex);
        }
    }


}
