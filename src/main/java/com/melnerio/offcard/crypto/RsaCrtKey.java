package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * Private RSA key kept in CRT form. Any component may be absent. Each getter derives a missing
 * value from the others and caches it in its field. The constructors keep enough material present
 * that every getter can finish.
 */
public class RsaCrtKey extends RsaKey implements IRsaCrtKey {
    private static final long serialVersionUID = 4848659727125340735L;
    /**
     * Defines the element names used for saving and loading.
     */
    public interface Xml {
        /**
         * The name of the root element.
         */ 
        public static final XmlElementName ElementName = new XmlElementName("RsaCrtKey");
        /**
         * The name of the modulus element.
         */
        public static final String ModulusElementName = ComponentName.Modulus;
        /**
         * The name of the public exponent element
         */
        public static final String PublicExponentElementName = ComponentName.PublicExponent;
        /**
         * The name of the private exponent element
         */
        public static final String PrivateExponentElementName = ComponentName.PrivateExponent;
        /**
         * The name of the prime p element
         */
        public static final String PrimePElementName = ComponentName.PrimeP;
        /**
         * The name of the prime q element
         */
        public static final String PrimeQElementName = ComponentName.PrimeQ;
        /**
         * The name of the e<sub>p</sub> = d mod (p-1) element
         */
        public static final String PrimeExponentPElementName = ComponentName.PrimeExponentP;
        /**
         * The name of the e<sub>q</sub> = d mod (q-1) element
         */
        public static final String PrimeExponentQElementName = ComponentName.PrimeExponentQ;
        /**
         * The name of the p<sup>-1</sup> mod q element
         */
        public static final String InversePElementName = ComponentName.InverseP;
        /**
         * The name of the q<sup>-1</sup> mod p element
         */
        public static final String InverseQElementName = ComponentName.InverseQ;
    }
    /**
     * The names of the key components.
     */
    public static abstract class ComponentName {
        /**
         * The name of the modulus component ({@value}).
         */
        public static final String Modulus = "Modulus";
        /**
         * The name of the public exponent component ({@value}).
         */
        public static final String PublicExponent = "PublicExponent";
        /**
         * The name of the private exponent component ({@value}).
         */
        public static final String PrivateExponent = "PrivateExponent";
        /**
         * The name of the prime p component ({@value}).
         */
        public static final String PrimeP = "PrimeP";
        /**
         * The name of the prime q component ({@value}).
         */
        public static final String PrimeQ = "PrimeQ";
        /**
         * The name of the d mod (p -1) component ({@value}).
         */
        public static final String PrimeExponentP = "PrimeExponentP";
        /**
         * The name of the d mod (q -1) component ({@value}).
         */
        public static final String PrimeExponentQ = "PrimeExponentQ";
        /**
         * The name of the p<sup>-1</sup> mod q component ({@value}).
         */
        public static final String InverseP = "InverseP";
        /**
         * The name of the q<sup>-1</sup> mod p component ({@value}).
         */
        public static final String InverseQ = "InverseQ";
    }
    /**
     * Only the GenericKey constructor reads this set, to reject unknown component names. It must
     * list exactly the names in ComponentName.
     */
    private static final Set AllowedComponentNames = new HashSet();
    static {
        AllowedComponentNames.add(ComponentName.Modulus);
        AllowedComponentNames.add(ComponentName.PublicExponent);
        AllowedComponentNames.add(ComponentName.PrivateExponent);
        AllowedComponentNames.add(ComponentName.PrimeP);
        AllowedComponentNames.add(ComponentName.PrimeQ);
        AllowedComponentNames.add(ComponentName.PrimeExponentP);
        AllowedComponentNames.add(ComponentName.PrimeExponentQ);
        AllowedComponentNames.add(ComponentName.InverseP);
        AllowedComponentNames.add(ComponentName.InverseQ);
    }

    /**
     * Checked by assertKey when converting from a GenericKey and written by toGenericKey, so both
     * directions use the same type string.
     */
    public static final String KeyType = "RSA-CRT";
    /**
     * Null means not yet known. Once a getter computes a value it stays in the field, so later
     * calls and toString see it.
     */
    private Bytes _publicExponent;
    private Bytes _privateExponent;
    private Bytes _primeP;
    private Bytes _primeQ;
    private Bytes _primeExponentP;
    private Bytes _primeExponentQ;
    private Bytes _inverseP;
    private Bytes _inverseQ;
    /**
     * The corresponding public key. Should only be created when needed,
     * so it's always marked as transient.
     */
    private transient RsaPublicKey _publicKey;
    /**
     * The key specification of this key. Only created when needed.
     */
    private Object _keySpec;

    /**
     * Creates a new key with the given key material. The modulus is
     * constructed from the primes. The private exponent is constructed
     * from the primes and the public exponent. 
     * 
     * @param publicExponent the public exponent of the key, must not be null.
     * @param prime1 the first prime of the key, must not be null.
     * @param prime2 the second prime of the key, must not be null.
     */
    public RsaCrtKey(
        Bytes publicExponent,
        Bytes prime1,
        Bytes prime2)
    {
        // With only e, p and q, the modulus is p*q and d is e^(-1) mod lcm(p-1, q-1).
        this(
            null,
            publicExponent,
            null,
            prime1,
            prime2,
            null,
            null,
            null,
            null);
    }

    /**
     * Creates a new key with the given key material. The modulus is
     * constructed from the primes. The private exponent is constructed
     * from the primes and the prime exponents. 
     * 
     * @param prime1 the first prime of the key, must not be null.
     * @param prime2 the second prime of the key, must not be null.
     * @param primeExponent1 the first prime exponent of the key, must not be null.
     * @param primeExponent2 the second prime exponent of the key, must not be null.
     */
    public RsaCrtKey(
        Bytes prime1,
        Bytes prime2,
        Bytes primeExponent1,
        Bytes primeExponent2)
    {
        // With no e or d, d is rebuilt from the prime exponents by CRT recombination, and e is
        // then derived from d.
        this(
            null,
            null,
            null,
            prime1,
            prime2,
            primeExponent1,
            primeExponent2,
            null,
            null);
    }

    /**
     * Creates a new key with the given key material. The modulus is
     * constructed from the primes. The private exponent is constructed
     * from the primes and the prime exponents. 
     * 
     * @param prime1 the first prime of the key, must not be null.
     * @param prime2 the second prime of the key, must not be null.
     * @param primeExponent1 the first prime exponent of the key, must not be null.
     * @param primeExponent2 the second prime exponent of the key, must not be null.
     * @param inverse2 the inverse of the second prime, may be null.
     */
    public RsaCrtKey(
        Bytes prime1,
        Bytes prime2,
        Bytes primeExponent1,
        Bytes primeExponent2,
        Bytes inverse2)
    {
        this(
            null,
            null,
            null,
            prime1,
            prime2,
            primeExponent1,
            primeExponent2,
            null,
            inverse2);
    }

    /**
     * Creates a new key with the given key material. Either the public
     * or the private exponent can be computed from the key material. The
     * other exponent will be computed from the private exponent and the
     * primes, so the primes must not be null.
     * 
     * @param modulus the modulus of the key, may be null.
     * @param publicExponent the public exponent of the key, may be null.
     * @param privateExponent the private exponent of the key, may be null.
     * @param prime1 the first prime of the key, may be null under conditions.
     * @param prime2 the second prime of the key, may be null under conditions.
     * @param primeExponent1 the first prime exponent of the key, may be null.
     * @param primeExponent2 the second prime exponent of the key, may be null.
     * @param inverse2 the inverse of the second prime, may be null.
     */
    public RsaCrtKey(
        Bytes modulus,
        Bytes publicExponent,
        Bytes privateExponent,
        Bytes prime1,
        Bytes prime2,
        Bytes primeExponent1,
        Bytes primeExponent2,
        Bytes inverse2)
    {
        this(
            modulus,
            publicExponent,
            privateExponent,
            prime1,
            prime2,
            primeExponent1,
            primeExponent2,
            null,
            inverse2);
    }

    /**
     * Creates a new key with the given key material. Either the public
     * or the private exponent can be computed from the key material. The
     * other exponent will be computed from the private exponent and the
     * primes, so the primes must not be null.
     * 
     * @param modulus the modulus of the key, may be null.
     * @param publicExponent the public exponent of the key, may be null.
     * @param privateExponent the private exponent of the key, may be null.
     * @param prime1 the first prime of the key, may be null under conditions.
     * @param prime2 the second prime of the key, may be null under conditions.
     * @param primeExponent1 the first prime exponent of the key, may be null.
     * @param primeExponent2 the second prime exponent of the key, may be null.
     * @param inverse1 the inverse of the first prime, may be null.
     * @param inverse2 the inverse of the second prime, may be null.
     */
    public RsaCrtKey(
        Bytes modulus,
        Bytes publicExponent,
        Bytes privateExponent,
        Bytes prime1,
        Bytes prime2,
        Bytes primeExponent1,
        Bytes primeExponent2,
        Bytes inverse1,
        Bytes inverse2)
    {
        // Either e, or d, or both prime exponents are needed. Otherwise getPrivateExponent and
        // getPublicExponent would call each other with nothing to start from.
        if (publicExponent == null &&
            privateExponent == null &&
            (primeExponent1 == null ||
            primeExponent2 == null))
        {
            throw new NullPointerException();
        }
        // Without a modulus, both primes are needed so getModulus can multiply them. With a
        // modulus, one prime is enough, because getPrimeP and getPrimeQ divide the modulus by the
        // other prime.
        if (modulus == null) {
            if (prime1 == null || prime2 == null) {
                throw new NullPointerException();
            }
        }
        else {
            // Both primes null with a modulus present would make getPrimeP and getPrimeQ recurse
            // into each other without end.
            if (prime1 == null && prime2 == null) {
                throw new NullPointerException();
            }
        }
        // All checks run before any field is set, so a rejected input throws a bare
        // NullPointerException and assigns nothing.
        _modulus = getOptionalRestrictedValue(modulus, true, true);
        _publicExponent = getOptionalRestrictedValue(publicExponent, true, true);
        _privateExponent = getOptionalRestrictedValue(privateExponent, true, true);
        _primeP = getOptionalRestrictedValue(prime1, true, true);
        _primeQ = getOptionalRestrictedValue(prime2, true, true);
        _primeExponentP = getOptionalRestrictedValue(primeExponent1, true, true);
        _primeExponentQ = getOptionalRestrictedValue(primeExponent2, true, true);
        _inverseP = getOptionalRestrictedValue(inverse1, true, true);
        _inverseQ = getOptionalRestrictedValue(inverse2, true, true);
    }

    /**
     * Creates a new key with key material and name. Either the public
     * or the private exponent can be computed from the key material. The
     * other exponent will be computed from the private exponent and the
     * primes, so the primes must not be null.
     * 
     * @param modulus the modulus of the key, may be null.
     * @param publicExponent the public exponent of the key, may be null.
     * @param privateExponent the private exponent of the key, may be null.
     * @param prime1 the first prime of the key. may be null under conditions.
     * @param prime2 the second prime of the key. may be null under conditions.
     * @param primeExponent1 the first prime exponent of the key, may be null.
     * @param primeExponent2 the second prime exponent of the key, may be null.
     * @param inverse1 the inverse of the first prime, may be null.
     * @param inverse2 the inverse of the second prime, may be null.
     * @param name the name of the key, may be null.
     */
    public RsaCrtKey(
        Bytes modulus,
        Bytes publicExponent,
        Bytes privateExponent,
        Bytes prime1,
        Bytes prime2,
        Bytes primeExponent1,
        Bytes primeExponent2,
        Bytes inverse1,
        Bytes inverse2,
        String name)
    {
        this(
            modulus,
            publicExponent,
            privateExponent,
            prime1,
            prime2,
            primeExponent1,
            primeExponent2,
            inverse1,
            inverse2);
        // Unlike the other constructors, this one sets the name. toSourceCode never emits it.
        _name = Util.assign(name);
    }

    /**
     * Creates a new key based on the given XML data.
     * 
     * @param elementRsaCrtKey the element containing the XML description of a RSA CRT key.
     *    May not be null, must have the correct tag name.
     * 
     * @throws XmlLoadException when the XML description cannot be used to create a key
     */
    public RsaCrtKey(Element elementRsaCrtKey) throws XmlLoadException {
        // Applies the same presence rules as the nine-argument constructor, but reports a breach
        // as XmlLoadException instead of NullPointerException.
        try {
            Element element;

            element = elementRsaCrtKey;
            _modulus = getOptionalElementValue(element, Xml.ModulusElementName);
            _publicExponent = getOptionalElementValue(element, Xml.PublicExponentElementName);
            _privateExponent = getOptionalElementValue(element, Xml.PrivateExponentElementName);
            _primeP = getOptionalElementValue(element, Xml.PrimePElementName);
            _primeQ = getOptionalElementValue(element, Xml.PrimeQElementName);
            _primeExponentP = getOptionalElementValue(element, Xml.PrimeExponentPElementName);
            _primeExponentQ = getOptionalElementValue(element, Xml.PrimeExponentQElementName);
            _inverseP = getOptionalElementValue(element, Xml.InversePElementName);
            _inverseQ = getOptionalElementValue(element, Xml.InverseQElementName);
            // A DOM getAttribute call returns an empty string rather than null when the attribute
            // is missing.
            _name = element.getAttribute("Name");
            if (_publicExponent == null && _privateExponent == null) {
                if (_primeExponentP == null || _primeExponentQ == null) {
                    throw new XmlLoadException("none of the key parameters e, d, d mod(p-1) and d mod(q-1) available", null);
                }
            }
            if (_modulus == null) {
                if (_primeP == null || _primeQ == null) {
                    throw new XmlLoadException("two of the key parameters n, p, q not available", null);
                }
            }
            else {
                if (_primeP == null && _primeQ == null) {
                    throw new XmlLoadException("two of the key parameters n, p, q not available", null);
                }
            }
        }
        catch (XmlLoadException ex) {
            // Rethrown as is, so the validation messages above reach the caller unwrapped.
            throw ex;
        }
        catch (Exception ex) {
            // Any other failure, such as a malformed child element, is wrapped with this key as
            // context.
            XmlLoadException xmlLoadException = new XmlLoadException(this, ex);
            throw xmlLoadException;
        }
    }

    /**
     * Creates a new key based on an existing generic key.
     * 
     * @param key the existing generic key, must be a RSA key
     * 
     * @throws InvalidDataException when the given key is not a RSA key or does not
     * match the rules for this key type.
     */
    public RsaCrtKey(GenericKey key) {
        // The checks run in a fixed order: key type first, then unknown names, then n/p/q
        // presence, then exponent presence. A key with a surplus component is rejected before any
        // missing one is reported.
        key.assertKey(KeyType, null, null);
        Set componentNameSet = key._components.keySet();
        // check for components that are not allowed
        Iterator iterator = componentNameSet.iterator();
        // Any name outside AllowedComponentNames is rejected, so a GenericKey made by toGenericKey
        // always passes this loop.
        while (iterator.hasNext()) {
            String componentName = (String)iterator.next();
            if (!AllowedComponentNames.contains(componentName)) {
                throw new InvalidDataException("surplus component: " + componentName);
            }
        }
        // either modulus or the primes must be available
        if (!componentNameSet.contains(ComponentName.Modulus)) {
            if (!componentNameSet.contains(ComponentName.PrimeP)) {
                throw new InvalidDataException("missing prime p");
            }
            if (!componentNameSet.contains(ComponentName.PrimeQ)) {
                throw new InvalidDataException("missing prime q");
            }
        }
        else {
            if (!componentNameSet.contains(ComponentName.PrimeP) &&
                !componentNameSet.contains(ComponentName.PrimeQ))
            {
                throw new InvalidDataException("missing primes");
            }
        }
        // either a public / private exponent must be available
        if (!componentNameSet.contains(ComponentName.PublicExponent) &&
            !componentNameSet.contains(ComponentName.PrivateExponent))
        {
            // in this case, the primes and their exponents must be available
            if (!componentNameSet.contains(ComponentName.PrimeExponentP)) {
                throw new InvalidDataException("missing prime exponent P");
            }
            if (!componentNameSet.contains(ComponentName.PrimeExponentQ)) {
                throw new InvalidDataException("missing prime exponent Q");
            }
        }

        // Every component is read through the optional variant here. The presence rules above
        // allow each of them to be absent under their conditions.
        _modulus = getOptionalRestrictedValue(
            key.getComponentValue(ComponentName.Modulus),
            true,
            true);
        _publicExponent = getOptionalRestrictedValue(
            key.getComponentValue(ComponentName.PublicExponent),
            true,
            true);
        _privateExponent = getOptionalRestrictedValue(
            key.getComponentValue(ComponentName.PrivateExponent),
            true,
            true);
        _primeP = getOptionalRestrictedValue(
            key.getComponentValue(ComponentName.PrimeP),
            true,
            true);
        _primeQ = getOptionalRestrictedValue(
            key.getComponentValue(ComponentName.PrimeQ),
            true,
            true);
        _primeExponentP = getOptionalRestrictedValue(
            key.getComponentValue(ComponentName.PrimeExponentP),
            true,
            true);
        _primeExponentQ = getOptionalRestrictedValue(
            key.getComponentValue(ComponentName.PrimeExponentQ),
            true,
            true);
        _inverseP = getOptionalRestrictedValue(
            key.getComponentValue(ComponentName.InverseP),
            true,
            true);
        _inverseQ = getOptionalRestrictedValue(
            key.getComponentValue(ComponentName.InverseQ),
            true,
            true);
        _name = key.getName();
    }

    /**
     * Returns a deep copy of this instance.
     * 
     * @return a deep copy of this instance
     */
    public Object clone() {
        // The Bytes fields are cloned so that the copy and the original never share a mutable
        // component. _keySpec is not touched here.
        RsaCrtKey clonedObject = (RsaCrtKey)super.clone();
        if (_publicExponent != null) {
            clonedObject._publicExponent = (Bytes)_publicExponent.clone();
        }
        if (_privateExponent != null) {
            clonedObject._privateExponent = (Bytes)_privateExponent.clone();
        }
        if (_primeP != null) {
            clonedObject._primeP = (Bytes)_primeP.clone();
        }
        if (_primeQ != null) {
            clonedObject._primeQ = (Bytes)_primeQ.clone();
        }
        if (_primeExponentP != null) {
            clonedObject._primeExponentP = (Bytes)_primeExponentP.clone();
        }
        if (_primeExponentQ != null) {
            clonedObject._primeExponentQ = (Bytes)_primeExponentQ.clone();
        }
        if (_inverseP != null) {
            clonedObject._inverseP = (Bytes)_inverseP.clone();
        }
        if (_inverseQ != null) {
            clonedObject._inverseQ = (Bytes)_inverseQ.clone();
        }
        // A cached public key is cloned too, so the copy does not rebuild it on first use.
        if (_publicKey != null) {
            clonedObject._publicKey = (RsaPublicKey)_publicKey.clone();
        }
        return clonedObject;
    }

    /**
     * Emits one constructor argument at indent level 2. A missing component becomes the literal
     * null, which the target constructor accepts under the same presence rules.
     */
    private String componentToSourceCode(
        Bytes component,
        ICodeGenerationContext ctx,
        boolean dozeComma)
    {
        StringBuffer buf = new StringBuffer();
        buf.append(ctx.getIndent(2));
        if (component != null) {
            buf.append(component.toSourceCode(ctx));
        }
        else {
            buf.append("null");
        }
        // Only the last argument omits the comma and line break, so the closing parenthesis
        // follows it directly.
        if (dozeComma) {
            buf.append(",\r\n");
        }
        return buf.toString();
    }

    /**
     * Returns the inverse of p, computed from q.
     * 
     * @return the inverse of p
     */
    public Bytes getInverseP() {
        // p^(-1) mod q. Example: p = 11, q = 7 gives 11 mod 7 = 4, and 4*2 = 8 ≡ 1, so the result
        // is 2. modInverse throws ArithmeticException if p and q share a factor.
        if (_inverseP == null) {
            BigInteger bigP = getPrimeP().toBigInteger(false);
            BigInteger bigQ = getPrimeQ().toBigInteger(false);
            BigInteger bigInverseP = bigP.modInverse(bigQ);
            Bytes inverseP = new Bytes(bigInverseP, false);
            _inverseP = getRestrictedValue(inverseP, false, false);
        }
        return _inverseP;
    }

    /**
     * Returns the inverse of q, computed from p.
     * 
     * @return the inverse of q
     */
    public Bytes getInverseQ() {
        // q^(-1) mod p. Example: p = 11, q = 7 gives 7*8 = 56 ≡ 1 mod 11, so the result is 8.
        if (_inverseQ == null) {
            BigInteger bigP = getPrimeP().toBigInteger(false);
            BigInteger bigQ = getPrimeQ().toBigInteger(false);
            BigInteger bigInverseQ = bigQ.modInverse(bigP);
            Bytes inverseQ = new Bytes(bigInverseQ, false);
            _inverseQ = getRestrictedValue(inverseQ, false, false);
        }
        return _inverseQ;
    }

    /**
     * Returns a key specification packaging the key material.
     * For the "Public" part the specification of the matching public
     * key is returned, otherwise a private CRT key specification.
     * 
     * @param keyPartString actually either "Public" or "Private".
     * @return a Java key specification object
     */
    public Object getKeySpec(String keyPartString) {
        // The match is case-insensitive. Any other string, null included, yields the private
        // specification.
        if ("Public".equalsIgnoreCase(keyPartString)) {
            return getRsaPublicKey().getKeySpec(keyPartString);
        }
        if (_keySpec == null) {
            // Only the q^(-1) mod p coefficient is passed; inverse P never reaches the
            // specification. Building it forces every missing component to be computed. The result
            // is cached, so later changes to the fields do not reach it.
            _keySpec = Legacy.createRsaCrtPrivateKeySpec(
                getModulus(),
                getPublicExponent(),
                getPrivateExponent(),
                getPrimeP(),
                getPrimeQ(),
                getPrimeExponentP(),
                getPrimeExponentQ(),
                getInverseQ());
        }
        return _keySpec;
    }

    /**
     * Returns the key type identification string  which defines
     * the type of the key.
     * In this instance the string is "RSA-CRT"
     * 
     * @return the key type "RSA-CRT"
     */
    public String getKeyType() {
        return KeyType;
    }

    /**
     * A missing child element yields null, which lets the caller apply the presence rules
     * afterwards.
     */
    private Bytes getOptionalElementValue(Element parent,String childName) throws XmlLoadException {
        Element childElement;

        childElement = Util.Dom.getElementByTagNameNs(parent,childName);
        if (childElement == null) {
            return null;
        }
        else {
            return getRestrictedValue(new Bytes(childElement),false,true);
        }
    }

    /**
     * Returns the modulus n of the key.
     * 
     * @return a Bytes object containing the value of the modulus
     */
    public Bytes getModulus() {
        // Overrides the plain field read in RsaKey. Example: p = 11, q = 7 gives n = 77. Both
        // primes must be present here, as the constructors ensure when no modulus was given.
        if (_modulus == null) {
            BigInteger bigP = getPrimeP().toBigInteger(false);
            BigInteger bigQ = getPrimeQ().toBigInteger(false);
            BigInteger bigModulus = bigP.multiply(bigQ);
            Bytes modulus = new Bytes(bigModulus,false);
            _modulus = getRestrictedValue(modulus,false,false);
        }
        return _modulus;
    }

    /**
     * Returns the prime exponent e<sub>p</sub> = d mod (p - 1)
     * of this key. This may be a computed value.
     * 
     * @return a Bytes object containing the prime exponent e<sub>p</sub>
     */
    public Bytes getPrimeExponentP() {
        // Example: d = 13, p = 11 gives 13 mod 10 = 3. If d is missing it is computed first, from
        // e or from both prime exponents.
        if (_primeExponentP == null) {
            BigInteger bigP = getPrimeP().toBigInteger(false);
            BigInteger bigD = getPrivateExponent().toBigInteger(false);
            BigInteger bigPMinus1 = bigP.subtract(BigInteger.valueOf(1));
            BigInteger bigPrimeExponentP = bigD.mod(bigPMinus1);
            Bytes primeExponentP = new Bytes(bigPrimeExponentP,false);
            _primeExponentP = getRestrictedValue(primeExponentP,false,false);
        }
        return _primeExponentP;
    }

    /**
     * Returns the prime exponent e<sub>q</sub> = d mod (q - 1)
     * of this key. This may be a computed value.
     * 
     * @return a Bytes object containing the prime exponent e<sub>q</sub>
     */
    public Bytes getPrimeExponentQ() {
        // Example: d = 13, q = 7 gives 13 mod 6 = 1.
        if (_primeExponentQ == null) {
            BigInteger bigQ = getPrimeQ().toBigInteger(false);
            BigInteger bigD = getPrivateExponent().toBigInteger(false);
            BigInteger bigQMinus1 = bigQ.subtract(BigInteger.valueOf(1));
            BigInteger bigPrimeExponentQ = bigD.mod(bigQMinus1);
            Bytes primeExponentQ = new Bytes(bigPrimeExponentQ,false);
            _primeExponentQ = getRestrictedValue(primeExponentQ,false,false);
        }
        return _primeExponentQ;
    }

    /**
     * Returns the prime p of this key. This may be a computed value.
     * 
     * @return a Bytes object containing the prime p
     */
    public Bytes getPrimeP() {
        // Integer division, so the result is exact only when q divides the modulus. Example: 77 /
        // 7 = 11. getPrimeQ calls back here only when _primeQ is null, which the constructors
        // prevent while _primeP is also null.
        if (_primeP == null) {
            BigInteger bigModulus = getModulus().toBigInteger(false);
            BigInteger bigQ = getPrimeQ().toBigInteger(false);
            BigInteger bigP = bigModulus.divide(bigQ);
            Bytes primeP = new Bytes(bigP, false);
            _primeP = getRestrictedValue(primeP, false, false);
        }
        return _primeP;
    }

    /**
     * Returns the prime q of this key. This may be a computed value.
     * 
     * @return a Bytes object containing the prime q
     */
    public Bytes getPrimeQ() {
        // Example: 77 / 11 = 7. Mirrors getPrimeP, and the same guard against mutual recursion
        // applies.
        if (_primeQ == null) {
            BigInteger bigModulus = getModulus().toBigInteger(false);
            BigInteger bigP = getPrimeP().toBigInteger(false);
            BigInteger bigQ = bigModulus.divide(bigP);
            Bytes primeQ = new Bytes(bigQ, false);
            _primeQ = getRestrictedValue(primeQ, false, false);
        }
        return _primeQ;
    }

    /**
     * Returns the private exponent of this key. This may be a computed value.
     * 
     * @return a Bytes object containing the private exponent
     */
    public Bytes getPrivateExponent() {
        // The modulus is lcm(p-1, q-1), not (p-1)(q-1). A d supplied by the caller may differ from
        // this result by a multiple of the lcm and still be valid.
        if (_privateExponent==null) {
            BigInteger bigP = getPrimeP().toBigInteger(false);
            BigInteger bigQ = getPrimeQ().toBigInteger(false);
            BigInteger bigPMinus1 = bigP.subtract(BigInteger.valueOf(1));
            BigInteger bigQMinus1 = bigQ.subtract(BigInteger.valueOf(1));
            BigInteger bigCommonDivisor = bigPMinus1.gcd(bigQMinus1);
            Bytes privateExponent;
            // Tests the field rather than calling getPublicExponent, which itself calls this
            // method and would loop when e is absent.
            if (_publicExponent != null) {
                // d = e^(-1) mod ((p - 1)*(q - 1)/gcd(p - 1, q - 1))
                BigInteger bigD = ( getPublicExponent().toBigInteger(false)
                    .modInverse( bigPMinus1.multiply(bigQMinus1)
                        .divide(bigCommonDivisor) 
                    )
                );
                // Example: p = 11, q = 7, e = 7 gives lcm(10, 6) = 30, and 7*13 = 91 ≡ 1 mod 30,
                // so d = 13.
                privateExponent = new Bytes(bigD,false);
                _privateExponent = getRestrictedValue(privateExponent,false,false);
            }
            else {
                // with g = gcd(p-1, q-1), p' = (p-1)/g, q' = (q-1)/g:
                // d = e_p + ((((e_q - e_p) mod (q-1)) / g * p'^(-1) mod q') * (p-1))
                BigInteger bigEp = getPrimeExponentP().toBigInteger(false);
                BigInteger bigEq = getPrimeExponentQ().toBigInteger(false);
                BigInteger bigPReduced = bigPMinus1.divide(bigCommonDivisor);
                BigInteger bigQReduced = bigQMinus1.divide(bigCommonDivisor);
                BigInteger bigPReducedInverse = bigPReduced.modInverse(bigQReduced);
                
                // Example: p = 11, q = 7, ep = 3, eq = 1 gives g = 2, p' = 5, q' = 3 and p'^(-1)
                // mod 3 = 2. Then (1 - 3) mod 6 = 4, 4 / 2 = 2, 2*2 mod 3 = 1, 1*10 + 3 = 13.
                // BigInteger.mod never returns a negative value, so eq < ep is fine.
                BigInteger bigD = bigEq.subtract(bigEp).mod(bigQMinus1);
                // Exact only when ep and eq agree modulo g, as they do when both come from one d.
                // Otherwise the truncating divide gives a wrong d with no error.
                bigD = bigD.divide(bigCommonDivisor);
                bigD = bigD.multiply(bigPReducedInverse);
                bigD = bigD.mod(bigQReduced);
                // The factor before this step lies in [0, q'), so the final d lies in [0, lcm(p-1,
                // q-1)).
                bigD = bigD.multiply(bigPMinus1);
                bigD = bigEp.add(bigD);
                privateExponent = new Bytes(bigD,false);
                _privateExponent = getRestrictedValue(privateExponent,false,false);
            }
        }
        return _privateExponent;
    }

    /**
     * Returns the corresponding private key of this key pair.
     * 
     * @return the corresponding private key
     */
    public IPrivateKey getPrivateKey() {
        return getRsaPrivateKey();
    }

    /**
     * Returns the public exponent of this key. This may be a computed value.
     * 
     * @return a Bytes object containing the public exponent
     */
    public Bytes getPublicExponent() {
        // Example: d = 13, p = 11, q = 7 gives 13^(-1) mod 30 = 7. If d is also missing, it must
        // come from the prime exponents, because getPrivateExponent would otherwise call back
        // here.
        if (_publicExponent == null) {
            BigInteger bigD = getPrivateExponent().toBigInteger(false);
            BigInteger bigP = getPrimeP().toBigInteger(false);
            BigInteger bigQ = getPrimeQ().toBigInteger(false);
            BigInteger bigPMinus1 = bigP.subtract(BigInteger.valueOf(1));
            BigInteger bigQMinus1 = bigQ.subtract(BigInteger.valueOf(1));
            BigInteger bigCommonDivisor = bigPMinus1.gcd(bigQMinus1);
            // compute the public exponent from the private exponent d:
            // e = d^(-1) mod ((p - 1)*(q - 1)/gcd(p - 1, q - 1))
            BigInteger bigE =(
                bigD.modInverse(
                    bigPMinus1.multiply(bigQMinus1)
                        .divide(bigCommonDivisor)
                )
            );
            Bytes publicExponent = new Bytes(bigE,false);
            _publicExponent = getRestrictedValue(publicExponent,false,false);
        }
        return _publicExponent;
    }

    /**
     * Returns the public key which matches this private key.
     * 
     * @return the matching public key, never null.
     */
    public IPublicKey getPublicKey() {
        return getRsaPublicKey();
    }

    /**
     * Returns the corresponding private RSA key.
     * 
     * @return the private RSA key
     */
    public IRsaPrivateKey getRsaPrivateKey() {
        return this;
    }

    /**
     * Returns the corresponding public RSA key.
     * 
     * @return the public RSA key.
     */
    public IRsaPublicKey getRsaPublicKey() {
        // Built on first use from the modulus and e, computing both if needed. The field is
        // transient, so after deserialization it is rebuilt here.
        if (_publicKey == null) {
            _publicKey = new RsaPublicKey(
                getModulus(),
                getPublicExponent(),
                _name);
        }
        return _publicKey;
    }

    /**
     * Converts a RSA key into an equivalent generic key format.
     * 
     * @return the corresponding generic key, never null.
     */
    public GenericKey toGenericKey() {
        // TreeMap keeps the components in name order. Every getter runs, so the generic key always
        // holds all nine values.
        Map componentMap = new TreeMap();

        componentMap.put(ComponentName.Modulus,getModulus());
        componentMap.put(ComponentName.PublicExponent,getPublicExponent());
        componentMap.put(ComponentName.PrivateExponent,getPrivateExponent());
        componentMap.put(ComponentName.PrimeP,getPrimeP());
        componentMap.put(ComponentName.PrimeQ,getPrimeQ());
        componentMap.put(ComponentName.PrimeExponentP,getPrimeExponentP());
        componentMap.put(ComponentName.PrimeExponentQ,getPrimeExponentQ());
        componentMap.put(ComponentName.InverseP,getInverseP());
        componentMap.put(ComponentName.InverseQ,getInverseQ());

        return new GenericKey(KeyType,componentMap,_name);
    }
    /**
     * Saves the key as XML data and returns the result.
     * 
     * @param parent the element to which the key element is appended
     * @param namespaceUri the namespace of the key element.
     * @param namespacePrefix the prefix of the key element.
     * @param elementName name of the key element, or null for the default
     * @return the created key element, never null.
     * 
     * @throws XmlSaveException when the XML data cannot be generated
     */
    public Element saveXml(
        Element parent,
        String namespaceUri,
        String namespacePrefix,
        String elementName)
            throws XmlSaveException 
    {
        try {
            Element element;
            
            element = Util.Dom.createElementNs(
                parent,
                namespaceUri,
                namespacePrefix,
                elementName,
                Xml.ElementName);

            Bytes val;

            // Every component goes through its getter, so the saved XML always holds all nine
            // elements and computes any missing ones as a side effect.
            val = getModulus();
            val.saveXml(
                element,
                namespaceUri,
                namespacePrefix,
                Xml.ModulusElementName);
            val = getPublicExponent();
            val.saveXml(
                element,
                namespaceUri,
                namespacePrefix,
                Xml.PublicExponentElementName);
            val = getPrivateExponent();
            val.saveXml(
                element,
                namespaceUri,
                namespacePrefix,
                Xml.PrivateExponentElementName);
            val = getPrimeP();
            val.saveXml(
                element,
                namespaceUri,
                namespacePrefix,
                Xml.PrimePElementName);
            val = getPrimeQ();
            val.saveXml(
                element,
                namespaceUri,
                namespacePrefix,
                Xml.PrimeQElementName);
            val = getPrimeExponentP();
            val.saveXml(
                element,
                namespaceUri,
                namespacePrefix,
                Xml.PrimeExponentPElementName);
            val = getPrimeExponentQ();
            val.saveXml(
                element,
                namespaceUri,
                namespacePrefix,
                Xml.PrimeExponentQElementName);
            val = getInverseP();
            val.saveXml(
                element,
                namespaceUri,
                namespacePrefix,
                Xml.InversePElementName);
            val = getInverseQ();
            val.saveXml(
                element,
                namespaceUri,
                namespacePrefix,
                Xml.InverseQElementName);
            
            Util.Dom.setAttribute(element, "Name", _name);
            // The element is attached only after all children and the name are written, so a
            // failure leaves the parent unchanged.
            parent.appendChild(element);
            return element;
        }
        catch (XmlSaveException ex) {
            throw ex;
        }
        catch (Exception ex) {
            XmlSaveException xmlSaveException = new XmlSaveException(this, ex);
            throw xmlSaveException;
        }
    }

    /**
     * Generates the Java source code which restores an instance of this
     * object.<br>
     * Always returns a constructor invocation. The parameter list may
     * contain null elements. Each parameter is returned by the specific
     * toSourceCode() method of the class.
     * 
     * @param ctx a context for code generation
     * 
     * @return the Java source code
     */
    public String toSourceCode(ICodeGenerationContext ctx) {
        // Arguments follow the parameter order of the nine-argument constructor. Reordering these
        // lines would swap components in the generated code.
        String className = ctx.addImport(this.getClass());
        StringBuffer buf = new StringBuffer();

        buf.append("new ").append(className).append("(\r\n");
        // Raw fields are emitted, not getters, so the output contains only what was given or
        // already computed.
        buf.append(componentToSourceCode(_modulus, ctx, true));
        buf.append(componentToSourceCode(_publicExponent, ctx, true));
        buf.append(componentToSourceCode(_privateExponent, ctx, true));
        buf.append(componentToSourceCode(_primeP, ctx, true));
        buf.append(componentToSourceCode(_primeQ, ctx, true));
        buf.append(componentToSourceCode(_primeExponentP, ctx, true));
        buf.append(componentToSourceCode(_primeExponentQ, ctx, true));
        buf.append(componentToSourceCode(_inverseP, ctx, true));
        buf.append(componentToSourceCode(_inverseQ, ctx, false));
        buf.append(")");
        return buf.toString();
    }

    /**
     * Returns a detailed description of the key, using multiple lines of text.
     * 
     * @return a detailed description of the key.
     */
    public String toString() {
        BasicBytesFormatter formatter;

        formatter = new BasicBytesFormatter();
        formatter.setBytesPerLine(16);
        formatter.setLineSeparator("\r\n");
        // Only fields that are present are printed, so the output depends on which getters have
        // already run.
        StringBuffer buf = new StringBuffer(super.toString());
        {
            if (_publicExponent != null) {
                buf.append("Public exponent:\r\n");
                buf.append(_publicExponent.toString(formatter)).append("\r\n");
            }
            if (_privateExponent != null) {
                buf.append("Private exponent:\r\n");
                buf.append(_privateExponent.toString(formatter)).append("\r\n");
            }
            if (_primeP != null) {
                buf.append("Prime p:\r\n");
                buf.append(_primeP.toString(formatter)).append("\r\n");
            }
            if (_primeQ != null) {
                buf.append("Prime q:\r\n");
                buf.append(_primeQ.toString(formatter)).append("\r\n");
            }
            if (_primeExponentP != null) {
                buf.append("Prime exponent d mod (p-1):\r\n");
                buf.append(_primeExponentP.toString(formatter)).append("\r\n");
            }
            if (_primeExponentQ != null) {
                buf.append("Prime exponent d mod (q-1):\r\n");
                buf.append(_primeExponentQ.toString(formatter)).append("\r\n");
            }
            if (_inverseP != null) {
                buf.append("Inverse of p (mod q):\r\n");
                buf.append(_inverseP.toString(formatter)).append("\r\n");
            }
            if (_inverseQ != null) {
                buf.append("Inverse of q (mod p):\r\n");
                buf.append(_inverseQ.toString(formatter)).append("\r\n");
            }
        }
        return buf.toString();
    }
}
