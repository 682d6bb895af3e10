package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.data.InsertToken;
import com.melnerio.offcard.trex.core.data.Inserter;

import java.util.Iterator;

/**
 * A named {@code Inserter} for install parameters.
 */
public interface InstallParameterInserter extends Inserter<InstallParameters> {

    /**
     * Sets the value associated with the tag denoted by the specified token to the specified long value.
     */
    <T extends Enum<?> & InsertToken<InstallParameters>> void set(InstallParameters base,
            T token, long value);

    /**
     * Sets the value associated with the tag denoted by the specified token to the specified
     * byte-sequence value.
     */
    <T extends Enum<?> & InsertToken<InstallParameters>> void set(InstallParameters base,
            T token, byte[] value);

    /**
     * Returns the value that is associated with the tag denoted by the specified token converted to a
     * long value.
     */
    <T extends Enum<?> & InsertToken<InstallParameters>> long getAsLong(
            InstallParameters base, T token);

    /**
     * Returns the value that is associated with the tag denoted by the specified token.
     */
    <T extends Enum<?> & InsertToken<InstallParameters>> byte[] get(InstallParameters base,
            T token);

    /**
     * Checks whether a tag that is associated with the specified token is contained.
     */
    <T extends Enum<?> & InsertToken<InstallParameters>> boolean contains(InstallParameters base,
            T token);

    /**
     * Adds the specified long value to the values associated with the tag denoted by the specified
     * token.
     */
    <T extends Enum<?> & InsertToken<InstallParameters>> void add(InstallParameters base,
            T token, long value);

    /**
     * Adds the specified byte-sequence value to the values associated with the tag denoted by the
     * specified token.
     */
    <T extends Enum<?> & InsertToken<InstallParameters>> void add(InstallParameters base,
            T token, byte[] value);

    /**
     * Gets all values associated with the tag denoted by the specified token converted to long values.
     *
     * @return an iterator over all the values associated with the tag denoted by the specified token
     */
    <T extends Enum<?> & InsertToken<InstallParameters>> Iterator<Long> getAllAsLong(
            InstallParameters base, T token);

    /**
     * Gets all values associated with the tag denoted by the specified token.
     *
     * @return an iterator over all the values associated with the tag denoted by the specified token
     */
    <T extends Enum<?> & InsertToken<InstallParameters>> Iterator<byte[]> getAll(
            InstallParameters base, T token);

    /**
     * Removes each TLV associated with the specified token.
     */
    <T extends Enum<?> & InsertToken<InstallParameters>> void remove(InstallParameters base,
            T token);
}
