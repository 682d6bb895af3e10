package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.offcard.trex.core.internal.InterruptedError;
import com.melnerio.offcard.trex.core.logging.LogUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The IFDSIMInvoker offers methods to call methods and constructors reflectively in a separate
 * worker thread ("IFDSIM Invoker") and to wait for their result with a timeout. Only one call is
 * processed at a time. The communication between the calling thread and the worker thread is
 * done by the {@link InvocationData} and {@link InvocationResult} classes.
 */
public class IFDSIMInvoker {
	
	/** The default timeout for a method call (5 minutes). */
	public static final int DEFAULT_TIMEOUT = 300000;
	
	/** The actual timeout set by the application. */
	public static int timeout = DEFAULT_TIMEOUT;
	
	/** The worker thread instance. */
	private static final Invoker INVOKER = new Invoker();

	/** Amount of method or constructor calls in progress. */
	private static AtomicInteger active = new AtomicInteger();
	
	// default constructor
	// ==================================================================================
	/** Hidden constructor. */
	private IFDSIMInvoker() {
		// Throws so that even a reflective call cannot create an instance.
		throw new UnsupportedOperationException();
	}

	// <O> O invoke (...)
	// ==================================================================================
	/**
	 * Calls an instance or static method in the worker thread.
	 * 
	 * @param target The instance to be called ({@code null} for a new instance) or the class (static call).
	 * @param returnType The return type of the method.
	 * @param method The name of the method.
	 * @param args The varargs parameter that references the arguments of the method call.
	 * @return The result of the method call. {@code null} if no return type is given.
	 * @throws InterruptedError if the call timed out.
	 * @throws InvocationException if the worker thread died or the call threw a checked exception.
	 */
	@SuppressWarnings("unchecked")
	public static <O> O invoke(Object target, Class<O> returnType, String method, Object... args) {
		InvocationData request = new InvocationData(target, returnType, method, args);
		
		// allow only one thread to call this thread
		int to = timeout;
		// Spin lock on the active counter: getAndIncrement claims the slot only when it returns 0;
		// otherwise the increment is undone and the thread backs off. Sleeps grow 150, 200, ... up
		// to 1000 ms, about 10.35 s over the first 18 rounds, and each sleep is charged against
		// the timeout. Once to reaches 0, short-circuit evaluation skips the increment, so the
		// throw below holds no slot.
		for (int ms = 100; to > 0 && active.getAndIncrement() > 0; ) {
			active.decrementAndGet();
			// An interrupt ends the wait at once: to becomes negative and the call fails with
			// InterruptedError.
			try { Thread.sleep(ms += ms < 1000 ? 50 : 0); } catch (InterruptedException e) { to = 0; }
			to -= ms;
		}
		
		// check if timed out
		if (to <= 0) throw new InterruptedError();
		
		// check if worker thread lost its worker
		InvocationData inv = INVOKER.data;
		// The worker clears data only after a call finishes, and only one caller runs at a time. A
		// leftover request therefore means an earlier call timed out and the worker is still
		// inside it. The slot is released before throwing.
		if (inv != null) {
			String msg = "Worker thread for IFDSIM seems to have died after calling: " + (inv.method == null ? "(create)" : inv.method);
			INVOKER.interrupt();
			active.decrementAndGet();
			throw new InvocationException(msg, null);
		}
				
		// fire off invocation request
		synchronized (INVOKER) {
			INVOKER.data = request;
			INVOKER.result = null;
			INVOKER.actualCall = null;
			INVOKER.notify();
		}
		
		// wait for result
		to = timeout;
		InvocationResult res;
		int ms = 10;
		// The caller polls the volatile result instead of waiting on the monitor. Sleeps start at
		// 20 ms and grow by 10 ms up to 1000 ms. An interrupt here is ignored, and only its sleep
		// time is charged.
		while ((res = INVOKER.result) == null && to > 0) {
			try { 
				ms += ms < 1000 ? 10 : 0;
				// timeout - to is the time charged since the request was sent. For example,
				// timeout 300000 and to 289000 give 11000, so the pending call is logged. Each
				// description is logged once because actualCall is cleared.
				if (timeout - to >= 10000 && INVOKER.actualCall != null) {
					LogUtil.logInfo("Waiting for IFDSIM (timeout=" + timeout/1000 + "s): " + INVOKER.actualCall); 
					INVOKER.actualCall = null;
				}
				Thread.sleep(ms);
			}
			catch (InterruptedException e) {}
			to -= ms;
		}
		if (res == null) {
			if (INVOKER.actualCall != null) {
				LogUtil.logInfo("Failed: " + INVOKER.actualCall);
				INVOKER.actualCall = null;
			}
			// On timeout the worker is interrupted but data stays set. If the worker has still not
			// finished by the next call, that call reports it as dead.
			INVOKER.interrupt();
		}
		// The slot is released before any result or exception is handed back, on every path after
		// it was claimed.
		active.decrementAndGet();
		
		// return result
		if (res == null) throw new InterruptedError();
		// A fatal error carries no result or exception, so with assertions disabled it is thrown
		// as an InvocationException.
		if (res.fatalError != null) assert (false) : "IFDSIM API invocation failed: " + res.fatalError;
		if (res.fatalError != null) throw new InvocationException("IFDSIM API invocation failed: " + res.fatalError, null);
		if (res.runtimeException != null) throw res.runtimeException;
		if (res.nonRuntimeException != null) {
			// Errors from the call are rethrown as they are; only checked exceptions are wrapped.
			if (res.nonRuntimeException instanceof Error) throw (Error)res.nonRuntimeException;
			StringBuilder msg = new StringBuilder();
			// The message names the call, e.g. "Foo.bar() caused IOException", or "new Foo()
			// caused IOException" when a constructor threw.
			if (target instanceof Class<?>) msg.append(((Class<?>)target).getSimpleName()).append('.').append(method);
			else if (target != null) msg.append(target.getClass().getSimpleName()).append('.').append(method);
			else msg.append("new ").append(returnType.getSimpleName());
			msg.append("() caused ").append(res.nonRuntimeException.getClass().getSimpleName());
			throw new InvocationException(msg.toString(), res.nonRuntimeException);
		}
		// Class.cast fails on a boxed value when returnType is a primitive class such as
		// int.class, so methods returning primitives need the wrapper class here. A null
		// returnType discards any result.
		return returnType != null ? returnType.cast(res.result) : null;
	}

	// public static <O> O create (Class<O> clazz, Object... args)
	// ==================================================================================
	/**
	 * Creates an instance of the given class in the worker thread.
	 * 
	 * @param returnType The class instance to be created.
	 * @param args The variable arguments of the constructor call.
	 * @return The create instance of the specified class. Never {@code null}.
	 * @throws InterruptedError if the call timed out.
	 * @throws InvocationException if the worker thread died or the call threw a checked exception.
	 */
	public static <O> O create(Class<O> returnType, Object... args) {

		// allow only one thread to call this thread
		int to = timeout;
		for (int ms = 100; to > 0 && active.getAndIncrement() > 0; ) {
			active.decrementAndGet();
			try { Thread.sleep(ms += ms < 1000 ? 50 : 0); } catch (InterruptedException e) { to = 0; }
			to -= ms;
		}
		
		// check if timed out
		if (to <= 0) throw new InterruptedError();
		
		// check if worker thread lost its worker
		InvocationData inv = INVOKER.data;
		if (inv != null) {
			String msg = "Worker thread for IFDSIM seems to have died after calling: " + (inv.method == null ? "(create)" : inv.method);
			INVOKER.interrupt();
			active.decrementAndGet();
			throw new InvocationException(msg, null);
		}
				
		// fire off invocation request
		synchronized (INVOKER) {
			INVOKER.data = new InvocationData(null, returnType, null, args);
			INVOKER.result = null;
			INVOKER.actualCall = null;
			INVOKER.notify();
		}
		
		// wait for result
		to = timeout;
		InvocationResult res;
		int ms = 10;
		while ((res = INVOKER.result) == null && to > 0) {
			try {
				ms += ms < 1000 ? 10 : 0;
				if (timeout - to >= 10000 && INVOKER.actualCall != null) {
					LogUtil.logInfo("Waiting for IFDSIM (timeout=" + timeout/1000 + "s): " + INVOKER.actualCall); 
					INVOKER.actualCall = null;
				}
				Thread.sleep(ms);
			}
			catch (InterruptedException e) {}
			to -= ms;
		}
		if (res == null) {
			if (INVOKER.actualCall != null) {
				LogUtil.logInfo("Failed: " + INVOKER.actualCall);
				INVOKER.actualCall = null;
			}
			INVOKER.interrupt();
		}
		active.decrementAndGet();
		
		// return result
		if (res == null) throw new InterruptedError();
		if (res.fatalError != null) assert (false) : "IFDSIM API invocation failed: " + res.fatalError;
		if (res.fatalError != null) throw new InvocationException("IFDSIM API invocation failed: " + res.fatalError, null);
		if (res.runtimeException != null) throw res.runtimeException;
		if (res.nonRuntimeException != null) {
			if (res.nonRuntimeException instanceof Error) throw (Error)res.nonRuntimeException;
			throw new InvocationException("new " + returnType.getSimpleName() + "() caused " + res.nonRuntimeException.getClass().getSimpleName(), res.nonRuntimeException);
		}
		return returnType.cast(res.result);
	}	

	// class InvocationResult
	// ==================================================================================
	/** 
	 * Represents the result returned by a worker thread invocation.
	 */
	static class InvocationResult {
		
		// Properties
		// ------------------------------------------------------------------------------
		
		/** The object returned by the method. */
		final Object result;
		
		/** The {@link RuntimeException} thrown by the method. */
		final RuntimeException runtimeException;
		
		/** The {@link Exception} thrown by the method. */
		final Throwable nonRuntimeException;

		/** A fatal error occurred during method invocation. */
		final String fatalError;
		
		// Constructor
		// ------------------------------------------------------------------------------

		/**
		 * Creates the {@link InvocationResult}.
		 * @param result The result object.
		 * @param runtimeException The runtime exception that occurred.
		 * @param nonRuntimeException The non-runtime exception that occurred.
		 * @param fatalError The fatal error string that occurred.
		 */
		InvocationResult(Object result, RuntimeException runtimeException, Throwable nonRuntimeException, String fatalError) {
			this.result = result;
			this.runtimeException = runtimeException;
			this.nonRuntimeException = nonRuntimeException;
			this.fatalError = fatalError;
		}
		
	} // class InvocationResult

	// class InvocationData
	// ==================================================================================
	/** 
	 * Represents the data used to invoke a method call in the worker thread.
	 */
	static class InvocationData {
		
		// Properties
		// ------------------------------------------------------------------------------
		
		/** The instance to invoke the method on. If {@code null}, a new instance is created. */
		final Object target;

		/** The return type. */
		final Class<?> returnType;
		
		/** The method to be called. */
		final String method;
		
		/** The invocation parameters. */
		final Object[] args;
		
		// Constructor
		// ------------------------------------------------------------------------------
		
		/**
		 * Creates an {@link InvocationData}.
		 * 
		 * @param target The instance to call the method on. If {@code null} a new instance is created.
		 * @param returnType The return type (may be {@code null} if unknown).
		 * @param method The method to call.
		 * @param args The invocation parameters.
		 */
		@SuppressFBWarnings(value="ES_COMPARING_PARAMETER_STRING_WITH_EQ", justification="string reference comparison only used for null/null check")
		InvocationData(Object target, Class<?> returnType, String method, Object... args) {
			// target and method must both be non-null unless both are null (instance creation)
			if (target != method) {
				// Reference comparison: if both are null this is instance creation and the checks
				// are skipped. Otherwise getClass() throws NullPointerException in the calling
				// thread if either one is null.
				target.getClass();
				method.getClass();
			}
			this.target = target;
			this.returnType = returnType;
			this.method = method;
			this.args = args;
		}
		
	} // class InvocationData
	
	// class Invoker
	// ==================================================================================
	/** 
	 * This class extends the {@link Thread} class and can invoke methods in an independent worker thread.
	 */
	static class Invoker extends Thread {

		// Constants
		// ------------------------------------------------------------------------------
		
		/** Assignability of boxed argument types to primitive parameter types. */
		private static final Map<Class<?>, Map<Class<?>, Boolean>> ASSIGNABLE_MAP;
		static {
			// Outer keys are primitive parameter types and inner keys are boxed argument classes.
			// true marks a widening primitive conversion that Method.invoke and
			// Constructor.newInstance apply when unboxing. For example, an Integer fits a long
			// parameter, a Long does not fit an int one, and only Character fits char. Only
			// Boolean fits boolean.
			Map<Class<?>, Map<Class<?>, Boolean>> map = new HashMap<Class<?>, Map<Class<?>, Boolean>>();
			Map<Class<?>, Boolean> byte_map = new HashMap<Class<?>, Boolean>();
			Map<Class<?>, Boolean> short_map = new HashMap<Class<?>, Boolean>();
			Map<Class<?>, Boolean> int_map = new HashMap<Class<?>, Boolean>();
			Map<Class<?>, Boolean> long_map = new HashMap<Class<?>, Boolean>();
			Map<Class<?>, Boolean> float_map = new HashMap<Class<?>, Boolean>();
			Map<Class<?>, Boolean> double_map = new HashMap<Class<?>, Boolean>();
			Map<Class<?>, Boolean> char_map = new HashMap<Class<?>, Boolean>();
			byte_map.put(Byte.class, true);
			byte_map.put(Short.class, false);
			byte_map.put(Integer.class, false);
			byte_map.put(Long.class, false);
			byte_map.put(Float.class, false);
			byte_map.put(Double.class, false);
			byte_map.put(Character.class, false);
			map.put(Byte.TYPE, Collections.unmodifiableMap(byte_map));
			short_map.put(Byte.class, true);
			short_map.put(Short.class, true);
			short_map.put(Integer.class, false);
			short_map.put(Long.class, false);
			short_map.put(Float.class, false);
			short_map.put(Double.class, false);
			short_map.put(Character.class, false);
			map.put(Short.TYPE, Collections.unmodifiableMap(short_map));
			int_map.put(Byte.class, true);
			int_map.put(Short.class, true);
			int_map.put(Integer.class, true);
			int_map.put(Long.class, false);
			int_map.put(Float.class, false);
			int_map.put(Double.class, false);
			int_map.put(Character.class, true); // actually the character is cast to Integer
			map.put(Integer.TYPE, Collections.unmodifiableMap(int_map));
			long_map.put(Byte.class, true);
			long_map.put(Short.class, true);
			long_map.put(Integer.class, true);
			long_map.put(Long.class, true);
			long_map.put(Float.class, false);
			long_map.put(Double.class, false);
			long_map.put(Character.class, true); // actually the character is cast to Long
			map.put(Long.TYPE, Collections.unmodifiableMap(long_map));
			float_map.put(Byte.class, true);
			float_map.put(Short.class, true);
			float_map.put(Integer.class, true);
			float_map.put(Long.class, true);
			float_map.put(Float.class, true);
			float_map.put(Double.class, false);
			float_map.put(Character.class, true); // actually the character is cast to Float
			map.put(Float.TYPE, Collections.unmodifiableMap(float_map));
			double_map.put(Byte.class, true);
			double_map.put(Short.class, true);
			double_map.put(Integer.class, true);
			double_map.put(Long.class, true);
			double_map.put(Float.class, true);
			double_map.put(Double.class, true);
			double_map.put(Character.class, true); // actually the character is cast to Double
			map.put(Double.TYPE, Collections.unmodifiableMap(double_map));
			char_map.put(Byte.class, false);
			char_map.put(Short.class, false);
			char_map.put(Integer.class, false);
			char_map.put(Long.class, false);
			char_map.put(Float.class, false);
			char_map.put(Double.class, false);
			char_map.put(Character.class, true);
			map.put(Character.TYPE, Collections.unmodifiableMap(char_map));
			Map<Class<?>, Boolean> boolean_map = new HashMap<Class<?>, Boolean>();
			boolean_map.put(Boolean.class, true);
			map.put(Boolean.TYPE, Collections.unmodifiableMap(boolean_map));
			ASSIGNABLE_MAP = Collections.unmodifiableMap(map);
		}
		
		// Invoker data
		// ------------------------------------------------------------------------------
		
		/** 
		 * The {@link InvocationData} instance of the next method call.
		 * This is {@code null} if the call is finished and the result is set accordingly.
		 */
		volatile InvocationData data = null;

		/** 
		 * The {@link InvocationResult} of the last method call or {@code null}, if a new method call has begun. 
		 */
		volatile InvocationResult result = null;
		
		/** Description of the method call currently in progress. */
		volatile String actualCall = null;
		
		// Caches with hashed Method class instances for performance
		// ------------------------------------------------------------------------------
		
		/** The static method cache. */
		private Map<Class<?>, Map<String, List<Method>>> staticMethods = new HashMap<Class<?>, Map<String, List<Method>>>();
		
		/** The instance method cache. */
		private Map<Class<?>, Map<String, List<Method>>> instanceMethods = new HashMap<Class<?>, Map<String, List<Method>>>();
		
		/** Creates an {@link Invoker} instance and immediately starts its thread. */
		Invoker() {
			// Daemon, so a call stuck in the worker does not keep the JVM alive.
			this.setDaemon(true);
			this.setName("IFDSIM Invoker");
			// The thread starts during static initialization of IFDSIMInvoker. This class's field
			// initializers, including the caches, have already run when the constructor body
			// reaches start().
			start();
		}

		/** The {@link Invoker} instance waits for new method calls and immediately executes them. */
		@Override
		public synchronized void run() {
			// An interrupt only ends the current wait or an interruptible call.
			// InterruptedException is swallowed and the loop continues, so the worker thread never
			// ends. An interrupt flag left set after an uninterruptible call is consumed by the
			// next wait.
			while (true) {
				try {
					
					// wait for the method data
					wait(1000);

					// invoke method as soon as set; or just wait
					if (data != null) {
						// The result is published before data is cleared. Callers poll result,
						// while a non-null data at the start of a later call marks a request that
						// was never finished.
						result = invoke();
						data = null;
						notify();
					}
				}
				catch (InterruptedException e) {
					
					// we have been interrupted
				}
			}
		}

		/**
		 * Invokes the selected method.
		 * @return The invocation result.
		 */
		private InvocationResult invoke() {
			InvocationResult res;
			try {
				// Every throwable from lookup or invocation is turned into a result. The worker
				// loop therefore never ends on an exception, and the waiting caller always gets a
				// non-null result.
				if (data.target == null) res = createInstance();
				else if (data.target instanceof Class<?>) res = invokeStatic();
				else res = invokeInstance();
			} 
			catch (RuntimeException e) { res = new InvocationResult(null, e, null, null); }
			catch (Throwable e) { res = new InvocationResult(null, null, e, null); }
			return res;
		}
		
		/**
		 * Creates an instance of the selected class.
		 * @return The invocation result.
		 */
		private InvocationResult createInstance() {
			
			// handle null class
			if (data.returnType == null) return new InvocationResult(null, null, null, "cannot create instance of a <null> class");

			// get list of all public constructors
			List<Constructor<?>> constructors = new ArrayList<Constructor<?>>(Arrays.asList(data.returnType.getConstructors()));
			if (constructors.size() == 0) return new InvocationResult(null, null, null, "class " + data.returnType.getSimpleName() + " has no public constructor");
			
			// reduce by parameter length
			if (constructors.size() > 1) {
				for (Iterator<Constructor<?>> it = constructors.iterator(); it.hasNext(); ) {
					Constructor<?> c = it.next();
					if (c == null) break;
					if (data.args == null && c.getParameterTypes().length > 0 || c.getParameterTypes().length != data.args.length) it.remove();
				}
				if (constructors.size() == 0) return new InvocationResult(null, null, null, "class " + data.returnType.getSimpleName() + " has no constructor with " + (data.args == null ? 0 : data.args.length) + " parameters");
			}
			
			// reduce by argument types
			if (constructors.size() > 1) {
				for (Iterator<Constructor<?>> it = constructors.iterator(); it.hasNext(); ) {
					Class<?>[] types = it.next().getParameterTypes();
					boolean assignable = true;
					// A null argument fits any reference parameter but no primitive one.
					for (int i = 0; i < types.length; ++i) assignable &= isAssignable(types[i], data.args[i]);
					if (!assignable) it.remove();
				}
				if(constructors.size() == 0) {
					StringBuilder msg = new StringBuilder("class ");
					msg.append(data.returnType.getSimpleName()).append(" has no constructor ");
					msg.append(data.returnType.getSimpleName()).append('(');
					if (data.args != null) {
						if (data.args.length > 0) {
							msg.append(data.args[0] == null ? "<null>" : data.args[0].getClass().getSimpleName());
						}
						for (int i = 1; i < data.args.length; ++i) {
							msg.append(',').append(data.args[i] == null ? "<null>" : data.args[i].getClass().getSimpleName());
						}
					}
					msg.append(')');
					return new InvocationResult(null, null, null, msg.toString());
				}
			}
			
			// list must be exact
			if (constructors.size() > 1) {
				StringBuilder msg = new StringBuilder("ambiguous invocation for constructor ");
				msg.append(data.returnType.getSimpleName()).append('(');
				for (Iterator<Constructor<?>> it = constructors.iterator(); it.hasNext(); ) {
					msg.append(data.args[0] == null ? "<null>" : data.args[0].getClass().getSimpleName());
					for (int i = 1; i < data.args.length; ++i) {
						msg.append(',').append(data.args[i] == null ? "<null>" : data.args[i].getClass().getSimpleName());
					}
					msg.append("): ").append(it.next());
					while (it.hasNext()) msg.append(", ").append(it.next());
				}
				return new InvocationResult(null, null, null, msg.toString());
			}
			
			// invoke constructor
			Constructor<?> constructor = constructors.get(0);
			// The arguments array is passed as the varargs array itself. A constructor's own
			// exception arrives wrapped in InvocationTargetException and is unwrapped, so the
			// caller sees the original cause.
			try { return new InvocationResult(constructor.newInstance(data.args), null, null, null); }
			catch (IllegalAccessException e) { return new InvocationResult(null, null, null, "failed to access constructor " + constructor.getName() + "()"); }
			catch (IllegalArgumentException e) { return new InvocationResult(null, null, null, "failed to invoke constructor " + constructor.getName() + "() due to invocation parameter mismatch"); }
			catch (InstantiationException e) { return new InvocationResult(null, null, null, "failed to create an instance of abstract class " + constructor.getDeclaringClass().getSimpleName()); }
			catch (InvocationTargetException e) {
				Throwable t = e.getCause();
				if (t instanceof RuntimeException) return new InvocationResult(null, (RuntimeException)t, null, null);
				return new InvocationResult(null, null, t, null);
			}
			catch (ExceptionInInitializerError e) { return new InvocationResult(null, null, null, "failed to initialize class " + constructor.getDeclaringClass().getSimpleName());  }
		}
		
		/**
		 * Invokes the selected static method.
		 * @return The invocation result.
		 */
		private InvocationResult invokeStatic() {
			return invoke(true);
		}
		
		/**
		 * Invokes the selected instance method.
		 * @return The invocation result.
		 */
		private InvocationResult invokeInstance() {
			return invoke(false);
		}

		/**
		 * Invokes the selected static or instance method.
		 * @param isStatic Whether to invoke a static or instance method.
		 * @return The invocation result.
		 */
		private InvocationResult invoke(boolean isStatic) {
			
			// handle null class
			String type = isStatic ? "static" : "instance";
			Class<?> clazz = isStatic ? (Class<?>)data.target : data.target.getClass();
			if (clazz == null) return new InvocationResult(null, null, null, "cannot invoke " + type + " method on <null> class");
			
			// get or add a hash map for the class
			Map<Class<?>, Map<String, List<Method>>> map = isStatic ? staticMethods : instanceMethods;
			// The caches are plain HashMaps touched only from the worker thread. Instance methods
			// are keyed by the target's runtime class.
			Map<String, List<Method>> methods = map.get(clazz);
			if (methods == null) map.put(clazz, methods = new HashMap<String, List<Method>>());
			
			// handle null method
			if (data.method == null) return new InvocationResult(null, null, null, "cannot invoke " + type + " <null> method on class " + clazz.getSimpleName());

			// get or look up methods
			java.util.List<Method> matches = methods.get(data.method);
			if (matches == null) {
			
				// find all matches across all public methods
				matches = new ArrayList<Method>();
				for (Method m : clazz.getMethods()) {
					if (data.method.equals(m.getName()) && !m.isBridge() && Modifier.isPublic(m.getModifiers()) && (isStatic ? Modifier.isStatic(m.getModifiers()) : !Modifier.isStatic(m.getModifiers())) && !Modifier.isAbstract(m.getModifiers())) {
						matches.add(m);
					}
				}
				if (matches.size() == 0) return new InvocationResult(null, null, null, "class " + clazz.getSimpleName() + " has no " + type + " method " + data.method + "(...)");
				
				// store list for the future
				methods.put(data.method, Arrays.asList(matches.toArray(new Method[matches.size()])));
			}
			
			// list all matches with the same method
			else matches = new ArrayList<Method>(matches);
			
			// reduce by parameter length
			if (matches.size() > 1) {
				for (Iterator<Method> it = matches.iterator(); it.hasNext(); ) {
					Method m = it.next();
					if (m == null) break;
					if (data.args == null && m.getParameterTypes().length > 0 || m.getParameterTypes().length != data.args.length) it.remove();
				}
				if (matches.size() == 0) return new InvocationResult(null, null, null, "class " + clazz.getSimpleName() + " has no " + type + " method " + data.method + "() with " + (data.args == null ? 0 : data.args.length) + " parameters");
			}
			
			// reduce by argument types
			if (matches.size() > 1) {
				for (Iterator<Method> it = matches.iterator(); it.hasNext(); ) {
					Class<?>[] types = it.next().getParameterTypes();
					boolean assignable = true;
					for (int i = 0; i < types.length; ++i) assignable &= isAssignable(types[i], data.args[i]);
					if (!assignable) it.remove();
				}
				if(matches.size() == 0) {
					StringBuilder msg = new StringBuilder("class ");
					msg.append(clazz.getSimpleName()).append(" has no " + type + " method ");
					msg.append(data.method).append('(');
					if (data.args != null) {
						if (data.args.length > 0) {
							msg.append(data.args[0] == null ? "<null>" : data.args[0].getClass().getSimpleName());
						}
						for (int i = 1; i < data.args.length; ++i) {
							msg.append(',').append(data.args[i] == null ? "<null>" : data.args[i].getClass().getSimpleName());
						}
					}
					msg.append(')');
					return new InvocationResult(null, null, null, msg.toString());
				}
			}
			
			// reduce by return type; a primitive return type counts as its wrapper, as the result
			// arrives boxed
			if (data.returnType != null && matches.size() > 1) {
				for (Iterator<Method> it = matches.iterator(); it.hasNext(); ) {
					if (!data.returnType.isAssignableFrom(MethodType.methodType(it.next().getReturnType()).wrap().returnType())) it.remove();
				}
				if (matches.size() == 0) return new InvocationResult(null, null, null, "class " + clazz.getSimpleName() + " has no " + type + " method " + data.method + "(...) returning " + data.returnType.getSimpleName());
			}
			
			// list must be exact
			if (matches.size() > 1) {
				StringBuilder msg = new StringBuilder("ambiguous invocation for ");
				msg.append(clazz.getSimpleName()).append('.').append(data.method).append('(');
				for (Iterator<Method> it = matches.iterator(); it.hasNext(); ) {
					msg.append(data.args[0] == null ? "<null>" : data.args[0].getClass().getSimpleName());
					for (int i = 1; i < data.args.length; ++i) {
						msg.append(',').append(data.args[i] == null ? "<null>" : data.args[i].getClass().getSimpleName());
					}
					msg.append("): ").append(it.next());
					while (it.hasNext()) msg.append(", ").append(it.next());
				}
				return new InvocationResult(null, null, null, msg.toString());
			}
			
			// invoke method
			Method m = matches.get(0);
			// Description for logging. For example, static foo(1, "a") gives "foo: 1/a/", and an
			// instance call gives "foo:" followed by the target's toString, a space and "1/a/". It
			// is set before the call so the waiting caller can log it.
			StringBuilder sb = new StringBuilder(100);
			sb.append(m.getName());
			sb.append(isStatic ? ": " : ":" + data.target.toString() + " ");
			if (data.args != null) for (Object e : data.args) sb.append(String.valueOf(e) + "/");
			actualCall = sb.toString();
			try { 
				InvocationResult result = new InvocationResult(m.invoke(isStatic ? null : data.target, data.args), null, null, null);
				// Clearing sb on success makes the finally block log the description only when the
				// call threw or reflection failed.
				sb = null;
				return result;
			}
			catch (IllegalAccessException e) { return new InvocationResult(null, null, null, "failed to access " + m.getDeclaringClass().getSimpleName() + '.' + m.getName() + "()"); }
			catch (IllegalArgumentException e) { return new InvocationResult(null, null, null, "failed to invoke " + m.getDeclaringClass().getSimpleName() + '.' + m.getName() + "() due to invocation parameter mismatch"); }
			catch (InvocationTargetException e) {
				Throwable t = e.getCause();
				if (t instanceof RuntimeException) return new InvocationResult(null, (RuntimeException)t, null, null);
				return new InvocationResult(null, null, t, null);
			}
			catch (NullPointerException e) { return new InvocationResult(null, null, null, "failed to invoke instance method " + m.getDeclaringClass().getSimpleName() + '.' + m.getName() + "() as (static) class method"); }
			catch (ExceptionInInitializerError e) { return new InvocationResult(null, null, null, "failed to initialize class " + m.getDeclaringClass().getSimpleName()); }
			catch (Error e) { return new InvocationResult(null, null, null, "fatal error " + e); }
			finally {
				if (sb != null) LogUtil.logInfo("IFDSIM invocation: " + sb);
			}
		}
		
		/**
		 * Returns true, if the actual argument type is assignable to the parameter type.
		 * @param parameter The {@link Class} instance.
		 * @param argument The argument instance.
		 * @return True, if the actual argument type is assignable to the parameter type.
		 */
		private static boolean isAssignable(Class<?> parameter, Object argument) {
			Map<Class<?>, Boolean> map = ASSIGNABLE_MAP.get(parameter);
			Boolean result;
			// Order matters: null is tested first. A primitive parameter with a boxed argument is
			// decided by the table. Anything else, including argument classes missing from the
			// table, goes to isAssignableFrom.
			return argument == null ? !parameter.isPrimitive() : map != null && (result = map.get(argument.getClass())) != null ? result : parameter.isAssignableFrom(argument.getClass());
		}

	} // class Invoker
	
	
}
