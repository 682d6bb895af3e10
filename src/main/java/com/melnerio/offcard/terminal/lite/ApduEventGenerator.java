package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ReadWriteLock;
import com.melnerio.offcard.util.ResponseApdu;

import java.util.ArrayList;
import java.util.List;

/**
 * Maintains a list of APDU listeners and defines methods for notifying them
 * about events. This is mainly useful for APDU-based low-level card channels,
 * that contain more or less direct data transfers from/to the channel.
 */
public class ApduEventGenerator
{
	private final IChannelConfig _channelConfig;
	/**
	 * Holds IChannelListener objects, never null and never duplicated. Guarded by _rwLock when it
	 * exists.
	 */
	private final List _listeners = new ArrayList();
	private final ReadWriteLock _rwLock;

	// ctor
	// params:
	// channelConfig: the channel configuration
	// the object is created thread-safe
	public ApduEventGenerator(IChannelConfig channelConfig)
	{
		_channelConfig = channelConfig;
		// This constructor always creates a lock.
		_rwLock = new ReadWriteLock();
	}

	// ctor
	// params:
	// channelConfig: the channel configuration
	// threadSafe   : a flag indicating whether the object should be created thread-safe
	//                or not
	public ApduEventGenerator(IChannelConfig channelConfig, boolean threadSafe)
	{
		_channelConfig = channelConfig;
		// Without a lock, all lock helpers do nothing, and the caller must confine the object to
		// one thread.
		_rwLock = threadSafe ? new ReadWriteLock() : null;
	}

    /**
     *  Adds a channel listener and starts notifying it about events for the channel.
     *  params:
     *  listener: the channel listener to add
     */
	public void addListener(IChannelListener listener)
	{
		// A null listener is ignored silently.
		if (listener == null)
			return;

		lockWrite();
		try
		{
			// Duplicates are rejected, so each listener is notified once per event.
			if (!_listeners.contains(listener))
				_listeners.add(listener);
		}
		finally
		{
			unlock();
		}
	}
	
	private IChannelListener[] getListeners()
	{
		// Stays null when there are no listeners, so every caller must check for null, not for an
		// empty array.
		IChannelListener[] listeners = null;

		lockRead();
		try
		{
			// The snapshot is copied under the read lock and then used without it. Listeners may
			// therefore add or remove listeners during notification without a deadlock or
			// ConcurrentModificationException.
			if (_listeners.size() > 0)
				listeners = (IChannelListener[])_listeners.toArray(new IChannelListener[_listeners.size()]);
		}
		finally
		{
			unlock();
		}

		return listeners;
	}

	private void lockRead()
	{
		if (_rwLock != null)
			_rwLock.lockRead();
	}

	private void lockWrite()
	{
		if (_rwLock != null)
			_rwLock.lockWrite();
	}
	
	/** 
	 * Notifies about control data received for the whole channel.
	 * 
	 * @param buffer the received data
	 */
	protected void notifyControlReceived(Bytes buffer)
	{
		// Uses the configuration given to the constructor.
		notifyControlReceived(_channelConfig, buffer);
	}

	/** 
	 * Notifies about control data received for the specified configuration.
	 * 
	 * @param buffer the received data
	 */
	protected void notifyControlReceived(IChannelConfig cfg, Bytes buffer)
	{
		IChannelListener[] listeners = getListeners();
		if (listeners != null)
		{
			for (int i = 0; i < listeners.length; i++)
			{
				// A listener that does not implement IControlListener fails the cast with
				// ClassCastException. That is caught, so the listener is skipped, and a throwing
				// listener never stops the rest.
				try
				{
					((IControlListener)listeners[i]).controlReceived(new ApduEvent(cfg, buffer));
				}
				catch (Exception e)
				{
					// notify listeners only, ignore exceptions
				}
			}
		}
	}

	/** 
	 * Notifies about control data sent for the whole channel.
	 * 
	 * @param buffer the data sent
	 */
	protected void notifyControlSent(Bytes buffer)
	{
		notifyControlSent(_channelConfig, buffer);
	}

	/** 
	 * Notifies about control data sent for the specified configuration.
	 * 
	 * @param buffer the data sent
	 */
	protected void notifyControlSent(IChannelConfig cfg, Bytes buffer)
	{
		IChannelListener[] listeners = getListeners();
		if (listeners != null)
		{
			for (int i = 0; i < listeners.length; i++)
			{
				try
				{
					((IControlListener)listeners[i]).controlSent(new ApduEvent(cfg, buffer));
				}
				catch (Exception e)
				{
					// notify listeners only, ignore exceptions
				}
			}
		}
	}

	/**
	 * Notifies about APDU data received for the whole channel.
	 *
	 * @param buffer the APDUs received
	 */
	protected void notifyReceived(Bytes buffer)
	{
		notifyReceived(_channelConfig, buffer);
	}

	/**
	 * Notifies about APDU data received for the specified configuration.
	 *
	 * @param  cfg    the channel configuration
	 * @param  buffer the APDUs received
	 */
	protected void notifyReceived(IChannelConfig cfg, Bytes buffer)
	{
		IChannelListener[] listeners = getListeners();
		if (listeners != null)
		{
			for (int i = 0; i < listeners.length; i++)
			{
				// Listeners that are not IApduListener are skipped here through the caught
				// ClassCastException.
				try
				{
					((IApduListener)listeners[i]).apduReceived(new ApduEvent(cfg, buffer));
				}
				catch (Exception e)
				{
					// notify listeners only, ignore exceptions
				}
			}
		}
	}

	/**
	 * Notifies about APDU data received for the whole channel.
	 *
	 * @param apdu the APDU received
	 */
	protected void notifyReceived(ResponseApdu apdu)
	{
		notifyReceived(_channelConfig, apdu);
	}

	/**
	 * Notifies about APDU data received for the select configuration.
	 *
	 * @param cfg  the channel configuration
	 * @param apdu the APDU received
	 */
	protected void notifyReceived(IChannelConfig cfg, ResponseApdu apdu)
	{
		IChannelListener[] listeners = getListeners();
		if (listeners != null)
		{
			// Converted once outside the loop, so all listeners get the same Bytes object.
			Bytes bytes = apdu.toBytes();
			for (int i = 0; i < listeners.length; i++)
			{
				try
				{
					((IApduListener)listeners[i]).apduReceived(new ApduEvent(cfg, bytes));
				}
				catch (Exception e)
				{
					// notify listeners only, ignore exceptions
				}
			}
		}
	}

	/**
	 * Notifies about APDU data sent for the whole channel.
	 *
	 * @param buffer the APDUs sent
	 */
    protected void notifySent(Bytes buffer)
    {
        notifySent(_channelConfig, buffer);
    }

	/**
	 * Notifies about APDU data sent for the whole channel.
	 *
	 * @param apdu the APDU sent
	 */
	protected void notifySent(CommandApdu apdu)
	{
		notifySent(_channelConfig, apdu);
	}

	/**
	 * Notifies about APDU data sent for the select configuration.
	 *
	 * @param cfg    the channel configuration
	 * @param buffer the APDUs sent
	 */
    protected void notifySent(IChannelConfig cfg, Bytes buffer)
    {
        IChannelListener[] listeners = getListeners();
        if (listeners != null)
        {
            for (int i = 0; i < listeners.length; i++)
            {
                try
                {
                    ((IApduListener)listeners[i]).apduSent(new ApduEvent(cfg, buffer));
                }
                catch (Exception e)
                {
                    // notify listeners only, ignore exceptions
                }
            }
        }
    }

	/**
	 * Notifies about APDU data sent for the select configuration.
	 *
	 * @param cfg  the channel configuration
	 * @param apdu the APDU sent
	 */
	protected void notifySent(IChannelConfig cfg, CommandApdu apdu)
	{
		IChannelListener[] listeners = getListeners();
		if (listeners != null)
		{
			// Converted once; every listener shares this Bytes object.
			Bytes bytes = apdu.toBytes();
			for (int i = 0; i < listeners.length; i++)
			{
				try
				{
					((IApduListener)listeners[i]).apduSent(new ApduEvent(cfg, bytes));
				}
				catch (Exception e)
				{
					// notify listeners only, ignore exceptions
				}
			}
		}
	}

	/** 
	 * Removes all listeners.
	 */ 
	public void removeAllListeners()
	{
		lockWrite();
		try
		{
			_listeners.clear();
		}
		finally
		{
			unlock();
		}
	}

	/** 
	 * Removes a channel listener. 
	 * 
	 * @param listener the channel listener to remove
	 */
	public void removeListener(IChannelListener listener)
	{
		lockWrite();
		try
		{
			_listeners.remove(listener);
		}
		finally
		{
			unlock();
		}
	}

	private void unlock()
	{
		// Must pair with exactly one lockRead or lockWrite; each one sits in a finally block.
		if (_rwLock != null)
			_rwLock.unlock();
	}
}
