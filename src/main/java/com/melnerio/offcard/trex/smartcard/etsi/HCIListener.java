package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.data.Listener;
import com.melnerio.offcard.trex.core.data.Transformer;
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
 * <i>Listener</i> implementation for HCI messages.
 * 
 * <p>The configuration section <code>HCIListener/&lt;simple class name&gt;</code> may name the sections
 * (values <code>EventTransformers</code> and <code>ProprietaryTransformers</code>) whose entries are the class names
 * of the <i>Transformers</i> to be added on construction.
 */
public abstract class HCIListener extends Listener<HCICommand, HCIResponse> {

	// fields
	private static final Method CONFIG_SECTION_GET_CLASS_LOADER = Reflector.getAccessibleMethod(ConfigSection.class, "getClassLoader");

	/**
	 * Stays null until the first transformer is added, so every reader checks for null.
	 * Copy-on-write lets receiveRaw and the returned iterators walk a snapshot while transformers
	 * are added or removed.
	 */
	private CopyOnWriteArrayList<Transformer<HCIEvent>> eventTransformers = null;
	/**
	 * Same rules as the event list, for proprietary messages.
	 */
	private CopyOnWriteArrayList<Transformer<HCIProprietary>> proprietaryTransformers = null;

	// methods

	/**
	 * Creates the listener and adds the <i>Transformers</i> configured for its class.
	 */
	protected HCIListener() {
		super();

		// The section path is "HCIListener/" plus the simple name of the concrete subclass, so
		// each subclass has its own configuration.
		ConfigSection localConfig = getConfiguration().getSection(HCIListener.class.getSimpleName() + '/' + ClassUtil.getSimpleClassName(this.getClass()));
		// This runs inside the constructor, before subclass fields are initialized. Both helpers
		// are private final, so a subclass cannot override them here. Event transformers are
		// loaded before proprietary ones.
		this.addConfiguredEventTransformers(localConfig);
		this.addConfiguredProprietaryTransformers(localConfig);
	}

	@Override
	protected abstract HCIResponse receive(HCICommand command);

	@SuppressWarnings("unchecked")
	@NotLogged
	@Override
	public synchronized HCIListener clone() throws CloneNotSupportedException {
		// super.clone copies only the list references. Without the steps below, the clone would
		// share both lists and every transformer with this listener.
		HCIListener result = (HCIListener)super.clone();
		if (this.eventTransformers != null) {
			result.eventTransformers = new CopyOnWriteArrayList<Transformer<HCIEvent>>();
			// A plain copy lets each transformer be replaced by its clone in place, keeping order.
			// The copy-on-write list is then filled with one addAll instead of copying its array
			// for each element.
			ArrayList<Transformer<HCIEvent>> clonedEventTransformers = new ArrayList<Transformer<HCIEvent>>(this.eventTransformers);
			for (int i = 0; i < clonedEventTransformers.size(); i++) {
				clonedEventTransformers.set(i, (Transformer<HCIEvent>)clonedEventTransformers.get(i).clone());
			}
			result.eventTransformers.addAll(clonedEventTransformers);
		}
		if (this.proprietaryTransformers != null) {
			result.proprietaryTransformers = new CopyOnWriteArrayList<Transformer<HCIProprietary>>();
			ArrayList<Transformer<HCIProprietary>> clonedProprietaryTransformers = new ArrayList<Transformer<HCIProprietary>>(this.proprietaryTransformers);
			for (int i = 0; i < clonedProprietaryTransformers.size(); i++) {
				clonedProprietaryTransformers.set(i, (Transformer<HCIProprietary>)clonedProprietaryTransformers.get(i).clone());
			}
			result.proprietaryTransformers.addAll(clonedProprietaryTransformers);
		}
		return result;
	}

	/**
	 * Adds a new <i>Transformer</i> to transform <i>HCIEvents</i>.
	 * Multiple <i>Transformers</i> can be added. They will be invoked successively in the order they have been added.
	 * 
	 * @param transform <i>Transformer</i>
	 * 
	 * @throws NullPointerException if transform is <code>null</code>
	 */
	@Final
	@NotLogged
	public synchronized void addEventTransformer(Transformer<HCIEvent> transform) {
		// Forces the documented NullPointerException before the list is created or changed.
		transform.getClass();
		if (this.eventTransformers == null) {
			this.eventTransformers = new CopyOnWriteArrayList<Transformer<HCIEvent>>();
		}
		this.eventTransformers.add(transform);
	}

	/**
	 * Removes an <i>Transformer</i> of <i>HCIEvents</i>.
	 * 
	 * @param transform <i>Transformer</i>
	 */
	@Final
	@NotLogged
	public synchronized void removeEventTransformer(Transformer<HCIEvent> transform) {
		if (this.eventTransformers != null) {
			this.eventTransformers.remove(transform);
		}
	}

	/**
	 * Removes <i>Transformers</i> of <i>HCIEvents</i> of all or specific types.
	 * 
	 * @param transformType <i>Transformer</i> type (<code>null</code> means all types)
	 */
	@Final
	@NotLogged
	public synchronized void removeEventTransformers(Class<? extends Transformer<HCIEvent>> transformType) {
		if (this.eventTransformers != null) {
			// The copy-on-write iterator walks a snapshot, so removing through the list while
			// iterating is allowed. Iterator.remove on it would throw
			// UnsupportedOperationException.
			for (Iterator<Transformer<HCIEvent>> i = this.eventTransformers.iterator(); i.hasNext();) {
				Transformer<HCIEvent> eventTransformer = i.next();
				// isAssignableFrom also matches subclasses of the given type.
				if ((transformType == null) || transformType.isAssignableFrom(eventTransformer.getClass())) {
					this.eventTransformers.remove(eventTransformer);
				}
			}
		}
	}

	/**
	 * Inserts an <i>Transformer</i> of <i>HCIEvents</i> before any <i>Transformer</i> of a specific type.
	 * If <code>beforeTransformType == null</code>, the <i>Transformer</i> is inserted at first position.
	 * If <code>beforeTransformType</code> is not assignable from any of the existing <i>Transformers</i> the <i>Transformer</i> is positioned after them.
	 * 
	 * @param transform <i>Transformer</i>
	 * @param beforeTransformType type of <i>Transformer</i>, the new <i>Transformer</i> is to be inserted before
	 */
	@Final
	@NotLogged
	public synchronized void insertEventTransformerBefore(Transformer<HCIEvent> transform, Class<? extends Transformer<HCIEvent>> beforeTransformType) {
		transform.getClass();

		// With no list yet, the new transformer becomes the only one, whatever the type argument.
		if (this.eventTransformers == null) {
			this.addEventTransformer(transform);
		} else {
			// Example: list [A, B, C] and the type of B give position 1, so the result is [A, new,
			// B, C]. No match gives position 3, an append. A null type gives position 0.
			int position = 0;
			int transformerCount = this.eventTransformers.size();

			if (beforeTransformType != null) {
				while ((position < transformerCount) && !beforeTransformType.isAssignableFrom(this.eventTransformers.get(position).getClass())) {
					position++;
				}
			}

			this.eventTransformers.add(position, transform);
		}
	}

	/**
	 * Inserts an <i>Transformer</i> of <i>HCIEvents</i> after any <i>Transformer</i> of a specific type.
	 * If <code>afterTransformType == null</code>, the <i>Transformer</i> is appended at last position.
	 * If <code>afterTransformType</code> is not assignable from any of the existing <i>Transformers</i> the <i>Transformer</i> is positioned after them.
	 * 
	 * @param transform <i>Transformer</i>
	 * @param afterTransformType type of <i>Transformer</i>, the new <i>Transformer</i> is to be inserted after
	 */
	@Final
	@NotLogged
	public synchronized void insertEventTransformerAfter(Transformer<HCIEvent> transform, Class<? extends Transformer<HCIEvent>> afterTransformType) {
		transform.getClass();

		// A null type appends, and so does a listener that has no transformers yet.
		if ((this.eventTransformers == null) || (afterTransformType == null)) {
			this.addEventTransformer(transform);
		} else {
			int position = 0;
			int transformerCount = this.eventTransformers.size();

			while ((position < transformerCount) && !afterTransformType.isAssignableFrom(this.eventTransformers.get(position).getClass())) {
				position++;
			}

			// Inserts after the first match only. Example: [A, B, C] after B's type finds position
			// 1 and inserts at 2, giving [A, B, new, C]. With no match, position equals the count,
			// so position + 1 would be out of range; min clamps it to an append.
			this.eventTransformers.add(Math.min(position + 1, transformerCount), transform);
		}
	}

	/**
	 * Returns an <code>Iterator</code> for all <i>Transformers</i> of <i>HCIEvents</i>.
	 * 
	 * @return <code>Iterator</code>
	 */
	@Final
	@NotLogged
	public synchronized Iterator<Transformer<HCIEvent>> eventTransformers() {
		// The returned iterator is a snapshot: it does not see later changes and does not support
		// remove.
		return (this.eventTransformers != null) ? this.eventTransformers.iterator() : new ArrayList<Transformer<HCIEvent>>(0).iterator();
	}

	/**
	 * Returns first <i>Transformer</i> of <i>HCIEvents</i> of specific type.
	 * 
	 * @param transformType <i>Transformer</i> type
	 * 
	 * @return <i>Transformer</i> (<code>null</code>, if no such <i>Transformer</i>)
	 */
	@Final
	@NotLogged
	public synchronized <T extends Transformer<HCIEvent>> T getEventTransformer(Class<T> transformType) {
		// Returns the first match in list order; later matches are ignored.
		T result = null;

		if (this.eventTransformers != null) {
			search:
			for (Transformer<HCIEvent> eventTransformer : this.eventTransformers) {
				if (transformType.isAssignableFrom(eventTransformer.getClass())) {
					result = transformType.cast(eventTransformer);
					break search;
				}
			}
		}

		return result;
	}
	
	/**
	 * A failing entry is logged and skipped, so construction goes on. Errors, such as a failing
	 * static initializer, are not caught and propagate out of the constructor.
	 */
	private final void addConfiguredEventTransformers(ConfigSection localConfig) {
		// The section name comes from the "EventTransformers" value. Without it, the default is
		// "Listener/" (not "HCIListener/") plus the simple class name plus "/EventTransformers".
		ConfigSection transformers = this.getConfiguration().getSection(localConfig.getValue(
			"EventTransformers",
			Listener.class.getSimpleName() + '/' + ClassUtil.getSimpleClassName(this.getClass()) + "/EventTransformers"
		));
		
		// The loader of the transformer section is tried first; the loader of the current test's
		// origin is the fallback below.
		ClassLoader transformersLoader = (ClassLoader)Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER, transformers);
		ClassLoader currentTestLoader = (ClassLoader)Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER, this.getTestContext().getCurrentTest().getOrigin());
        for (String className : transformers) {
        	if (className.startsWith(".")) {
        		continue; // entries starting with '.' are skipped
        	}
            // Null before the lookup so the catch blocks can refer to it. In the
            // NoSuchMethodException and IllegalAccessException handlers the lookup has already
            // succeeded, so it is set there.
            Class<? extends Transformer> transformerClass = null;
            try {
            	try {
            		// initialize=true runs static initializers here. asSubclass throws
            		// ClassCastException for a class that is not a Transformer, handled below.
            		transformerClass = Class.forName(className, true, transformersLoader).asSubclass(Transformer.class);
            	} catch (ClassNotFoundException cnfe) {
            		// fall back to the class loader of the current test's origin
                	transformerClass = Class.forName(className, true, currentTestLoader).asSubclass(Transformer.class);
            	}
            	// This is only logged; instantiation is still attempted and may then fail with
            	// IllegalAccessException.
            	if (!Modifier.isPublic(transformerClass.getModifiers())) {
            		this.logError("event transformer class " + className + " is not public (in " + transformers + ')');
            	}
                //noinspection unchecked
				this.addEventTransformer((Transformer<HCIEvent>)transformerClass.getConstructor().newInstance());
            } catch (ClassNotFoundException cnfe) {
            	// Reached only when both loaders failed, since the fallback lookup throws out of
            	// the inner catch.
            	this.logError("event transformer class not found: " + className + " (neither in TRex framework nor in the .classpath of " + transformers + ')', cnfe);
            } catch (ClassCastException cce) {
            	this.logError("event transformer class " + className + " does not implement interface " + Transformer.class.getName() + " (in " + transformers + ')', cce);
            } catch (NoSuchMethodException nsme) {
            	this.logError("event transformer class " + className + " has no public default constructor " + transformerClass.getSimpleName() + "() (in " + transformers + ')', nsme);
            } catch (InstantiationException ie) {
            	this.logError("event transformer class " + className + " is abstract (in " + transformers + ')', ie);
            } catch (IllegalAccessException iae) {
            	this.logError("event transformer class " + className + " has no public default constructor " + transformerClass.getSimpleName() + "() (in " + transformers + ')', iae);
            } catch (InvocationTargetException ite) {
            	// Logs the cause, the exception thrown by the transformer's constructor, rather
            	// than the reflective wrapper.
            	this.logError("failed to create event transformer " + className + " (in " + transformers + ')', ite.getCause());
            }
        }
	}
	
	/**
	 * Adds a new <i>Transformer</i> to transform <i>HCIProprietarys</i>.
	 * Multiple <i>Transformers</i> can be added. They will be invoked successively in the order they have been added.
	 * 
	 * @param transform <i>Transformer</i>
	 * 
	 * @throws NullPointerException if transform is <code>null</code>
	 */
	@Final
	@NotLogged
	public synchronized void addProprietaryTransformer(Transformer<HCIProprietary> transform) {
		transform.getClass();
		if (this.proprietaryTransformers == null) {
			this.proprietaryTransformers = new CopyOnWriteArrayList<Transformer<HCIProprietary>>();
		}
		this.proprietaryTransformers.add(transform);
	}

	/**
	 * Removes an <i>Transformer</i> of <i>HCIProprietarys</i>.
	 * 
	 * @param transform <i>Transformer</i>
	 */
	@Final
	@NotLogged
	public synchronized void removeProprietaryTransformer(Transformer<HCIProprietary> transform) {
		if (this.proprietaryTransformers != null) {
			this.proprietaryTransformers.remove(transform);
		}
	}

	/**
	 * Removes <i>Transformers</i> of <i>HCIProprietarys</i> of all or specific types.
	 * 
	 * @param transformType <i>Transformer</i> type (<code>null</code> means all types)
	 */
	@Final
	@NotLogged
	public synchronized void removeProprietaryTransformers(Class<? extends Transformer<HCIProprietary>> transformType) {
		if (this.proprietaryTransformers != null) {
			for (Iterator<Transformer<HCIProprietary>> i = this.proprietaryTransformers.iterator(); i.hasNext();) {
				Transformer<HCIProprietary> proprietaryTransformer = i.next();
				if ((transformType == null) || transformType.isAssignableFrom(proprietaryTransformer.getClass())) {
					this.proprietaryTransformers.remove(proprietaryTransformer);
				}
			}
		}
	}

	/**
	 * Inserts an <i>Transformer</i> of <i>HCIProprietarys</i> before any <i>Transformer</i> of a specific type.
	 * If <code>beforeTransformType == null</code>, the <i>Transformer</i> is inserted at first position.
	 * If <code>beforeTransformType</code> is not assignable from any of the existing <i>Transformers</i> the <i>Transformer</i> is positioned after them.
	 * 
	 * @param transform <i>Transformer</i>
	 * @param beforeTransformType type of <i>Transformer</i>, the new <i>Transformer</i> is to be inserted before
	 */
	@Final
	@NotLogged
	public synchronized void insertProprietaryTransformerBefore(
		Transformer<HCIProprietary> transform,
		Class<? extends Transformer<HCIProprietary>> beforeTransformType
	) {
		transform.getClass();

		if (this.proprietaryTransformers == null) {
			this.addProprietaryTransformer(transform);
		} else {
			int position = 0;
			int transformerCount = this.proprietaryTransformers.size();

			if (beforeTransformType != null) {
				while ((position < transformerCount) && !beforeTransformType.isAssignableFrom(this.proprietaryTransformers.get(position).getClass())) {
					position++;
				}
			}

			this.proprietaryTransformers.add(position, transform);
		}
	}

	/**
	 * Inserts an <i>Transformer</i> of <i>HCIProprietarys</i> after any <i>Transformer</i> of a specific type.
	 * If <code>afterTransformType == null</code>, the <i>Transformer</i> is appended at last position.
	 * If <code>afterTransformType</code> is not assignable from any of the existing <i>Transformers</i> the <i>Transformer</i> is positioned after them.
	 * 
	 * @param transform <i>Transformer</i>
	 * @param afterTransformType type of <i>Transformer</i>, the new <i>Transformer</i> is to be inserted after
	 */
	@Final
	@NotLogged
	public synchronized void insertProprietaryTransformerAfter(Transformer<HCIProprietary> transform, Class<? extends Transformer<HCIProprietary>> afterTransformType) {
		transform.getClass();

		if ((this.proprietaryTransformers == null) || (afterTransformType == null)) {
			this.addProprietaryTransformer(transform);
		} else {
			int position = 0;
			int transformerCount = this.proprietaryTransformers.size();

			while ((position < transformerCount) && !afterTransformType.isAssignableFrom(this.proprietaryTransformers.get(position).getClass())) {
				position++;
			}

			// Same clamping as for event transformers: with no match the new transformer is
			// appended.
			this.proprietaryTransformers.add(Math.min(position + 1, transformerCount), transform);
		}
	}

	/**
	 * Returns an <code>Iterator</code> for all <i>Transformer</i> of <i>HCIProprietarys</i>.
	 * 
	 * @return <code>Iterator</code>
	 */
	@Final
	@NotLogged
	public synchronized Iterator<Transformer<HCIProprietary>> proprietaryTransformers() {
		return (this.proprietaryTransformers != null) ? this.proprietaryTransformers.iterator() : new ArrayList<Transformer<HCIProprietary>>(0).iterator();
	}

	/**
	 * Returns first <i>Transformer</i> of <i>HCIProprietarys</i> of specific type.
	 * 
	 * @param transformType <i>Transformer</i> type
	 * 
	 * @return <i>Transformer</i> (<code>null</code>, if no such <i>Transformer</i>)
	 */
	@Final
	@NotLogged
	public synchronized <T extends Transformer<HCIProprietary>> T getProprietaryTransformer(Class<T> transformType) {
		T result = null;

		if (this.proprietaryTransformers != null) {
			search:
			for (Transformer<HCIProprietary> proprietaryTransformer : this.proprietaryTransformers) {
				if (transformType.isAssignableFrom(proprietaryTransformer.getClass())) {
					result = transformType.cast(proprietaryTransformer);
					break search;
				}
			}
		}

		return result;
	}
	
	/**
	 * Same loading rules as for event transformers, read from the "ProprietaryTransformers" value.
	 */
	private final void addConfiguredProprietaryTransformers(ConfigSection localConfig) {
		ConfigSection transformers = this.getConfiguration().getSection(localConfig.getValue(
			"ProprietaryTransformers",
			Listener.class.getSimpleName() + '/' + ClassUtil.getSimpleClassName(this.getClass()) + "/ProprietaryTransformers"
		));
		
		ClassLoader transformersLoader = (ClassLoader)Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER, transformers);
		ClassLoader currentTestLoader = (ClassLoader)Reflector.invoke(CONFIG_SECTION_GET_CLASS_LOADER, this.getTestContext().getCurrentTest().getOrigin());
        for (String className : transformers) {
        	if (className.startsWith(".")) {
        		continue; // entries starting with '.' are skipped
        	}
            Class<? extends Transformer> transformerClass = null;
            try {
            	try {
            		transformerClass = Class.forName(className, true, transformersLoader).asSubclass(Transformer.class);
            	} catch (ClassNotFoundException cnfe) {
            		// fall back to the class loader of the current test's origin
            		transformerClass = Class.forName(className, true, currentTestLoader).asSubclass(Transformer.class);
            	}
            	if (!Modifier.isPublic(transformerClass.getModifiers())) {
            		this.logError("proprietary transformer class " + className + " is not public (in " + transformers + ')');
            	}
                //noinspection unchecked
				this.addProprietaryTransformer((Transformer<HCIProprietary>)transformerClass.getConstructor().newInstance());
            } catch (ClassNotFoundException cnfe) {
            	this.logError("proprietary transformer class not found: " + className + " (neither in TRex framework nor in the .classpath of " + transformers + ')', cnfe);
            } catch (ClassCastException cce) {
            	this.logError("proprietary transformer class " + className + " does not implement interface " + Transformer.class.getName() + " (in " + transformers + ')', cce);
            } catch (NoSuchMethodException nsme) {
            	this.logError("proprietary transformer class " + className + " has no public default constructor " + transformerClass.getSimpleName() + "() (in " + transformers + ')', nsme);
            } catch (InstantiationException ie) {
            	this.logError("proprietary transformer class " + className + " is abstract (in " + transformers + ')', ie);
            } catch (IllegalAccessException iae) {
            	this.logError("proprietary transformer class " + className + " has no public default constructor " + transformerClass.getSimpleName() + "() (in " + transformers + ')', iae);
            } catch (InvocationTargetException ite) {
            	this.logError("failed to create proprietary transformer " + className + " (in " + transformers + ')', ite.getCause());
            }
        }
	}
	
	/**
	 * Synchronized, so transformers and receive run under this listener's lock. Add, insert and
	 * remove calls from other threads wait until the message is handled.
	 */
	@Final
	public synchronized void receiveRaw(HCIEvent event) {
		if (this.eventTransformers != null) {
			// Transformers run in list order, each getting the previous one's result.
			for (Transformer<HCIEvent> eventTransformer : this.eventTransformers) {
				// Once a transformer returns null, or the event was null from the start, the
				// remaining transformers are skipped and receive still gets null.
				if (event != null) {
    				LogUtil.logInvoke(eventTransformer, "transform", event);
    				try {
    					event = eventTransformer.transform(event);
    					LogUtil.logInvocationResult(eventTransformer, "transform", event);
    				} catch (RuntimeException re) {
    					LogUtil.logInvocationCaught(eventTransformer, "transform", re);
    					// Rethrown after logging, so receive is not called for this event.
    					throw re;
    				} catch (Error err) {
    					LogUtil.logInvocationCaught(eventTransformer, "transform", err);
    					throw err;
    				}
				}
			}
		}
		// May be null; see above.
		this.receive(event);
	}

	protected abstract void receive(HCIEvent event);

	@Final
	public synchronized void receiveRaw(HCIProprietary proprietary) {
		// Same pipeline as receiveRaw for events: list order, skip on null, rethrow after logging.
		if (this.proprietaryTransformers != null) {
			for (Transformer<HCIProprietary> proprietaryTransformer : this.proprietaryTransformers) {
				if (proprietary != null) {
    				LogUtil.logInvoke(proprietaryTransformer, "transform", proprietary);
    				try {
    					proprietary = proprietaryTransformer.transform(proprietary);
    					LogUtil.logInvocationResult(proprietaryTransformer, "transform", proprietary);
    				} catch (RuntimeException re) {
    					LogUtil.logInvocationCaught(proprietaryTransformer, "transform", re);
    					throw re;
    				} catch (Error err) {
    					LogUtil.logInvocationCaught(proprietaryTransformer, "transform", err);
    					throw err;
    				}
				}
			}
		}
		this.receive(proprietary);
	}

	protected abstract void receive(HCIProprietary proprietary);

}
