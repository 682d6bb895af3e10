package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Transformer;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Superclass to represent a HCI Gate Session.<br>
 * It encapsulates all core functionality of an HCI Gate Session.<br>
 *
 * @param <S> Session
 */
public abstract class HCIGateSession<S extends HCISession> extends Session<HCICommand, HCIResponse, Object> {

	/**
	 * Stays null until the first add, and every reader checks for null. Copy-on-write lists let
	 * iterators work on a snapshot, so the list can be changed while it is being walked.
	 */
	private CopyOnWriteArrayList<Transformer<HCIEvent>> eventTransformers = null;

	private CopyOnWriteArrayList<Transformer<HCIProprietary>> proprietaryTransformers = null;

	protected HCIGateSession() {
		this.removeCommandTransformers(null);
		this.removeResponseTransformers(null);
		this.removeAutoResponseHandlers(null);
	}

	/**
	 * Gate identifier of the HCI session.
	 *
	 * @return gate identifier
	 */
	public abstract int getGate();

	/**
	 * Set a HCI listener.
	 *
	 * @param listener HCI listener
	 */
	public abstract void setListener(HCIListener listener);

	@Override
	protected abstract Object connectRaw();

	@Override
	protected abstract Object resetRaw();

	@Override
	protected abstract HCIResponse transmitRaw(final HCICommand c);

	@Override
	@NotLogged
	public synchronized HCIGateSession<S> clone() throws CloneNotSupportedException {
		// super.clone() leaves both sessions sharing the same transformer lists. Each list is
		// rebuilt below with cloned transformers, so neither session can change the other's chain.
		HCIGateSession<S> clone = (HCIGateSession<S>)super.clone();
		if(this.eventTransformers != null) {
			clone.eventTransformers = new CopyOnWriteArrayList<Transformer<HCIEvent>>();
			// Cloning inside an ArrayList and adding everything in one addAll copies the array
			// once. Calling set on the copy-on-write list would copy it once per element.
			List<Transformer<HCIEvent>> list = new ArrayList<Transformer<HCIEvent>>(this.eventTransformers);
			for(int i = 0; i < list.size(); i++) {
				list.set(i, list.get(i).clone());
			}
			clone.eventTransformers.addAll(list);
		}
		if(this.proprietaryTransformers != null) {
			clone.proprietaryTransformers = new CopyOnWriteArrayList<Transformer<HCIProprietary>>();
			List<Transformer<HCIProprietary>> list = new ArrayList<Transformer<HCIProprietary>>(this.proprietaryTransformers);
			for(int i = 0; i < list.size(); i++) {
				list.set(i, list.get(i).clone());
			}
			clone.proprietaryTransformers.addAll(list);
		}
		return clone;
	}

	@Override
	protected void finalize() throws Throwable {
		// release allocated resources
		this.setListener(null);
		// The listener is cleared before the superclass finalizer runs.
		super.finalize();
	}

	/**
	 * Add an event transformer.
	 *
	 * @param transformer event transformer
	 */
	@Final
	@NotLogged
	public synchronized void addEventTransformer(final Transformer<HCIEvent> transformer) {
		// Throws NullPointerException for a null transformer before the list is created or
		// changed. Duplicates are allowed and are applied once per entry.
		transformer.getClass(); // null pointer check
		if(this.eventTransformers == null) {
			this.eventTransformers = new CopyOnWriteArrayList<Transformer<HCIEvent>>();
		}
		this.eventTransformers.add(transformer);
	}

	/**
	 * Remove an event transformer.
	 *
	 * @param transformer event transformer
	 */
	@Final
	@NotLogged
	public synchronized void removeEventTransformer(final Transformer<HCIEvent> transformer) {
		if(this.eventTransformers != null) {
			// List.remove(Object) removes only the first equal entry.
			this.eventTransformers.remove(transformer);
		}
	}

	/**
	 * Remove all event transformers which are of specific class.
	 *
	 * @param clazz event transformer class
	 */
	@Final
	@NotLogged
	public synchronized void removeEventTransformers(final Class<? extends Transformer<HCIEvent>> clazz) {
		if(this.eventTransformers != null) {
			// Removing during this loop is allowed because the copy-on-write iterator walks a
			// snapshot. A null clazz matches every entry and empties the chain.
			for(Transformer<HCIEvent> item: this.eventTransformers) {
				if(clazz == null || clazz.isAssignableFrom(item.getClass())) {
					this.eventTransformers.remove(item);
				}
			}
		}
	}

	/**
	 * Insert an event transformer before the first one which is of specific class.
	 *
	 * @param transformer event transformer to add
	 * @param clazz event transformer class where new should be inserted before
	 */
	@Final
	@NotLogged
	public synchronized void insertEventTransformerBefore(final Transformer<HCIEvent> transformer,
			final Class<? extends Transformer<HCIEvent>> clazz) {
		transformer.getClass(); // null pointer check
		if(this.eventTransformers == null) {
			this.addEventTransformer(transformer);
		} else {
			// Example: with [A, B, C] and clazz matching B, i is 1 and the result is [A, new, B,
			// C]. With no match or an empty list, i equals length and the transformer is appended.
			// A null clazz inserts at the front.
			int length = this.eventTransformers.size();
			int i = 0;
			if(clazz != null) {
				for( ; i < length && !clazz.isAssignableFrom(this.eventTransformers.get(i).getClass()); i++);
			}
			this.eventTransformers.add(i, transformer);
		}
	}

	/**
	 * Insert an event transformer after the first one which is of specific class.
	 *
	 * @param transformer event transformer to add
	 * @param clazz event transformer class where new should be inserted after
	 */
	@Final
	@NotLogged
	public synchronized void insertEventTransformerAfter(final Transformer<HCIEvent> transformer,
			final Class<? extends Transformer<HCIEvent>> clazz) {
		transformer.getClass(); // null pointer check
		// A null clazz appends at the end, unlike insertEventTransformerBefore, which puts it at
		// the front.
		if(this.eventTransformers == null || clazz == null) {
			this.addEventTransformer(transformer);
		} else {
			int length = this.eventTransformers.size();
			int i = 0;
			for( ; i < length && !clazz.isAssignableFrom(this.eventTransformers.get(i).getClass()); i++);
			// Example: with [A, B, C] and clazz matching B, i is 1 and the new entry goes to index
			// 2. With no match, i equals length, min(length + 1, length) gives length, and the
			// transformer is appended.
			this.eventTransformers.add(Math.min(i + 1, length), transformer);
		}
	}

	/**
	 * @return an Iterator over all event transformers in this Session.
	 */
	@Final
	@NotLogged
	public synchronized Iterator<Transformer<HCIEvent>> eventTransformers() {
		// The iterator reflects the chain at call time, later changes do not show in it, and it
		// does not support remove.
		return this.eventTransformers != null ? this.eventTransformers.iterator() :
			(new ArrayList<Transformer<HCIEvent>>(0)).iterator();
	}

	/**
	 * @param <T> Class extending from Transformer
	 *
	 * @param clazz Class of Transformer "T"
	 * @return a Transformer of the specified class T.
	 */
	@Final
	@NotLogged
	public synchronized <T extends Transformer<HCIEvent>> T getEventTransformer(final Class<T> clazz) {
		T transformer = null;
		if(this.eventTransformers != null) {
			// Returns the first match in chain order. Subclasses of clazz also match, and the
			// result is null when nothing matches.
			for (Transformer<HCIEvent> element : this.eventTransformers) {
				if (clazz.isAssignableFrom(element.getClass())) {
					transformer = clazz.cast(element);
					break;
				}
			}
		}
		return transformer;
	}

	/**
	 * Add an (proprietary) message transformer.
	 *
	 * @param transformer message transformer
	 */
	@Final
	@NotLogged
	public synchronized void addProprietaryTransformer(final Transformer<HCIProprietary> transformer) {
		transformer.getClass(); // null pointer check
		if(this.proprietaryTransformers == null) {
			this.proprietaryTransformers = new CopyOnWriteArrayList<Transformer<HCIProprietary>>();
		}
		this.proprietaryTransformers.add(transformer);
	}

	/**
	 * Remove an (proprietary) message transformer.
	 *
	 * @param transformer (proprietary) message transformer
	 */
	@Final
	@NotLogged
	public synchronized void removeProprietaryTransformer(final Transformer<HCIProprietary> transformer) {
		if(this.proprietaryTransformers != null) {
			this.proprietaryTransformers.remove(transformer);
		}
	}

	/**
	 * Remove all (proprietary) message transformers which are of specific class.
	 *
	 * @param clazz (proprietary) message transformer class
	 */
	@Final
	@NotLogged
	public synchronized void removeProprietaryTransformers(final Class<? extends Transformer<HCIProprietary>> clazz) {
		if(this.proprietaryTransformers != null) {
			for(Transformer<HCIProprietary> item: this.proprietaryTransformers) {
				if(clazz == null || clazz.isAssignableFrom(item.getClass())) {
					this.proprietaryTransformers.remove(item);
				}
			}
		}
	}

	/**
	 * Insert an (proprietary) message transformer before the first one which is of specific class.
	 *
	 * @param transformer (proprietary) message transformer to add
	 * @param clazz (proprietary) message transformer class where new should be inserted before
	 */
	@Final
	@NotLogged
	public synchronized void insertProprietaryTransformerBefore(final Transformer<HCIProprietary> transformer,
			final Class<? extends Transformer<HCIProprietary>> clazz) {
		// Placement follows the same rules as insertEventTransformerBefore.
		transformer.getClass(); // null pointer check
		if(this.proprietaryTransformers == null) {
			this.addProprietaryTransformer(transformer);
		} else {
			int length = this.proprietaryTransformers.size();
			int i = 0;
			if(clazz != null) {
				for( ; i < length && !clazz.isAssignableFrom(this.proprietaryTransformers.get(i).getClass()); i++);
			}
			this.proprietaryTransformers.add(i, transformer);
		}
	}

	/**
	 * Insert an (proprietary) message transformer after the first one which is of specific class.
	 *
	 * @param transformer (proprietary) message transformer to add
	 * @param clazz (proprietary) message transformer class where new should be inserted after
	 */
	@Final
	@NotLogged
	public synchronized void insertProprietaryTransformerAfter(final Transformer<HCIProprietary> transformer,
			final Class<? extends Transformer<HCIProprietary>> clazz) {
		// Placement follows the same rules as insertEventTransformerAfter.
		transformer.getClass(); // null pointer check
		if(this.proprietaryTransformers == null || clazz == null) {
			this.addProprietaryTransformer(transformer);
		} else {
			int length = this.proprietaryTransformers.size();
			int i = 0;
			for( ; i < length && !clazz.isAssignableFrom(this.proprietaryTransformers.get(i).getClass()); i++);
			this.proprietaryTransformers.add(Math.min(i + 1, length), transformer);
		}
	}

	/**
	 * @return an Iterator over all (proprietary) message transformers in this Session.
	 */
	@Final
	@NotLogged
	public synchronized Iterator<Transformer<HCIProprietary>> proprietaryTransformers() {
		return this.proprietaryTransformers != null ? this.proprietaryTransformers.iterator() :
			(new ArrayList<Transformer<HCIProprietary>>(0)).iterator();
	}

	/**
	 * @param <T> Class extending from Transformer
	 *
	 * @param clazz Class of Transformer "T"
	 * @return a Transformer of the specified class T.
	 */
	@Final
	@NotLogged
	public synchronized <T extends Transformer<HCIProprietary>> T getProprietaryTransformer(final Class<T> clazz) {
		T transformer = null;
		if(this.proprietaryTransformers != null) {
			for (Transformer<HCIProprietary> element : this.proprietaryTransformers) {
				if (clazz.isAssignableFrom(element.getClass())) {
					transformer = clazz.cast(element);
					break;
				}
			}
		}
		return transformer;
	}

	/**
	 * Transmit an HCI event.
	 *
	 * @param event HCI event
	 */
	@Final
	public synchronized void transmit(final HCIEvent event) {
		HCIEvent event2 = event;
		// The connection is checked before any transformer runs, so a disconnected session never
		// calls a transformer.
		if(!this.isConnected()) {
			// session is not connected
			throw sneakyThrow(new IOException(this.toString()+" is not connected"));
		}
		if(this.eventTransformers != null) {
			// apply all event transformers
			for(Transformer<HCIEvent> trf: this.eventTransformers) {
				// Once a transformer returns null, the remaining transformers are skipped and
				// transmitRaw receives null.
				if(event2 != null) {
					LogUtil.logInvoke(trf, "transform", event2);
					try {
						event2 = trf.transform(event2);
						LogUtil.logInvocationResult(trf, "transform", event2);
					} catch(RuntimeException rex) {
						LogUtil.logInvocationCaught(trf, "transform", rex);
						throw rex;
					} catch(Error err) {
						LogUtil.logInvocationCaught(trf, "transform", err);
						throw err;
					}
				}
			}
		}
		LogUtil.logSequenceNumber(this.physicalInterfaceID, "transmit");
		// transmit
		this.transmitRaw(event2);
	}

	/**
	 * Transmit an HCI event.
	 *
	 * @param response HCI event
	 */
	protected abstract void transmitRaw(final HCIEvent response);

	/**
	 * Transmit a (proprietary) HCI command.
	 *
	 * @param proprietary (proprietary) HCI command
	 */
	@Final
	public synchronized void transmit(final HCIProprietary proprietary) {
		HCIProprietary proprietary2 = proprietary;
		if(!this.isConnected()) {
			// session is not connected
			throw sneakyThrow(new IOException(this.toString()+" is not connected"));
		}
		if(this.proprietaryTransformers != null) {
			// apply all (proprietary) message transformers
			for(Transformer<HCIProprietary> trf: this.proprietaryTransformers) {
				// Same null handling as in transmit(HCIEvent).
				if(proprietary2 != null) {
					LogUtil.logInvoke(trf, "transform", proprietary2);
					try {
						proprietary2 = trf.transform(proprietary2);
						LogUtil.logInvocationResult(trf, "transform", proprietary2);
					} catch(RuntimeException rex) {
						LogUtil.logInvocationCaught(trf, "transform", rex);
						throw rex;
					} catch(Error err) {
						LogUtil.logInvocationCaught(trf, "transform", err);
						throw err;
					}
				}
			}
		}
		LogUtil.logSequenceNumber(this.physicalInterfaceID, "transmit");
		// transmit
		this.transmitRaw(proprietary2);
	}

	/**
	 * Transmit an (proprietary) HCI command.
	 *
	 * @param command (proprietary) HCI command
	 */
	protected abstract void transmitRaw(final HCIProprietary command);

	/**
	 * Throws the given throwable without declaring it, even if it is a checked exception.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// The cast is unchecked and erased, so the IOException passes callers that declare no
		// checked exception. The method never returns. Callers write "throw sneakyThrow(...)" only
		// so the compiler sees that path end.
		throw (T) thrown;
	}

}
