package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Interface representing an arbitrary component of the card's operating system: an applet, package or security domain.
 * <p>
 * The card component's AID and its properties can be set during object creation or afterwards.
 */
public interface ICardComponent {

    /**
     * Represents the type of a card component (e.g., Applet, Package or SecurityDomain).
     */
    class Type {

        /**
         * This must stay declared before the constants. Static fields initialize in textual order,
         * and each constructor call puts into this map, which would otherwise still be null.
         */
        static private Map _nameMap = new HashMap();

        /**
         * Type representing an applet.
         */
        public final static Type Applet = new Type("Applet");

        /**
         * Type representing a GlobalPlatform applet.
         */
        public final static Type GpApplet = new Type("GpApplet");

        /**
         * Type representing an issuer security domain.
         */
        public final static Type IssuerSecurityDomain = new Type("IssuerSecurityDomain");

        /**
         * Type representing an executable package.
         */
        public final static Type Package = new Type("Package");

        /**
         * Type representing a security domain.
         */
        public final static Type SecurityDomain = new Type("SecurityDomain");

        /**
         * Returns the type instance registered under the given name.
         *
         * @param name Name of the type.
         * @return Type matching the given string.
         * @throws IllegalArgumentException Thrown if no type with the given name exists.
         */
        public static Type from(String name) {
            // Lookup is exact and case-sensitive on the registered name. An unknown name or null
            // gives IllegalArgumentException.
            Type value = (Type) _nameMap.get(name);
            if (value == null) {
                throw new IllegalArgumentException("invalid type name");
            }
            return value;
        }

        /**
         * Name of the type used in various contexts.
         */
        String _name;

        /**
         * Constructs an instance and registers it under the given name.
         *
         * @param name Name of the type used in various contexts.
         */
        private Type(String name) {
            _name = name;
            // A second type with the same name would replace the first one in the map.
            _nameMap.put(name, this);
        }

        /**
         * Returns the type name.
         *
         * @return Type name.
         */
        @Override
        public String toString() {
            return _name;
        }
    }

    /**
     * Subclass listing subsets of card components.
     */
    class Subset implements IStatusSubset {

        /**
         * Subset containing the applet components.
         */
        public final static Subset Applets = new Subset(Type.Applet, 64, "Applets");

        /**
         * Subset containing all components under control of the Issuer Security Domain.
         */
        public final static ComposedSubset AllIssuerSecurityDomainComponents;

        /**
         * Subset containing all components under control of a Security Domain.
         */
        public final static ComposedSubset AllSecurityDomainComponents;

        /**
         * Subset containing Applet, Security Domains, Packages, and Applet Classes (all but the Issuer Security
         * Domain).
         */
        public final static ComposedSubset AppletsSecurityDomainsPackagesAppletClassesComponents;

        /**
         * Subset containing the card executable load files.
         */
        public final static Subset Packages = new Subset(Type.Package, 32, "Packages");

        /**
         * Subset containing the card executable load files and their classes.
         */
        public final static Subset PackagesAppletClasses = new Subset(Type.Package, 16,
                "PackagesAppletClasses");

        /**
         * Subset containing the Issuer Security Domain component.
         */
        public final static Subset IssuerSecurityDomain = new Subset(Type.IssuerSecurityDomain,
                128, "IssuerSecurityDomain");

        /**
         * Subset containing the applets and the security domains.
         */
        public final static StatusSubset AppletsSecurityDomains = new StatusSubset(Type.Applet, 64,
                "AppletsSecurityDomains");

        /**
         * Subset containing the security domain components.
         */
        public final static Subset SecurityDomains = new Subset(Type.SecurityDomain, 64,
                "SecurityDomains");

        /**
         * Builds the composed subsets.
         */
        static {
            // This block must follow the Subset constants it uses. The ComposedSubset constructor
            // first loads StatusSubsetComparator, whose index map reads those constants, and any
            // not yet assigned would be null there. Add new constants above this block.
            AllIssuerSecurityDomainComponents = new ComposedSubset(new Subset[]{IssuerSecurityDomain,
                    SecurityDomains, Applets, PackagesAppletClasses,});
            AllSecurityDomainComponents = new ComposedSubset(new Subset[]{Applets,
                    PackagesAppletClasses,});
            AppletsSecurityDomainsPackagesAppletClassesComponents =
                    new ComposedSubset(new Subset[]{SecurityDomains, Applets, PackagesAppletClasses,});
        }

        /**
         * Value which is encoded in the P1 byte of the GetStatus command.
         */
        int _encoded;

        /**
         * Name of the subset used in various contexts.
         */
        String _name;

        /**
         * Type of the subset used in various contexts.
         */
        Type _type;

        /**
         * Constructs an instance and sets the encoded value .
         *
         * @param type    Type of the subset used in various contexts.
         * @param encoded Value which is encoded in the P1 byte of the GetStatus command.
         * @param name    The name of the component subset.
         */
        private Subset(Type type, int encoded, String name) {
            // Applets, SecurityDomains and AppletsSecurityDomains share the encoded value 64, so
            // the P1 value alone does not tell them apart. Likewise Packages and
            // PackagesAppletClasses both have type Package.
            _type = type;
            _encoded = encoded;
            _name = name;
        }

        /**
         * Returns the encoded value.
         *
         * @return Encoded value.
         */
        @Override
        public int getEncoded() {
            return _encoded;
        }

        /**
         * {@inheritDoc}
         *
         * @return {@inheritDoc}
         */
        @Override
        public ICardComponent.IStatusSubset[] getStatusSubsets() {
            // A single subset is its own only status subset.
            return new ICardComponent.IStatusSubset[]{this,};
        }

        /**
         * Returns the type of the component subset.
         *
         * @return Type.
         */
        @Override
        public Type getType() {
            return _type;
        }

        /**
         * Returns the name of the component subset.
         *
         * @return Name.
         */
        @Override
        public String toString() {
            return _name;
        }
    }

    /**
     * Represents a subset composed of several component subsets.
     */
    class ComposedSubset implements ISubset {

        /**
         * Set of subset instances the composed subset consists of.
         */
        private Set _subsets;

        /**
         * Constructs the composed instance from the given subsets.
         * The <code>subsets</code> parameter must not be null and must not contain null values.
         *
         * @param subsets Subsets to be joined to a composed subset.
         */
        public ComposedSubset(Subset[] subsets) {
            // The TreeSet orders by the fixed comparator index and treats subsets with the same
            // index as duplicates, so argument order and repeats do not matter. A null or unknown
            // subset makes add throw ClassCastException.
            _subsets = new TreeSet(new StatusSubsetComparator());
            for (int i = 0; i < subsets.length; i++) {
                _subsets.add(subsets[i]);
            }
        }

        /**
         * Returns the status subsets the composed subset consists of. Packages are dropped if the packages with
         * their applet classes are present, and applets together with security domains are merged into one subset.
         *
         * @return {@inheritDoc}
         */
        @Override
        public IStatusSubset[] getStatusSubsets() {
            // Works on a copy so that _subsets keeps the subsets as given.
            Set tmp = new TreeSet(new StatusSubsetComparator());
            tmp.addAll(_subsets);

            // Packages is dropped because PackagesAppletClasses already covers the load files.
            if (_subsets.contains(Subset.Packages) && _subsets.contains(Subset.PackagesAppletClasses)) {
                tmp.remove(Subset.Packages);
            }
            // Applets and SecurityDomains are replaced by the combined subset. For
            // AllIssuerSecurityDomainComponents this gives IssuerSecurityDomain,
            // AppletsSecurityDomains and PackagesAppletClasses, in that order (indices 0, 1, 4).
            if (_subsets.contains(Subset.Applets) && _subsets.contains(Subset.SecurityDomains)) {
                tmp.remove(Subset.Applets);
                tmp.remove(Subset.SecurityDomains);
                tmp.add(Subset.AppletsSecurityDomains);
            }
            return (IStatusSubset[]) tmp.toArray(new IStatusSubset[tmp.size()]);
        }

        /**
         * Returns the concatenated names of the composed subsets.
         *
         * @return Name of the component subset.
         */
        @Override
        public String toString() {
            // Names are joined without a separator in comparator order, so
            // AllSecurityDomainComponents gives AppletsPackagesAppletClasses.
            StringBuffer sb = new StringBuffer();
            Iterator it = _subsets.iterator();
            while (it.hasNext()) {
                sb.append(((ISubset) it.next()).toString());
            }

            return sb.toString();
        }
    }

    /**
     * Represents a listing subset of card components.
     */
    interface ISubset {

        /**
         * Returns the status subsets the subset consists of.
         *
         * @return Status subsets.
         */
        ICardComponent.IStatusSubset[] getStatusSubsets();

        /**
         * Returns the name of the component subset.
         *
         * @return Name of the component subset.
         */
        String toString();
    }

    /**
     * Represents a single status subset of card components.
     */
    interface IStatusSubset extends ISubset {

        /**
         * Returns the encoded value.
         *
         * @return Encoded value.
         */
        int getEncoded();

        /**
         * Returns the type of the component subset.
         *
         * @return Type.
         */
        Type getType();

        /**
         * Returns the name of the component subset.
         *
         * @return Name of the component subset.
         */
        String toString();
    }

    /**
     * Represents a single status subset.
     */
    class StatusSubset implements IStatusSubset {

        /**
         * Value which is encoded in the P1 byte of the GetStatus command.
         */
        int _encoded;

        /**
         * Name of the subset used in various contexts.
         */
        String _name;

        /**
         * Type of the subset used in various contexts.
         */
        Type _type;

        /**
         * Constructs an instance and sets the encoded value .
         *
         * @param type    Type of the subset used in various contexts.
         * @param encoded Value which is encoded in the P1 byte of the GetStatus command.
         * @param name    The name of the component subset.
         */
        private StatusSubset(Type type, int encoded, String name) {
            // The constructor is private, so the only instances are the ones created inside
            // ICardComponent, such as AppletsSecurityDomains.
            _type = type;
            _encoded = encoded;
            _name = name;
        }

        /**
         * Returns the encoded value.
         *
         * @return Encoded value.
         */
        @Override
        public int getEncoded() {
            return _encoded;
        }

        /**
         * {@inheritDoc}
         *
         * @return {@inheritDoc}
         */
        @Override
        public ICardComponent.IStatusSubset[] getStatusSubsets() {
            return new ICardComponent.IStatusSubset[]{this,};
        }

        /**
         * Returns the type of the component subset.
         *
         * @return Type.
         */
        @Override
        public Type getType() {
            return _type;
        }

        /**
         * Returns the name of the component subset.
         *
         * @return Name of the component subset.
         */
        @Override
        public String toString() {
            return _name;
        }
    }

    /**
     * Helper class that compares the predefined subsets of {@link ICardComponent.Subset}, providing a fixed ordering.
     */
    class StatusSubsetComparator implements Comparator {

        /**
         * Subset and StatusSubset do not override equals or hashCode, so keys match only the very
         * same constant instances.
         */
        private final static Map IndexMap;

        static {
            IndexMap = new HashMap();
            IndexMap.put(ICardComponent.Subset.IssuerSecurityDomain, new Integer(0));
            IndexMap.put(ICardComponent.Subset.AppletsSecurityDomains, new Integer(1));
            IndexMap.put(ICardComponent.Subset.SecurityDomains, new Integer(2));
            IndexMap.put(ICardComponent.Subset.Applets, new Integer(3));
            IndexMap.put(ICardComponent.Subset.PackagesAppletClasses, new Integer(4));
            IndexMap.put(ICardComponent.Subset.Packages, new Integer(5));
        }

        /**
         * Compares two subsets by their index.
         *
         * @param obj1 First object to be compared.
         * @param obj2 Second object to be compared.
         * @return Comparisons result.
         * @throws ClassCastException Thrown if one of the objects is not a known subset.
         */
        public int compare(Object obj1, Object obj2) {
            int result;

            try {
                // An object not in the map yields null and a NullPointerException on intValue,
                // which is rethrown as ClassCastException. The subtraction cannot overflow because
                // the indices run from 0 to 5.
                result = ((Integer) IndexMap.get(obj1)).intValue()
                        - ((Integer) IndexMap.get(obj2)).intValue();
            } catch (Exception e) {
                throw new ClassCastException();
            }
            return result;
        }
    }

    /**
     * Configures the card component providing necessary information.
     *
     * @param scpProperties Properties required to initialize the card component.
     */
    void configure(IProperties scpProperties);

    /**
     * Returns the AID of the card component (applet or SD).
     *
     * @return AID of the card component.
     */
    Aid getAid();

    /**
     * Returns the complex object containing service properties.
     *
     * @return ICardComponentProperties.
     */
    ICardComponentProperties getProperties();

    /**
     * Sets the AID of the card component overwriting the existing one.
     *
     * @param aid AID of the card component.
     */
    void setAid(Aid aid);

    /**
     * Sets the complex object containing service properties.
     *
     * @param properties Properties of the card component.
     */
    void setProperties(ICardComponentProperties properties);
}
