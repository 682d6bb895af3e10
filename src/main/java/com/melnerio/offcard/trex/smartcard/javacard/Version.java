/*
 * Immutable pair of numbers whose equality, hash and text form all derive from the two fields, so
 * instances are compared with equals and can serve as map keys.
 */
package com.melnerio.offcard.trex.smartcard.javacard;

/**
 * A Java Card version (of a CAP file format or of a package): major and minor number.
 * <p>
 * A version is compatible with another one if both have the same major number and its minor
 * number is at least the other's.
 * </p>
 */
public final class Version {

    /** CAP file format of Java Card 2.1. */
    public static final Version JAVA_CARD_2_1 = new Version(2, 1);

    /** CAP file format of Java Card 2.2. */
    public static final Version JAVA_CARD_2_2 = new Version(2, 2);

    private final int major;
    private final int minor;

    public Version(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /**
     * Returns whether this version can be used where the given version is required: same major
     * number, minor number not lower.
     */
    public boolean isCompatibleWith(Version version) {
        // The check is one-way: 2.2 is compatible with 2.1, but 2.1 is not compatible with 2.2,
        // and 3.0 is compatible with neither. A null argument throws NullPointerException.
        return major == version.major && minor >= version.minor;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof Version && ((Version) object).major == major
                && ((Version) object).minor == minor;
    }

    @Override
    public int hashCode() {
        // Packs major above minor, e.g. 2.1 gives 0x201 = 513.
        return (major << 8) | minor;
    }

    @Override
    public String toString() {
        return major + "." + minor;
    }
}
