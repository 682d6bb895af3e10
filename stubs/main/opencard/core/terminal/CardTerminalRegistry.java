// Stand-in for the OpenCard Framework (not served on Maven Central): the registry of card terminals, polling the pollable ones.
package opencard.core.terminal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registry of card terminals. Pollable terminals are polled once a second by a daemon thread.
 */
public final class CardTerminalRegistry {

    private static final CardTerminalRegistry REGISTRY = new CardTerminalRegistry();

    private final List<CardTerminal> terminals = new CopyOnWriteArrayList<>();
    private final List<Pollable> pollables = new CopyOnWriteArrayList<>();
    private Thread poller;

    private CardTerminalRegistry() {
    }

    public static CardTerminalRegistry getRegistry() {
        return REGISTRY;
    }

    public void add(CardTerminal terminal) {
        terminals.add(terminal);
    }

    public List<CardTerminal> getCardTerminals() {
        return new ArrayList<>(terminals);
    }

    public synchronized void addPollable(Pollable pollable) {
        pollables.add(pollable);
        if (poller == null) {
            poller = new Thread(this::pollAll, "OCF poller");
            poller.setDaemon(true);
            poller.start();
        }
    }

    public void removePollable(Pollable pollable) {
        pollables.remove(pollable);
    }

    private void pollAll() {
        while (true) {
            for (Pollable pollable : pollables) {
                try {
                    pollable.poll();
                } catch (CardTerminalException e) {
                    // the next round polls again
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
