/*
 * Runs ISO 7816 APDU exchanges against an IFDSIM ISO 14443 virtual card taken from the session's
 * terminal, calling the card's methods by name through IFDSIMInvoker. A reset activates or resets
 * the card, reads its ATS, and turns that ATS into a T=1 ATR, so callers that expect an ATR and a
 * protocol get them as usual. PPS exchange and the reset modes beyond a plain reset are not
 * performed; they are only reported at the level chosen by unsupportedResetBehavior. Card failures
 * surface as IOException, which @SneakyThrows lets escape undeclared.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.Card;
import com.melnerio.ifdsim.api.Iso14443Card;
import com.melnerio.ifdsim.api.SCData;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso14443.ATS;
import com.melnerio.offcard.trex.smartcard.iso14443.ATSTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816Protocol;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;

import lombok.SneakyThrows;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class IFDSIMISO14443APDUSession extends IFDSIMAPDUSession<Iso14443Card, IFDSIMISO14443Terminal>
  {
    /**
     * ATS from the latest successful reset; null until then.
     */
    private ATS ats;
    
    public IFDSIMISO14443APDUSession(IFDSIMISO14443Terminal terminal, @LogFormat(prefix="logical_channel=") int logicalChannel)
    {
      super(terminal, logicalChannel);
    }
    
    @Override
    protected ATR connectRaw()
    {
      ATR atr = super.connectRaw();
      
      // Sets power-off on deactivation in the type A settings of the card already created;
      // getVirtualCard(false) does not create one.
      Object typeAsettings = ((Iso14443Card)this.terminal.getVirtualCard(false)).typeA.settings;
      IFDSIMInvoker.invoke(typeAsettings, null, "setPowerOffInDeactivation", true);
      return atr;
    }
    
    @Override
    protected ATR resetRaw()
    {
      return resetInternal();
    }
    
    @Override
    @NotLogged
    @SneakyThrows
    protected APDUResponse transmitRawIFDSIM(APDUCommand command)
    {
      try {
        // Only the send call is timed, in microseconds, so converting the command and the response
        // is not counted.
        APDUTiming timing = new APDUTiming(TimeUnit.MICROSECONDS);
        Card card = ((IFDSIMISO14443Terminal)this.terminal).getVirtualCard(false);
        SCData request = IFDSIMMultiInterfaceTerminal.toSCData(command);
        
        timing.start();
        SCData response = IFDSIMInvoker.invoke(card, SCData.class, "send", request);
        timing.stop();
        
        return new APDUResponse(timing, IFDSIMMultiInterfaceTerminal.toByteArray(response));
      } catch (Exception e) {
        // IOExceptions pass through unchanged; anything else is wrapped, with the command in the
        // message.
        throw ((e instanceof IOException) ? (IOException)e : new IOException("failed to send APDU " + command, e));
      }
    }
    


    @Override
    protected PPS transmitRaw(PPS command)
    {
      // Nothing is sent. The request is returned unchanged, which under ISO 7816-3 is how a card
      // accepts a PPS, so the caller proceeds with the requested parameters.
      switch (this.unsupportedResetBehavior) {
      case IGNORE: 
        break;
      case WARNING: 
        LogUtil.logWarning("sending PPS not supported.");
        break;
      case ERROR: 
        LogUtil.logError("sending PPS not supported.");
        break;
      default: 
        throw new IllegalStateException("unknown unsupported reset behavior: " + this.unsupportedResetBehavior.name());
      }
      
      return command;
    }
    
    @Override
    @NotLogged
    @SneakyThrows
    protected ATR resetInternal()
    {
      try {
        Card card = ((IFDSIMISO14443Terminal)this.terminal).getVirtualCard(false);
        ATSTiming timing = new ATSTiming(TimeUnit.MICROSECONDS);
        if (card == null) {
          throw new IllegalStateException("terminal is not connected");
        }
        
                // RESET_PLUS_PPS and FULL_RESET are only logged according to
                // unsupportedResetBehavior and are then carried out as a plain reset.
                switch (this.resetMode) {
                case RESET_ONLY: 
                  break;
                case RESET_PLUS_PPS: 
                case FULL_RESET: 
                  switch (this.unsupportedResetBehavior) {
                  case IGNORE: 
                    break;
                  case WARNING: 
                    LogUtil.logWarning("reset mode " + this.resetMode.name() + " not supported.");
                    break;
                  case ERROR: 
                    LogUtil.logError("reset mode " + this.resetMode.name() + " not supported.");
                    break;
                  default: 
                    throw new IllegalStateException("unknown unsupported reset behavior: " + this.unsupportedResetBehavior.name());
                  }
                  
                  break;
                default: 
                  throw new IllegalStateException("unknown reset mode: " + this.resetMode.name());
                }
        
        switch (this.resetType) {
        case COLD_RESET: 
          // A cold reset deactivates the card only if it is active, waits coldResetDelay
          // milliseconds if that is positive, and then activates it. An interrupt just ends the
          // wait early.
          if (IFDSIMInvoker.invoke(card, Boolean.class, "isActivated").booleanValue()) {
            IFDSIMInvoker.invoke(card, null, "deactivate");
          }
          if (this.coldResetDelay > 0) {
            try {
              Thread.sleep(this.coldResetDelay);
            }
            catch (InterruptedException ignored) {}
          }
          timing.start();
          try {
            // Activation is tried a second time after a RuntimeException; a second failure reaches
            // the outer catch and becomes an IOException.
            IFDSIMInvoker.invoke(card, null, "activate");
          }
          catch (RuntimeException e) {
            IFDSIMInvoker.invoke(card, null, "activate");
          }
          timing.stop();
          break;
        
        case WARM_RESET: 
          // a warm reset needs an activated card, so cold reset first if necessary
          if (!IFDSIMInvoker.invoke(card, Boolean.class, "isActivated").booleanValue()) {
            // The nested resetRaw call re-enters this method as a cold reset and stores its own
            // ATS, which the warm reset below then replaces. The finally block restores mode and
            // type even if the cold reset fails.
            APDUSession.ResetMode restoreResetMode = this.resetMode;
            this.resetMode = APDUSession.ResetMode.RESET_ONLY;
            this.resetType = APDUSession.ResetType.COLD_RESET;
            try {
              resetRaw();
            } finally {
              this.resetMode = restoreResetMode;
              this.resetType = APDUSession.ResetType.WARM_RESET;
            }
          }
          
          timing.start();
          IFDSIMInvoker.invoke(card, null, "reset");
          timing.stop();
          break;
        
        default: 
          throw new IllegalStateException("unknown reset type: " + this.resetType.name());
        }
        
        // The ATS carries the timing of the activation or reset just measured.
        this.ats = new ATS(timing, IFDSIMMultiInterfaceTerminal.toByteArray(IFDSIMInvoker.invoke(card, SCData.class, "getATR")));
        
        LogUtil.logTiming(this.ats.getTiming());
        

        ATR atr = forgeATR();
        // Matches the T=1 protocol announced in the forged ATR.
        this.currentProtocol = ISO7816Protocol.T1;
        return atr;
      }
      catch (RuntimeException e) {
        throw new IOException("failed to reset ISO-14443 virtual card", e);
      }
    }
    
    // builds a T=1 ATR from the ATS historical bytes, followed by the TCK checksum
    private ATR forgeATR() {
      // The ATR timing copies the ATS total time, unit and precision, and records the reset type
      // that produced it.
      ATSTiming ats_timing = this.ats.getTiming();
      ATRTiming timing = new ATRTiming(ats_timing.getTotalTime(), ats_timing.getTimeUnit(), ats_timing.isPrecise(), this.resetType);
      
      Bytes bytes = new Bytes();
      
      byte[] hist = this.ats.getHistoricalBytes();
      // At most 15 historical bytes fit, because their count is held in the low four bits of T0.
      hist = Arrays.copyOf(hist, Math.min(hist.length, 15));
      
      // Layout: TS, then T0 with bit 8 set to announce TD1 and the historical byte count in its
      // low nibble, then TD1 = 0x01, which names T=1 with no further interface bytes.
      bytes.append(new byte[] { 59 });
      bytes.append(new byte[] { (byte)(0x80 | hist.length) });
      bytes.append(new byte[] { 1 });
      bytes.append(hist);
      byte[] data = bytes.toByteArray();
      byte tck = 0;
      // TCK is the XOR of every byte from T0 onward, skipping TS at index 0. For example, two zero
      // historical bytes give data 3B 82 01 00 00 and TCK = 0x82 ^ 0x01 = 0x83.
      for (int i = 1; i < data.length; i++) {
        tck = (byte)(tck ^ data[i]);
      }
      bytes.append(new byte[] { tck });
      
      return new ATR(timing, bytes.toByteArray());
    }
    
    /**
     * Null until a reset has succeeded.
     */
    public ATS getATS() {
      return this.ats;
    }
}
