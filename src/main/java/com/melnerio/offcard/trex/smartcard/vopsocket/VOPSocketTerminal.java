package com.melnerio.offcard.trex.smartcard.vopsocket;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.Reusable;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ATRTiming;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816Protocol;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;
import com.melnerio.offcard.trex.smartcard.virtual.VirtualTerminal;
import com.melnerio.offcard.trex.smartcard.virtual.VirtualTerminalIf;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Generic terminal implementation for communicating with e.g. SCS (Smart Card Simulator) via a
 * socket implementing the VOP protocol. The receiving socket has to support both, the internal
 * VOP protocol itself and the APDU based protocol. Additionally it is possible to define status bytes
 * which will be removed from the start of responses to APDU commands. The names of the proper
 * configuration parameters are 'Host', 'Port' and 'ResponseStatusBytes'.
 */
@Reusable
public class VOPSocketTerminal
        extends APDUTerminal<VOPSocketTerminalSession, ByteCommand, ByteResponse, ByteResponse>
        implements Configurable, VirtualTerminalIf {
   /**
    * Control bytes for protocol switch.
    */
   private static final byte[] PROPRIETARY_PROTOCOL = {(byte) 0xC1};
   /**
    * Sent alone before and after terminal commands of four or more bytes; one-byte payloads like
    * these count as control-line payloads in send.
    */
   private static final byte[] OP_SOCKET_PROTOCOL = {(byte) 0xC0};
   /**
    * host address the terminal has to connect to.
    */
   protected InetSocketAddress hostAddress;
   /**
    * Timeout for the underlying socket the connect operation. Only used, when > 0.
    */
   protected int connectTimeout;
   /**
    * Timeout for the underlying socket while waiting for a response packet. Only used when > 0.
    */
   protected int soTimeout;
   /**
    * Number of reconnection on connect timeout.
    */
   protected int reconnectAttempts;
   /**
    * Number of retries on socket timeout while waiting for a response packet.
    */
   protected int resendAttempts;
   /**
    * Does reconnect once for socket timeout exceptions after all resend attempts have failed.
    */
   protected boolean reconnectOnSoTimeout;
   /**
    * Socket for communication.
    */
   protected Socket socket;
   /**
    * Input stream from card/socket.
    */
   protected InputStream in;
   /**
    * Output stream to card/socket.
    */
   protected OutputStream out;
   /**
    * Is set to true in case the protocol does not allow cold resets.
    */
   protected boolean warmResetOnly;
   /**
    * {@code true} if the predefined VOP card is powered.
    */
   protected boolean isPowered;
   /**
    * This variable contains the used response status bytes of protocol.
    */
   protected byte[] responseStatusBytes;
   /**
    * Receive buffer for socket responses.
    */
   protected byte[] buffer;
   /**
    * Will be used for initialising new sessions for getting unique IDs on all sessions in a session tree.
    */
   protected volatile int interfaceID = 0;
   /**
    * Will be used for initialising new terminal sessions for getting unique IDs on all sessions in a session tree.
    */
   protected volatile int terminalInterfaceID = 0;
   /**
    * Volatile because getProtocol reads it without locking, while reset and handlePps set it.
    */
   protected volatile ISO7816Protocol currentProtocol;

   public VOPSocketTerminal(@LogFormat(prefix = "subtype=")String subType) {
      super(subType);
      // 64 KiB, also requested as the socket receive buffer size; a single read never returns more
      // than this.
      buffer = new byte[65536];
   }

   @NotLogged
   @Override
   public void configure(ConfigSection section, Configuration configuration) throws UnknownHostException {
      // A subtype redirects only Host and Port to the section "name/subtype"; all other keys come
      // from the given section.
      ConfigSection activeSection;
      if (getSubType() != null) {
         activeSection = configuration.getSection(section.getName() + '/' + getSubType());
      }
      else {
         activeSection = section;
      }

      // With timeouts disabled, both socket timeouts become 0, which Socket treats as no timeout.
      boolean timeoutEnabled = getTestContext().isTimeoutEnabled();

      // The host name is resolved here, so an unresolvable host fails configure with
      // UnknownHostException.
      hostAddress = new InetSocketAddress(
              InetAddress.getByName(activeSection.getValue("Host", "127.0.0.1")),
              activeSection.getValue("Port", 2000));
      responseStatusBytes = new Bytes(section.getValue("ResponseStatusBytes", "")).toByteArray();

      // Negative configured values are clamped to 0; the defaults are 60000 ms (1 min) and 600000
      // ms (10 min).
      connectTimeout = Math.max(timeoutEnabled ? section.getValue("ConnectTimeout", 60000) : 0, 0);
      soTimeout = Math.max(timeoutEnabled ? section.getValue("SoTimeout", 600000) : 0, 0);
      // 0 means one connect try; n allows n + 1 tries.
      reconnectAttempts = Math.max(section.getValue("ReconnectAttempts", 0), 0);
      resendAttempts = Math.max(section.getValue("RetransmitCommandAttempts", 0), 0);
      reconnectOnSoTimeout = section.getValue("ReconnectOnSoTimeout", false);
   }

   @NotLogged
   public String getHostName() {
      return hostAddress.getHostName();
   }

   @NotLogged
   public int getPort() {
      return hostAddress.getPort();
   }

   @NotLogged
   public int getConnectTimeout() {
      return connectTimeout;
   }

   /**
    * @param timeout the timeout value to be used in milliseconds (only accepted when underlying test case enables timeouts)
    */
   public void setConnectTimeout(@LogFormat(postfix = " ms")int timeout) {
      if (timeout < 0) {
         throw new IllegalArgumentException("timeout value (" + timeout + ") may not be negative");
      }
      // Negative values are rejected even when timeouts are disabled; valid values are then
      // silently dropped.
      if (getTestContext().isTimeoutEnabled()) {
         connectTimeout = timeout;
      }
   }

   @NotLogged
   public int getSoTimeout() {
      return soTimeout;
   }

   /**
    * @param timeout the timeout value to be used in milliseconds (only accepted when underlying test case enables timeouts)
    */
   public void setSoTimeout(@LogFormat(postfix = " ms")int timeout) {
      if (timeout < 0) {
         throw new IllegalArgumentException("timeout value (" + timeout + ") may not be negative");
      }
      if (getTestContext().isTimeoutEnabled()) {
         // Applied to the socket only in internalConnect, so an open connection keeps its old
         // timeout.
         soTimeout = timeout;
      }
   }

   @NotLogged
   public int getReconnectAttempts() {
      return reconnectAttempts;
   }

   /**
    * @param attempts 0=standard = no retry; n=n retries
    */
   public void setReconnectAttempts(int attempts) {
      if (attempts < 0) {
         throw new IllegalArgumentException("number of attempts (" + attempts + ") may not be negative");
      }
      reconnectAttempts = attempts;
   }

   @NotLogged
   public int getRetransmitCommandAttempts() {
      return resendAttempts;
   }

   /**
    * @param attempts 0=standard = no retry; n=n retries
    */
   public void setRetransmitCommandAttempts(int attempts) {
      if (attempts < 0) {
         throw new IllegalArgumentException("number of attempts (" + attempts + ") may not be negative");
      }
      resendAttempts = attempts;
   }

   @NotLogged
   public boolean reconnectOnSoTimeout() {
      return reconnectOnSoTimeout;
   }

   /**
    * @param reconnectOnSoTimeout true: do reconnect on SoTimeout; false: standard = no reconnect
    */
   public void setReconnectOnSoTimeout(boolean reconnectOnSoTimeout) {
      this.reconnectOnSoTimeout = reconnectOnSoTimeout;
   }

   @NotLogged
   @Override
   public String getTerminalVersion() {
      return "VOP-Socket[" + getHostName() + ':' + getPort() + ']';
   }

   @Override
   public ISO7816Protocol getProtocol() {
      return currentProtocol;
   }

   @Override
   public synchronized APDUSession createSession(TestContext context, @LogFormat(prefix = "logical_channel=")int logicalChannel) {
      VOPSocketAPDUSession session = context
              .createSession(VOPSocketAPDUSession.class, this, logicalChannel);
      // Taken from the most recently created session and used by the next connect.
      warmResetOnly = session.getResetType() == APDUSession.ResetType.WARM_RESET;
      // Allocated once and then shared by every APDU session of this terminal.
      if (interfaceID == 0) {
         interfaceID = Session.createUniquePhysicalInterfaceID();
      }
      session.setPhysicalInterfaceID(interfaceID);
      return session;
   }

   @Override
   public synchronized VOPSocketTerminalSession createTerminalSession(TestContext context) {
      final VOPSocketTerminalSession vopSocketTerminalSession = context
              .createSession(VOPSocketTerminalSession.class, this);
      if (terminalInterfaceID == 0) {
         terminalInterfaceID = Session.createUniquePhysicalInterfaceID();
      }
      vopSocketTerminalSession.setPhysicalInterfaceID(terminalInterfaceID);
      return vopSocketTerminalSession;
   }

   @Override
   public synchronized boolean isConnected() {
      return socket != null && socket.isConnected();
   }

   @Override
   public synchronized ATR connect() {
      // Decided before connecting, because isConnected changes afterwards; a cold reset happens
      // only on a fresh connection when cold resets are allowed.
      APDUSession.ResetType resetType = (!isConnected() && !warmResetOnly) ?
                            APDUSession.ResetType.COLD_RESET : APDUSession.ResetType.WARM_RESET;

      if (!isConnected()) {
         internalConnect();
         // Set before the reset so powerCardOff sends a power-off even if the reset fails.
         isPowered = true;
      }

      return reset(resetType == APDUSession.ResetType.COLD_RESET);
   }

   @Override
   public synchronized ATR reset(boolean coldReset) {
      if (coldReset) {
         send2Terminal(VOP_POWER_OFF);
      }

      // A cold reset is a power-off followed by power-on-and-reset; a warm reset sends only the
      // reset.
      ByteResponse atr = send2Terminal(coldReset ? VOP_POWER_ON_AND_RESET : VOP_RESET);

      final byte[] atrTmp = atr.toByteArray();
      ATRTiming timing = new ATRTiming(atr.getTiming().getTotalTime(), atr.getTiming().getTimeUnit(),
              atr.getTiming().isPrecise(), coldReset ? APDUSession.ResetType.COLD_RESET : APDUSession.ResetType.WARM_RESET);
      // The first response byte is not part of the ATR; e.g. a 12-byte response yields an 11-byte
      // ATR.
      ATR result = new ATR(timing, Arrays.copyOfRange(atrTmp, 1, atrTmp.length));
      currentProtocol = result.getProtocolAfterATR();
      return result;
   }

   protected void internalConnect() {
      int attempts = reconnectAttempts;
      try {
         // Post-decrement: with reconnectAttempts = 2 the loop runs at most 3 times.
         while (attempts-- >= 0) {
            try {
               socket = new Socket();
               try {
                  socket.setReceiveBufferSize(buffer.length);
               }
               catch (SocketException se) {
                  // If the buffer size is rejected, a fresh socket with default settings is used
                  // instead.
                  socket = new Socket();
               }
               socket.connect(hostAddress, connectTimeout);
               socket.setSoTimeout(soTimeout);
               in = socket.getInputStream();
               out = socket.getOutputStream();
               // Ends the loop after a successful connect.
               attempts = -1;
            }
            catch (SocketTimeoutException e) {
               // On the last attempt the timeout goes to the outer handler, which closes
               // everything.
               if (attempts < 0) {
                  throw e;
               }

               LogUtil
                       .logWarning("connecting to socket " + getHostName() + ':' + getPort() + " timed out");
            }
         }
      }
      catch (IOException e) {
         // Any IOException, including the final timeout, leaves socket and streams null, so
         // isConnected is false.
         if (out != null) {
            try {
               out.close();
            }
            catch (IOException ignore) {
            }
            finally {
               out = null;
            }
         }

         if (in != null) {
            try {
               in.close();
            }
            catch (IOException ignore) {
            }
            finally {
               in = null;
            }
         }

         if (socket != null) {
            try {
               socket.close();
            }
            catch (IOException ignore) {
            }
            finally {
               socket = null;
            }
         }

         // rethrow$ never returns; the throw only satisfies the compiler while the checked
         // exception escapes undeclared.
         throw rethrow$(e);
      }
   }

   @Override
   public synchronized PPS handlePps(PPS pps) {
      PPS result = null;
      ByteResponse response = send2Card(pps.toByteArray());
      final byte[] responseData = response.toByteArray();
      // A response shorter than 2 bytes is handed to error with its first byte.
      if (responseData.length < 2) {
         error(responseData[0]);
      }
      result = new PPS(response.getTiming(), responseData);
      currentProtocol = result.getProtocol();

      return result;
   }

   @Override
   public synchronized void disconnect() {
      if (isConnected()) {
         // The card is powered off before the socket is closed.
         try {
            powerCardOff();
         }
         finally {
            if (socket != null) {
               internalDisconnect();
            }
         }
      }
   }

   /**
    * Expects socket and streams to be non-null; callers invoke it only while connected.
    */
   protected synchronized void internalDisconnect() {
      try {
         out.close();
      }
      catch (IOException ignore) {
      }
      finally {
         out = null;
      }

      try {
         in.close();
      }
      catch (IOException ignore) {
      }
      finally {
         in = null;
      }

      try {
         socket.close();
      }
      catch (IOException ignore) {
      }
      finally {
         socket = null;
      }
   }

   @Override
   public void close() {
      if (!isClosed()) {
         try {
            disconnect();
         }
         finally {
            // In finally so the terminal is closed even when disconnect throws.
            super.close();
         }
      }
   }

   @Override
   public synchronized ByteResponse send2Card(byte[] payload) {
      // Only warns; the payload is still sent.
      if (payload.length < 4) {
         LogUtil.logWarning("Trying to send data to card with data length < 4.");
      }

      Timing timing = new Timing(TimeUnit.MICROSECONDS);
      timing.start();
      byte[] rbytes = send(payload);
      timing.stop();

      return new ByteResponse(timing, rbytes);
   }

   @Override
   public synchronized ByteResponse send2Terminal(byte[] payload) {
      // Payloads of four or more bytes are wrapped in a protocol switch; shorter ones are sent
      // directly. The switch must be answered with 0x20 first.
      if (payload.length >= 4) {
         byte[] proprietaryProtocol = send(PROPRIETARY_PROTOCOL);
         if (proprietaryProtocol[0] != (byte) 0x20) {
            error(proprietaryProtocol[0]);
         }
      }

      Timing timing = new Timing(TimeUnit.MICROSECONDS);
      timing.start();
      byte[] rbytes = send(payload);
      timing.stop();

      if (payload.length >= 4) {
         // The response to switching back is not checked.
         send(OP_SOCKET_PROTOCOL);
      }

      return new ByteResponse(timing, rbytes);
   }

   synchronized byte[] send(byte[] payload) {
      byte[] rbytes = null;
      int attempts = resendAttempts;
      // A payload of 0 or 1 byte is logged as a terminal command, anything longer as an APDU.
      boolean controlLinePayload = payload.length <= 1;
      boolean triedSending = false;
      boolean tryReconnect = true;
      try {
         if (!isConnected()) {
            throw new IOException("terminal is not connected.");
         }

         // resendAttempts = n allows n + 1 write-and-read attempts.
         while (attempts-- >= 0) {
            try {
               controlLinePayload = payload.length <= 1;
               triedSending = true;
               out.write(payload);
               out.flush();

               int offset = 0;
               // Reads until no further bytes are immediately available or the buffer is full. End
               // of stream means the peer closed.
               do {
                  int read = in.read(buffer, offset, buffer.length - offset);
                  if (read < 0) {
                     throw new IOException("connection closed by the VOP socket");
                  }
                  offset += read;
               }
               while (in.available() > 0 && offset < buffer.length);

               // skip leading bytes that match the configured response status bytes
               int skip = 0;
               // Only for payloads of four or more bytes, and only when the response is longer
               // than the prefix. Matching stops at the first differing byte; e.g. with a 2-byte
               // prefix and a 5-byte response where only the first byte matches, 1 byte is skipped
               // and 4 are returned.
               if (payload.length >= 4 && responseStatusBytes != null
                       && responseStatusBytes.length > 0 && offset > responseStatusBytes.length) {
                  while (skip < responseStatusBytes.length) {
                     if (buffer[skip] != responseStatusBytes[skip]) {
                        break;
                     }
                     skip++;
                  }
               }

               rbytes = Arrays.copyOfRange(buffer, skip, offset);
               attempts = -1;
            }
            catch (SocketTimeoutException e) {
               if (attempts < 0) {
                  // tryReconnect limits this to one reconnect per send call.
                  if (!reconnectOnSoTimeout || !tryReconnect) {
                     throw e;
                  }

                  // reconnect once and start the send attempts again in case socket timed out
                  internalDisconnect();
                  internalConnect();
                  // After reconnecting, the full set of resend attempts is available again.
                  attempts = resendAttempts;
                  tryReconnect = false;
                  continue;
               }

               StringBuilder message = new StringBuilder("socket timeout occurred while ");
               if (triedSending) {
                  message.append("sending ").append(controlLinePayload ? "terminal command " : "APDU ")
                          .append(StringUtil.toHexString(payload, 2));
               }
               else {
                  message.append("switching VOP socket protocol to ")
                          .append(controlLinePayload ? "terminal command " : "APDU ")
                          .append("mode");
               }

               LogUtil.logWarning(message.toString());
            }
         }
      }
      catch (IOException e) {
         throw rethrow$(e);
      }

      return rbytes;
   }

   synchronized void powerCardOff() {
      if (isPowered) {
         byte[] rsp = send(VOP_POWER_OFF);
         // 0x20 as first byte counts as success, as in send2Terminal.
         if (rsp[0] != (byte) 0x20) {
            error(rsp[0]);
         }
         // Cleared only after the response check.
         isPowered = false;
      }
   }

   synchronized boolean isCardPowered() {
      return isPowered;
   }

   static void error(byte errorDetail) {
      VirtualTerminal.error(errorDetail);
   }

   @Override
   public void setPacketTimeout(int millis) {
      // Skips the negativity check and the timeout-enabled flag; takes effect at the next connect.
      soTimeout = millis;
   }

   /**
    * Rethrows the given throwable without requiring it to be declared.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
      // The cast is erased at run time, so the original exception is thrown unchanged.
      throw (T) thrown;
   }
}
