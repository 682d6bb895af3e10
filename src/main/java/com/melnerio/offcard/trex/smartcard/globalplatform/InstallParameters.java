package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.InsertToken;
import com.melnerio.offcard.trex.core.data.Occurrence;
import com.melnerio.offcard.trex.core.data.OccurrenceType;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.smartcard.iso7816.TLV;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import static com.melnerio.offcard.trex.core.data.OccurrenceType.MANY;
import static com.melnerio.offcard.trex.core.data.OccurrenceType.ONCE;
import static com.melnerio.offcard.trex.smartcard.iso7816.TLV.Type.BER_TLV;
import static com.melnerio.offcard.trex.smartcard.iso7816.TLV.decode;
import static com.melnerio.offcard.xtrex.util.StringUtil.parseByteArray;
import static com.melnerio.offcard.xtrex.util.StringUtil.toHexString;

/**
 * An object of a type implementing {@link ByteSequence} and representing a sequence of install parameters in BER
 * TLV representation, held as the value of a root TLV with tag 0x20.
 * <p>
 * Contents of an InstallParameters object can be set, added, read and removed using {@link InsertToken}
 * enumeration constants as enumeration constant type argument {@literal <T>}. Every such constant must be annotated
 * with {@link Occurrence}; if the object is restricted to roles other than {@link InstallRole#ANY}, inserted
 * constants must also be annotated with {@link AppropriateFor}.
 * </p>
 *
 * @see InsertToken
 * @see OccurrenceType
 * @see AppropriateFor
 */
public class InstallParameters implements ByteSequence {
	/**
	 * Never null after construction: either exactly {ANY} or a non-empty set without ANY.
	 */
	private Set<InstallRole> roles;
	/**
	 * Tag 0x20. Its value holds the encoded parameters, which is what this ByteSequence exposes.
	 */
	private TLV rootTLV;

	/**
	 * Create an InstallParameters object that enforces that all tokens that it is asked to insert (see
	 * {@link #set set} and {@link #add add}) are {@link AppropriateFor appropriate} for at least one of the roles
	 * specified. If {@link InstallRole#INSTALL} is among the roles and {@link InstallRole#ANY} is not, an empty
	 * parameter with tag 0xC9 is included.
	 *
	 * @param roles the roles any new tag is restricted to.
	 */
	public InstallParameters(InstallRole... roles) {
		setRestriction(roles);
		// setRestriction must run first because this line reads this.roles. The empty 0xC9
		// parameter appears only when INSTALL is present and ANY is not, since any role list
		// containing ANY is reduced to ANY alone.
		rootTLV = new TLV(0x20,
				              this.roles.contains(InstallRole.INSTALL) ? new TLV(0xc9, new byte[0], BER_TLV) : null,
				              BER_TLV
		);
	}

	/**
	 * Create an InstallParameters object that enforces that all tokens that it is asked to insert (see
	 * {@link #set set} and {@link #add add}) are {@link AppropriateFor appropriate} for at least one
	 * of the roles specified.
	 *
	 * @param tokenValuePairs a list of {@link TokenValuePair} objects that make the single occurrence tokens to be set
	 *                        and the multiple occurrence tokens to be added right at creation time.
	 * @param roles           the roles any new tag is restricted to.
	 */
	public <T extends Enum<T> & InsertToken<InstallParameters>> InstallParameters(TokenValuePair[] tokenValuePairs, InstallRole... roles) {
		setRestriction(roles);
		// This starts with no value, so unlike the roles-only constructor no empty 0xC9 parameter
		// is added, even when restricted to INSTALL.
		rootTLV = new TLV(0x20, (byte[]) null, BER_TLV);
		for (TokenValuePair p : tokenValuePairs) {
			// The cast holds for the constant because every TokenValuePair constructor bounds its
			// token by InsertToken<InstallParameters>.
			@SuppressWarnings("unchecked") T t = (T) p.token;
			// Each pair goes through the same role and occurrence checks as a direct set or add
			// call, so the first unsuitable token aborts construction.
			switch (checkOccurrenceType(t, ONCE, MANY)) {
				case ONCE:
					// bytes is null only for pairs built from a long or Number. Byte-valued pairs
					// given a null value carry an empty array and are still set as bytes.
					if (p.isNumerical()) {
						set(t, p.numerical);
					} else {
						set(t, p.bytes);
					}
					break;
				case MANY:
					if (p.isNumerical()) {
						add(t, p.numerical);
					} else {
						add(t, p.bytes);
					}
					break;
				default:
					throw new IllegalStateException("token " + t.name() + " has unknown occurrence type");
			}
		}
	}

	/**
	 * Create an InstallParameters object that enforces that all tokens that it is asked to insert (see
	 * {@link #set set} and {@link #add add}) are {@link AppropriateFor appropriate} for at least one
	 * of the roles specified.
	 *
	 * @param tokenValuePairs a collection of {@link TokenValuePair} objects that make the single occurrence tokens to be set
	 *                        and the multiple occurrence tokens to be added right at creation time.
	 * @param roles           the roles any new tag is restricted to.
	 */
	public <T extends Enum<T> & InsertToken<InstallParameters>> InstallParameters(Collection<TokenValuePair> tokenValuePairs, InstallRole... roles) {
		setRestriction(roles);
		rootTLV = new TLV(0x20, (byte[]) null, BER_TLV);
		// This populates the object the same way as the array constructor. Pairs are applied in
		// the collection's iteration order, and the first failing pair aborts construction.
		for (TokenValuePair p : tokenValuePairs) {
			@SuppressWarnings("unchecked") T t = (T) p.token;
			switch (checkOccurrenceType(t, ONCE, MANY)) {
				case ONCE:
					if (p.isNumerical()) {
						set(t, p.numerical);
					} else {
						set(t, p.bytes);
					}
					break;
				case MANY:
					if (p.isNumerical()) {
						add(t, p.numerical);
					} else {
						add(t, p.bytes);
					}
					break;
				default:
					throw new IllegalStateException("token " + t.name() + " has unknown occurrence type");
			}
		}
	}

	/**
	 * Create an InstallParameters object from an encoded value that enforces that all tokens that it is asked to
	 * insert are {@link AppropriateFor appropriate} for at least one of the roles specified. A non-empty value must
	 * decode into one or more BER TLV objects.
	 *
	 * @param value the BER TLV parameter encoded as array of bytes.
	 * @param roles the roles any new tag is restricted to.
	 */
	public InstallParameters(byte[] value, InstallRole... roles) {
		setRestriction(roles);
		// The root takes the raw bytes first. Decoding serves only to reject values that do not
		// parse as one or more BER TLVs, and its result is discarded. Null or empty values skip
		// the check.
		rootTLV = new TLV(0x20, value, BER_TLV);
		if (value != null && value.length > 0) {
			try {
				decode(value, BER_TLV);
			} catch (IllegalArgumentException ex) {
				// The hex dump of the whole value shows which input failed to parse.
				throw new IllegalArgumentException("failed to decode " + toHexString(value, 2) + " into one or more TLV objects", ex);
			}
		}
	}

	/**
	 * Create an InstallParameters object from an encoded value that enforces that all tokens that it is asked to
	 * insert are {@link AppropriateFor appropriate} for at least one of the roles specified.
	 *
	 * @param value the BER TLV parameter encoded as {@link ByteSequence}.
	 * @param roles the roles any new tag is restricted to.
	 */
	public InstallParameters(ByteSequence value, InstallRole... roles) {
		// A null sequence is passed on as a null array, which skips decoding.
		this(value != null ? value.toByteArray() : null, roles);
	}

	/**
	 * Create an InstallParameters object from an encoded value that enforces that all tokens that it is asked to
	 * insert are {@link AppropriateFor appropriate} for at least one of the roles specified.
	 *
	 * @param value the BER TLV parameter encoded as String.
	 * @param roles the roles any new tag is restricted to.
	 */
	public InstallParameters(String value, InstallRole... roles) {
		this(parseByteArray(value), roles);
	}

	/**
	 * Set the parameter corresponding to a specific token identified by an {@link InsertToken} enumeration constant
	 * as enumeration constant argument {@literal <T>}.
	 *
	 * @param parameter a non-null InsertToken enumeration constant of type {@literal <T>}.
	 * @param value     a numerical value.
	 * @return {@code this} to chain further calls.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Enum<?> & InsertToken<InstallParameters>> InstallParameters set(T parameter, long value) {
		// Both checks run before the inserter touches the object, so a rejected token leaves it
		// unchanged. The role check comes first, so a token lacking @AppropriateFor fails on that
		// even if its occurrence type is also wrong.
		checkRestriction(parameter);
		checkOccurrenceType(parameter, ONCE);
		((InstallParameterInserter) parameter.getInserter()).set(this, parameter, value);
		return this;
	}

	/**
	 * Set the parameter corresponding to a specific token identified by an {@link InsertToken} enumeration constant
	 * as enumeration constant argument {@literal <T>}.
	 *
	 * @param parameter a non-null InsertToken enumeration constant of type {@literal <T>}.
	 * @param value     a byte array.
	 * @return {@code this} to chain further calls.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Enum<?> & InsertToken<InstallParameters>> InstallParameters set(T parameter, byte[] value) {
		checkRestriction(parameter);
		checkOccurrenceType(parameter, ONCE);
		((InstallParameterInserter) parameter.getInserter()).set(this, parameter, value);
		return this;
	}

	/**
	 * Set the parameter corresponding to a specific token identified by an {@link InsertToken} enumeration constant
	 * as enumeration constant argument {@literal <T>}.
	 *
	 * @param parameter a non-null InsertToken enumeration constant of type {@literal <T>}.
	 * @param value     a {@link ByteSequence} object.
	 * @return {@code this} to chain further calls.
	 */
	public <T extends Enum<?> & InsertToken<InstallParameters>> InstallParameters set(T parameter, ByteSequence value) {
		// A null sequence is handed on as a null array; what that means is left to the token's
		// inserter.
		return set(parameter, value != null ? value.toByteArray() : null);
	}

	/**
	 * Set the parameter corresponding to a specific token identified by an {@link InsertToken} enumeration constant
	 * as enumeration constant argument {@literal <T>}.
	 *
	 * @param parameter a non-null InsertToken enumeration constant of type {@literal <T>}.
	 * @param value     a String.
	 * @return {@code this} to chain further calls.
	 */
	public <T extends Enum<?> & InsertToken<InstallParameters>> InstallParameters set(T parameter, String value) {
		return set(parameter, parseByteArray(value));
	}

	/**
	 * Get the parameter corresponding to a specific token identified by an {@link InsertToken} enumeration constant
	 * as enumeration constant argument {@literal <T>}.
	 *
	 * @param parameter a non-null InsertToken enumeration constant of type {@literal <T>}.
	 * @return a numerical value represented by a long.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Enum<?> & InsertToken<InstallParameters>> long getAsLong(T parameter) {
		// Reading checks only the occurrence type, not the roles, so any ONCE token can be read
		// whatever the restriction.
		checkOccurrenceType(parameter, ONCE);
		return ((InstallParameterInserter) parameter.getInserter()).getAsLong(this, parameter);
	}

	/**
	 * Get the parameter corresponding to a specific token identified by an {@link InsertToken} enumeration constant
	 * as enumeration constant argument {@literal <T>}.
	 *
	 * @param parameter a non-null InsertToken enumeration constant of type {@literal <T>}.
	 * @return a byte array.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Enum<?> & InsertToken<InstallParameters>> byte[] get(T parameter) {
		checkOccurrenceType(parameter, ONCE);
		return ((InstallParameterInserter) parameter.getInserter()).get(this, parameter);
	}

	/**
	 * Get the parameter corresponding to a specific token identified by an {@link InsertToken} enumeration constant
	 * as enumeration constant argument {@literal <T>} and instantiate an object of type {@literal <B>} representing
	 * the parameter. For this to work, class {@literal <B>} must {@link Modifier#PUBLIC public} and must have
	 * a {@link Modifier#PUBLIC public} constructor expecting a byte array, or it must have a {@link Modifier#STATIC
	 * static} factory method {@code create<B>} expecting a byte array. The constructor takes precedence.
	 * <p>
	 * If {@literal <B>} is abstract, try providing {@literal <B>}'s subclass {@literal <Bi>} along
	 * with the method call. This only works, if class {@literal <Bi>} is public and has either a
	 * {@link Modifier#PUBLIC public} constructor {@link Class#getConstructor receiving} a byte array or a
	 * {@link Modifier#STATIC static}(!) factory method {@link Class#getMethod create<Bi>} {@link Method#invoke
	 * receiving} a byte array.
	 * </p>
	 *
	 * @param parameter      a non-null InsertToken enumeration constant of type {@literal <T>}.
	 * @param bytesSequences the public {@literal <B>} class supposed to implement {@link ByteSequence}.
	 * @return an instance of {@literal <B>}.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Enum<?> & InsertToken<InstallParameters>, B extends ByteSequence> B get(T parameter, Class<B> bytesSequences) {
		// The value is read first, so a wrong occurrence type fails before the class is examined.
		byte[] value = get(parameter);
		// Non-public classes are rejected up front; getConstructor and getMethod only look at
		// public members.
		if (!Modifier.isPublic(bytesSequences.getModifiers())) {
			throw new IllegalArgumentException("class " + bytesSequences.getSimpleName() + " is not public");
		}
		try {
			// The public (byte[]) constructor takes precedence; the factory is tried only when no
			// such constructor exists.
			Constructor<?> con = bytesSequences.getConstructor(byte[].class);
			return (B) con.newInstance(value);
		} catch (InstantiationException ex) {
			throw new IllegalArgumentException("class " + bytesSequences.getSimpleName() + " seems to be abstract", ex);
		} catch (IllegalAccessException ex) { // should not be reached (getConstructor picks public ctors only)
			throw new IllegalStateException(ex);
		} catch (InvocationTargetException ex) {
			// The cause is unwrapped so callers see what the constructor itself threw.
			throw new IllegalStateException("failed to create " + bytesSequences.getSimpleName() + "(" + toHexString(value, 2) + ")", ex.getCause());
		} catch (NoSuchMethodException ex) { // we didn't find ctor: try static factory method create(byte[]):
			try {
				// The factory name is built from the simple name, so class Foo needs
				// createFoo(byte[]). Invoking with a null receiver makes an instance method throw
				// NullPointerException, and cast rejects a result that is not a B.
				return bytesSequences.cast(bytesSequences.getMethod("create" + bytesSequences.getSimpleName(), byte[].class).invoke(null, value));
			} catch (NullPointerException ex1) { // the factory method found is not static
				// The outer exception is the cause here, recording that no constructor was found
				// either.
				throw new IllegalArgumentException("class " + bytesSequences.getSimpleName() + " has neither public constructor " + bytesSequences.getSimpleName() + "(byte[])" + " nor static factory method create" + bytesSequences.getSimpleName() + "(byte[])", ex);
			} catch (NoSuchMethodException ex1) { // we didn't find ctor nor static factory: give up.
				throw new IllegalArgumentException("class " + bytesSequences.getSimpleName() + " has neither public constructor " + bytesSequences.getSimpleName() + "(byte[])" + " nor static factory method create" + bytesSequences.getSimpleName() + "(byte[])", ex1);
			} catch (IllegalAccessException ex1) { // should not be reached (getMethod picks public methods only)
				throw new IllegalStateException(ex1);
			} catch (InvocationTargetException ex1) {
				throw new IllegalStateException("failed to call create" + bytesSequences.getSimpleName() + "(" + toHexString(value, 2) + ")", ex1.getCause());
			}
		}
	}

	/**
	 * Test whether the InstallParameters object contains a specific token identified by an {@link InsertToken}
	 * enumeration constant as enumeration constant argument {@literal <T>}.
	 *
	 * @param parameter a non-null InsertToken enumeration constant of type {@literal <T>}.
	 * @return {@code true}, if the token is contained.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Enum<?> & InsertToken<InstallParameters>> boolean contains(T parameter) {
		// There is no occurrence or role check here, so contains works for ONCE and MANY tokens
		// alike, and so does remove.
		return ((InstallParameterInserter) parameter.getInserter()).contains(this, parameter);
	}

	/**
	 * Add an occurrence of the parameter corresponding to a specific token identified by an {@link InsertToken}
	 * enumeration constant as enumeration constant argument {@literal <T>}.
	 *
	 * @param parameter a non-null InsertToken enumeration constant of type {@literal <T>}.
	 * @param value     a numerical value.
	 * @return {@code this} to chain further calls.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Enum<?> & InsertToken<InstallParameters>> InstallParameters add(T parameter, long value) {
		checkRestriction(parameter);
		checkOccurrenceType(parameter, MANY);
		((InstallParameterInserter) parameter.getInserter()).add(this, parameter, value);
		return this;
	}

	/**
	 * Add an occurrence of the parameter corresponding to a specific token identified by an {@link InsertToken}
	 * enumeration constant as enumeration constant argument {@literal <T>}.
	 *
	 * @param parameter a non-null InsertToken enumeration constant of type {@literal <T>}.
	 * @param value     a byte array.
	 * @return {@code this} to chain further calls.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Enum<?> & InsertToken<InstallParameters>> InstallParameters add(T parameter, byte[] value) {
		checkRestriction(parameter);
		checkOccurrenceType(parameter, MANY);
		((InstallParameterInserter) parameter.getInserter()).add(this, parameter, value);
		return this;
	}

	/**
	 * Add an occurrence of the parameter corresponding to a specific token identified by an {@link InsertToken}
	 * enumeration constant as enumeration constant argument {@literal <T>}.
	 *
	 * @param parameter a non-null InsertToken enumeration constant of type {@literal <T>}.
	 * @param value     a {@link ByteSequence} object.
	 * @return {@code this} to chain further calls.
	 */
	public <T extends Enum<?> & InsertToken<InstallParameters>> InstallParameters add(T parameter, ByteSequence value) {
		return add(parameter, value != null ? value.toByteArray() : null);
	}

	/**
	 * Add an occurrence of the parameter corresponding to a specific token identified by an {@link InsertToken}
	 * enumeration constant as enumeration constant argument {@literal <T>}.
	 *
	 * @param parameter a non-null InsertToken enumeration constant of type {@literal <T>}.
	 * @param value     a String.
	 * @return {@code this} to chain further calls.
	 */
	public <T extends Enum<?> & InsertToken<InstallParameters>> InstallParameters add(T parameter, String value) {
		return add(parameter, parseByteArray(value));
	}

	/**
	 * Returns an iterator over all occurrences corresponding to a specific token identified by an {@link InsertToken}
	 * enumeration constant as enumeration constant argument {@literal <T>}.
	 *
	 * @param parameter a non-null InsertToken enumeration constant of type {@literal <T>}.
	 * @return an iterator over long values.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Enum<?> & InsertToken<InstallParameters>> Iterator<Long> getAllAsLong(T parameter) {
		checkOccurrenceType(parameter, MANY);
		return ((InstallParameterInserter) parameter.getInserter()).getAllAsLong(this, parameter);
	}

	/**
	 * Returns an iterator over all occurrences corresponding to a specific token identified by an {@link InsertToken}
	 * enumeration constant as enumeration constant argument {@literal <T>}.
	 *
	 * @param parameter a non-null InsertToken enumeration constant of type {@literal <T>}.
	 * @return an iterator over byte array values.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Enum<?> & InsertToken<InstallParameters>> Iterator<byte[]> getAll(T parameter) {
		checkOccurrenceType(parameter, MANY);
		return ((InstallParameterInserter) parameter.getInserter()).getAll(this, parameter);
	}

	/**
	 * Returns an iterator on {@literal <B>}s over all occurrences corresponding to a specific token identified by an {@link InsertToken}
	 * enumeration constant as enumeration constant argument {@literal <T>}. For this to work, class {@literal <B>}
	 * must be {@link Modifier#PUBLIC public} and must have a {@link Modifier#PUBLIC public} constructor expecting a
	 * byte array, or it must have a {@link Modifier#STATIC static} factory method {@code create<B>} expecting a byte
	 * array. The constructor takes precedence.
	 * <p>
	 * If {@literal <B>} is abstract, try providing {@literal <B>}'s subclass {@literal <Bi>} along
	 * with the method call. This only works, if class {@literal <Bi>} is public and has either a
	 * {@link Modifier#PUBLIC public} constructor {@link Class#getConstructor receiving} a byte array or a
	 * {@link Modifier#STATIC static}(!) factory method {@link Class#getMethod create<Bi>} {@link Method#invoke
	 * receiving} a byte array.
	 * </p>
	 *
	 * @param parameter      a non-null InsertToken enumeration constant of type {@literal <T>}.
	 * @param bytesSequences the public {@literal <B>} class supposed to implement {@link ByteSequence}.
	 * @return an iterator over {@literal <B>} objects.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Enum<?> & InsertToken<InstallParameters>, B extends ByteSequence> Iterator<B> getAll(T parameter, Class<B> bytesSequences) {
		// This is checked eagerly, before any iteration starts.
		if (!Modifier.isPublic(bytesSequences.getModifiers())) {
			throw new IllegalArgumentException("class " + bytesSequences.getSimpleName() + " is not public");
		}
		final class ValueIterator<IT extends Enum<?> & InsertToken<InstallParameters>, BS extends ByteSequence> implements Iterator<BS> {
			Iterator<byte[]> values;
			String typeName;
			Constructor<BS> constructor;
			Method factoryMethod;

			ValueIterator(IT parameter, Class<BS> bytesSequences) {
				super();
				// getAll checks for MANY here, so a ONCE token fails when the iterator is
				// requested, not on the first next().
				values = InstallParameters.this.getAll(parameter);
				typeName = bytesSequences.getSimpleName();
				try {
					// The lookup happens once, at creation, so a class with neither member fails
					// even when there are no occurrences. Whether the factory is static shows only
					// on next().
					constructor = bytesSequences.getConstructor(byte[].class);
				} catch (NoSuchMethodException ex) {
					try {
						factoryMethod = bytesSequences.getMethod("create" + typeName, byte[].class);
					} catch (NoSuchMethodException ex1) {
						throw new IllegalArgumentException("class " + typeName + " has neither public constructor " + typeName + "(byte[])" + " nor static factory method create" + typeName + "(byte[])", ex1);
					}
				}
			}

			@Override
			public boolean hasNext() {
				return values.hasNext();
			}

			@Override
			public BS next() {
				byte[] value = values.next();
				try {
					// Exactly one of constructor and factoryMethod is set; the factory result is
					// cast to BS unchecked.
					return constructor != null ? constructor.newInstance(value) : (BS) factoryMethod.invoke(null, value);
				} catch (NullPointerException ex) { // the factory method found is not static
					throw new IllegalArgumentException("class " + typeName + " has neither public constructor " + typeName + "(byte[])" + " nor static factory method create" + typeName + "(byte[])", ex);
				} catch (InstantiationException ex) {
					throw new IllegalArgumentException("class " + typeName + " seems to be abstract", ex);
				} catch (IllegalAccessException ex) { // should not be reached (only public members are used)
					throw new IllegalStateException(ex);
				} catch (InvocationTargetException ex) {
					throw new IllegalStateException("failed to " + (constructor != null ? "create " : "call create") + typeName + "(" + toHexString(value, 2) + ")", ex.getCause());
				}
			}

			@Override
			public void remove() {
				// Whether removal works, and how it affects the parameters, depends on the
				// iterator returned by getAll.
				values.remove();
			}
		}
		return new ValueIterator<>(parameter, bytesSequences);
	}

	/**
	 * Remove a specific token identified by an {@link InsertToken} enumeration constant
	 * as enumeration constant argument {@literal <T>}.
	 *
	 * @param parameter a non-null InsertToken enumeration constant of type {@literal <T>}.
	 * @return {@code this} to chain further calls.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Enum<?> & InsertToken<InstallParameters>> InstallParameters remove(T parameter) {
		((InstallParameterInserter) parameter.getInserter()).remove(this, parameter);
		return this;
	}

	public TLV getRootTLV() {
		return rootTLV;
	}

	/**
	 * Null is rejected so toByteArray, getLength and toString never dereference a null root. The
	 * new root's tag and contents are not checked against the roles.
	 */
	public void setRootTLV(TLV rootTLV) {
		if (rootTLV == null) {
			throw new NullPointerException();
		}
		this.rootTLV = rootTLV;
	}

	@Override
	public byte[] toByteArray() {
		// This returns only the value, without the 0x20 tag and its length; getLength counts the
		// same bytes.
		return rootTLV.getValue();
	}

	@Override
	public int getLength() {
		return rootTLV.getValueLength();
	}

	@Override
	public String toString() {
		return "InstallParameters" + toHexString(rootTLV.getValue(), 2);
	}

	/**
	 * Every constructor calls this exactly once, and a second call throws. Null or empty roles
	 * mean ANY, and duplicates collapse in the EnumSet. ANY absorbs the rest: (INSTALL, ANY)
	 * becomes {ANY}, so no 0xC9 is added and no token is role-checked. A null element makes
	 * EnumSet.copyOf throw NullPointerException.
	 */
	private void setRestriction(InstallRole... roles) {
		if (this.roles != null) {
			throw new IllegalStateException("already restricted to " + LogUtil.toString(this.roles));
		}
		if (roles == null || roles.length == 0) {
			this.roles = EnumSet.of(InstallRole.ANY);
		} else {
			this.roles = EnumSet.copyOf(Arrays.asList(roles));
			if (this.roles.contains(InstallRole.ANY)) {
				this.roles = EnumSet.of(InstallRole.ANY);
			}
		}
	}

	private <T extends Enum<?> & InsertToken<InstallParameters>> void checkRestriction(T parameter) {
		if (!roles.contains(InstallRole.ANY)) {
			boolean conform = false;
			AppropriateFor restriction;
			try {
				// getDeclaringClass is used rather than getClass because a constant with its own
				// body is an instance of an anonymous subclass. The constant itself is a public
				// static field, so getField finds it by name.
				restriction = parameter.getDeclaringClass().getField(parameter.name()).getAnnotation(AppropriateFor.class);
			} catch (NoSuchFieldException ex) { // will never happen
				throw new IllegalStateException(ex);
			}
			if (restriction == null) {
				throw new IllegalArgumentException("token " + parameter.name() + " is not annotated with @AppropriateFor");
			}
			// Any shared role is enough. With roles {LOAD, INSTALL}, a token annotated {INSTALL,
			// MAKE_SELECTABLE} passes and one annotated {EXTRADITION} fails. An empty annotation
			// value never passes.
			for (InstallRole role : restriction.value()) {
				conform |= this.roles.contains(role);
			}
			if (!conform) {
				throw new IllegalArgumentException("token " + parameter.name() + " is appropriate for " + LogUtil.toString(restriction.value()) + " which is/are not among " + LogUtil.toString(this.roles));
			}
		}
	}

	/**
	 * Returns the token's annotated type. A null allowed array skips the comparison, null entries
	 * in it never match, and one match among the allowed types is enough.
	 */
	private <T extends Enum<?> & InsertToken<InstallParameters>> OccurrenceType checkOccurrenceType(T parameter, OccurrenceType... allowed) {
		Occurrence occurrence;
		try {
			occurrence = parameter.getDeclaringClass().getField(parameter.name()).getAnnotation(Occurrence.class);
		} catch (NoSuchFieldException ex) { // will never happen
			throw new IllegalStateException(ex);
		}
		if (occurrence == null) {
			throw new IllegalArgumentException("token " + parameter.name() + " is not annotated with @Occurrence");
		}
		OccurrenceType type = occurrence.value();
		if (allowed != null) {
			int ok = 0;
			for (OccurrenceType a : allowed) {
				ok |= type == a && a != null ? 1 : 0;
			}
			if (ok == 0) {
				throw new IllegalArgumentException("token " + parameter.name() + " has occurrence type " + type + " which is not among " + LogUtil.toString(allowed));
			}
		}
		return type;
	}

	/**
	 * A class for representing a pair of an {@link InsertToken} enumeration constant {@code token}
	 * and an associated {@code numerical} or byte array value.
	 */
	public static final class TokenValuePair {
		/**
		 * For numeric pairs, bytes stays null; that null is the marker isNumerical tests.
		 */
		Enum<?> token;
		long numerical;
		byte[] bytes;

		public <T extends Enum<?> & InsertToken<InstallParameters>> TokenValuePair(T token, long value) {
			Objects.requireNonNull(token);
			this.token = token;
			this.numerical = value;
		}

		public <T extends Enum<?> & InsertToken<InstallParameters>> TokenValuePair(T token, Number value) {
			Objects.requireNonNull(token);
			this.token = token;
			// A null Number becomes 0.
			this.numerical = value != null ? value.longValue() : 0L;
		}

		public <T extends Enum<?> & InsertToken<InstallParameters>> TokenValuePair(T token, byte[] value) {
			Objects.requireNonNull(token);
			this.token = token;
			// The array is copied, so later changes to the caller's array do not reach the pair.
			// Null becomes an empty array, so the pair stays byte-valued.
			this.bytes = value != null ? Arrays.copyOf(value, value.length) : new byte[0];
		}

		public <T extends Enum<?> & InsertToken<InstallParameters>> TokenValuePair(T token, ByteSequence value) {
			Objects.requireNonNull(token);
			this.token = token;
			// Null becomes an empty array, so the pair stays byte-valued.
			this.bytes = value != null ? value.toByteArray() : new byte[0];
		}

		public <T extends Enum<?> & InsertToken<InstallParameters>> TokenValuePair(T token, String value) {
			Objects.requireNonNull(token);
			this.token = token;
			this.bytes = value != null ? parseByteArray(value) : new byte[0];
		}

		boolean isNumerical() {
			return bytes == null;
		}
	}
}
