/*
 * Models life cycle state bytes as objects. Each nested class registers its named constants in its
 * own map. Its from(int) returns the registered constant, or builds a fresh unregistered state
 * with a generated name. The base from(int, Type, GpVersion) chooses the nested class from the
 * component type and the GP version; states compare by class and low byte, never by name, and
 * carry the status subset whose entries they describe.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the GlobalPlatform life cycle states. Each nested class holds the states of one kind of
 * registry entry with its coding; from(int, Type, GpVersion) picks the kind and, for applets and
 * security domains, the coding of the card's GlobalPlatform release ("Lcs.Version"). Values
 * without a constant get a specific name such as "SPECIFIC(1F)".
 */
public abstract class GpLifeCycleState implements IGpLifeCycleState, Serializable {
    private static final long serialVersionUID = 1L;

    private String _name;
    private int _encoded;
    /**
     * Transient, so a deserialized state has no status subset; equals and hashCode do not depend
     * on it.
     */
    private transient ICardComponent.IStatusSubset _statusSubset;

    protected GpLifeCycleState(String name, int encoded, ICardComponent.IStatusSubset statusSubset) {
        _name = name;
        // Masked to the low byte, so -1 from a signed byte is stored as 0xFF, the same as the
        // constant with that coding.
        _encoded = encoded & 0xff;
        _statusSubset = statusSubset;
    }

    /**
     * Decodes a life cycle state byte of the given component type. Below "Lcs.Version" 2010000
     * applets and security domains use the GP 2.0.1 applet coding.
     */
    public static GpLifeCycleState from(int encoded, ICardComponent.Type type, GpVersion version) {
        // A missing Lcs.Version defaults to 2010100, and a null version also counts as not GP
        // 2.0.1, so both use the GP 2.1.1 codings. For example, Lcs.Version 2000100 sets gp201.
        boolean gp201 = (version != null)
                && (version.getProperties().getIntProperty("Lcs.Version", 2010100) < 2010000);
        if (type == ICardComponent.Type.Package) return Package.from(encoded);
        if (type == ICardComponent.Type.IssuerSecurityDomain) return Card.from(encoded);
        // For example, 0x0F for a SecurityDomain decodes to AppletGp201.Personalized under GP
        // 2.0.1 and to SecurityDomainGp211.Personalized otherwise. The two are not equal because
        // their classes differ.
        if (type == ICardComponent.Type.SecurityDomain)
            return gp201 ? (GpLifeCycleState) AppletGp201.from(encoded) : SecurityDomainGp211.from(encoded);
        // Applets, and any other type including null, fall through to the applet codings.
        return gp201 ? (GpLifeCycleState) AppletGp201.from(encoded) : AppletGp211.from(encoded);
    }

    /**
     * The name given to a value that has no constant, e.g. "SPECIFIC(1F)" or "CARD_SPECIFIC(1F)".
     */
    protected static String getSpecificName(int encoded, boolean card) {
        return (card ? "CARD_SPECIFIC(" : "SPECIFIC(") + Util.byteToHexString(encoded & 0xff) + ")";
    }

    /**
     * Reverses getSpecificName; any other name is rejected.
     */
    protected static int getSpecificEncoded(String name) {
        // Only the text before the first '(' is checked. CARD_SPECIFIC(1F) parses to 0x1F, while
        // LOCKED(SPECIFIC(05)) is rejected because its prefix is LOCKED. Non-hex digits raise
        // NumberFormatException, and values above FF are not checked here; from(int) later keeps
        // only the low byte.
        int open = name.indexOf('(');
        if (!name.endsWith(")") || open < 0 || !name.substring(0, open).endsWith("SPECIFIC"))
            throw new IllegalArgumentException("illegal life cycle state name: " + name);
        return Integer.parseInt(name.substring(open + 1, name.length() - 1), 16);
    }

    public int getEncoded() {
        return _encoded;
    }

    public ICardComponent.IStatusSubset getStatusSubset() {
        return _statusSubset;
    }

    /**
     * Names the constant when there is one, else calls the class's from(int).
     */
    public String toSourceCode(ICodeGenerationContext context) {
        // The import call yields the name to use for the class in generated code.
        String typeName = context.addImport(getClass());
        String fieldName = Util.getStaticFieldName(getClass(), this);
        if (fieldName != null) return typeName + "." + fieldName;
        // For a state with no matching field, the result calls from with the coding in hex, so the
        // generated code rebuilds an equal state.
        return typeName + ".from(0x" + Util.byteToHexString(_encoded) + ")";
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * States are equal when they are of the same class and coding.
     */
    @Override
    public boolean equals(Object obj) {
        // Names play no part: two unregistered states built for the same byte are equal. A
        // deserialized constant still equals the registered one, though it may not be the same
        // instance. AppletGp201.Installed and AppletGp211.Installed differ although both are 0x03.
        return (obj != null) && (obj.getClass() == getClass()) && (((GpLifeCycleState) obj)._encoded == _encoded);
    }

    @Override
    public int hashCode() {
        return _encoded;
    }

    /**
     * Looks the value up in the map, creating an unregistered specific state if absent.
     */
    private static Object lookup(Map map, int encoded) {
        // Masks like the constructor, so -1 and 0xFF find the same entry. Returns null for an
        // unregistered value, and each from(int) then builds the specific state itself.
        return map.get(Integer.valueOf(encoded & 0xff));
    }

    private static Object lookup(Map map, String name) {
        // Scans the registered constants only, so generated names such as CARD_SPECIFIC(1F) are
        // never found here.
        java.util.Iterator i = map.values().iterator();
        while (i.hasNext()) {
            Object state = i.next();
            if (state.toString().equals(name)) return state;
        }
        return null;
    }

    /**
     * Application life cycle states of GP 2.0.1.
     */
    public static class AppletGp201 extends GpLifeCycleState implements IGpLifeCycleState.IAppletLifeCycleState {
        private static final long serialVersionUID = 1L;
        /**
         * Declared before the constants so the map exists when their constructors register them,
         * since static initializers run in source order.
         */
        private static Map _map = new HashMap();

        public static final AppletGp201 Installed = new AppletGp201("INSTALLED", 0x03);
        public static final AppletGp201 Selectable = new AppletGp201("SELECTABLE", 0x07);
        public static final AppletGp201 Personalized = new AppletGp201("PERSONALIZED", 0x0F);
        public static final AppletGp201 Blocked = new AppletGp201("BLOCKED", 0x7F);
        public static final AppletGp201 Locked = new AppletGp201("LOCKED", 0xFF);

        public static AppletGp201 from(int encoded) {
            AppletGp201 state = (AppletGp201) lookup(_map, encoded);
            // Unregistered states pass register false, so the map keeps only the constants and
            // each call for an unknown byte returns a new instance.
            return (state != null) ? state : new AppletGp201(getSpecificName(encoded, false), encoded, false);
        }

        private AppletGp201(String name, int encoded) {
            this(name, encoded, true);
        }

        private AppletGp201(String name, int encoded, boolean register) {
            super(name, encoded, ICardComponent.Subset.Applets);
            if (register) _map.put(Integer.valueOf(encoded), this);
        }
    }

    /**
     * Application life cycle states of GP 2.1.1 and later; bit 0x80 marks a locked application.
     */
    public static class AppletGp211 extends GpLifeCycleState implements IGpLifeCycleState.IAppletLifeCycleState {
        private static final long serialVersionUID = 1L;
        private static Map _map = new HashMap();

        public static final AppletGp211 Installed = new AppletGp211("INSTALLED", 0x03);
        public static final AppletGp211 Selectable = new AppletGp211("SELECTABLE", 0x07);
        public static final AppletGp211 Locked = new AppletGp211("LOCKED", 0x83);

        public static AppletGp211 from(int encoded) {
            AppletGp211 state = (AppletGp211) lookup(_map, encoded);
            if (state != null) return state;
            // Bit 0x80 only wraps the lower seven bits in LOCKED(...). For example, 0x87 gives
            // LOCKED(SPECIFIC(07)), not a locked SELECTABLE, because the low bits are not looked
            // up.
            String name = ((encoded & 0x80) != 0) ? "LOCKED(" + getSpecificName(encoded & 0x7f, false) + ")"
                    : getSpecificName(encoded, false);
            return new AppletGp211(name, encoded, false);
        }

        private AppletGp211(String name, int encoded) {
            this(name, encoded, true);
        }

        private AppletGp211(String name, int encoded, boolean register) {
            super(name, encoded, ICardComponent.Subset.Applets);
            if (register) _map.put(Integer.valueOf(encoded), this);
        }
    }

    /**
     * Security domain life cycle states of GP 2.1.1 and later.
     */
    public static class SecurityDomainGp211 extends GpLifeCycleState
            implements IGpLifeCycleState.ISecurityDomainLifeCycleState {
        private static final long serialVersionUID = 1L;
        private static Map _map = new HashMap();

        public static final SecurityDomainGp211 Installed = new SecurityDomainGp211("INSTALLED", 0x03);
        public static final SecurityDomainGp211 Selectable = new SecurityDomainGp211("SELECTABLE", 0x07);
        public static final SecurityDomainGp211 Personalized = new SecurityDomainGp211("PERSONALIZED", 0x0F);
        public static final SecurityDomainGp211 Locked = new SecurityDomainGp211("LOCKED", 0x83);

        public static SecurityDomainGp211 from(int encoded) {
            SecurityDomainGp211 state = (SecurityDomainGp211) lookup(_map, encoded);
            // Registered values, including 0x83 LOCKED, return here. For other values, unlike
            // AppletGp211, the lower bits are decoded by a recursive from call, which ends after
            // one step because the masked value has bit 0x80 clear. For example, 0x87 gives
            // LOCKED(SELECTABLE) and 0x85 gives LOCKED(SPECIFIC(05)).
            if (state != null) return state;
            // Locked keeps the state it was locked in, e.g. 0x8F is a locked personalized domain.
            String name = ((encoded & 0x80) != 0) ? "LOCKED(" + from(encoded & 0x7f).toString() + ")"
                    : getSpecificName(encoded, false);
            return new SecurityDomainGp211(name, encoded, false);
        }

        private SecurityDomainGp211(String name, int encoded) {
            this(name, encoded, true);
        }

        private SecurityDomainGp211(String name, int encoded, boolean register) {
            super(name, encoded, ICardComponent.Subset.SecurityDomains);
            if (register) _map.put(Integer.valueOf(encoded), this);
        }
    }

    /**
     * Executable load file life cycle states.
     */
    public static class Package extends GpLifeCycleState implements IGpLifeCycleState.IPackageLifeCycleState {
        private static final long serialVersionUID = 1L;
        private static Map _map = new HashMap();

        /**
         * Only LOADED is registered; every other byte becomes a SPECIFIC state.
         */
        public static final Package Loaded = new Package("LOADED", 0x01);

        public static Package from(int encoded) {
            Package state = (Package) lookup(_map, encoded);
            return (state != null) ? state : new Package(getSpecificName(encoded, false), encoded, false);
        }

        private Package(String name, int encoded) {
            this(name, encoded, true);
        }

        private Package(String name, int encoded, boolean register) {
            super(name, encoded, ICardComponent.Subset.Packages);
            if (register) _map.put(Integer.valueOf(encoded), this);
        }
    }

    /**
     * Card life cycle states, reported as the state of the issuer security domain.
     */
    public static class Card extends GpLifeCycleState implements IGpLifeCycleState.ICardLifeCycleState {
        private static final long serialVersionUID = 1L;
        private static Map _map = new HashMap();

        public static final Card OpReady = new Card("OP_READY", 0x01);
        public static final Card Initialized = new Card("INITIALIZED", 0x07);
        public static final Card Secured = new Card("SECURED", 0x0F);
        public static final Card CardLocked = new Card("CARD_LOCKED", 0x7F);
        public static final Card Terminated = new Card("TERMINATED", 0xFF);

        public static Card from(int encoded) {
            Card state = (Card) lookup(_map, encoded);
            // Card states use the CARD_SPECIFIC prefix, which Card.from(String) reads back.
            return (state != null) ? state : new Card(getSpecificName(encoded, true), encoded, false);
        }

        /**
         * Reads the names toString gives, specific names included.
         */
        public static Card from(String name) {
            // Constant names come from the map; any other name is parsed as a specific name. So
            // SECURED gives the Secured constant, and CARD_SPECIFIC(1F) gives an unregistered
            // state for 0x1F. getSpecificEncoded also accepts SPECIFIC(1F).
            Card state = (Card) lookup(_map, name);
            return (state != null) ? state : from(getSpecificEncoded(name));
        }

        private Card(String name, int encoded) {
            this(name, encoded, true);
        }

        private Card(String name, int encoded, boolean register) {
            // Its status subset is IssuerSecurityDomain, matching the type that the base from maps
            // to Card.
            super(name, encoded, ICardComponent.Subset.IssuerSecurityDomain);
            if (register) _map.put(Integer.valueOf(encoded), this);
        }
    }

    /**
     * Contactless activation state of an application (GP 2.2 Amendment C registry data).
     */
    public static class ContactlessActivationState extends GpLifeCycleState {
        private static final long serialVersionUID = 1L;
        private static Map _map = new HashMap();

        public static final ContactlessActivationState Deactivated = new ContactlessActivationState("DEACTIVATED", 0x00);
        public static final ContactlessActivationState Activated = new ContactlessActivationState("ACTIVATED", 0x01);
        public static final ContactlessActivationState NonActivatable = new ContactlessActivationState("NON_ACTIVATABLE", 0x80);

        /**
         * The base from never returns these states, so callers decode activation bytes through
         * this method directly.
         */
        public static ContactlessActivationState from(int encoded) {
            ContactlessActivationState state = (ContactlessActivationState) lookup(_map, encoded);
            return (state != null) ? state
                    : new ContactlessActivationState(getSpecificName(encoded, false), encoded, false);
        }

        private ContactlessActivationState(String name, int encoded) {
            this(name, encoded, true);
        }

        private ContactlessActivationState(String name, int encoded, boolean register) {
            // Recorded with the Applets status subset, like the applet states.
            super(name, encoded, ICardComponent.Subset.Applets);
            if (register) _map.put(Integer.valueOf(encoded), this);
        }
    }
}
