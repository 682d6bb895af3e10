package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.RestrictedCreation;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The abstract base class for sessions used by T-Rex to communicate with entities. Commands of type {@link DataUnit} are passed
 * through the installed command transformers, responses of type {@link Response} through the installed response transformers, and
 * the installed auto response handlers are invoked on connect, disconnect, reset and transmit.
 * <p>
 * Creation of objects of type Session is restricted to {@link TestContext} by means of the {@link RestrictedCreation} class.
 * 
 * @param <C>
 *            The type of the generic {@link DataUnit} class used internally by T-Rex
 * @param <R>
 *            The type of the generic {@link Response} class used internally by T-Rex
 * @param <I>
 *            The type of the response to connect and reset.
 */
public abstract class Session<C extends DataUnit, R extends Response<R,?>, I> extends RestrictedCreation implements Cloneable {
  /* reflective access to ConfigSection.getClassLoader() */
  private static final Method CONFIG_SECTION_GET_CLASS_LOADER = Reflector.getAccessibleMethod(ConfigSection.class, "getClassLoader");

  private static volatile int uniquePhysicalInterfaceID = 0;
  /**
   * These lists stay null until something is added, which is why every access checks for null.
   * Copy-on-write lets transmit iterate a snapshot while handlers add or remove entries.
   */
  private CopyOnWriteArrayList<Transformer<C>> commandTransformers = null;
  private CopyOnWriteArrayList<Transformer<R>> responseTransformers = null;
  private CopyOnWriteArrayList<AutoResponseHandler<Session<C, R, I>, C, R, I>> autoResponseHandlers = null;
  /**
   * Shared by connect, disconnect, reset and transmit. It is true only while an exception handler
   * runs, and the finally blocks always reset it.
   */
  protected boolean inExceptionHandling = false;
  protected int physicalInterfaceID = 0;
  /** the default timeout for packets */
  protected int timeoutPacket = 5*60*1000;


  static {
    // Runs once at class initialization, before any session exists, and tells RestrictedCreation
    // which factory method is meant to create sessions.
    RestrictedCreation.setCreatingFactoryMethod(Session.class, TestContext.class.getSimpleName() + ".createSession()");
  }


  /**
   * The standard constructor. It installs the auto response handlers configured for each class of the hierarchy from
   * Session down to the concrete class (section Session/&lt;SessionClass&gt;) and the command and response transformers
   * configured for the concrete class.
   */
  protected Session() {
    ConfigSection cfgTransformerSection = null;
    /* get class hierachy from Session class to the sub class */
    final Class<?> topClass = ClassUtil.getUnwrappedClass(getClass());
    ArrayList<String> topClassHierachy = new ArrayList<String>();
    final String section = Session.class.getSimpleName(); // config section where adapter classes are listed
    /* get directly configured prefered default adapter classes */
    Configuration cfg = getConfiguration();
    // Walks from the concrete class up to Session, inserting each name at index 0. Example: for A
    // extends B extends Session the list is Session, B, A. Handlers configured for base classes
    // are therefore installed before those of subclasses. The loop ends only at Session, which
    // every instance's class extends.
    for (Class<?> cls = topClass; ; cls = cls.getSuperclass()) {
      topClassHierachy.add(0, ClassUtil.getSimpleClassName(cls));
      if (cls == Session.class)
        break;
    }
    for (String className : topClassHierachy) {
      // After the loop this variable holds the concrete class's section. Transformers are
      // therefore taken only from that section, while handlers are gathered from every level.
      cfgTransformerSection = cfg.getSection(section + "/" + className);
      addConfiguredAutoResponseHandlers(cfgTransformerSection, className);
    }
    addConfiguredCommandTransformers(cfgTransformerSection);
    addConfiguredResponseTransformers(cfgTransformerSection);
  }


  /**
   * Returns the session's physical interface ID.
   */
  @Final @NotLogged
  public int getPhysicalInterfaceID() {
    return physicalInterfaceID;
  }


  /**
   * The value is in milliseconds, like the default of 5*60*1000 = 300000 ms (five minutes), and is
   * stored without a range check.
   */
  public void setPacketTimeout(int ms) {
    this.timeoutPacket = ms;
  }


  /**
   * Opens the connection to the underlying interface. The method internally uses the implementation's {@link #connectRaw()} method.
   * Afterwards all auto response handlers are invoked by means of {@code handleConnect}, or by means of {@code handleException}
   * if {@link #connectRaw()} failed.
   * 
   * @throws IOException
   *             if the connection could not be opened.
   * @return The response of the connect command, possibly replaced by the auto response handlers.
   */
  @Final
  public synchronized I connect() {
    try {
      I response = null;
      IOException ioEx = null;
      RuntimeException rtEx = null;

      LogUtil.logSequenceNumber(physicalInterfaceID, "connect");
      /* call the abstract connect method */
      try {
        // This branch never runs. It exists because Java rejects a catch of a checked IOException
        // when nothing in the try block declares it, and connectRaw() does not declare one. The
        // dead throw makes the catch below legal, so an IOException thrown undeclared by the
        // implementation is still collected into ioEx.
        if (false) {
          throw (IOException) null; // an IOException may be thrown undeclared
        }
        response = connectRaw();
      } catch (IOException e) {
        ioEx = e;
      } catch (RuntimeException e) {
        rtEx = e;
      }

      /* call the auto response handlers */
      if (autoResponseHandlers != null) {
        Iterator<AutoResponseHandler<Session<C, R, I>, C, R, I>> iter = autoResponseHandlers.iterator();
        // Each handler gets either the success callback or handleException, never both for the
        // same call.
        if (ioEx == null && rtEx == null) {
          while (iter.hasNext()) {
            AutoResponseHandler<Session<C, R, I>, C, R, I> handler = iter.next();
            LogUtil.logInvoke(handler, "handleConnect", this, response);
            try {
              if (false) {
                throw (IOException) null; // an IOException may be thrown undeclared
              }
              response = handler.handleConnect(this, response);
              LogUtil.logInvocationResult(handler, "handleConnect", response);
            } catch (IOException e) {
              LogUtil.logInvocationCaught(handler, "handleConnect", e);
              // On the success path a handler failure propagates at once. The remaining handlers
              // are skipped and no exception handler is invoked.
              throw e;
            } catch (RuntimeException e) {
              LogUtil.logInvocationCaught(handler, "handleConnect", e);
              throw e;
            } catch (Error e) {
              LogUtil.logInvocationCaught(handler, "handleConnect", e);
              throw e;
            }
          }
        } else {
          // Exception handlers run in order until one returns normally, which clears both
          // exception variables and ends the loop; later handlers are then not asked. A handler
          // that throws replaces the pending exception, and the next handler sees that new one.
          // The inExceptionHandling flag makes a nested connect/disconnect/reset/transmit on this
          // session from inside a handler skip exception handling and throw directly. The methods
          // are synchronized and the lock is reentrant, so such a nested call comes from the same
          // thread.
          while (!inExceptionHandling && (ioEx != null || rtEx != null) && iter.hasNext()) {
            inExceptionHandling = true;
            AutoResponseHandler<Session<C, R, I>, C, R, I> handler = iter.next();
            if (handler instanceof AutoResponseHandlerX) {
              LogUtil.logInvoke(handler, "handleException", this, AutoResponseHandler.Action.CONNECT, null, null, ioEx, rtEx);
            } else {
              LogUtil.logInvoke(handler, "handleException", this, AutoResponseHandler.Action.CONNECT, null, ioEx, rtEx);
            }
            try {
              if (false) {
                throw (IOException) null; // an IOException may be thrown undeclared
              }
              // AutoResponseHandlerX takes an extra command argument, which is null here because
              // connect has no command. The returned object becomes the connect response through
              // an unchecked cast to I.
              response = (I) ((handler instanceof AutoResponseHandlerX)
              ? ((AutoResponseHandlerX)handler).handleException(this, AutoResponseHandler.Action.CONNECT, null, null, ioEx, rtEx)
              : handler.handleException(this, AutoResponseHandler.Action.CONNECT, null, ioEx, rtEx));
              LogUtil.logInvocationResult(handler, "handleException", response);
              // Returning normally counts as recovery, so the exception is dropped and the
              // handler's result is returned instead.
              ioEx = null;
              rtEx = null;
            } catch (IOException e) {
              LogUtil.logInvocationCaught(handler, "handleException", e);
              ioEx = e;
              rtEx = null;
            } catch (RuntimeException e) {
              LogUtil.logInvocationCaught(handler, "handleException", e);
              ioEx = null;
              rtEx = e;
            } catch (Error e) {
              LogUtil.logInvocationCaught(handler, "handleException", e);
              throw e;
            } finally {
              inExceptionHandling = false;
            }
          }
        }
      }
      // At most one of the two is non-null, because every catch above clears the other.
      if (ioEx != null) {
        throw ioEx;
      }
      if (rtEx != null) {
        throw rtEx;
      }
      return response;
    } catch (Throwable undeclared) {
      // Everything leaves through sneakyThrow, including the IOException collected above, so
      // connect() can pass on a checked exception without declaring it.
      throw sneakyThrow(undeclared);
    }
  }


  /**
   * The abstract implementation of the {@link #connect()} method. It gets called every time the physical interface must be opened.
   * 
   * @return The response of the connect command.
   */
  protected abstract I connectRaw();


  /**
   * Closes the connection to the underlying communication interface. The method internally invokes the {@link #disconnectRaw()} method.
   * Afterwards all auto response handlers are invoked by means of {@code handleDisconnect}, or by means of {@code handleException}
   * if {@link #disconnectRaw()} failed.
   * 
   * @throws IOException
   *             if the communication interface could not be closed for any reason.
   */
  @Final
  public synchronized void disconnect() {
    try {
      IOException ioEx = null;
      RuntimeException rtEx = null;

      LogUtil.logSequenceNumber(physicalInterfaceID, "disconnect");
      /* call the abstract disconnect method */
      try {
        // Dead branch, as in connect, which makes the IOException catch legal for an undeclared
        // throw.
        if (false) {
          throw (IOException) null; // an IOException may be thrown undeclared
        }
        disconnectRaw();
      } catch (IOException e) {
        ioEx = e;
      } catch (RuntimeException e) {
        rtEx = e;
      }

      /* call the auto response handlers */
      if (autoResponseHandlers != null) {
        Iterator<AutoResponseHandler<Session<C, R, I>, C, R, I>> iter = autoResponseHandlers.iterator();
        if (ioEx == null && rtEx == null) {
          while (iter.hasNext()) {
            AutoResponseHandler<Session<C, R, I>, C, R, I> handler = iter.next();
            LogUtil.logInvoke(handler, "handleDisconnect", this);
            try {
              if (false) {
                throw (IOException) null; // an IOException may be thrown undeclared
              }
              handler.handleDisconnect(this);
              LogUtil.logInvocationResult(handler, "handleDisconnect");
            } catch (IOException e) {
              LogUtil.logInvocationCaught(handler, "handleDisconnect", e);
              throw e;
            } catch (RuntimeException e) {
              LogUtil.logInvocationCaught(handler, "handleDisconnect", e);
              throw e;
            } catch (Error e) {
              LogUtil.logInvocationCaught(handler, "handleDisconnect", e);
              throw e;
            }
          }
        } else {
          // Same exception-handler rules as in connect: the first handler that returns normally
          // absorbs the failure.
          while (!inExceptionHandling && (ioEx != null || rtEx != null) && iter.hasNext()) {
            inExceptionHandling = true;
            AutoResponseHandler<Session<C, R, I>, C, R, I> handler = iter.next();
            if (handler instanceof AutoResponseHandlerX) {
              LogUtil.logInvoke(handler, "handleException", this, AutoResponseHandler.Action.DISCONNECT, null, null, ioEx, rtEx);
            } else {
              LogUtil.logInvoke(handler, "handleException", this, AutoResponseHandler.Action.DISCONNECT, null, ioEx, rtEx);
            }
            try {
              if (false) {
                throw (IOException) null; // an IOException may be thrown undeclared
              }
              // The result of a disconnect exception handler is only logged; disconnect returns
              // nothing.
              Object response = (handler instanceof AutoResponseHandlerX)
              ? ((AutoResponseHandlerX)handler).handleException(this, AutoResponseHandler.Action.DISCONNECT, null, null, ioEx, rtEx)
              : handler.handleException(this, AutoResponseHandler.Action.DISCONNECT, null, ioEx, rtEx);
              LogUtil.logInvocationResult(handler, "handleException", response);
              ioEx = null;
              rtEx = null;
            } catch (IOException e) {
              LogUtil.logInvocationCaught(handler, "handleException", e);
              ioEx = e;
              rtEx = null;
            } catch (RuntimeException e) {
              LogUtil.logInvocationCaught(handler, "handleException", e);
              ioEx = null;
              rtEx = e;
            } catch (Error e) {
              LogUtil.logInvocationCaught(handler, "handleException", e);
              throw e;
            } finally {
              inExceptionHandling = false;
            }
          }
        }
      }
      if (ioEx != null) {
        throw ioEx;
      }
      if (rtEx != null) {
        throw rtEx;
      }
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }


  /**
   * The abstract implementation of the {@link #disconnect()} method. It gets invoked when the physical interface must be closed.
   */
  protected abstract void disconnectRaw();


  /**
   * Checks whether the communication interface is connected/opened or closed. {@link #transmit(DataUnit)} fails if the
   * interface is not connected.
   * 
   * @return true if the communication interface is connected or opened, false otherwise.
   */
  public abstract boolean isConnected();


  /**
   * Performs a reset by means of the implementation's {@link #resetRaw()} method.
   * Afterwards all auto response handlers are invoked by means of {@code handleReset}, or by means of {@code handleException}
   * if {@link #resetRaw()} failed.
   * 
   * @return The reset response, possibly replaced by the auto response handlers.
   * @throws IOException
   *             if the reset cannot be performed.
   */
  @Final
  public synchronized I reset() {
    try {
      I response = null;
      IOException ioEx = null;
      RuntimeException rtEx = null;

      LogUtil.logSequenceNumber(physicalInterfaceID, "reset");
      /* call the abstract reset method */
      try {
        if (false) {
          throw (IOException) null; // an IOException may be thrown undeclared
        }
        response = resetRaw();
      } catch (IOException e) {
        ioEx = e;
      } catch (RuntimeException e) {
        rtEx = e;
      }

      /* call the auto response handlers */
      if (autoResponseHandlers != null) {
        Iterator<AutoResponseHandler<Session<C, R, I>, C, R, I>> iter = autoResponseHandlers.iterator();
        if (ioEx == null && rtEx == null) {
          while (iter.hasNext()) {
            AutoResponseHandler<Session<C, R, I>, C, R, I> handler = iter.next();
            LogUtil.logInvoke(handler, "handleReset", this, response);
            try {
              if (false) {
                throw (IOException) null; // an IOException may be thrown undeclared
              }
              response = handler.handleReset(this, response);
              LogUtil.logInvocationResult(handler, "handleReset", response);
            } catch (IOException e) {
              LogUtil.logInvocationCaught(handler, "handleReset", e);
              throw e;
            } catch (RuntimeException e) {
              LogUtil.logInvocationCaught(handler, "handleReset", e);
              throw e;
            } catch (Error e) {
              LogUtil.logInvocationCaught(handler, "handleReset", e);
              throw e;
            }
          }
        } else {
          // Same exception-handler rules as in connect. A handler that returns normally supplies
          // the reset response instead.
          while (!inExceptionHandling && (ioEx != null || rtEx != null) && iter.hasNext()) {
            inExceptionHandling = true;
            AutoResponseHandler<Session<C, R, I>, C, R, I> handler = iter.next();
            if (handler instanceof AutoResponseHandlerX) {
              LogUtil.logInvoke(handler, "handleException", this, AutoResponseHandler.Action.RESET, null, null, ioEx, rtEx);
            } else {
              LogUtil.logInvoke(handler, "handleException", this, AutoResponseHandler.Action.RESET, null, ioEx, rtEx);
            }
            try {
              if (false) {
                throw (IOException) null; // an IOException may be thrown undeclared
              }
              response = (I) ((handler instanceof AutoResponseHandlerX)
              ? ((AutoResponseHandlerX)handler).handleException(this, AutoResponseHandler.Action.RESET, null, null, ioEx, rtEx)
              : handler.handleException(this, AutoResponseHandler.Action.RESET, null, ioEx, rtEx));
              LogUtil.logInvocationResult(handler, "handleException", response);
              ioEx = null;
              rtEx = null;
            } catch (IOException e) {
              LogUtil.logInvocationCaught(handler, "handleException", e);
              ioEx = e;
              rtEx = null;
            } catch (RuntimeException e) {
              LogUtil.logInvocationCaught(handler, "handleException", e);
              ioEx = null;
              rtEx = e;
            } catch (Error e) {
              LogUtil.logInvocationCaught(handler, "handleException", e);
              throw e;
            } finally {
              inExceptionHandling = false;
            }
          }
        }
      }
      if (ioEx != null) {
        throw ioEx;
      }
      if (rtEx != null) {
        throw rtEx;
      }
      return response;
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }


  /**
   * The abstract implementation of the {@link #reset()} method. It gets invoked when a reset of the underlying DUT shall be performed.
   * 
   * @return The reset response
   */
  protected abstract I resetRaw();


  /**
   * Returns a clone of this session. The installed {@link Transformer}s and {@link AutoResponseHandler}s are cloned as well.
   * 
   * @throws CloneNotSupportedException
   *             if a sub class does not support cloning.
   */
  @Override
  @NotLogged
  public synchronized Session<C, R, I> clone() throws CloneNotSupportedException {
    // super.clone() copies fields shallowly, so the clone would share the lists. Each non-null
    // list is replaced by a new list of cloned elements, so adding or removing on one session does
    // not affect the other. Lists that are null stay null in the clone.
    Session<C, R, I> clone = (Session<C, R, I>)super.clone();
    if (commandTransformers != null) {
      clone.commandTransformers = new CopyOnWriteArrayList<Transformer<C>>();
      // The elements are cloned in a plain list and then added in one step, so the copy-on-write
      // array is copied once rather than per element.
      ArrayList<Transformer<C>> list = new ArrayList<Transformer<C>>(commandTransformers);
      for (int i = 0; i < list.size(); ++i) {
        list.set(i, list.get(i).clone());
      }
      clone.commandTransformers.addAll(list);
    }
    if (responseTransformers != null) {
      clone.responseTransformers = new CopyOnWriteArrayList<Transformer<R>>();
      ArrayList<Transformer<R>> list = new ArrayList<Transformer<R>>(responseTransformers);
      for (int i = 0; i < list.size(); ++i) {
        list.set(i, list.get(i).clone());
      }
      clone.responseTransformers.addAll(list);
    }
    if (autoResponseHandlers != null) {
      clone.autoResponseHandlers = new CopyOnWriteArrayList<AutoResponseHandler<Session<C, R, I>, C, R, I>>();
      ArrayList<AutoResponseHandler<Session<C, R, I>, C, R, I>> list = new ArrayList<AutoResponseHandler<Session<C, R, I>, C, R, I>>(autoResponseHandlers);
      for (int i = 0; i < list.size(); ++i) {
        list.set(i, list.get(i).clone());
      }
      clone.autoResponseHandlers.addAll(list);
    }
    return clone;
  }


  /**
   * Adds a transformer to transform commands of type {@link DataUnit} before they are passed to {@link #transmitRaw(DataUnit)}.
   * The transformers are chained: the first transformer gets the command passed to the {@code transform()} method, the following
   * transformers receive the returned value of the previous transformer.
   * 
   * @param transformer
   *            The command transformer to be added at last position.
   */
  @Final @NotLogged
  public synchronized void addCommandTransformer(Transformer<C> transformer) {
    Objects.requireNonNull(transformer);
    if (commandTransformers == null) {
      commandTransformers = new CopyOnWriteArrayList<Transformer<C>>();
    }
    commandTransformers.add(transformer);
  }


  /**
   * Removes a command transformer.
   * 
   * @param transformer
   *            The command transformer to be removed.
   */
  @Final @NotLogged
  public synchronized void removeCommandTransformer(Transformer<C> transformer) {
    if (commandTransformers != null) {
      commandTransformers.remove(transformer);
    }
  }


  /**
   * Removes all command transformers assignable to the passed class.
   * 
   * @param clazz
   *            The class of the transformer to be removed or null if all command transformers shall be removed.
   */
  @Final @NotLogged
  public synchronized void removeCommandTransformers(Class<? extends Transformer<C>> clazz) {
    if (commandTransformers != null) {
      // Iterating a CopyOnWriteArrayList walks a snapshot, so removing inside the loop cannot
      // throw ConcurrentModificationException and every original element is visited once.
      for (Transformer<C> transformer : commandTransformers) {
        if (clazz == null || clazz.isAssignableFrom(transformer.getClass())) {
          commandTransformers.remove(transformer);
  } } } }


  /**
   * Inserts a command transformer just <i>before</i> a command transformer of the passed class.
   * 
   * @param transformer
   *            The command transformer to be inserted.
   * @param clazz
   *            The class of the transformer just succeeding the transformer to be inserted or null if the transformer shall be
   *            inserted first. If no such transformer is installed, the transformer is added as last.
   */
  @Final @NotLogged
  public synchronized void insertCommandTransformerBefore(Transformer<C> transformer, Class<? extends Transformer<C>> clazz) {
    Objects.requireNonNull(transformer);
    if (commandTransformers == null) {
      addCommandTransformer(transformer);
    } else {
      int i;
      int size = commandTransformers.size();
      // The scan stops at the first transformer assignable to clazz. When clazz is null, i stays 0
      // and the new transformer goes first. When nothing matches, i equals size and the new
      // transformer is appended.
      for (i = 0; (i != size) && (clazz != null) && !clazz.isAssignableFrom(commandTransformers.get(i).getClass()); ++i)
        ;
      commandTransformers.add(i, transformer);
  } }


  /**
   * Inserts a command transformer just <i>after</i> a command transformer of the passed class.
   * 
   * @param transformer
   *            The command transformer to be inserted.
   * @param clazz
   *            The class of the transformer just preceeding the transformer to be inserted or null if the transformer shall be
   *            added as last.
   */
  @Final @NotLogged
  public synchronized void insertCommandTransformerAfter(Transformer<C> transformer, Class<? extends Transformer<C>> clazz) {
    Objects.requireNonNull(transformer);
    // A null clazz appends, because addCommandTransformer adds at the end.
    if (commandTransformers == null || clazz == null) {
      addCommandTransformer(transformer);
    } else {
      int i;
      int size = commandTransformers.size();
      for (i = 0; (i != size) && !clazz.isAssignableFrom(commandTransformers.get(i).getClass()); ++i)
        ;
      // Inserts after the first match. With no match i equals size and the min clamps the index.
      // Example: size 3, no match, i = 3, min(4, 3) = 3, so it is appended.
      commandTransformers.add(Math.min(i + 1, size), transformer);
  } }


  /**
   * Provides access to all installed command transformers and returns an iterator over them, an empty one if none was added.
   */
  @Final @NotLogged
  public synchronized Iterator<Transformer<C>> commandTransformers() {
    // The iterator walks a snapshot taken now. Later additions are not seen, and its remove()
    // throws UnsupportedOperationException.
    return (commandTransformers != null) ? commandTransformers.iterator() : new ArrayList<Transformer<C>>(0).iterator();
  }


  /**
   * Provides access to a specific installed command transformer.
   * 
   * @param clazz
   *            The class or a sub class of class to be returned.
   * @throws NullPointerException
   *             if clazz is null.
   * @return An installed command transformer assignable to clazz or null.
   */
  @Final @NotLogged
  public synchronized<T extends Transformer<C>> T getCommandTransformer(Class<T> clazz) {
    T transformer = null;
    if (commandTransformers != null) {
      for (Transformer<C> tr : commandTransformers) {
        if (clazz.isAssignableFrom(tr.getClass())) {
          transformer = clazz.cast(tr);
          break;
  } } }
    return transformer;
  }


  /**
   * Adds the command transformers listed in the configuration section named by the value CommandTransformers of the passed
   * section.
   */
  @SuppressWarnings("unchecked")
  private final void addConfiguredCommandTransformers(ConfigSection cfgSection) {
    final String section = Session.class.getSimpleName() + "/" + ClassUtil.getSimpleClassName(getClass()) + "/CommandTransformers";
    Configuration cfg = getConfiguration();

    // The value named CommandTransformers in the concrete class's section selects the section that
    // lists transformer classes. The default name, Session/<class>/CommandTransformers, is passed
    // as the second argument.
    ConfigSection cfgTransformerSection = cfg.getSection(cfgSection.getValue("CommandTransformers", section));
    final ClassLoader cfgLoader = (ClassLoader)Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER, cfgTransformerSection);
    final ClassLoader testLoader = (ClassLoader)Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER, getTestContext().getCurrentTest().getOrigin());
    for (String className : cfgTransformerSection) {
      if (!className.startsWith(".")) { // entries starting with '.' are skipped
        Class<? extends Transformer<C>> clazz = null; 
        try {
          try {
            // The class is looked up first through the configuration section's loader, then
            // through the loader of the current test's origin. Passing true initializes the class.
            // asSubclass throws ClassCastException for a class that is not a Transformer, which is
            // caught below.
            clazz = (Class<? extends Transformer<C>>)Class.forName(className, true, cfgLoader).asSubclass(Transformer.class);
          } catch (ClassNotFoundException ignored) {
            clazz = (Class<? extends Transformer<C>>)Class.forName(className, true, testLoader).asSubclass(Transformer.class);
          }
          // A non-public class is only reported here; the code still tries to create an instance.
          if (!Modifier.isPublic(clazz.getModifiers())) {
            LogUtil.logError("command transformer class " + className + " is not public (in " + cfgTransformerSection + ')');
          }
          // Any failure below is logged and the entry skipped, so one bad entry neither stops the
          // remaining entries nor the constructor. clazz is already set in every catch that reads
          // it.
          addCommandTransformer(clazz.getConstructor().newInstance());
        } catch (ClassNotFoundException e) {
          LogUtil.logError("command transformer class not found: " + className + " (neither in TRex framework nor in the .classpath of " + cfgTransformerSection + ')', e);
        } catch (ClassCastException e) {
          LogUtil.logError("command transformer class " + className + " does not implement interface " + Transformer.class.getName() + " (in " + cfgTransformerSection + ')', e);
        } catch (NoSuchMethodException e) {
          LogUtil.logError("command transformer class " + className + " has no public default constructor " + clazz.getSimpleName() + "() (in " + cfgTransformerSection + ')', e);
        } catch (InstantiationException e) {
          LogUtil.logError("command transformer class " + className + " is abstract (in " + cfgTransformerSection + ')', e);
        } catch (IllegalAccessException e) {
          LogUtil.logError("command transformer class " + className + " has no public default constructor " + clazz.getSimpleName() + "() (in " + cfgTransformerSection + ')', e);
        } catch (InvocationTargetException e) {
          // Logs the constructor's own exception rather than the reflective wrapper.
          LogUtil.logError("failed to create command transformer " + className + " (in " + cfgTransformerSection + ')', e.getCause());
  } } } }


  /**
   * Adds a transformer to transform the response returned by {@link #transmitRaw(DataUnit)}. Each transformer returns
   * response-objects and therefore can be chained. The first transformer gets a response passed to the {@code transform()}
   * method. The following transformers receive the returned value of the previous transformer.
   * 
   * @param transformer
   *            The response transformer to be added at the first position.
   */
  @Final @NotLogged
  public synchronized void addResponseTransformer(Transformer<R> transformer) {
    Objects.requireNonNull(transformer);
    if (responseTransformers == null) {
      responseTransformers = new CopyOnWriteArrayList<Transformer<R>>();
    }
    // Response transformers are prepended, so the most recently added runs first. Configured
    // entries listed as A, B, C run as C, B, A. Command transformers, by contrast, are appended
    // and run in the listed order.
    responseTransformers.add(0, transformer);
  }


  /**
   * Removes a response transformer.
   * 
   * @param transformer
   *            The response transformer to be removed.
   */
  @Final @NotLogged
  public synchronized void removeResponseTransformer(Transformer<R> transformer) {
    if (responseTransformers != null) {
      responseTransformers.remove(transformer);
    }
  }


  /**
   * Removes all response transformers assignable to the passed class.
   * 
   * @param clazz The class of the transformer to be removed or null if all response transformers shall be removed.
   */
  @Final @NotLogged
  public synchronized void removeResponseTransformers(Class<? extends Transformer<R>> clazz) {
    if (responseTransformers != null) {
      // Same snapshot iteration as for command transformers, so removal during the loop is
      // allowed.
      for (Transformer<R> transformer : responseTransformers) {
        if (clazz == null || clazz.isAssignableFrom(transformer.getClass())) {
          responseTransformers.remove(transformer);
  } } } }


  /**
   * Inserts a response transformer just <i>before</i> a response transformer of the passed class.
   * 
   * @param transformer
   *            The response transformer to be inserted.
   * @param clazz
   *            The class of the transformer just succeeding the transformer to be inserted or null if the transformer shall be
   *            inserted first. If no such transformer is installed, the transformer is added as last.
   */
  @Final @NotLogged
  public synchronized void insertResponseTransformerBefore(Transformer<R> transformer, Class<? extends Transformer<R>> clazz) {
    Objects.requireNonNull(transformer);
    if (responseTransformers == null) {
      addResponseTransformer(transformer);
    } else {
      int i = 0;
      int size = responseTransformers.size();
      for (; (i != size) && (clazz != null) && !clazz.isAssignableFrom(responseTransformers.get(i).getClass()); ++i)
        ;
      responseTransformers.add(i, transformer);
  } }


  /**
   * Inserts a response transformer just <i>after</i> a response transformer of the passed class.
   * 
   * @param transformer
   *            The response transformer to be inserted.
   * @param clazz
   *            The class of the transformer just preceeding the transformer to be inserted or null if the transformer shall be
   *            added as last.
   */
  @Final @NotLogged
  public synchronized void insertResponseTransformerAfter(Transformer<R> transformer, Class<? extends Transformer<R>> clazz) {
    Objects.requireNonNull(transformer);
    // When no list exists yet, the transformer is added as the only entry, so first and last
    // coincide.
    if (responseTransformers == null) {
      addResponseTransformer(transformer);
    } else {
      int i;
      int size = responseTransformers.size();
      if (clazz == null) {
        i = size;
      } else {
        for (i = 0; (i != size) && !clazz.isAssignableFrom(responseTransformers.get(i).getClass()); ++i)
          ;
      }
      // A null clazz sets i to size, giving index min(size + 1, size) = size, the last position.
      responseTransformers.add(Math.min(i + 1, size), transformer);
  } }


  /**
   * Provides access to all installed response transformers and returns an iterator over them.
   * This method returns an empty iterator rather than null if no response transformer was added.
   */
  @Final @NotLogged
  public synchronized Iterator<Transformer<R>> responseTransformers() {
    return (responseTransformers != null) ? responseTransformers.iterator() : new ArrayList<Transformer<R>>(0).iterator();
  }


  /**
   * Provides access to a specific installed response transformer.
   * 
   * @param clazz
   *            The class or some sub class of class to be returned.
   * @throws NullPointerException
   *             if clazz is null.
   * @return An installed response transformer assignable to clazz or null.
   */
  @Final @NotLogged
  public synchronized <T extends Transformer<R>> T getResponseTransformer(Class<T> clazz) {
    T transformer = null;
    if (responseTransformers != null) {
      for (Transformer<R> tr : responseTransformers) {
        if (clazz.isAssignableFrom(tr.getClass())) {
          transformer = clazz.cast(tr);
          break;
  } } }
    return transformer;
  }


  /**
   * Adds the response transformers listed in the configuration section named by the value ResponseTransformers of the passed
   * section.
   */
  @SuppressWarnings("unchecked")
  private final void addConfiguredResponseTransformers(ConfigSection cfgSection) {
    final String section = Session.class.getSimpleName() + "/" + ClassUtil.getSimpleClassName(getClass()) + "/ResponseTransformers";
    Configuration cfg = getConfiguration();

    // Same lookup as for command transformers, but with the value ResponseTransformers. Because
    // entries are prepended, the last listed class runs first.
    ConfigSection cfgTransformerSection = cfg.getSection(cfgSection.getValue("ResponseTransformers", section));
    final ClassLoader cfgLoader = (ClassLoader)Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER, cfgTransformerSection);
    final ClassLoader testLoader = (ClassLoader)Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER, getTestContext().getCurrentTest().getOrigin());
    for (String className : cfgTransformerSection) {
      if (!className.startsWith(".")) { // entries starting with '.' are skipped
        Class<? extends Transformer<R>> clazz = null; 
        try {
          try {
            clazz = (Class<? extends Transformer<R>>)Class.forName(className, true, cfgLoader).asSubclass(Transformer.class);
          } catch (ClassNotFoundException ignored) {
            clazz = (Class<? extends Transformer<R>>)Class.forName(className, true, testLoader).asSubclass(Transformer.class);
          }
          if (!Modifier.isPublic(clazz.getModifiers())) {
            LogUtil.logError("response transformer class " + className + " is not public (in " + cfgTransformerSection + ')');
          }
          addResponseTransformer(clazz.getConstructor().newInstance());
        } catch (ClassNotFoundException e) {
          LogUtil.logError("response transformer class not found: " + className + " (neither in TRex framework nor in the .classpath of " + cfgTransformerSection + ')', e);
        } catch (ClassCastException e) {
          LogUtil.logError("response transformer class " + className + " does not implement interface " + Transformer.class.getName() + " (in " + cfgTransformerSection + ')', e);
        } catch (NoSuchMethodException e) {
          LogUtil.logError("response transformer class " + className + " has no public default constructor " + clazz.getSimpleName() + "() (in " + cfgTransformerSection + ')', e);
        } catch (InstantiationException e) {
          LogUtil.logError("response transformer class " + className + " is abstract (in " + cfgTransformerSection + ')', e);
        } catch (IllegalAccessException e) {
          LogUtil.logError("response transformer class " + className + " has no public default constructor " + clazz.getSimpleName() + "() (in " + cfgTransformerSection + ')', e);
        } catch (InvocationTargetException e) {
          LogUtil.logError("failed to create response transformer " + className + " (in " + cfgTransformerSection + ')', e.getCause());
  } } } }


  /**
   * Adds an auto response handler that is invoked on connect, disconnect, reset and transmit. A handler that is already
   * installed is not added again.
   * 
   * @param handler
   *            The auto response handler to be added at last position.
   */
  @Final @NotLogged
  public synchronized void addAutoResponseHandler(AutoResponseHandler<Session<C, R, I>, C, R, I> handler) {
    Objects.requireNonNull(handler);
    if (autoResponseHandlers == null) {
      autoResponseHandlers = new CopyOnWriteArrayList<AutoResponseHandler<Session<C, R, I>, C, R, I>>();
    }
    // Duplicates are detected with contains, that is by equals, so an equal handler is not added
    // twice.
    if (!autoResponseHandlers.contains(handler))
      autoResponseHandlers.add(handler);
  }


  /**
   * Removes an active auto response handler.
   * 
   * @param handler
   *            The auto response handler to be removed.
   */
  @Final @NotLogged
  public synchronized void removeAutoResponseHandler(AutoResponseHandler<Session<C, R, I>, C, R, I> handler) {
    if (autoResponseHandlers != null) {
      autoResponseHandlers.remove(handler);
    }
  }


  /**
   * Removes all auto response handlers assignable to the passed class.
   * 
   * @param clazz The class of the auto response handler to be removed or null if all auto response handlers shall be removed.
   */
  @Final @NotLogged
  public synchronized void removeAutoResponseHandlers(Class<? extends AutoResponseHandler<Session<C, R, I>, C, R, I>> clazz) {
    if (autoResponseHandlers != null) {
      // Same snapshot iteration, so removal during the loop is allowed.
      for (AutoResponseHandler<Session<C, R, I>, C, R, I> handler : autoResponseHandlers) {
        if (clazz == null || clazz.isAssignableFrom(handler.getClass())) {
          autoResponseHandlers.remove(handler);
  } } } }


  /**
   * Inserts a auto response handler just <i>before</i> a handler of the passed class. A handler that is already installed is
   * not inserted again.
   * 
   * @param handler
   *            The auto response handler to be inserted.
   * @param clazz
   *            The class of the auto response handler just succeeding the handler to be inserted or null if the handler shall be
   *            inserted first. If no such handler is installed, the handler is added as last.
   */
  @Final @NotLogged
  public synchronized void insertAutoResponseHandlerBefore(AutoResponseHandler<Session<C, R, I>, C, R, I> handler, Class<? extends AutoResponseHandler<Session<C, R, I>, C, R, I>> clazz) {
    Objects.requireNonNull(handler);
    if (autoResponseHandlers == null) {
      addAutoResponseHandler(handler);
    } else {
      // Already installed handlers stay where they are; the call is then a no-op.
      if (!autoResponseHandlers.contains(handler)) {
        int i = 0;
        int size = autoResponseHandlers.size();
        // The scan stops at the first handler assignable to clazz. A null clazz inserts first, and
        // no match appends.
        for (; (i != size) && (clazz != null) && !clazz.isAssignableFrom(autoResponseHandlers.get(i).getClass()); ++i)
          ;
        autoResponseHandlers.add(i, handler);
  } } }


  /**
   * Inserts an auto response handler just <i>after</i> a handler of the passed class. A handler that is already installed is
   * not inserted again.
   * 
   * @param handler
   *            The auto response handler to be inserted.
   * @param clazz
   *            The class of the auto response handler just preceeding the handler to be inserted or null if the handler shall be added as
   *            last.
   */
  @Final @NotLogged
  public synchronized void insertAutoResponseHandlerAfter(AutoResponseHandler<Session<C, R, I>, C, R, I> handler, Class<? extends AutoResponseHandler<Session<C, R, I>, C, R, I>> clazz) {
    Objects.requireNonNull(handler);
    // A null clazz, or no list yet, appends through addAutoResponseHandler, which also skips
    // duplicates.
    if (autoResponseHandlers == null || clazz == null) {
      addAutoResponseHandler(handler);
    } else {
      if (!autoResponseHandlers.contains(handler)) {
        int i;
        int size = autoResponseHandlers.size();
        for (i = 0; (i != size) && !clazz.isAssignableFrom(autoResponseHandlers.get(i).getClass()); ++i)
          ;
        // With no matching handler i equals size and the handler is appended.
        autoResponseHandlers.add(Math.min(i + 1, size), handler);
  } } }


  /**
   * Provides access to all installed auto response handlers and returns an iterator over them, an empty one if none was added.
   */
  @Final @NotLogged
  public synchronized Iterator<AutoResponseHandler<Session<C, R, I>, C, R, I>> autoResponseHandlers() {
    return (autoResponseHandlers != null) ? autoResponseHandlers.iterator() : new ArrayList<AutoResponseHandler<Session<C, R, I>, C, R, I>>(0).iterator();
  }


  /**
   * Provides access to a specific installed auto response handler.
   * 
   * @param clazz
   *            The class or a sub class of class to be returned.
   * @throws NullPointerException
   *             if clazz is null.
   * @return An installed auto response handler assignable to clazz or null.
   */
  @Final @NotLogged
  public synchronized <H extends AutoResponseHandler<Session<C, R, I>, C, R, I>> H getAutoResponseHandler(Class<H> clazz) {
    H handler = null;
    if (autoResponseHandlers != null) {
      for (AutoResponseHandler<Session<C, R, I>, C, R, I> h : autoResponseHandlers) {
        if (clazz.isAssignableFrom(h.getClass())) {
          handler = clazz.cast(h);
          break;
  } } }
    return handler;
  }


  /**
   * Adds the auto response handlers listed in the configuration section named by the value AutoResponseHandlers of the passed
   * section.
   */
  @SuppressWarnings("unchecked")
  private final void addConfiguredAutoResponseHandlers(ConfigSection adapterSection, String genericAdapterClassName) {
    final String section = Session.class.getSimpleName() + "/" + genericAdapterClassName + "/AutoResponseHandlers";
    Configuration cfg = getConfiguration();

    // Called once per class level, with that level's section and default name
    // Session/<level>/AutoResponseHandlers.
    ConfigSection cfgHandlerSection = cfg.getSection(adapterSection.getValue("AutoResponseHandlers", section));
    final ClassLoader cfgLoader = (ClassLoader)Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER, cfgHandlerSection);
    final ClassLoader testLoader = (ClassLoader)Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER, getTestContext().getCurrentTest().getOrigin());
    for (String className : cfgHandlerSection) {
      if (!className.startsWith(".")) { // entries starting with '.' are skipped
        Class<? extends AutoResponseHandler<?,?,?,?>> clazz = null; 
        try {
          try {
            clazz = (Class<? extends AutoResponseHandler<?,?,?,?>>)Class.forName(className, true, cfgLoader).asSubclass(AutoResponseHandler.class);
          } catch (ClassNotFoundException ignored) {
            clazz = (Class<? extends AutoResponseHandler<?,?,?,?>>)Class.forName(className, true, testLoader).asSubclass(AutoResponseHandler.class);
          }
          if (!Modifier.isPublic(clazz.getModifiers())) {
            LogUtil.logError("auto response handler class " + className + " is not public (in " + cfgHandlerSection + ')');
          }
          // The unchecked cast cannot verify the handler's type parameters; only the interface was
          // checked by asSubclass.
          addAutoResponseHandler((AutoResponseHandler<Session<C, R, I>, C, R, I>)clazz.getConstructor().newInstance());
        } catch (ClassNotFoundException e) {
          LogUtil.logError("auto response handler class not found: " + className + " (neither in TRex framework nor in the .classpath of " + cfgHandlerSection + ')', e);
        } catch (ClassCastException e) {
          LogUtil.logError("auto response handler class " + className + " does not implement interface " + AutoResponseHandler.class.getName() + " (in " + cfgHandlerSection + ')', e);
        } catch (NoSuchMethodException e) {
          LogUtil.logError("auto response handler class " + className + " has no public default constructor " + clazz.getSimpleName() + "() (in " + cfgHandlerSection + ')', e);
        } catch (InstantiationException e) {
          LogUtil.logError("auto response handler class " + className + " is abstract (in " + cfgHandlerSection + ')', e);
        } catch (IllegalAccessException e) {
          LogUtil.logError("auto response handler class " + className + " has no public default constructor " + clazz.getSimpleName() + "() (in " + cfgHandlerSection + ')', e);
        } catch (InvocationTargetException e) {
          LogUtil.logError("failed to create auto response handler " + className + " (in " + cfgHandlerSection + ')', e.getCause());
  } } } }


  /**
   * Transmits the command and returns the response. The command is passed through the command transformers and sent by
   * means of the abstract {@link #transmitRaw(DataUnit)} method. Afterwards the auto response handlers are invoked by means of
   * {@code handleResponse}, or by means of {@code handleException} if the transmission failed, and the response is finally
   * passed through the response transformers.
   * 
   * @param command
   *            The command to be transfered to the underlying session. All command transformers are applied to the command.
   * @return The response to the given command.
   * @throws IOException
   *             if the session is not connected or the command could not be transfered for some reason.
   */
  @Final
  public synchronized R transmit(C command) {
    try {
      R response = null;
      C originalCmd = command;
      IOException ioEx = null;
      RuntimeException rtEx = null;
      byte[] rawBytes = null;
      Response<R,?> rawResponse = null;
      Response<R,?> transformedResponse = null;

      /* guard the transmit interface */
      if (!isConnected()) {
        throw new IOException(toString() + " is not connected");
      }
      /* apply all transformers on the command */
      if (commandTransformers != null) {
        for (Transformer<C> transformer : commandTransformers) {
          // A transformer returning null ends the chain: later transformers are skipped and
          // transmitRaw receives null.
          if (command != null) {
            LogUtil.logInvoke(transformer, "transform", command);
            try {
              // A transformer failure propagates immediately, before transmitRaw and the handlers
              // run.
              command = transformer.transform(command);
              LogUtil.logInvocationResult(transformer, "transform", command);
            } catch (RuntimeException e) {
              LogUtil.logInvocationCaught(transformer, "transform", e);
              throw e;
            } catch (Error e) {
              LogUtil.logInvocationCaught(transformer, "transform", e);
              throw e;
      } } } }
      /* call the abstract transmit method */
      LogUtil.logSequenceNumber(physicalInterfaceID, "transmit");
      try {
        response = transmitRaw(command);
        if (response != null) {
          // Timing is logged only when transmitRaw returned a response.
          LogUtil.logTiming(response.getTiming());
        }
      } catch (IOException e) {
        ioEx = e;
      } catch (RuntimeException e) {
        rtEx = e;
      }

      /* call the auto response handlers */
      if (autoResponseHandlers != null) {
        Iterator<AutoResponseHandler<Session<C, R, I>, C, R, I>> iter = autoResponseHandlers.iterator();
        if (ioEx == null && rtEx == null) {
          // A null response ends the handler loop early; the remaining handlers are skipped and
          // null is returned.
          while ((response != null) && iter.hasNext()) {
            AutoResponseHandler<Session<C, R, I>, C, R, I> handler = iter.next();
            // AutoResponseHandlerXX handlers get both a raw and a transformed view. If the
            // response is already marked transformed, it is passed as the transformed view with no
            // raw view. Otherwise the transformed view is computed with record=false, so
            // transformer failures are swallowed. rawBytes caches the bytes of the last
            // transformed response, so consecutive XX handlers reuse the result until a handler
            // returns a response with different bytes.
            if (handler instanceof AutoResponseHandlerXX) {
              if (response.isTransformed()) {
                transformedResponse = response;
                rawResponse = null;
                rawBytes = null;
              } else {
                rawResponse = response;
                // rawBytes is null for the first XX handler, which forces the first transform.
                if (rawBytes == null || !Arrays.equals(rawBytes, response.toByteArray())) {
                  transformedResponse = transform(response, false);
                  rawBytes = response.toByteArray();
              } }
              LogUtil.logInvoke(handler, "handleResponse", this, originalCmd, command, rawResponse, transformedResponse);
            } else {
              if (handler instanceof AutoResponseHandlerX) {
                LogUtil.logInvoke(handler, "handleResponse", this, originalCmd, command, response);
              } else {
                LogUtil.logInvoke(handler, "handleResponse", this, command, response);
              }
            }
            try {
              response = (R) ((handler instanceof AutoResponseHandlerXX)
              ? ((AutoResponseHandlerXX)handler).handleResponse(this, originalCmd, command, rawResponse, transformedResponse)
              : (handler instanceof AutoResponseHandlerX)
                ? ((AutoResponseHandlerX)handler).handleResponse(this, originalCmd, command, response)
                : handler.handleResponse(this, command, response));
              LogUtil.logInvocationResult(handler, "handleResponse", response);
            } catch (IOException e) {
              LogUtil.logInvocationCaught(handler, "handleResponse", e);
              throw e;
            } catch (RuntimeException e) {
              LogUtil.logInvocationCaught(handler, "handleResponse", e);
              throw e;
            } catch (Error e) {
              LogUtil.logInvocationCaught(handler, "handleResponse", e);
              throw e;
            }
          }
        } else {
          // A response returned by a recovering exception handler becomes the transmit result. It
          // still goes through the response transformers below unless it is already marked
          // transformed.
          while (!inExceptionHandling && (ioEx != null || rtEx != null) && iter.hasNext()){
            inExceptionHandling = true;
            AutoResponseHandler<Session<C, R, I>, C, R, I> handler = iter.next();
            if (handler instanceof AutoResponseHandlerX) {
              LogUtil.logInvoke(handler, "handleException", this, AutoResponseHandler.Action.TRANSMIT, originalCmd, command, ioEx, rtEx);
            } else {
              LogUtil.logInvoke(handler, "handleException", this, AutoResponseHandler.Action.TRANSMIT, command, ioEx, rtEx);
            }
            try {
              // Dead branch, as in connect, which lets the catch below name IOException.
              if (false) {
                throw (IOException) null; // an IOException may be thrown undeclared
              }
              response = (R) ((handler instanceof AutoResponseHandlerX)
              ? ((AutoResponseHandlerX)handler).handleException(this, AutoResponseHandler.Action.TRANSMIT, originalCmd, command, ioEx, rtEx)
              : handler.handleException(this, AutoResponseHandler.Action.TRANSMIT, command, ioEx, rtEx));
              LogUtil.logInvocationResult(handler, "handleException", response);
              ioEx = null;
              rtEx = null;
            } catch (IOException e) {
              LogUtil.logInvocationCaught(handler, "handleException", e);
              ioEx = e;
              rtEx = null;
            } catch (RuntimeException e) {
              LogUtil.logInvocationCaught(handler, "handleException", e);
              ioEx = null;
              rtEx = e;
            } catch (Error e) {
              LogUtil.logInvocationCaught(handler, "handleException", e);
              throw e;
            } finally {
              inExceptionHandling = false;
            }
          }
        }
      }

      if (ioEx != null) {
        throw ioEx;
      }
      if (rtEx != null) {
        throw rtEx;
      }
      /* transform response using the response transformers */
      if (responseTransformers != null && response != null && !response.isTransformed()) {
        // If the final response has the same bytes as the one successfully transformed for the XX
        // handlers, that result is reused and the transformers do not run twice. Otherwise they run
        // with record=true, so their failures are logged and thrown.
        response = (rawBytes != null && Arrays.equals(rawBytes, response.toByteArray())
                    && (transformedResponse == null || transformedResponse.isTransformed()))
                   ? (R)transformedResponse
                   : transform(response, true);
      }
      if (response != null) {
        // The flag is set even when no response transformers are installed, so every non-null
        // response returned by transmit reports isTransformed().
        response.setTransformed();
      }
      return response;
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }


  /**
   * The abstract implementation of the {@link #transmit(DataUnit)} method. It gets invoked when a command shall be transfered through
   * the communication interface.
   * 
   * @param command
   *            The command to be transfered to the session.
   * @return The response belonging to the command.
   * @throws IOException
   *             if the command could not be transfered to the underlying channel.
   */
  protected abstract R transmitRaw(C command) throws IOException;


  /**
   * Applies the installed response transformers to a clone of the response.
   * 
   * @param response
   *            the response to be transformed. The passed response itself remains unchanged.
   * @param record If true, failures of the transformers are logged and rethrown; otherwise runtime exceptions and assertion
   *            errors are ignored and the passed response is returned.
   */
  private R transform(R response, boolean record) {
    // This starts as the input, so a swallowed failure (record=false) returns the passed response
    // unchanged.
    Response<R,?> transformedResponse = response;
    try {
      if (response != null) {
        try {
          // Transformers work on a clone, so the caller's response object is not modified.
          response = (R) response.clone();
        } catch (CloneNotSupportedException e) {
          // A clone failure becomes an IllegalStateException, which record=false swallows like a
          // transformer failure.
          throw new IllegalStateException(e);
        }
      }
      if (responseTransformers != null) {
        for (Transformer<R> transformer : responseTransformers) {
          // A transformer returning null stops the chain, and null is returned.
          if (response != null) {
            LogUtil.logInvoke(transformer, "transform", response);
            try {
              response = transformer.transform(response);
              LogUtil.logInvocationResult(transformer, "transform", response);
            } catch (RuntimeException e) {
              if (record) {
                LogUtil.logInvocationCaught(transformer, "transform", e);
              }
              throw e;
            } catch (Error e) {
              if (record) {
                LogUtil.logInvocationCaught(transformer, "transform", e);
              }
              throw e;
      } } } }
      if (response != null) {
        response.setTransformed();
      }
      transformedResponse = response;
    } catch (RuntimeException e) {
      if (record) {
        throw e;
      }
    } catch (AssertionError e) {
      if (record) {
        throw e;
      }
    }
    return (R)transformedResponse;
  }


  /**
   * Creates a new unique ID used for the physical interface.
   * @return The ID sequence starting first with 1.
   */
  public static int createUniquePhysicalInterfaceID() {
    // Pre-increment makes the first ID 1, distinct from the default 0 of physicalInterfaceID.
    return ++uniquePhysicalInterfaceID;
  }


  /**
   * Rethrows the passed throwable without having to declare checked exceptions.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to the type variable T is erased, so nothing is checked at run time and the
    // compiler treats the throwable as unchecked. The original exception, checked or not,
    // propagates unchanged. The RuntimeException return type lets callers write "throw
    // sneakyThrow(x)" so the compiler sees that the path ends there.
    throw (T) thrown;
  }

}
