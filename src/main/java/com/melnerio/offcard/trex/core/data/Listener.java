/*
 * Base of every message sink: a subclass supplies receive(), and callers go through receiveRaw(),
 * which passes the command through an ordered chain of command transformers, calls receive(), then
 * passes the response through a chain of response transformers. Both chains are first filled in
 * the constructor from configuration, by instantiating class names listed under a section derived
 * from the concrete class name. After that they can be edited through the add, insert and remove
 * methods. Every chain access is synchronized on the listener, and each list is created lazily, so
 * null simply means no transformers of that kind.
 */
package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.RestrictedCreation;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Message sink (e.g. receives data from a card via a {@link Terminal})
 * 
 * @param <C>
 *            incoming command {@link DataUnit} type
 * @param <R>
 *           outgoing {@link Response} type
 */
public abstract class Listener<C extends DataUnit, R extends Response<R, ?>> extends RestrictedCreation {
	/**
	 * Looked up reflectively once per class; the constructor uses it to get the class loaders of
	 * the transformer section and of the current test's origin.
	 */
	private static final Method CONFIG_SECTION_GET_CLASS_LOADER =
	        Reflector.getAccessibleMethod(ConfigSection.class, "getClassLoader");

	/**
	 * Command chain, applied first to last by receiveRaw; null until the first transformer is
	 * added. The copy-on-write list gives iterators a stable snapshot while the chain is edited.
	 */
	private CopyOnWriteArrayList<Transformer<C>> commandTransformers = null;
	/**
	 * Response chain, also applied first to last; since addResponseTransformer prepends, the most
	 * recently added transformer runs first.
	 */
	private CopyOnWriteArrayList<Transformer<R>> responseTransformers = null;
	/**
	 * Defaults to 0; in this class it is only stored and returned by the two accessors below.
	 */
	protected int physicalInterfaceID = 0;

	static {
		// Registers the name TestContext.createListener() as the factory method associated with
		// Listener.
		setCreatingFactoryMethod(Listener.class,
		                TestContext.class.getSimpleName() + ".createListener()");
	}

	/**
	 * Reads the section "Listener/" plus the concrete class's simple name, then loads command
	 * transformers before response transformers. It calls getConfiguration() and
	 * getTestContext().getCurrentTest() during construction, so both must be usable at that point.
	 */
	protected Listener() {
		final ConfigSection listenerClassConfig =
		                getConfiguration().getSection(
		                                Listener.class.getSimpleName() + '/'
		                                                + ClassUtil.getSimpleClassName(getClass()));

		addConfiguredCommandTransformers(listenerClassConfig);
		addConfiguredResponseTransformers(listenerClassConfig);
	}

	@Final
	@NotLogged
	public int getPhysicalInterfaceID() {
		return physicalInterfaceID;
	}

	@Final
	@NotLogged
	public void setPhysicalInterfaceID(int physicalInterfaceID) {
		this.physicalInterfaceID = physicalInterfaceID;
	}

	@SuppressWarnings("unchecked")
	@NotLogged
	@Override
	public synchronized Listener<C, R> clone() throws CloneNotSupportedException {
		// super.clone() copies only the list references, so both lists are replaced below;
		// otherwise clone and original would edit the same chains.
		final Listener<C, R> clone = (Listener<C, R>) super.clone();

		if (commandTransformers != null) {
			clone.commandTransformers = new CopyOnWriteArrayList<>();
			// Snapshot into a plain list and replace each element in place with its own clone(),
			// keeping the order. A single addAll then copies the copy-on-write array once instead
			// of once per element.
			final ArrayList<Transformer<C>> origList = new ArrayList<>(commandTransformers);

			for (int i = 0; i < origList.size(); i++) {
				origList.set(i, origList.get(i).clone());
			}

			clone.commandTransformers.addAll(origList);
		}

		if (responseTransformers != null) {
			clone.responseTransformers = new CopyOnWriteArrayList<>();
			final ArrayList<Transformer<R>> origList = new ArrayList<>(responseTransformers);

			for (int i = 0; i < origList.size(); i++) {
				origList.set(i, origList.get(i).clone());
			}

			clone.responseTransformers.addAll(origList);
		}

		return clone;
	}

	@Final
	@NotLogged
	public synchronized void addCommandTransformer(final Transformer<C> transformer) {
		// getClass() throws NullPointerException on a null transformer, so null never enters the
		// chain.
		transformer.getClass();

		if (commandTransformers == null) {
			commandTransformers = new CopyOnWriteArrayList<>();
		}

		// Appends, so command transformers run in the order they were added; duplicates are
		// allowed.
		commandTransformers.add(transformer);
	}

	@Final
	@NotLogged
	public synchronized void removeCommandTransformer(final Transformer<C> transformer) {
		if (commandTransformers != null) {
			// Removes only the first element equal to the argument; absent elements and a missing
			// chain are ignored.
			commandTransformers.remove(transformer);
		}
	}

	@Final
	@NotLogged
	public synchronized void removeCommandTransformers(final Class<? extends Transformer<C>> type) {
		if (commandTransformers != null) {
			// The loop walks a snapshot of the copy-on-write list, so removing inside it is
			// allowed. A null type removes every command transformer; otherwise each instance of
			// type or a subtype goes.
			for (final Transformer<C> transformer : commandTransformers) {
				if (type == null || type.isAssignableFrom(transformer.getClass())) {
					commandTransformers.remove(transformer);
				}
			}
		}
	}

	/**
	 * Inserts just before the first transformer whose class is type or a subtype. A null type
	 * inserts at index 0, and with no match the loop ends at i = n and the transformer is
	 * appended. Example: [A, B, C] with type matching B gives [A, X, B, C].
	 */
	@Final
	@NotLogged
	public synchronized void insertCommandTransformerBefore(final Transformer<C> transformer,
	                                                        final Class<? extends Transformer<C>> type) {
		transformer.getClass();

		if (commandTransformers == null) {
			// With no chain yet, position is meaningless, so the plain append creates the list.
			addCommandTransformer(transformer);
		}
		else {
			final int n = commandTransformers.size();
			int i = 0;

			if (type != null) {
				for (; i < n && !type.isAssignableFrom(commandTransformers.get(i).getClass()); i++) {
					// do nothing
				}
			}

			commandTransformers.add(i, transformer);
		}
	}

	/**
	 * Inserts right after the first match of type. With no match i reaches n, and Math.min(i + 1,
	 * n) keeps the index in range, so the transformer is appended; e.g. [A, B] inserts at min(3,
	 * 2) = 2. A null type or missing chain appends too.
	 */
	@Final
	@NotLogged
	public synchronized void insertCommandTransformerAfter(final Transformer<C> transformer,
	                                                       final Class<? extends Transformer<C>> type) {
		transformer.getClass();

		if (commandTransformers != null && type != null) {
			final int n = commandTransformers.size();
			int i = 0;

			for (; i < n && !type.isAssignableFrom(commandTransformers.get(i).getClass()); i++) {
				// do nothing
			}

			commandTransformers.add(Math.min(i + 1, n), transformer);
		}
		else {
			addCommandTransformer(transformer);
		}
	}

	@Final
	@NotLogged
	public synchronized Iterator<Transformer<C>> commandTransformers() {
		// The returned iterator reflects the chain at call time and does not support remove();
		// with no chain an empty iterator is returned, never null.
		return (commandTransformers != null)
		                ? commandTransformers.iterator()
		                : new ArrayList<Transformer<C>>(0).iterator();
	}

	@SuppressWarnings("unchecked")
	@Final
	@NotLogged
	public synchronized <T extends Transformer<C>> T getCommandTransformer(final Class<T> transformerType) {
		// Returns the first transformer, in chain order, that is an instance of transformerType,
		// or null if none is.
		if (commandTransformers != null) {
			for (final Transformer<C> transformer : commandTransformers) {
				if (transformerType.isAssignableFrom(transformer.getClass())) {
					return transformerType.cast(transformer);
				}
			}
		}
		return null;
	}

	/**
	 * The listener section may name the transformer section under key CommandTransformers; the
	 * default is "Listener/<simple class name>/CommandTransformers". Each entry the section yields
	 * is taken as a class name, and each failure caught below is logged and that entry skipped.
	 */
	private final void addConfiguredCommandTransformers(final ConfigSection listenerClassConfig) {
		final ConfigSection commandTransformersConfig =
		                getConfiguration().getSection(
		                                listenerClassConfig.getValue("CommandTransformers",
		                                                Listener.class.getSimpleName() + '/'
		                                                                + ClassUtil.getSimpleClassName(getClass())
		                                                                + "/CommandTransformers"));

		final ClassLoader commandTransformersClassLoader =
		                (ClassLoader) Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER,
		                                commandTransformersConfig);

		// Fallback loader, used when the transformer section's own loader cannot find the class.
		final ClassLoader origClassLoader =
		                (ClassLoader) Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER,
		                                getTestContext().getCurrentTest().getOrigin());

		for (final String transformerClassName : commandTransformersConfig) {
			@SuppressWarnings("rawtypes")
			Class<? extends Transformer> transformerClass = null;

			// Entries starting with "." are skipped without being loaded.
			if (!transformerClassName.startsWith(".")) {
				try {
					// Passing true initializes the class on load; asSubclass throws
					// ClassCastException, handled below, when it does not implement Transformer.
					try {
						transformerClass =
						                Class.forName(transformerClassName, true,
						                                commandTransformersClassLoader).asSubclass(Transformer.class);
					}
					catch (final ClassNotFoundException originRuntimeExc) {
						// If this lookup fails as well, its ClassNotFoundException reaches the
						// outer handler.
						transformerClass =
						                Class.forName(transformerClassName, true,
						                                origClassLoader).asSubclass(Transformer.class);
					}

					// A non-public class is only reported; instantiation is still attempted.
					if (!Modifier.isPublic(transformerClass.getModifiers())) {
						logError("command transformer class " + transformerClassName + " is not public"
						                + " (in " + commandTransformersConfig + ')');
					}

					// getConstructor() finds only a public no-argument constructor, otherwise
					// NoSuchMethodException.
					@SuppressWarnings("unchecked")
					final Transformer<C> newTransformer =
					                (Transformer<C>) transformerClass.getConstructor().newInstance();

					addCommandTransformer(newTransformer);
				}
				catch (final ClassNotFoundException internalRuntimeExc) {
					logError("command transformer class not found: " + transformerClassName
					                + " (neither in TRex framework nor in the .classpath of " + commandTransformersConfig
					                + ')', internalRuntimeExc);
				}
				catch (final ClassCastException internalRuntimeExc) {
					logError("command transformer class " + transformerClassName
					                + " does not implement interface " + Transformer.class.getName()
					                + " (in " + commandTransformersConfig + ')', internalRuntimeExc);
				}
				catch (final NoSuchMethodException internalRuntimeExc) {
					logError("command transformer class " + transformerClassName
					                + " has no public default constructor " + transformerClass.getSimpleName() + "()"
					                + " (in " + commandTransformersConfig + ')', internalRuntimeExc);
				}
				catch (final InstantiationException internalRuntimeExc) {
					logError("command transformer class " + transformerClassName
					                + " is abstract"
					                + " (in " + commandTransformersConfig + ')', internalRuntimeExc);
				}
				catch (final IllegalAccessException internalRuntimeExc) {
					logError("command transformer class " + transformerClassName
					                + " has no public default constructor " + transformerClass.getSimpleName() + "()"
					                + " (in " + commandTransformersConfig + ')', internalRuntimeExc);
				}
				catch (final InvocationTargetException runtimeExc) {
					// Logs the constructor's own exception rather than the reflective wrapper.
					logError("failed to create command transformer " + transformerClassName
					                + " (in " + commandTransformersConfig + ')', runtimeExc.getCause());
				}
			}
		}
	}

	/**
	 * Unlike the command side this prepends at index 0, so configured response transformers end up
	 * in reverse of the order their section yields them.
	 */
	@Final
	@NotLogged
	public synchronized void addResponseTransformer(final Transformer<R> transformer) {
		transformer.getClass();

		if (responseTransformers == null) {
			responseTransformers = new CopyOnWriteArrayList<>();
		}

		responseTransformers.add(0, transformer);
	}

	@Final
	@NotLogged
	public synchronized void removeResponseTransformer(final Transformer<R> transformer) {
		if (responseTransformers != null) {
			responseTransformers.remove(transformer);
		}
	}

	@Final
	@NotLogged
	public synchronized void removeResponseTransformers(final Class<? extends Transformer<R>> type) {
		if (responseTransformers != null) {
			// Same snapshot removal as for commands; a null type clears the chain.
			for (final Transformer<R> transformer : responseTransformers) {
				if (type == null || type.isAssignableFrom(transformer.getClass())) {
					responseTransformers.remove(transformer);
				}
			}
		}
	}

	/**
	 * Inserts before the first match of type, or appends when nothing matches. A null type or
	 * missing chain instead goes through addResponseTransformer, which puts the transformer at the
	 * front.
	 */
	@Final
	@NotLogged
	public synchronized void insertResponseTransformerBefore(final Transformer<R> transformer,
	                                                         final Class<? extends Transformer<R>> type) {
		transformer.getClass();

		if (responseTransformers != null && type != null) {
			final int n = responseTransformers.size();
			int i = 0;

			for (; i < n && !type.isAssignableFrom(responseTransformers.get(i).getClass()); i++) {
				// do nothing
			}

			responseTransformers.add(i, transformer);
		}
		else {
			addResponseTransformer(transformer);
		}
	}

	/**
	 * Inserts after the first match of type. A null type sets i = n, which like a failed search
	 * yields index min(n + 1, n) = n, an append. Example: [A, B, C] with type matching A gives [A,
	 * X, B, C].
	 */
	@Final
	@NotLogged
	public synchronized void insertResponseTransformerAfter(final Transformer<R> transformer,
	                                                        final Class<? extends Transformer<R>> type) {
		transformer.getClass();

		if (responseTransformers == null) {
			addResponseTransformer(transformer);
		}
		else {
			final int n = responseTransformers.size();
			int i = 0;

			if (type != null) {
				for (; i < n && !type.isAssignableFrom(responseTransformers.get(i).getClass()); i++) {
					// do nothing
				}
			}
			else {
				i = n;
			}

			responseTransformers.add(Math.min(i + 1, n), transformer);
		}
	}

	@Final
	@NotLogged
	public synchronized Iterator<Transformer<R>> responseTransformers() {
		return (responseTransformers != null)
		                ? responseTransformers.iterator()
		                : new ArrayList<Transformer<R>>(0).iterator();
	}

	@SuppressWarnings("unchecked")
	@Final
	@NotLogged
	public synchronized <T extends Transformer<R>> T getResponseTransformer(final Class<T> transformerType) {
		if (responseTransformers != null) {
			for (final Transformer<R> transformer : responseTransformers) {
				if (transformerType.isAssignableFrom(transformer.getClass())) {
					return transformerType.cast(transformer);
				}
			}
		}
		return null;
	}

	/**
	 * Same loading as for commands, with key ResponseTransformers and default section
	 * "Listener/<simple class name>/ResponseTransformers".
	 */
	private final void addConfiguredResponseTransformers(final ConfigSection listenerClassConfig) {
		final ConfigSection responseTransformersConfig =
		                getConfiguration().getSection(
		                                listenerClassConfig.getValue("ResponseTransformers",
		                                                Listener.class.getSimpleName() + '/'
		                                                                + ClassUtil.getSimpleClassName(getClass())
		                                                                + "/ResponseTransformers"));

		final ClassLoader responseTransformersClassLoader =
		                (ClassLoader) Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER,
		                                responseTransformersConfig);

		final ClassLoader origClassLoader =
		                (ClassLoader) Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER,
		                                getTestContext().getCurrentTest().getOrigin());

		for (final String transformerClassName : responseTransformersConfig) {
			@SuppressWarnings("rawtypes")
			Class<? extends Transformer> transformerClass = null;

			if (!transformerClassName.startsWith(".")) {
				try {
					try {
						transformerClass =
						                Class.forName(transformerClassName, true,
						                                responseTransformersClassLoader).asSubclass(Transformer.class);
					}
					catch (final ClassNotFoundException originRuntimeExc) {
						transformerClass =
						                Class.forName(transformerClassName, true,
						                                origClassLoader).asSubclass(Transformer.class);
					}

					if (!Modifier.isPublic(transformerClass.getModifiers())) {
						logError("response transformer class " + transformerClassName + " is not public"
						                + " (in " + responseTransformersConfig + ')');
					}

					@SuppressWarnings("unchecked")
					final Transformer<R> newTransformer =
					                (Transformer<R>) transformerClass.getConstructor().newInstance();

					addResponseTransformer(newTransformer);
				}
				catch (final ClassNotFoundException internalRuntimeExc) {
					logError("response transformer class not found: " + transformerClassName
					                + " (neither in TRex framework nor in the .classpath of " + responseTransformersConfig
					                + ')', internalRuntimeExc);
				}
				catch (final ClassCastException internalRuntimeExc) {
					logError("response transformer class " + transformerClassName
					                + " does not implement interface " + Transformer.class.getName()
					                + " (in " + responseTransformersConfig + ')', internalRuntimeExc);
				}
				catch (final NoSuchMethodException internalRuntimeExc) {
					logError("response transformer class " + transformerClassName
					                + " has no public default constructor " + transformerClass.getSimpleName() + "()"
					                + " (in " + responseTransformersConfig + ')', internalRuntimeExc);
				}
				catch (final InstantiationException internalRuntimeExc) {
					logError("response transformer class " + transformerClassName
					                + " is abstract"
					                + " (in " + responseTransformersConfig + ')', internalRuntimeExc);
				}
				catch (final IllegalAccessException internalRuntimeExc) {
					logError("response transformer class " + transformerClassName
					                + " has no public default constructor " + transformerClass.getSimpleName() + "()"
					                + " (in " + responseTransformersConfig + ')', internalRuntimeExc);
				}
				catch (final InvocationTargetException runtimeExc) {
					logError("failed to create response transformer " + transformerClassName
					                + " (in " + responseTransformersConfig + ')', runtimeExc.getCause());
				}
			}
		}
	}

	/**
	 * Holding the listener lock for the whole exchange serializes calls and keeps the synchronized
	 * mutators from editing a chain mid-exchange. Each transformer call, result or
	 * RuntimeException or Error is logged, and the throwable is rethrown unchanged, ending the
	 * exchange.
	 */
	@Final
	public synchronized R receiveRaw(C command) {
		if (commandTransformers != null) {
			for (final Transformer<C> decorator : commandTransformers) {
				// Once a transformer returns null, the remaining command transformers are skipped.
				if (command != null) {
					LogUtil.logInvoke(decorator, "transform", command);

					try {
						command = decorator.transform(command);

						LogUtil.logInvocationResult(decorator, "transform", command);
					}
					catch (final RuntimeException runtimeExc) {
						LogUtil.logInvocationCaught(decorator, "transform", runtimeExc);
						throw runtimeExc;
					}
					catch (final Error error) {
						LogUtil.logInvocationCaught(decorator, "transform", error);
						throw error;
					}
				}
			}
		}

		// Called even when the command became null in the chain.
		R response = receive(command);

		if (responseTransformers != null) {
			for (final Transformer<R> decorator : responseTransformers) {
				// A null response, from receive() or a transformer, skips the remaining response
				// transformers and is returned as is.
				if (response != null) {
					LogUtil.logInvoke(decorator, "transform", response);

					try {
						final R newResponse = decorator.transform(response);

						LogUtil.logInvocationResult(decorator, "transform", newResponse);

						response = newResponse;
					}
					catch (final RuntimeException runtimeExc) {
						LogUtil.logInvocationCaught(decorator, "transform", runtimeExc);
						throw runtimeExc;
					}
					catch (final Error error) {
						LogUtil.logInvocationCaught(decorator, "transform", error);
						throw error;
					}
				}
			}
		}

		return response;
	}

	/**
	 * Gets the command after the command chain; its result then passes through the response chain.
	 */
	protected abstract R receive(final C command);

	@Final
	protected void logError(final String message) {
		LogUtil.logError(message);
	}

	/**
	 * Public, unlike the other helpers; every helper forwards to LogUtil.
	 */
	@Final
	public void logError(final String message,
	                     final Throwable mostSignificantCause) {
		LogUtil.logError(message, mostSignificantCause);
	}

	@Final
	protected void logWarning(final String message) {
		LogUtil.logWarning(message);
	}

	@Final
	protected void logInfo(final String message) {
		LogUtil.logInfo(message);
	}

	@Final
	protected void logDebug(final String message) {
		LogUtil.logDebug(message);
	}
}
