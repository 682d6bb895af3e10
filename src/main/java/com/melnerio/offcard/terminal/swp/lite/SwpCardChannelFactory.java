/*
 * Offers five fixed reader names and dispatches openChannel to SwpCardChannel or IsoCardChannel by
 * the SWP or ISO substring in the name. startup must run before getChannelList and openMonitor,
 * which otherwise throw IllegalStateException. shutdown goes through the IfdsimConnector singleton
 * to remove all cards, disconnect and stop the simulator process.
 */
package com.melnerio.offcard.terminal.swp.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.ICardChannelFactory;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.terminal.swp.IfdsimConnector;
import com.melnerio.offcard.terminal.swp.SwpJni;

public class SwpCardChannelFactory implements ICardChannelFactory {

    /**
     * Volatile, so a startup on one thread is seen by checks on another.
     */
    private volatile boolean _started;
    private SwpJni _swp;
    private volatile int _scope = SwpJni.Scope.User;
    private String cardTerm; 

    private void assertStarted() {
        if (!_started) {
            throw new IllegalStateException("factory not started");
        }
    }

    @Override
    public ChannelConfig[] getChannelList() {
        assertStarted();
        // openChannel depends on the SWP and ISO in these names, and the channel classes pick
        // terminals from other parts of them.
        String[] readers = {"MP65 SWP", "MP65 ISO", "Simulation SWP", "Comprion SWP", "Comprion ISO"};
        ChannelConfig[] result = new ChannelConfig[readers.length];
        for (int index = 0; index < result.length; index++) {
            result[index] = new ChannelConfig(readers[index]);
            result[index].setCreator(getClass().getName());
            result[index].setQuantity(1);
            // Each entry carries the scope as text; with _scope left at User, this is "User".
            result[index].setParameter("Scope", SwpJni.Scope.toString(_scope));
        }
        return result;
    }

    @Override
    public ICardChannel openChannel(IChannelConfig config) {
        ICardChannel apdu = null;
        String creator = config.getCreator();
        cardTerm = config.getName();
        // A null or empty creator is accepted; only a different, non-empty creator is rejected.
        if ((creator != null) && (creator.length() > 0) && !getClass().getName().equals(creator)) {
            throw new IllegalArgumentException("creator mismatch");
        }
        // A name containing neither substring leaves the result null.
        if (cardTerm.contains("SWP"))
        	 apdu =  SwpCardChannel.open(config);
       if (cardTerm.contains("ISO"))
	        apdu = IsoCardChannel.open(config);
        assertStarted();

        return apdu;
    }

    @Override
    public IChannelMonitor openMonitor(IChannelConfig config) throws TerminalException {
        String creator = config.getCreator();
        if ((creator != null) && (creator.length() > 0) && !getClass().getName().equals(creator)) {
            throw new IllegalArgumentException("creator mismatch");
        }
        assertStarted();
        return SwpSlotChannelManager.getInstance().openMonitor(config);
    }

    @Override
    public void reconfigure(String settings) {
    }

    @Override
    public void shutdown() {
    	// Cards are deleted first, while the connection still exists; then the connection is
    	// closed and the process stopped.
    	IfdsimConnector ifdsim = IfdsimConnector.getInstance();
    	ifdsim.deleteAllCards();
        ifdsim.disconnect();
        ifdsim.stopProcess();
    }

    @Override
    public void startup(String settings) {
        if (_swp == null) {
        }
        // reconfigure is empty here, so settings have no effect and only the started flag changes.
        reconfigure(settings);
        _started = true;
    }
}
