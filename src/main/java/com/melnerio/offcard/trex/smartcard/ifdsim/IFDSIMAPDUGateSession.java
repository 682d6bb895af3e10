/*
 * Drives a SwpCard from an IFDSIM gate terminal: a reset activates or re-activates the virtual
 * card and reads its ATR, and each APDU is converted to SCData, sent through IFDSIMInvoker and
 * timed. Four timeout fields, set by configure, are written to the card settings before and after
 * every reset. PPS exchange and the PPS and full reset modes are not performed;
 * unsupportedResetBehavior only chooses silence, a warning or an error log.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.SCData;
import com.melnerio.ifdsim.api.SwpCard;
import com.melnerio.ifdsim.api.SwpCardSettings;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * IFDSIM APDU session.
 */
public class IFDSIMAPDUGateSession extends IFDSIMAPDUSession<SwpCard, IFDSIMAPDUGateTerminal> implements Configurable {
	
	/**
	 * Defaults for the four card timeouts; configure replaces them, falling back to these same
	 * numbers when a key is absent.
	 */
	int ackTimeout=5000;
	
	int cceCmdResponseTimeout=5000;
	
	int connectionTimeout=5000;
	
	int cceActivationTimeout=500;
	
	/**
	 * Constructor.
	 * 
	 * @param aParentTerminal Associated IFDSIM APDU terminal
	 * @param aLogicalChannel Logical channel to use for I/O operations
	 */
	public IFDSIMAPDUGateSession(IFDSIMAPDUGateTerminal aParentTerminal, @LogFormat(prefix="logical_channel=") int aLogicalChannel) {
		super(aParentTerminal, aLogicalChannel);		
	}

	@Override
	protected ATR resetRaw() {
		return resetInternal();
	}	

	@Override
    @NotLogged
    @SneakyThrows
    protected APDUResponse transmitRawIFDSIM(APDUCommand aCommand) {
		try {
			APDUTiming timing = new APDUTiming(TimeUnit.MICROSECONDS);
			SwpCard card = terminal.getVirtualCard(false);
			SCData scData = IFDSIMMultiInterfaceTerminal.toSCData(aCommand);
			
			timing.start();
			scData = IFDSIMInvoker.invoke(card, SCData.class, "send", scData);
			timing.stop();
			
			return new APDUResponse(timing, IFDSIMMultiInterfaceTerminal.toByteArray(scData));
		} catch (Exception e) {
			// Any failure, checked or not, leaves as an IOException: an IOException passes through
			// unchanged, and anything else is wrapped with the command text.
			throw (e instanceof IOException? (IOException)e : new IOException("failed to send APDU "+aCommand, e));
		}
	}

    @Override
    protected PPS transmitRaw(PPS aPPS) {
    	// No PPS is sent; the requested PPS is returned as if the card had accepted it, after an
    	// optional warning or error log.
    	switch(unsupportedResetBehavior) {
    		case IGNORE:
    			break;
    		case WARNING:
    		  	LogUtil.logWarning("sending PPS not supported.");
    		  	break;
    		case ERROR:
    		  	LogUtil.logError("sending PPS not supported.");    		  	
    			break;
    		default:
    			throw new IllegalStateException("unknown unsupported reset behavior: "+unsupportedResetBehavior.name());
    	}
		return aPPS;
    }

	
	@Override
	@NotLogged
	@SneakyThrows
	protected ATR resetInternal() {
		try {
			ATR result = null;
			SwpCard card = terminal.getVirtualCard(false);
			ATRTiming timing = new ATRTiming(TimeUnit.MICROSECONDS);
			
			if( card == null ) {
				throw new IllegalStateException("terminal is not connected");
			}
			// register services
			card.registerService(2, "41");
			card.registerService(1, "41");
					
			// Set timeouts
			SwpCardSettings settings = card.getSettings();
			settings.ackTimeout=ackTimeout;
			settings.cceCmdResponseTimeout=cceCmdResponseTimeout;
			settings.connectionTimeout=connectionTimeout;
			settings.cceActivationTimeout=cceActivationTimeout;
			card.setSettings(settings);
			
			// apply reset mode
			switch(resetMode) {
				// Only a plain reset is carried out; the PPS and full reset modes fall through to
				// it after the configured log, and the reset proceeds even when the behavior is
				// ERROR.
				case RESET_ONLY:
					break;				
				case RESET_PLUS_PPS:
				case FULL_RESET:
					switch(unsupportedResetBehavior) {
			    		case IGNORE:
			    			break;
			    		case WARNING:
			    		  	LogUtil.logWarning("reset mode "+resetMode.name()+" not supported.");
			    		  	break;
			    		case ERROR:
			    		  	LogUtil.logError("reset mode "+resetMode.name()+" not supported.");    		  	
			    			break;
			    		default:
			    			throw new IllegalStateException("unknown unsupported reset behavior: "+unsupportedResetBehavior.name());
					}		
					break;
				default:
					throw new IllegalStateException("unknown reset mode: "+resetMode.name());
			}
			
			switch(resetType) {
				case COLD_RESET:
					// A cold reset deactivates an active card first, waits coldResetDelay if it is
					// positive, then activates.
					if( IFDSIMInvoker.invoke(card, Boolean.class, "isActivated") ) {
						IFDSIMInvoker.invoke(card, null, "deactivate");
					}
					if( coldResetDelay>0 ) {
						try {
							Thread.sleep(coldResetDelay);
						} catch( InterruptedException e ) { /* ignore */ }
					}
					timing.start();
					try {
						// A failed first activation is retried once; a second failure propagates
						// and becomes the IOException below, with the timing covering both
						// attempts.
						IFDSIMInvoker.invoke(card, null, "activate");
					} catch( RuntimeException e ) {
						IFDSIMInvoker.invoke(card, null, "activate"); //try again
					}
					timing.stop(ResetType.COLD_RESET);
					break;
				case WARM_RESET:
					// A warm reset needs an active card, so an inactive one is first cold-reset
					// through resetRaw with the mode forced to RESET_ONLY. The finally block
					// restores the mode and the WARM_RESET type even if that cold reset throws.
					if( !IFDSIMInvoker.invoke(card, Boolean.class, "isActivated") ) {
						ResetMode mode = resetMode;
						resetMode = ResetMode.RESET_ONLY;
						resetType = ResetType.COLD_RESET;
						try {
							resetRaw();
						} finally {
							resetMode = mode;
							resetType = ResetType.WARM_RESET;
						}
					}
					timing.start();
					IFDSIMInvoker.invoke(card, null, "reset");
					timing.stop(ResetType.WARM_RESET);
					break;
				default:
					throw new IllegalStateException("unknown reset type: "+resetType.name());
			}			
			result = new ATR(timing, IFDSIMMultiInterfaceTerminal.toByteArray(IFDSIMInvoker.invoke(card, SCData.class, "getATR")));
			LogUtil.logTiming(result.getTiming());
					
			// Re-apply timeouts
			settings = card.getSettings();
			// The same four values are written again after the reset, so the session's timeouts
			// are what the card settings hold when the method returns.
			settings.ackTimeout=ackTimeout;
			settings.cceCmdResponseTimeout=cceCmdResponseTimeout;
			settings.connectionTimeout=connectionTimeout;
			settings.cceActivationTimeout=cceActivationTimeout;
			card.setSettings(settings);	
	
			return result;
		} catch(RuntimeException e) {
			throw new IOException("failed to reset PC/SC virtual card", e);
		}
	}
	
	/**
	 *  {@inheritDoc}
	 */
	@Override
	@NotLogged
	public void configure(ConfigSection aConfigSection, Configuration aConfiguration) {
		// Values are read from the section of the same name in aConfiguration, not from
		// aConfigSection itself.
		ConfigSection config = aConfiguration.getSection(aConfigSection.getName());
		
		ackTimeout = config.getValue("AcknowledgeTimeout", 5000);
		cceCmdResponseTimeout = config.getValue("CceCmdResponseTimeout", 5000);
		// Ties the per-APDU invoker timeout used by the base class transmitRaw to the command
		// response timeout.
		timeoutPacket=cceCmdResponseTimeout;
		connectionTimeout = config.getValue("ConnectionTimeout", 5000);
		cceActivationTimeout = config.getValue("CceActivationTimeout", 500);
	}
}
