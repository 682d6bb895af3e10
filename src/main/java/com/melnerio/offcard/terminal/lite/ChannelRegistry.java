package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.TerminalTimeoutException;
import com.melnerio.offcard.terminal.pccti.PcctiException;
import com.melnerio.offcard.terminal.pccti.lite.PcctiCardChannelFactory;
import com.melnerio.offcard.terminal.pcsc.PcscException;
import com.melnerio.offcard.terminal.pcsc.lite.PcscCardChannelFactory;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.ReadWriteLock;
import com.melnerio.offcard.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Singleton to manage all registered card channel factories. The first
  * time this class is used programmatically the default channel factories
  * for PCSC and PCCTI (on Windows systems) will be added, if no factory
  * has been added before.
  *
  * To remove all channel factories call the {@link #removeAll} method.
  */
public class ChannelRegistry
{
  /** Single instance of the channel registry.
    */
  private static ChannelRegistry _instance = null;

  /** @serial List of available card channel factories.
    */
  private final List _factories = new ArrayList();

  /** Single permissions read/write lock.
    */
  private final ReadWriteLock _rwLock = new ReadWriteLock();

  /** Retrieves the single instance of the ChannelRegistry.
    * @return channel registry to use.
    */
  synchronized public static ChannelRegistry getInstance()
  {
    // Created lazily on first use. The method is synchronized so concurrent first calls get the
    // same instance.
    if (_instance == null)
      _instance = new ChannelRegistry();

    return _instance;
  }

  /** Private constructor to allow a singleton like pattern.
    */
  private ChannelRegistry()
  {
  }

  /** Adds a card channel factory to the list of supported card channel
    * factories and starts it. If the factory could not be set up an exception
    * is thrown and the factory will not be added.
    * @param factory factory to add.
    * @param cityInfo startup information passed to the factory.
    * @throws PcctiException if the factory cannot be initialized.
    * @throws PcscException if the factory cannot be initialized.
    * @see ICardChannelFactory#startup
    */
  public void add(ICardChannelFactory factory, String cityInfo)
    throws PcctiException, PcscException
  {
    // The factory is started before the lock is taken, so a slow startup does not block readers.
    // If startup throws, the factory is never added. Adding the same factory twice lists it twice.
    factory.startup(cityInfo);
    // Add the factory to the list
    _rwLock.lockWrite();
    try
    {
      _factories.add(factory);
    }
    finally
    {
      _rwLock.unlock();
    }
  }

  /** Makes sure that a set of default channel factories is added on demand.
    */
  private void assertConfigured()
  {
    // first check with the read lock
    _rwLock.lockRead();
    // Once any factory is registered, callers leave here holding only the read lock.
    try
    {
      if (!_factories.isEmpty())
        return;
    }
    finally
    {
      _rwLock.unlock();
    }

    // no factories registered => check again with the write lock
    _rwLock.lockWrite();
    // The read lock was released before the write lock was taken, so another thread may have
    // registered factories in between. That is why the emptiness check is repeated.
    try
    {
      if (_factories.isEmpty())
      {
        // configure factories if there are currently no factories registered
        try
        {
          // add takes the write lock again while this thread already holds it, so the lock must
          // let its owner re-enter.
          _instance.add(new PcscCardChannelFactory(), null);
        }
        catch (TerminalException te)
        {
          // Startup failure of a default factory becomes an unchecked exception, since this method
          // declares no checked exceptions.
          throw new IllegalStateException(te.getMessage());
        }

        try
        {
          // PCCTI is added only when the OS name contains WINDOWS in any letter case.
          if (Legacy.getOsName().toUpperCase().indexOf("WINDOWS") >= 0)
          {
            _instance.add(new PcctiCardChannelFactory(), null);
          }
        }
        catch (TerminalException te)
        {
          throw new IllegalStateException(te.getMessage());
        }
      }

      if (_factories.size() == 0)
      {
        throw new IllegalStateException("channel registry is empty");
      }
    }
    finally
    {
      _rwLock.unlock();
    }
  }

  /** Returns a list with channel descriptors for all connected and available
    * channels.
    * @return available channel descriptors.
    */
  public ChannelConfig[] getChannelList()
  {
    // Only the read lock is held while listing, so factories may be added or removed between the
    // check and the lock. An emptied registry then yields an empty array.
    assertConfigured();

    _rwLock.lockRead();
    try
    {
      List channels = new ArrayList();
      Iterator iterator = _factories.iterator();
      while (iterator.hasNext())
      {
        try
        {
          // A factory that fails to list is skipped, so one failing factory does not hide the
          // channels of the others.
          Util.append(channels,
            ((ICardChannelFactory)iterator.next()).getChannelList());
        }
        catch (Exception e_)
        {
        }
      }
      // Every entry must be a ChannelConfig; any other IChannelConfig implementation makes toArray
      // throw ArrayStoreException.
      return (ChannelConfig[])
        channels.toArray(new ChannelConfig[channels.size()]);
    }
    finally
    {
      _rwLock.unlock();
    }
  }

  /** Retrieves the requested factory instance.
    * @param creatorId concrete class of the factory to retrieve as specified
    * by {@link IChannelConfig#getCreator}.
    * @return factory matching the given id, if any.
    */
  public ICardChannelFactory getFactory(String creatorId)
  {
    _rwLock.lockRead();
    try
    {
      return internalGetFactory(creatorId);
    }
    finally
    {
      _rwLock.unlock();
    }
  }

  /** Internal, unlocked version of getFactory(). Returns the factory referenced
    * by the creatorId parameter if it is in the list of registered factories or
    * null otherwise.
    * @param creatorId concrete class of the factory to retrieve as specified
    * by {@link IChannelConfig#getCreator}.
    * @return requested factory if it is registered or null otherwise
    */
  private ICardChannelFactory internalGetFactory(String creatorId)
  {
    Iterator iterator = _factories.iterator();
    while (iterator.hasNext())
    {
      ICardChannelFactory factory = (ICardChannelFactory)iterator.next();
      // Matching uses the exact fully qualified class name. With duplicates, the first registered
      // wins. Callers must already hold a lock.
      if (factory.getClass().getName().equals(creatorId))
        return factory;
    }
    // not found => return null
    return null;
  }

  /** Opens the card channel based on the given channel configuration.
    * @param channelDescriptor configuration to use.
    * @throws IllegalStateException if there are no active channel factories registered.
    * @throws TerminalTimeoutException if the card cannot be opened within the timeout period.
    * @throws TerminalException if no factory is able to open the channel.
    * @return opened card channel.
    */
  public ICardChannel openChannel(IChannelConfig channelDescriptor)
    throws TerminalException
  {
    assertConfigured();

    _rwLock.lockRead();
    try
    {
      String creator = channelDescriptor.getCreator();
      // A named creator limits the search to that factory, and an unknown name is an argument
      // error, not a TerminalException. An empty creator counts as none.
      if ((creator != null) && (creator.length() > 0))
      {
        // creator specified, look up the specified factory
        ICardChannelFactory factory = internalGetFactory(creator);
        if (factory != null)
        {
          return factory.openChannel(channelDescriptor);
        }
        else
        {
          throw new IllegalArgumentException("specified factory not registered");
        }
      }
      else
      {
        // With a single factory, its exception reaches the caller unchanged, without the wrapping
        // below.
        if (_factories.size() == 1)
          return ((ICardChannelFactory)_factories.get(0)).openChannel(channelDescriptor);

        // try all available factories to open corresponding channel
        Iterator i = _factories.iterator();
        Exception savedException = null;
        // Factories are tried in registration order until one succeeds. The loop ends only through
        // a return or a throw.
        while (true)
        {
          if (!i.hasNext())
          {
            // Every factory failed. A saved TerminalException or IllegalArgumentException is
            // rethrown as is; anything else is wrapped in a new TerminalException.
            throwSpecificException(savedException);
            throw new TerminalException("no factory was able to open the channel", savedException);
          }

          ICardChannelFactory factory = (ICardChannelFactory)i.next();
          try
          {
            // Example: if factory 1 fails with a plain error, factory 2 times out and factory 3
            // times out too, factory 2's timeout is reported.
            return factory.openChannel(channelDescriptor);
          }
          catch (TerminalTimeoutException tte)
          {
            // a timeout exception takes precedence over other errors
            if (!(savedException instanceof TerminalTimeoutException))
              savedException = tte;
            // continue with next channel...
          }
          catch (ChannelStateException cse)
          {
            // A channel state error stops the search at once instead of trying further factories.
            throw cse;
          }
          catch (Exception e)
          {
            // keep the first error
            if (savedException == null)
              savedException = e;
            // continue with next channel...
          }
        }
      }
    }
    finally
    {
      _rwLock.unlock();
    }
  }

  /** Opens a monitor for the given channel.
    * @param channelDescriptor configuration to use.
    * @throws TerminalException if no factory is able to open the monitor.
    * @return channel monitor to use.
    */
  public IChannelMonitor openMonitor(IChannelConfig channelDescriptor)
    throws TerminalException
  {
    assertConfigured();

    _rwLock.lockRead();
    try
    {
      String creator = channelDescriptor.getCreator();
      // Same creator lookup rules as openChannel.
      if ((creator != null) && (creator.length() > 0))
      {
        // creator specified, look up the specified factory
        ICardChannelFactory factory = internalGetFactory(creator);
        if (factory != null)
        {
          return factory.openMonitor(channelDescriptor);
        }
        else
        {
          throw new IllegalArgumentException("specified factory not registered");
        }
      }
      else
      {
        if (_factories.size() == 1)
        {
          ICardChannelFactory factory = (ICardChannelFactory)_factories.get(0);
          return factory.openMonitor(channelDescriptor);
        }

        // try all available factories to open corresponding monitor
        Iterator i = _factories.iterator();
        Exception savedException = null;
        while (true)
        {
          if (!i.hasNext())
          {
            throwSpecificException(savedException);
            throw new TerminalException("no factory was able to open the monitor", savedException);
          }

          ICardChannelFactory factory = (ICardChannelFactory)i.next();
          try
          {
            return factory.openMonitor(channelDescriptor);
          }
          catch (TerminalTimeoutException tte)
          {
            // a timeout exception takes precedence over other errors
            if (!(savedException instanceof TerminalTimeoutException))
              savedException = tte;
            // continue with next channel...
          }
          catch (IllegalStateException cse)
          {
            // Here an IllegalStateException, rather than a ChannelStateException, ends the search
            // at once.
            throw cse;
          }
          catch (Exception e)
          {
            // keep the first error
            if (savedException == null)
              savedException = e;
            // continue with next channel...
          }
        }
      }
    }
    finally
    {
      _rwLock.unlock();
    }
  }

  /** Removes a previously added card channel factory from the list of supported
    * card channel factories. If the factory is not in the list nothing
    * happens. If the factory is removed successfully its {@link ICardChannelFactory#shutdown}
    * method will be called.
    * @param factory factory to remove.
    * @return <code>true</code> if the given factory has been removed and
    * <code>false</code> otherwise.
    */
  public boolean remove(ICardChannelFactory factory)
  {
    _rwLock.lockWrite();
    try
    {
      boolean result = _factories.remove(factory);
      if (result)
      {
        // Shutdown runs only for a factory that was actually listed, and while the write lock is
        // held. With duplicates, only the first occurrence is removed.
        factory.shutdown();
      }
      return result;
    }
    finally
    {
      _rwLock.unlock();
    }
  }

  /** Removes all card channel factories from the list of supported card
    * channel factories. Automatic default initialization at the next
    * retrieval of a card channel will only take place when {@link #add}
    * has not been called in between.
    */
  public void removeAll()
  {
    _rwLock.lockWrite();
    try
    {
      Iterator i = _factories.iterator();
      while (i.hasNext())
      {
        ICardChannelFactory fact = (ICardChannelFactory)i.next();
        // If a shutdown throws, the remaining factories are not shut down and the list is not
        // cleared.
        fact.shutdown();
      }
      // An empty list makes the next assertConfigured add the default factories again.
      _factories.clear();
    }
    finally
    {
      _rwLock.unlock();
    }
  }

  /** Casts the given non <code>null</code> exception to a specific exception
    * and throws it.
    * @param e exception to cast.
    * @throws TerminalException if the given exception could be cast to a
    * TerminalException or a subclass.
    */
  private void throwSpecificException(Exception e)
    throws TerminalException
  {
    // Returns quietly for null and for exceptions of other types. The caller then throws its own
    // TerminalException.
    if (e == null)
      return;

    // try casting to a TerminalException subclass or an IllegalArgumentException
    try
    {
      // The cast serves as the type test: a mismatch throws ClassCastException, which is
      // swallowed, and the next type is tried.
      throw (TerminalException)e;
    }
    catch (ClassCastException cce_)
    {
    }

    try
    {
      throw (IllegalArgumentException)e;
    }
    catch (ClassCastException cce_)
    {
    }
  }
}
