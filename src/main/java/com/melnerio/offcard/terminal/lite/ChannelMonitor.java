package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Default implementation of the IChannelMonitor interface.
  */
public abstract class ChannelMonitor implements IChannelMonitor
{
  /** Control listener.
    */
  ApduEventGenerator _apduEventGenerator;

  /** Flag indicating that the control monitor is open.
    */
  protected boolean _isOpen = true;

  /** Configuration to use.
    */
  protected ChannelConfig _modifiableConfig;

  /** Unmodifiable configuration.
    */
  protected IChannelConfig _unmodifiableConfig;

  /** Opens a channel monitor based on the given channel configuration.
    * @param channelConfig channel configuration to use.
    * @throws TerminalException if the configuration is invalid
    * or the monitor can not be opened.
    * @return channel monitor that has been opened.
    */
  public static IChannelMonitor open(IChannelConfig channelConfig)
    throws TerminalException
  {
    // the creator names the channel monitor class to use
    String className;
    // The creator must name a class ending in "ChannelMonitor". Any other value, including null,
    // is rejected before a class is loaded. A null configuration throws NullPointerException here,
    // outside the try.
    if ((className = channelConfig.getCreator()) == null ||
        !className.endsWith("ChannelMonitor"))
    {
      throw new IllegalArgumentException("no channel monitor class specified");
    }

    IChannelMonitor channelMonitor = null;
    try
    {
      // determine the open method
      Method openMethod = Class.forName(className).getMethod(
        "open", new Class[] { IChannelConfig.class });

      // The method is invoked with a null target, so the named class must declare a public static
      // open(IChannelConfig). A result that is not an IChannelMonitor causes a ClassCastException,
      // which is reported below as an invalid class.
      channelMonitor = (IChannelMonitor)openMethod.invoke(null, new Object[] { channelConfig });
    }
    catch (InvocationTargetException ite_)
    {
      // Unwraps the exception thrown inside the target's open. TerminalException and unchecked
      // exceptions pass through unchanged; any other checked exception or an Error becomes
      // IllegalArgumentException.
      Throwable targetException = ite_.getTargetException();
      if (targetException instanceof TerminalException)
        throw (TerminalException)targetException;
      else if (targetException instanceof RuntimeException)
        throw (RuntimeException)targetException;

      throw new IllegalArgumentException("invocation exception: " + targetException.getMessage());
    }
    catch (Exception e_)
    {
      // Covers class loading, method lookup and access failures. This handler must stay after the
      // InvocationTargetException handler, which it would otherwise absorb.
      throw new IllegalArgumentException("invalid or not accessible channel monitor class specified: " + e_.getMessage());
    }

    return channelMonitor;
  }

  /** Constructs a new channel monitor.
    * @param channelConfig immutable configuration to use.
    */
  protected ChannelMonitor(IChannelConfig channelConfig)
  {
    // clone configuration
    _modifiableConfig = channelConfig.modifiableClone();
    // generate unmodifiable configuration
    _unmodifiableConfig = _modifiableConfig.unmodifiable();

    // The configuration was cloned above, so later changes by the caller do not reach this
    // monitor. The event generator and getChannelConfig both see only the read-only view.
    _apduEventGenerator = new ApduEventGenerator(_unmodifiableConfig);
  }

  /** See {@link IChannelMonitor#addControlListener} for detailed description.
    */
  public void addControlListener(IControlListener listener)
  {
    // Listener management works whether or not the monitor is open.
    _apduEventGenerator.addListener(listener);
  }

  /** Asserts that the channel monitor is open.
    * @throws ChannelStateException if the channel monitor is closed.
    */
  protected void assertOpen()
    throws ChannelStateException
  {
    if (!_isOpen)
    {
      throw new ChannelStateException("channel monitor not open");
    }
  }

  /** See {@link IChannelMonitor#close} for detailed description.
    */
  public void close()
    throws ChannelStateException
  {
    assertOpen();

    // A closed monitor throws from assertOpen instead of closing again.
    internalClose();
  }

  /** See {@link IChannelMonitor#control} for detailed description.
    */
  public Bytes control(Bytes controlData)
    throws ChannelStateException
  {
    assertOpen();

    // notify control sent
    _apduEventGenerator.notifyControlSent((Bytes)controlData.clone());
    // Listeners receive copies, so they cannot alter the data sent or the result returned. The
    // sent event fires before the transfer; if internalControl throws, no received event follows.
    // A null controlData throws before anything is sent.
    Bytes controlResult = internalControl(controlData);
    // notify control result received
    _apduEventGenerator.notifyControlReceived((Bytes)controlResult.clone());

    return controlResult;
  }

  /** See {@link IChannelMonitor#getChannelConfig} for detailed description.
    */
  public IChannelConfig getChannelConfig()
  {
    // Available even after the monitor is closed.
    return _unmodifiableConfig;
  }

  /** See {@link IChannelMonitor#getConnectionStatus} for detailed description.
    */
  public IConnectionStatus getConnectionStatus()
    throws ChannelStateException
  {
    assertOpen();

    return internalGetConnectionStatus();
  }

  /** Will handle the actual close operation for a channel monitor. Must be
    * implemented by a derived class.
    */
  protected abstract void internalClose();

  /** Will handle the actual control operation for a channel monitor. Must be
    * implemented by the derived class.
    * @param controlData see {@link IChannelMonitor#control} for details.
    * @return see {@link IChannelMonitor#control} for details.
    */
  protected abstract Bytes internalControl(Bytes controlData);

  /** Will handle the actual get connection status operation for a channel
    * monitor. Must be implemented by a derived class.
    * @return see {@link IChannelMonitor#getConnectionStatus} for details.
    */
  protected abstract IConnectionStatus internalGetConnectionStatus();

  /** Will handle the actual operation which returns whether the control
    * monitor is connected to a reader unit. Must be implemented by
    * a derived class.
    * @return see {@link IChannelMonitor#isAlive} for details.
    */
  protected abstract boolean internalIsAlive();

  /** Will handle the actual operation which returns whether a card is
    * present in the active slot.  Must be implemented by a derived class.
    * @return see {@link IChannelMonitor#isCardPresent} for details.
    */
  protected abstract boolean internalIsCardPresent();

  /** Will handle the actual operation which returns whether the control
    * monitor is connected to a slot. Must be implemented by a derived class.
    * @return see {@link IChannelMonitor#isConnected} for details.
    */
  protected abstract boolean internalIsConnected();

  /** Will handle the actual open channel operation for a channel monitor.
    * Must be implemented by a derived class.
    * @return channel that is opened
    */
  protected abstract ICardChannel internalOpenChannel();

  /** Will handle the actual wait for card absent operation for a channel
    * monitor. Must be implemented by a derived class.
    * @param waitTime see {@link IChannelMonitor#waitForCardAbsent} for details.
    * @return see {@link IChannelMonitor#waitForCardAbsent} for details.
    */
  protected abstract boolean internalWaitForCardAbsent(int waitTime);

  /** Will handle the actual wait for card present operation for a channel
    * monitor. Must be implemented by a derived class.
    * @param waitTime see {@link IChannelMonitor#waitForCardPresent} for details.
    * @return see {@link IChannelMonitor#waitForCardPresent} for details.
    */
  protected abstract boolean internalWaitForCardPresent(int waitTime);

  /** Will handle the actual wait for changed connection status operation for
    * the channel monitor. Must be implemented by a derived class.
    * @param waitTime see {@link IChannelMonitor#waitForConnectionStatusChange}
    * for details.
    * @param connectionStatus see {@link IChannelMonitor#waitForConnectionStatusChange}
    * for details.
    * @return see {@link IChannelMonitor#waitForConnectionStatusChange}
    * for details.
    */
  protected abstract boolean internalWaitForConnectionStatusChange(int waitTime,
    IConnectionStatus connectionStatus);

  /** See {@link IChannelMonitor#isAlive} for detailed description.
    */
  public boolean isAlive()
  {
    // A closed monitor reports not alive instead of throwing, unlike the other queries.
    if (!_isOpen)
    {
      return false;
    }

    return internalIsAlive();
  }

  /** See {@link IChannelMonitor#isCardPresent} for detailed description.
    */
  public boolean isCardPresent()
    throws ChannelStateException
  {
    assertOpen();

    return internalIsCardPresent();
  }

  /** See {@link IChannelMonitor#isConnected} for detailed description.
    */
  public boolean isConnected()
    throws ChannelStateException
  {
    assertOpen();

    return internalIsConnected();
  }

  /** See {@link IChannelMonitor#openChannel} for detailed description.
    */
  public ICardChannel openChannel()
    throws ChannelStateException
  {
    assertOpen();

    return internalOpenChannel();
  }

  /** See {@link IChannelMonitor#removeAllControlListeners} for detailed description.
    */
  public void removeAllControlListeners()
  {
    _apduEventGenerator.removeAllListeners();
  }

  /** See {@link IChannelMonitor#removeControlListener} for detailed description.
    */
  public void removeControlListener(IControlListener listener)
  {
    _apduEventGenerator.removeListener(listener);
  }

  /** See {@link IChannelMonitor#waitForCardAbsent} for detailed description.
    */
  public boolean waitForCardAbsent(int waitTime)
    throws ChannelStateException
  {
    assertOpen();

    return internalWaitForCardAbsent(waitTime);
  }

  /** See {@link IChannelMonitor#waitForCardPresent} for detailed description.
    */
  public boolean waitForCardPresent(int waitTime)
    throws ChannelStateException
  {
    assertOpen();

    return internalWaitForCardPresent(waitTime);
  }

  /** See {@link IChannelMonitor#waitForConnectionStatusChange} for detailed description.
    */
  public boolean waitForConnectionStatusChange(int waitTime, IConnectionStatus connectionStatus)
    throws ChannelStateException
  {
    assertOpen();

    return internalWaitForConnectionStatusChange(waitTime, connectionStatus);
  }
}
