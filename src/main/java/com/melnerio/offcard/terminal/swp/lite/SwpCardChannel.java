/*
 * Opens a simulated SWP card through the IfdsimConnector singleton and exposes it as a card
 * channel. The card, terminal name and configuration are kept in static fields that every instance
 * shares. open records the configuration, matches the name by substring to a simulator terminal
 * string, activates the card and wraps it. Deleting and closing go through SwpChannel.
 */
package com.melnerio.offcard.terminal.swp.lite;

import com.melnerio.ifdsim.api.SwpCard;
import com.melnerio.offcard.terminal.ITransportProtocolId;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelListener;
import com.melnerio.offcard.terminal.swp.IfdsimConnector;
import com.melnerio.offcard.util.Bytes;

public class SwpCardChannel extends SwpChannel implements ICardChannel {
    /**
     * Holds the card from the latest open that matched; if no name matches, the previous value,
     * possibly null, is passed to the constructor.
     */
    public static SwpCard swpCard = null;
    public static String cardTerm;
    public static IChannelConfig channelConfiguration;

    public SwpCardChannel(SwpCard swpCard) {
        super(swpCard);
    }

    /**
     * Open a SWP channel using the given config.
     * 
     * @param config
     *            The channel configuration.
     * @return The opened SWP channel.
     */
    static SwpCardChannel open(IChannelConfig config) {
        // Stored before matching, so getChannelConfig reports this configuration even when no
        // terminal matched.
        channelConfiguration = config;
        cardTerm = config.getName(); 

        if (cardTerm.contains("MP65")) {
            swpCard = IfdsimConnector.getInstance().openSwpCard("MP65::TERM_SWP_CEM||PROT_TYPEA||SwpCard");
        	swpCard.activate();
        }
        if (cardTerm.contains("COM")) {
            swpCard = IfdsimConnector.getInstance().openSwpCard("COM1::TERM_CCR5||PROT_TYPEA||Swp Card");
            swpCard.activate();
        }
        // The checks are independent: each matching branch opens and activates a card, and the
        // last one stays in swpCard.
        if (cardTerm.contains("Simulation")) {
        	swpCard = IfdsimConnector.getInstance().openSwpCard("");
            swpCard.activate();
        }
       return new SwpCardChannel(swpCard);
    }

	public void deleteCard() {
        deleteSwpCard();
	}

	@Override
	public void close(String reason) {
        swpOff();
	}

	@Override
	public void addApduListener(IChannelListener listener) {
	}

	@Override
	public void beginExclusive() {
	}

	@Override
	public Bytes control(Bytes code) {
		return null;
	}

	@Override
	public void endExclusive() {
	}

	@Override
	public ITransportProtocolId getActiveProtocol() {
		return null;
	}

	@Override
	public IChannelConfig getChannelConfig() {
		return channelConfiguration;
	}

	@Override
	public boolean isAlive() {
		return false;
	}

	@Override
	public void removeApduListener(IChannelListener listener) {
	}
}
