// Stand-in for the IFDSIM simulator's client API (not served): one IFDSIM instance, its process and virtual cards.
package com.melnerio.ifdsim.api;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * An IFDSIM instance. Its "process" is the socket card named by the system property
 * {@code ifdsim.socketCard} ({@code host:port}, default {@code localhost:2000}) when the process
 * is started; connecting opens a connection to it, and every virtual card of the instance talks
 * to that socket card.
 */
public class IfdsimInstance {

    /** Started processes: process ID to socket card address. */
    private static final Map<Long, String> PROCESSES = new LinkedHashMap<>();
    /** Instances connected to a process. */
    private static final List<IfdsimInstance> CONNECTED = new ArrayList<>();
    private static long nextProcessId = 4000;

    private long processId;
    private String socketCard;
    private final List<String> addresses = new ArrayList<>();
    private final List<Card> cards = new ArrayList<>();
    final List<String> journal = new ArrayList<>();
    boolean recording = true;
    private boolean sendCancel;
    private int sendCancelTimeout;

    public IfdsimInstance() {
        super();
    }

    // processes and connections
    // ---------------------------------------------------------------------------------------

    /**
     * Starts an IFDSIM process for the socket card configured now.
     * @param args the command line arguments of the process
     * @return the process ID
     */
    public long startProcess(String args) {
        synchronized (PROCESSES) {
            long pid = nextProcessId++;
            PROCESSES.put(pid, socketCardSetting());
            addComment("process " + pid + " started " + args);
            return pid;
        }
    }

    /**
     * Connects to a started process.
     * @param pid the process ID
     * @throws ConnectFailedException if the process is unknown or its socket card cannot be reached
     */
    public void connectProcess(long pid) throws ConnectFailedException {
        String address;
        synchronized (PROCESSES) {
            address = PROCESSES.get(pid);
        }
        if (address == null) {
            throw new ConnectFailedException("no IFDSIM process " + pid, null);
        }
        int colon = address.lastIndexOf(':');
        try (Socket probe = new Socket()) {
            probe.connect(new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 5000);
        } catch (IOException | RuntimeException e) {
            throw new ConnectFailedException("failed to connect to IFDSIM process " + pid + " (" + address + "): " + e.getMessage(), e);
        }
        disconnect();
        processId = pid;
        socketCard = address;
        synchronized (PROCESSES) {
            CONNECTED.add(this);
        }
    }

    /**
     * Connects to a running IFDSIM at the socket card configured now; if none runs there, one is
     * taken as started.
     * @param instanceNo number of the instance (process) to connect to
     * @return the process ID
     * @throws ConnectFailedException if there is no such instance or it cannot be reached
     */
    public long connect(int instanceNo) throws ConnectFailedException {
        String address = socketCardSetting();
        List<Long> running = new ArrayList<>();
        synchronized (PROCESSES) {
            for (Map.Entry<Long, String> process : PROCESSES.entrySet()) {
                if (process.getValue().equals(address)) {
                    running.add(process.getKey());
                }
            }
        }
        if (running.isEmpty() && instanceNo == 0) {
            running.add(startProcess(""));
        }
        if (instanceNo < 0 || instanceNo >= running.size()) {
            throw new ConnectFailedException("no IFDSIM instance " + instanceNo + " at " + address, null);
        }
        connectProcess(running.get(instanceNo));
        return running.get(instanceNo);
    }

    private static String socketCardSetting() {
        return System.getProperty("ifdsim.socketCard", "localhost:2000");
    }

    public long startProcessAndConnect(String args) throws ConnectFailedException {
        long pid = startProcess(args);
        connectProcess(pid);
        return pid;
    }

    /** Closes the connections of the virtual cards and the instance. */
    public void disconnect() {
        for (Card card : cards) {
            if (card != null) {
                card.close();
            }
        }
        synchronized (PROCESSES) {
            CONNECTED.remove(this);
        }
        processId = 0;
    }

    /** Stops a process; instances connected to it are disconnected. */
    public void stopProcess(long pid) {
        List<IfdsimInstance> connected;
        synchronized (PROCESSES) {
            PROCESSES.remove(pid);
            connected = new ArrayList<>(CONNECTED);
        }
        for (IfdsimInstance instance : connected) {
            if (instance.processId == pid) {
                instance.disconnect();
            }
        }
    }

    public void disconnectAndStopProcess() {
        long pid = processId;
        disconnect();
        stopProcess(pid);
    }

    public int getInstanceCount() {
        synchronized (PROCESSES) {
            return PROCESSES.size();
        }
    }

    /** @return the process ID of instance {@code id}, -1 if there is none */
    public long getInstanceProcessId(int id) {
        synchronized (PROCESSES) {
            List<Long> ids = new ArrayList<>(PROCESSES.keySet());
            return id >= 0 && id < ids.size() ? ids.get(id) : -1L;
        }
    }

    public String getInstanceVersionInfo(int id) {
        Ifdsim.Version version = getVersion();
        return version.major + "." + version.minor + " stand-in";
    }

    public String getInstanceModuleInfo(int id) {
        long pid = getInstanceProcessId(id);
        synchronized (PROCESSES) {
            return "socket card " + PROCESSES.get(pid);
        }
    }

    public boolean isInstanceConnectedWithAnother(int instanceId) {
        return isProcessConnectedWithAnother(getInstanceProcessId(instanceId));
    }

    public boolean isProcessConnectedWithAnother(long pid) {
        synchronized (PROCESSES) {
            for (IfdsimInstance instance : CONNECTED) {
                if (instance != this && instance.processId == pid) {
                    return true;
                }
            }
            return false;
        }
    }

    public Ifdsim.Version getVersion() {
        return new Ifdsim.Version(5, 60);
    }

    /** Sets whether and after how many ms a pending send is cancelled. */
    public void setSendCancelParams(boolean cancel, int timeout) {
        sendCancel = cancel;
        sendCancelTimeout = timeout;
        addComment("send cancel " + sendCancel + " after " + sendCancelTimeout + " ms");
    }

    // virtual cards
    // ---------------------------------------------------------------------------------------

    public int createCard(int port, String terminal, int id, String name, int count) {
        return createCard(port + "::" + name + "||" + id);
    }

    public int createCard(int port, String terminal, String address, String name) {
        return createCard(address + "||" + name);
    }

    /**
     * Creates a virtual card.
     * @param address the address of the card, {@code terminal::type||protocol||name}
     * @return the index of the card
     */
    public int createCard(String address) {
        if (processId == 0) {
            throw new IllegalStateException("not connected to IFDSIM");
        }
        addresses.add(address);
        cards.add(null);
        addComment("card " + (cards.size() - 1) + " created: " + address);
        return cards.size() - 1;
    }

    public void deleteCard(int index) {
        Card card = cards.remove(index);
        addresses.remove(index);
        if (card != null) {
            card.close();
        }
        addComment("card " + index + " deleted");
    }

    public void deleteCard(Card card) {
        deleteCard(card.getIndex());
    }

    public void deleteAllVirtualCards() {
        while (!cards.isEmpty()) {
            deleteCard(cards.size() - 1);
        }
    }

    /** @return the card at {@code index} as created, a PC/SC card if none was fetched yet */
    public Card getPCSCVirtualCard(int index) {
        Card card = cards.get(checkIndex(index));
        return card != null ? card : getCard(index, Card.class, Card::new);
    }

    public Iso7816Card get7816VirtualCard(int index) {
        return getCard(index, Iso7816Card.class, Iso7816Card::new);
    }

    public Iso14443Card get14443VirtualCard(int index) {
        return getCard(index, Iso14443Card.class, Iso14443Card::new);
    }

    public UsbCard getUsbVirtualCard(int index) {
        return getCard(index, UsbCard.class, UsbCard::new);
    }

    public SocketCard getSocketVirtualCard(int index) {
        return getCard(index, SocketCard.class, SocketCard::new);
    }

    public NetworkCard getNetworkVirtualCard(int index) {
        return getCard(index, NetworkCard.class, NetworkCard::new);
    }

    public SwpCard getSwpVirtualCard(int index) {
        return getCard(index, SwpCard.class, SwpCard::new);
    }

    public OsciCard getOsciVirtualCard(int index) {
        return getCard(index, OsciCard.class, OsciCard::new);
    }

    public SpiCard getSpiVirtualCard(int index) {
        return getCard(index, SpiCard.class, SpiCard::new);
    }

    private <C extends Card> C getCard(int index, Class<C> type, BiFunction<IfdsimInstance, String, C> create) {
        Card card = cards.get(checkIndex(index));
        if (card == null) {
            cards.set(index, card = create.apply(this, addresses.get(index)));
        } else if (card.getClass() != type) {
            throw new IllegalArgumentException("virtual card " + index + " is a " + card.getClass().getSimpleName());
        }
        return type.cast(card);
    }

    private int checkIndex(int index) {
        if (index < 0 || index >= cards.size()) {
            throw new IllegalArgumentException("no virtual card " + index + " (" + cards.size() + " cards)");
        }
        return index;
    }

    int indexOf(Card card) {
        return cards.indexOf(card);
    }

    String host() {
        return socketCard.substring(0, socketCard.lastIndexOf(':'));
    }

    int port() {
        return Integer.parseInt(socketCard.substring(socketCard.lastIndexOf(':') + 1));
    }

    // journal
    // ---------------------------------------------------------------------------------------

    synchronized void addComment(String comment) {
        if (recording) {
            journal.add(comment);
        }
    }

    void journal(int card, String direction, byte[] data) {
        addComment("card " + card + ' ' + direction + new SCData(data));
    }
}
