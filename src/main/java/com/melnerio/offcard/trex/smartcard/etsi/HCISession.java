package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Transformer;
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
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract base class for sessions to a terminal's HCI interface.
 * <p>
 * HCI events and HCI proprietary messages can be passed through chains of
 * {@link Transformer}s before being transmitted. Gate sessions for
 * contactless card emulation, contactless reader and connectivity are
 * created on first use and kept per session.
 *
 * @see HCITerminal#createSession(TestContext)
 */
public abstract class HCISession extends Session<HCICommand, HCIResponse, Object> {

    /**
     * Pipe handling parameters of
     * {@link #getContactlessCardEmulation(RFTechnology,PipeHandling)},
     * {@link #getContactlessReader(RFTechnology,PipeHandling)}, and
     * {@link #getConnectivity(PipeHandling)}.
     */
    public static enum PipeHandling {
        /**
         * The getters accept only NONE and the creating or opening values; the closing and
         * deleting values are rejected with IllegalArgumentException.
         */
        NONE                ,
        CREATE_PIPE         ,
        OPEN_PIPE           ,
        CREATE_AND_OPEN_PIPE,
        CLOSE_PIPE          ,
        DELETE_PIPE         ,
        CLOSE_AND_DELETE_PIPE
    }

    /**
     * RF technologies for contactless card emulation and contactless reader
     * sessions.
     */
    public static enum RFTechnology {
        TYPE_A {
            @Override
            public String toString() {
                return "Type A";
            }
        },
        TYPE_B {
            @Override
            public String toString() {
                return "Type B";
            }
        },
        /**
         * The trailing underscore stands in for the apostrophe, which an identifier cannot hold;
         * toString gives the displayed name.
         */
        TYPE_B_ {
            @Override
            public String toString() {
                return "Type B'";
            }
        },
        TYPE_F {
            @Override
            public String toString() {
                return "Type F";
            }
        }
    }

    /**
     * Accessible {@link Method} instance of ConfigSection.getClassLoader,
     * used to load the transformer classes that are named in the
     * configuration.
     */
    private static final Method CONFIG_SECTION_GET_CLASS_LOADER =
        Reflector.getAccessibleMethod(ConfigSection.class, "getClassLoader");

    /**
     * Null until the first transformer is added, so every accessor checks for null. The
     * copy-on-write list keeps iterators handed out by eventTransformers() valid after they leave
     * the lock.
     */
    private CopyOnWriteArrayList<Transformer<HCIEvent>> eventTransformers;
    private CopyOnWriteArrayList<Transformer<HCIProprietary>> proprietaryTransformers;
    /**
     * Filled lazily by the getters, with at most one session per RF technology.
     */
    private Map<RFTechnology,CCEAPDUSession<?>> cceSessions = new EnumMap<>(RFTechnology.class);
    private Map<RFTechnology,HCIGateSession<?>> rmSessions = new EnumMap<>(RFTechnology.class);
    /**
     * Null until getConnectivity first creates the session.
     */
    private HCIGateSession<?> conSession = null;

    /**
     * Timeout in milliseconds for a CCE activation, read from the
     * configuration item CCEActivationTimeout_ms. Negative values are
     * replaced by zero.
     *
     * @see #cceAPDUTimeout
     */
    protected int cceActivationTimeout = 0;

    /**
     * Timeout in milliseconds for a CCE APDU, read from the configuration
     * item CCEAPDUTimeout_ms. Negative values are replaced by zero.
     *
     * @see #cceActivationTimeout
     */
    protected int cceAPDUTimeout = 0;

    /**
     * Timeout in milliseconds for an HCI command, read from the
     * configuration item HCICommandTimeout_ms. Negative values are replaced
     * by zero.
     */
    protected int hciCommandTimeout = 0;

    /**
     * Creates a session and reads its configured transformers and timeouts.
     * The configuration sections Session/&lt;class name&gt; of HCISession and
     * of each of its subclasses down to the actual class are consulted, later
     * (more specific) sections overriding earlier ones.
     */
    protected HCISession() {
        super();
        Class<?> clazz;
        Configuration configuration;
        ConfigSection lastClassSection;
        ArrayList<String> testedClassNames;
        ArrayList<ConfigSection> classSections;
        final String sessionName;
        clazz = ClassUtil.getUnwrappedClass(getClass());
        testedClassNames = new ArrayList<>();
        // Section names start with the simple name of Session, so they read Session/<class name>.
        sessionName = Session.class.getSimpleName();
        configuration = getConfiguration();
        lastClassSection = null;
        classSections = new ArrayList<>();
        // The walk starts at the actual class, climbs the superclass chain and ends only on
        // reaching HCISession. Each simple name is inserted at index 0, so the list ends up base
        // first. Example: for a class Foo extending HCISession the list is HCISession, Foo, and
        // the sections read are Session/HCISession and then Session/Foo.
        while (true) {
            testedClassNames.add(0,
                ClassUtil.getSimpleClassName(clazz));
            if (clazz==HCISession.class) {
                // After this loop lastClassSection is the section of the actual class. Configured
                // transformers therefore come only from the most specific section, while the
                // timeouts below are merged over all sections.
                for (String simpleName : testedClassNames)
                    classSections.add(lastClassSection =
                        configuration.getSection(sessionName + '/' + simpleName));
                addConfiguredEventTransformers(lastClassSection);
                addConfiguredProprietaryTransformers(lastClassSection);
                // Each lookup defaults to the value collected so far, so a later, more specific
                // section overrides only the items it sets. Example: 500 in Session/HCISession and
                // nothing in Session/Foo leaves 500.
                for (ConfigSection section : classSections) {
                    cceActivationTimeout = section.getValue(
                        "CCEActivationTimeout_ms", cceActivationTimeout);
                    cceAPDUTimeout = section.getValue(
                        "CCEAPDUTimeout_ms", cceAPDUTimeout);
                    hciCommandTimeout = section.getValue(
                        "HCICommandTimeout_ms", hciCommandTimeout);
                }
                // Clamping happens once, after merging. A negative value in the most specific
                // section yields zero even if a base section set a positive one.
                if (cceActivationTimeout<0) cceActivationTimeout = 0;
                if (cceAPDUTimeout<0) cceAPDUTimeout = 0;
                if (hciCommandTimeout<0) hciCommandTimeout = 0;
                return;
            }
            clazz = clazz.getSuperclass();
        }
    }

    /**
     * Returns the contactless card emulation session for the given RF
     * technology, creating it on first use.
     *
     * @param technology the {@link RFTechnology} of the session
     * @param pipeHandling how to handle a CCE gate's pipe
     * @throws IllegalArgumentException if pipeHandling closes or deletes the pipe
     */
    @Final @NotLogged
    public CCEAPDUSession<?> getContactlessCardEmulation(
            RFTechnology technology, PipeHandling pipeHandling) {
        CCEAPDUSession<?> session;
        switch (technology) {
        case TYPE_A:
        case TYPE_B:
        case TYPE_B_:
        case TYPE_F:
            switch (pipeHandling) {
            case NONE              :
            case CREATE_PIPE       :
            case OPEN_PIPE         :
            case CREATE_AND_OPEN_PIPE:
                // A session already cached for this technology is returned as it is; pipeHandling
                // reaches createContactlessCardEmulation only on the first call.
                session = cceSessions.get(technology);
                if (session==null)
                    cceSessions.put(technology, session =
                        createContactlessCardEmulation(technology, pipeHandling));
            // Closing or deleting a pipe is rejected before any session is looked up or created.
            break; case CLOSE_PIPE          :
            case DELETE_PIPE         :
            case CLOSE_AND_DELETE_PIPE:
                throw new IllegalArgumentException
                    ("invalid pipe handling parameter: " + pipeHandling.name());
            // Reached only if PipeHandling gains a constant not listed above.
            default: throw new IllegalStateException
                    ("unknown pipe handling parameter: " + pipeHandling.name());
            }
        // Reached only if RFTechnology gains a constant not listed above.
        break; default: throw new IllegalStateException
                ("unknown RF technology: " + technology.name());
        }
        return session;
    }

    /**
     * Creates the contactless card emulation session for the given RF
     * technology.
     *
     * @param technology the {@link RFTechnology} of the session
     * @param pipeHandling how to handle a CCE gate's pipe
     */
    protected abstract CCEAPDUSession<?> createContactlessCardEmulation(
            RFTechnology technology, PipeHandling pipeHandling);

    /**
     * Returns the contactless reader session for the given RF technology,
     * creating it on first use. Only Type A and Type B are supported.
     *
     * @param technology the {@link RFTechnology} of the session
     * @param pipeHandling how to handle a contactless reader gate's pipe
     * @throws UnsupportedOperationException for Type B' and Type F
     * @throws IllegalArgumentException if pipeHandling closes or deletes the pipe
     */
    @Final @NotLogged
    public HCIGateSession<?> getContactlessReader(
            RFTechnology technology, PipeHandling pipeHandling) {
        HCIGateSession<?> session;
        switch (technology) {
        case TYPE_A:
        case TYPE_B:
            switch (pipeHandling) {
            case NONE              :
            case CREATE_PIPE       :
            case OPEN_PIPE         :
            case CREATE_AND_OPEN_PIPE:
                // A cached reader session is returned as it is; pipeHandling is passed on only
                // when the session is first created.
                session = rmSessions.get(technology);
                if (session==null)
                    rmSessions.put(technology, session =
                        createContactlessReader(technology, pipeHandling));
            break; case CLOSE_PIPE          :
            case DELETE_PIPE         :
            case CLOSE_AND_DELETE_PIPE:
                throw new IllegalArgumentException
                    ("invalid pipe handling parameter: " + pipeHandling.name());
            default: throw new IllegalStateException
                    ("unknown pipe handling parameter: " + pipeHandling.name());
            }
        break;case TYPE_B_:
        case TYPE_F:
            // This message uses toString, so it reads Type B' or Type F, while the other messages
            // use the constant name.
            throw new UnsupportedOperationException
                    ("contactless reader not supported for RF technology " +
                technology);
        default: throw new IllegalStateException
                    ("unknown RF technology: " + technology.name());
        }
        return session;
    }

    /**
     * Creates the contactless reader session for the given RF technology.
     *
     * @param technology the {@link RFTechnology} of the session
     * @param pipeHandling how to handle a contactless reader gate's pipe
     *
     * @see HCIGateSession
     */
    protected abstract HCIGateSession<?> createContactlessReader(
            RFTechnology technology, PipeHandling pipeHandling);

    /**
     * Returns the connectivity session, creating it on first use.
     *
     * @param pipeHandling how to handle the connectivity gate's pipe
     * @throws IllegalArgumentException if pipeHandling closes or deletes the pipe
     * @see HCIGateSession
     */
    @Final @NotLogged
    public HCIGateSession<?> getConnectivity(PipeHandling pipeHandling) {
        switch (pipeHandling) {
        case NONE              :
        case CREATE_PIPE       :
        case OPEN_PIPE         :
        case CREATE_AND_OPEN_PIPE:
            // One connectivity session serves the whole session. After the first call pipeHandling
            // is only checked, not passed on.
            if (conSession == null) {
                conSession = createConnectivity(pipeHandling);
            }
        break;case CLOSE_PIPE          :
        case DELETE_PIPE         :
        case CLOSE_AND_DELETE_PIPE:
            throw new IllegalArgumentException
                ("invalid pipe handling parameter: " + pipeHandling.name());
        default: throw new IllegalStateException
                ("unknown pipe handling parameter: " + pipeHandling.name());
        }
        return conSession;
    }

    /**
     * Creates the connectivity session.
     *
     * @param pipeHandling how to handle the connectivity gate's pipe
     * @see HCIGateSession
     */
    protected abstract HCIGateSession<?> createConnectivity(PipeHandling pipeHandling);

    @Override
    protected abstract Object connectRaw();

    @Override
    protected abstract Object resetRaw();

    @Override
    protected abstract HCIResponse transmitRaw(HCICommand dataUnit);

    /**
     * Creates and returns a copy of this session. Its transformers and gate
     * sessions are clones of this session's ones.
     */
    @Override
    @NotLogged
    public synchronized HCISession clone(
    ) throws CloneNotSupportedException {
        final HCISession clone;
        ArrayList<Transformer<HCIEvent>> eventList;
        ArrayList<Transformer<HCIProprietary>> propList;
        // super.clone copies field references only, so each collection and gate session is
        // replaced below. Without that, the copy would share and mutate this session's chains and
        // gate sessions.
        clone = (HCISession)super.clone();
        if (this.eventTransformers!=null) {
            clone.eventTransformers =
                new CopyOnWriteArrayList<>();
            // The chain is copied into a plain list, and each element is replaced by its clone.
            // The result is added in one step, so chain order is kept and the copy-on-write list
            // is copied only once.
            eventList =
                new ArrayList<>(this.eventTransformers);
            for  (int i=0; i<eventList.size(); i++)
                eventList.set(i, (Transformer<HCIEvent>) eventList.get(i).clone());
            clone.eventTransformers.addAll(eventList);
        }
        if (this.proprietaryTransformers!=null) {
            clone.proprietaryTransformers =
                new CopyOnWriteArrayList<>();
            propList =
                new ArrayList<>(this.proprietaryTransformers);
            for  (int i=0; i<propList.size(); i++)
                propList.set(i, (Transformer<HCIProprietary>) propList.get(i).clone());
            clone.proprietaryTransformers.addAll(propList);
        }
        // Gate sessions are cloned per RF technology, and the map is iterated in enum order.
        clone.cceSessions = new EnumMap<>(RFTechnology.class);
        for (RFTechnology t : this.cceSessions.keySet())
            clone.cceSessions.put(t, this.cceSessions.get(t).clone());
        clone.rmSessions = new EnumMap<>(RFTechnology.class);
        for (RFTechnology t : this.rmSessions.keySet())
            clone.rmSessions.put(t, this.rmSessions.get(t).clone());
        if (this.conSession != null)
            clone.conSession = this.conSession.clone();
        return clone;
    }

    /**
     * Removes the listeners of the contactless reader and connectivity
     * sessions.
     */
    @Override
    protected void finalize() throws Throwable {
        HCIGateSession<?> g;
        // Reader sessions are removed from their map as their listeners are cleared. Card
        // emulation sessions are left untouched, and the connectivity session stays in place with
        // only its listener cleared.
        for (RFTechnology t : RFTechnology.values())
            if ((g = this.rmSessions.remove(t))!=null)
                g.setListener(null);
        if (this.conSession != null)
            this.conSession.setListener(null);
        super.finalize();
    }

    /**
     * Adds the given {@link Transformer} to the tail of this session's
     * HCIEvent transformation chain. A transmitted HCIEvent is passed to the
     * transformers in chain order, each getting the result of the previous
     * one.
     *
     * @throws NullPointerException if the given transformer is null
     * @see #insertEventTransformerAfter(Transformer,Class)
     * @see #removeEventTransformer(Transformer)
     */
    @Final @NotLogged
    public synchronized void addEventTransformer(
            Transformer<HCIEvent> transformer) {
        if (transformer==null) throw new NullPointerException();
        if (eventTransformers == null) {
            eventTransformers =
                new CopyOnWriteArrayList<>();
        }
        eventTransformers.add(transformer);
    }

    /**
     * Removes the given transformer from this session's HCIEvent
     * transformation chain.
     *
     * @see #addEventTransformer
     */
    @Final @NotLogged
    public synchronized void removeEventTransformer(
            Transformer<HCIEvent> transformer) {
        if (eventTransformers!=null)
            eventTransformers.remove(transformer);
    }

    /**
     * Removes all {@link Transformer} objects of the given type from this
     * session's HCIEvent transformation chain, or all of them if the type is
     * null.
     *
     * @see #removeEventTransformer(Transformer)
     * @see #addEventTransformer
     */
    @Final @NotLogged
    public synchronized void removeEventTransformers(
            Class<? extends Transformer<HCIEvent>> type) {
        if (eventTransformers == null) return;
        // Removing while iterating works because a CopyOnWriteArrayList iterator walks a snapshot
        // and never throws ConcurrentModificationException. A null type matches every element,
        // which empties the chain but keeps the list.
        for (Transformer<HCIEvent> next : eventTransformers) {
            if (type != null && !type.isAssignableFrom(next.getClass()))
                continue;
            eventTransformers.remove(next);
        }
    }

    /**
     * Inserts the given Transformer into this session's HCIEvent
     * transformation chain before the first transformer of the given anchor
     * type. If the anchor is null, the transformer is inserted at the head of
     * the chain; if no transformer of the anchor type is found, it is
     * appended.
     *
     * @param transformer may not be null
     * @param anchor may be null
     * @see #insertEventTransformerAfter(Transformer,Class)
     * @see #removeEventTransformer(Transformer)
     * @see #addEventTransformer(Transformer)
     * @throws NullPointerException if the given transformer is null
     */
    @Final @NotLogged
    public synchronized void insertEventTransformerBefore(
            Transformer<HCIEvent> transformer,
            Class<? extends Transformer<HCIEvent>> anchor) {
        final int count;
        int index;
        if (transformer==null) throw new NullPointerException();
        // Without a chain the head and the tail coincide, so adding is enough. The synchronized
        // call re-enters the lock this thread already holds.
        if (eventTransformers == null) addEventTransformer(transformer);
        else {
            count = eventTransformers.size();
            index = 0;
            // A null anchor leaves index 0, the head; without a match index ends at count, which
            // appends. isAssignableFrom also lets subclasses of the anchor type match.
            if (anchor != null) while (index < count &&
                    !anchor.isAssignableFrom(
                            eventTransformers.get(index).getClass()))
                index++;
            eventTransformers.add(index, transformer);
        }
    }

    /**
     * Like {@link #insertEventTransformerBefore(Transformer,Class)} but
     * inserting after a matching {@link Transformer}. If the anchor is null
     * or no transformer of its type is found, the transformer is appended.
     */
    @Final @NotLogged
    public synchronized void insertEventTransformerAfter(
            Transformer<HCIEvent> transformer,
            Class<? extends Transformer<HCIEvent>> anchor) {
        final int count;
        int index;
        if (transformer==null) throw new NullPointerException();
        // A missing chain and a null anchor both mean append.
        if (eventTransformers == null || anchor == null) addEventTransformer(transformer);
        else {
            count = eventTransformers.size();
            index = 0;
            while (index < count &&
                    !anchor.isAssignableFrom(
                            eventTransformers.get(index).getClass()))
                index++;
            // With no match, index equals count and the transformer is appended; with a match at i
            // it goes to i+1. Example: chain A, B, C with anchor B gives index 1 and insertion at
            // 2; with no match index is 3 and min(4, 3) is 3.
            eventTransformers.add(Math.min(index+1, count), transformer);
        }
    }

    /**
     * Returns an iterator for this session's chain of HCIEvent transformers.
     */
    @Final @NotLogged
    public synchronized Iterator<Transformer<HCIEvent>>
            eventTransformers() {
        // The returned iterator is a snapshot: later changes to the chain do not show in it, and
        // its remove is unsupported. Without a chain an empty iterator is returned, never null.
        return (eventTransformers != null) ?
                eventTransformers.iterator() :
                new ArrayList<Transformer<HCIEvent>>(0).iterator() ;
    }

    /**
     * Searches this session's HCIEvent transformation chain for the
     * first transformer that is an instance of the given class.
     *
     * @see #addEventTransformer
     */
    @Final @NotLogged
    public synchronized <T extends Transformer<HCIEvent>>
            T getEventTransformer(Class<T> clazz) {
        T result = null;
        if (eventTransformers!=null)
            for (Transformer<HCIEvent> next : eventTransformers)
                if (clazz.isAssignableFrom(next.getClass())) {
                    result = clazz.cast(next);
                    break;
                }
        return result;
    }

    /**
    * Adds the {@link Transformer} objects named in the configuration section
    * that the EventTransformers item of the given section refers to.
    * <p>
    * Each class is looked up with the class loader of that configuration
    * section and then with the one of the current test's origin, and created
    * with its public default constructor. Failures are logged.
    */
    private final void addConfiguredEventTransformers(
            ConfigSection testSection) {
        final ConfigSection section;
        String className;
        final ClassLoader loader;
        Class<?> clazz;
        // The EventTransformers item of the given section names the section that holds the class
        // names. Without that item, Session/<simple class name>/EventTransformers is used. Each
        // key of that section is one class name as Class.forName takes it.
        ConfigSection c = getConfiguration().getSection(
            testSection.getValue("EventTransformers",
            Session.class.getSimpleName() + "/" +
            ClassUtil.getSimpleClassName(getClass()) + "/" +
            "EventTransformers"));
        section = c;
        // A class is looked up first with the loader of the section that lists it, then with the
        // loader of the current test's origin.
        loader = (ClassLoader)Reflector.invoke(
            CONFIG_SECTION_GET_CLASS_LOADER, section);
        final ClassLoader originLoader;
        originLoader = (ClassLoader)Reflector.invoke(
            CONFIG_SECTION_GET_CLASS_LOADER,
            getTestContext().getCurrentTest().getOrigin());
        for (String key : section) {
            clazz = null;

            // Skip all configuration items that start with a dot.
            if (key.startsWith("."))
                continue;

            className = key;
            try {
                // A ClassNotFoundException from the second lookup falls through to the outer
                // handler. asSubclass throws ClassCastException for a class that is not a
                // Transformer.
                try {
                    // try the configuration section's class loader
                    clazz = Class.forName(className, true, loader)
                            .asSubclass(Transformer.class);
                } catch (ClassNotFoundException e) {
                    // try test origin class loader
                    clazz = Class.forName(className, true, originLoader)
                            .asSubclass(Transformer.class);
                }

                // A non-public class is reported, but its creation is still attempted.
                if (!Modifier.isPublic(clazz.getModifiers())) {
                    LogUtil.logError("event transformer class " + className +
                            " is not public (in " + section + ')');
                }

                // The cast checks only Transformer; the HCIEvent type argument is not checked at
                // run time. Creating a non-public class can fail here with IllegalAccessException,
                // which is logged below.
                addEventTransformer((Transformer<HCIEvent>)
                        clazz.getConstructor().newInstance());
            } catch (ClassNotFoundException e) {
                // Each failure is logged and the loop moves on to the next key, so one bad entry
                // never stops the others or the constructor.
                LogUtil.logError("event transformer class not found: " +
                        className + " (neither in TRex framework nor in" +
                        " the .classpath of " + section + ')', e);
            } catch (ClassCastException e) {
                LogUtil.logError("event transformer class " + className +
                        " does not implement interface " + Transformer.class.getName() +
                        " (in " + section + ')', e);
            } catch (NoSuchMethodException e) {
                LogUtil.logError("event transformer class " + className +
                        " has no public default constructor " + clazz.getSimpleName() +
                        "() (in " + section + ')', e);
            } catch (InstantiationException e) {
                LogUtil.logError("event transformer class " + className +
                        " is abstract (in " + section + ')', e);
            } catch (IllegalAccessException e)  {
                LogUtil.logError("event transformer class " + className +
                        " has no public default constructor " + clazz.getSimpleName() +
                        "() (in " + section + ')', e);
            } catch (InvocationTargetException e) {
                // The cause is logged, which is the exception thrown by the transformer's
                // constructor.
                LogUtil.logError("failed to create event transformer " +
                        className + " (in " + section + ')', e.getCause());
            }
        }
    }

    /**
     * Adds the given {@link Transformer} to the tail of this session's
     * HCIProprietary transformation chain. A transmitted HCIProprietary is
     * passed to the transformers in chain order, each getting the result of
     * the previous one.
     *
     * @throws NullPointerException if the given transformer is null
     * @see #insertProprietaryTransformerAfter(Transformer,Class)
     * @see #removeProprietaryTransformer(Transformer)
     */
    @Final @NotLogged
    public synchronized void addProprietaryTransformer(
            Transformer<HCIProprietary> transformer) {
        if (transformer==null) throw new NullPointerException();
        if (proprietaryTransformers == null) {
            proprietaryTransformers =
                new CopyOnWriteArrayList<>();
        }
        proprietaryTransformers.add(transformer);
    }

    /**
     * Removes the given transformer from this session's HCIProprietary
     * transformation chain.
     *
     * @see #addProprietaryTransformer
     */
    @Final @NotLogged
    public synchronized void removeProprietaryTransformer(
            Transformer<HCIProprietary> transformer) {
        if (proprietaryTransformers!=null)
            proprietaryTransformers.remove(transformer);
    }

    /**
     * Removes all {@link Transformer} objects of the given type from this
     * session's HCIProprietary transformation chain, or all of them if the
     * type is null.
     *
     * @see #removeProprietaryTransformer(Transformer)
     * @see #addProprietaryTransformer
     */
    @Final @NotLogged
    public synchronized void removeProprietaryTransformers(
            Class<? extends Transformer<HCIProprietary>> type) {
        if (proprietaryTransformers == null) return;
        // The iteration walks a snapshot, so removing here is allowed; a null type empties the
        // chain.
        for (Transformer<HCIProprietary> next : proprietaryTransformers) {
            if (type != null && !type.isAssignableFrom(next.getClass()))
                continue;
            proprietaryTransformers.remove(next);
        }
    }

    /**
     * Inserts the given Transformer into this session's HCIProprietary
     * transformation chain before the first transformer of the given anchor
     * type. If the anchor is null, the transformer is inserted at the head of
     * the chain; if no transformer of the anchor type is found, it is
     * appended.
     *
     * @param transformer may not be null
     * @param anchor may be null
     * @see #insertProprietaryTransformerAfter(Transformer,Class)
     * @see #removeProprietaryTransformer(Transformer)
     * @see #addProprietaryTransformer(Transformer)
     * @throws NullPointerException if the given transformer is null
     */
    @Final @NotLogged
    public synchronized void insertProprietaryTransformerBefore(
            Transformer<HCIProprietary> transformer,
            Class<? extends Transformer<HCIProprietary>> anchor) {
        final int count;
        int index;
        if (transformer==null) throw new NullPointerException();
        if (proprietaryTransformers == null)
            addProprietaryTransformer(transformer);
        else {
            count = proprietaryTransformers.size();
            index = 0;
            if (anchor != null) while (index < count &&
                    !anchor.isAssignableFrom(
                            proprietaryTransformers.get(index).getClass()))
                index++;
            proprietaryTransformers.add(index, transformer);
        }
    }

    /**
     * Like {@link #insertProprietaryTransformerBefore(Transformer,Class)} but
     * inserting after a matching {@link Transformer}. If the anchor is null
     * or no transformer of its type is found, the transformer is appended.
     */
    @Final @NotLogged
    public synchronized void insertProprietaryTransformerAfter(
            Transformer<HCIProprietary> transformer,
            Class<? extends Transformer<HCIProprietary>> anchor) {
        final int count;
        int index;
        if (transformer==null) throw new NullPointerException();
        if (proprietaryTransformers == null || anchor == null)
            addProprietaryTransformer(transformer);
        else {
            count = proprietaryTransformers.size();
            index = 0;
            while (index < count &&
                    !anchor.isAssignableFrom(
                            proprietaryTransformers.get(index).getClass()))
                index++;
            // Same index rule as for event transformers: one past the first match, or the end of
            // the chain.
            proprietaryTransformers.add(Math.min(index+1, count), transformer);
        }
    }

    /**
     * Returns an iterator for this session's chain of HCIProprietary
     * transformers.
     */
    @Final @NotLogged
    public synchronized Iterator<Transformer<HCIProprietary>>
            proprietaryTransformers() {
        // A snapshot iterator, or an empty one if no chain exists.
        return (proprietaryTransformers != null) ?
                proprietaryTransformers.iterator() :
                new ArrayList<Transformer<HCIProprietary>>(0).iterator() ;
    }

    /**
     * Searches this session's HCIProprietary transformation chain for the
     * first transformer that is an instance of the given class.
     *
     * @see #addProprietaryTransformer
     */
    @Final @NotLogged
    public synchronized <T extends Transformer<HCIProprietary>>
            T getProprietaryTransformer(Class<T> clazz) {
        T result = null;
        if (proprietaryTransformers!=null)
            for (Transformer<HCIProprietary> next : proprietaryTransformers)
                if (clazz.isAssignableFrom(next.getClass())) {
                    result = clazz.cast(next);
                    break;
                }
        return result;
    }

    /**
    * Adds the {@link Transformer} objects named in the configuration section
    * that the ProprietaryTransformers item of the given section refers to.
    * <p>
    * Each class is looked up with the class loader of that configuration
    * section and then with the one of the current test's origin, and created
    * with its public default constructor. Failures are logged.
    */
    private final void addConfiguredProprietaryTransformers(
            ConfigSection testSection) {
        final ConfigSection section;
        String className;
        final ClassLoader loader;
        Class<?> clazz;
        // Same lookup as for event transformers, with the item and the default section named
        // ProprietaryTransformers.
        ConfigSection c = getConfiguration().getSection(
            testSection.getValue("ProprietaryTransformers",
            Session.class.getSimpleName() + "/" +
            ClassUtil.getSimpleClassName(getClass()) + "/" +
            "ProprietaryTransformers"));
        section = c;
        loader = (ClassLoader)Reflector.invoke(
            CONFIG_SECTION_GET_CLASS_LOADER, section);
        final ClassLoader originLoader;
        originLoader = (ClassLoader)Reflector.invoke(
            CONFIG_SECTION_GET_CLASS_LOADER,
            getTestContext().getCurrentTest().getOrigin());
        for (String key : section) {
            clazz = null;

            // Skip all configuration items that start with a dot.
            if (key.startsWith("."))
                continue;

            className = key;
            try {
                try {
                    // try the configuration section's class loader
                    clazz = Class.forName(className, true, loader)
                            .asSubclass(Transformer.class);
                } catch (ClassNotFoundException e) {
                    // try test origin class loader
                    clazz = Class.forName(className, true, originLoader)
                            .asSubclass(Transformer.class);
                }

                // A non-public class is reported, but its creation is still attempted.
                if (!Modifier.isPublic(clazz.getModifiers())) {
                    LogUtil.logError("proprietary transformer class " + className +
                            " is not public (in " + section + ')');
                }

                // The cast checks only Transformer, not its HCIProprietary type argument; failures
                // are logged per key below.
                addProprietaryTransformer((Transformer<HCIProprietary>)
                        clazz.getConstructor().newInstance());
            } catch (ClassNotFoundException e) {
                LogUtil.logError("proprietary transformer class not found: " +
                        className + " (neither in TRex framework nor in" +
                        " the .classpath of " + section + ')', e);
            } catch (ClassCastException e) {
                LogUtil.logError("proprietary transformer class " + className +
                        " does not implement interface " + Transformer.class.getName() +
                        " (in " + section + ')', e);
            } catch (NoSuchMethodException e) {
                LogUtil.logError("proprietary transformer class " + className +
                        " has no public default constructor " + clazz.getSimpleName() +
                        "() (in " + section + ')', e);
            } catch (InstantiationException e) {
                LogUtil.logError("proprietary transformer class " + className +
                        " is abstract (in " + section + ')', e);
            } catch (IllegalAccessException e)  {
                LogUtil.logError("proprietary transformer class " + className +
                        " has no public default constructor " + clazz.getSimpleName() +
                        "() (in " + section + ')', e);
            } catch (InvocationTargetException e) {
                LogUtil.logError("failed to create proprietary transformer " +
                        className + " (in " + section + ')', e.getCause());
            }
        }
    }

    /**
     * Transmits an HCI event.
     * <p>
     * If any {@link Transformer}s for HCIEvent data have been added to
     * this session, the given HCIEvent is first passed through them in chain
     * order. Once a transformer returns null, the remaining transformers are
     * skipped and null is transmitted.
     * <p>
     * An IOException is thrown (undeclared) if the session is not connected.
     */
    @Final
    public synchronized void transmit(HCIEvent hciEvent) {
        try {
            HCIEvent event;
            if (!isConnected())
                throw new IOException(toString() + " is not connected");
            event = hciEvent;
            // Once a transformer yields null, the rest are still iterated but skipped, and null is
            // handed to transmitRaw. The loop runs over a CopyOnWriteArrayList snapshot.
            if (eventTransformers != null) for (Transformer<HCIEvent> next : eventTransformers)
                if (event != null) {
                    LogUtil.logInvoke(next, "transform", event);
                    // Runtime exceptions and errors from a transformer are only logged and
                    // rethrown, so the raw transmit is never reached.
                    try {
                        event = next.transform(event);
                        LogUtil.logInvocationResult(next, "transform", event);
                    } catch (RuntimeException e) {
                        LogUtil.logInvocationCaught(next, "transform", e);
                        throw e;
                    } catch (Error e) {
                        LogUtil.logInvocationCaught(next, "transform", e);
                        throw e;
                    }
                }
            // The sequence number is logged after all transformers have run, just before the raw
            // transmit.
            LogUtil.logSequenceNumber(physicalInterfaceID, "transmit");
            transmitRaw(event);
        } catch (Throwable thrown) {
            // Every throwable leaves here unchanged and undeclared, including the IOException for
            // an unconnected session and anything thrown by transmitRaw.
            throw rethrow(thrown);
        }
    }

    /**
     * Transmits the given HCI event without transformation.
     */
    protected abstract void transmitRaw(HCIEvent dataUnit);

    /**
     * Transmits an HCI proprietary message.
     * <p>
     * If any {@link Transformer}s for HCIProprietary data have been added to
     * this session by invoking
     * {@link #addProprietaryTransformer(Transformer)} and/or
     * {@link #insertProprietaryTransformerBefore(Transformer,Class)},
     * then the given HCIProprietary is first passed through them in chain
     * order. Once a transformer returns null, the remaining transformers are
     * skipped and null is transmitted.
     * <p>
     * An IOException is thrown (undeclared) if the session is not connected.
     */
    @Final
    public synchronized void transmit(HCIProprietary hciEvent) {
        try {
            HCIProprietary event;
            if (!isConnected())
                throw new IOException(toString() + " is not connected");
            event = hciEvent;
            // Same rules as the HCIEvent chain: a null result skips the remaining transformers and
            // null is transmitted.
            if (proprietaryTransformers != null) for (Transformer<HCIProprietary> next : proprietaryTransformers)
                if (event != null) {
                    LogUtil.logInvoke(next, "transform", event);
                    try {
                        event = next.transform(event);
                        LogUtil.logInvocationResult(next, "transform", event);
                    } catch (RuntimeException e) {
                        LogUtil.logInvocationCaught(next, "transform", e);
                        throw e;
                    } catch (Error e) {
                        LogUtil.logInvocationCaught(next, "transform", e);
                        throw e;
                    }
                }
            LogUtil.logSequenceNumber(physicalInterfaceID, "transmit");
            transmitRaw(event);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Transmits the given HCI proprietary message without transformation.
     */
    protected abstract void transmitRaw(HCIProprietary dataUnit);

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure makes the cast to T unchecked, and at the call sites T is inferred as
        // RuntimeException. Checked throwables such as IOException therefore pass through without
        // being declared or wrapped. The method never returns; its RuntimeException result type
        // only lets callers write throw rethrow(...) so the compiler sees control flow end.
        throw (T) thrown;
    }
}
