package com.melnerio.offcard.util;

/**
 * Utility type for parsing Object Identifiers (OIDs).
 * <p/>
 * Each subidentifier is encoded in base 128, most significant group first; bit 7 of every byte except the last one
 * of a subidentifier is set. The first subidentifier X holds the first two values A and B as X = A * 40 + B, where
 * A is 0 for X < 40, 1 for X < 80 and 2 otherwise.
 */
public class Oid {
    /* constructors and creators */

    /**
     * Creates an OID from the given TLV.
     */
    public static Oid create(Tlv tlv) {
        // Returns null both for a null TLV and for any TLV that does not hold a valid OID.
        if (tlv == null) {
            return null;
        }
        try {
            return new Oid(tlv);
        }

        // we just don't care...
        catch (Exception ex) {
            return null;
        }
    }

    public Oid(Bytes value) {
        this.assign(value);
    }

    public Oid(int[] values) {
        if (values.length < 2) {
            throw new IllegalArgumentException("less than 2 numeric values");
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] < 0) {
                throw new IllegalArgumentException("illegal negative numeric value");
            }
        }
        // The array is stored without copying, so later changes by the caller change this OID.
        this._values = values;
    }

    public Oid(String oid) {
        String[] parts = Legacy.split(oid, " ");
        if (parts.length < 2) {
            throw new IllegalArgumentException("less than 2 numeric values");
        }
        this._values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Values are separated by spaces, not dots, e.g. "1 2 840". Parsing as long lets
            // values above Integer.MAX_VALUE report out of range instead of a format error.
            long ln = Long.parseLong(parts[i]); // if not numeric -> NFE
            if (ln < 0) {
                throw new IllegalArgumentException("illegal negative numeric value");
            }
            if (ln > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("numeric value out of range");
            }
            this._values[i] = (int) ln;
        }
    }

    public Oid(Tlv tlv) {
        if (!OidTag.equals(tlv.getTag())) {
            throw new IllegalArgumentException("illegal tag");
        }
        this.assign(tlv.getValue());
    }

    /* private methods */

    /**
     * Sets the value of this instance from the given array.
     *
     * @throws IllegalArgumentException if content not a valid DER-encoded OID
     */
    private void assign(Bytes value) {
        // setup array to hold the subidentifiers and read all of them
        long[] sids = new long[this.getLength(value) - 1];
        int i = 0;
        long num = 0;
        // Trailing bytes with bit 7 set that end no subidentifier are not stored. getLength does
        // not count them either, so sids is filled exactly.
        for (int read = 0; read < value.getLength(); ) {
            // check
            if (num > 0x01FFFFFFFFFFFFFFL) {
                // another 7 bit shift would overflow a long
                throw new IllegalArgumentException("numeric value out of range");
            }

            // read a subidentifier until bit 7 is not set
            int buffer = value.get(read++);
            // Example: bytes 2A 86 48 give subidentifiers 42 and (6 << 7) | 0x48 = 840, so the
            // values are 1 2 840.
            num = (num << 7) | (buffer & 0x7F);
            if ((buffer & 0x80) == 0) {
                sids[i++] = num;
                num = 0;
            }
        }

        // The first subidentifier holds the first two values as X = 40 * v1 + v2.
        this._values = new int[sids.length + 1];
        // Example: X = 100 gives 2 and 20; for X >= 80 the second value may exceed 39. The upper
        // bound keeps X - 80 within int range.
        if (sids[0] < 40) {
            this._values[0] = 0;
            this._values[1] = (int) sids[0];
        } else if (sids[0] < 80) {
            this._values[0] = 1;
            this._values[1] = (int) sids[0] - 40;
        } else if (sids[0] <= (0x7FFFFFFFL + 80)) {
            this._values[0] = 2;
            this._values[1] = (int) sids[0] - 80;
        }

        // Any value exceeding the maximum integer value (0x7FFFFFFF) is not allowed.
        else {
            throw new IllegalArgumentException("numeric value out of range");
        }

        // read in other values which have not been cut off
        for (int j = 1; j < sids.length; j++) {
            if (sids[j] > 0x7FFFFFFFL) {
                // numeric values up to 31 bit length, signed, allowed
                throw new IllegalArgumentException("numeric value out of range");
            }
            this._values[j + 1] = (int) sids[j];
        }
    }

    /* public methods */

    /**
     * @see Object#equals
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Oid)) {
            return false;
        }
        Oid oth = (Oid) o;
        if (this._values.length != oth._values.length) {
            return false;
        }
        for (int i = 0; i < this._values.length; i++) {
            if (this._values[i] != oth._values[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the number of values encoded in the given bytes, i.e. the number of complete subidentifiers plus one,
     * since the first subidentifier holds two values.
     *
     * @throws IllegalArgumentException if value empty
     */
    private int getLength(Bytes value) {
        if (value.isEmpty()) {
            throw new IllegalArgumentException("OID must not be empty");
        }
        int ret = 0;
        long num = 0;
        for (int i = 0; i < value.getLength(); ) {
            // check
            if (num > 0x01FFFFFFFFFFFFFFL) {
                // another 7 bit shift would overflow a long
                throw new IllegalArgumentException("numeric value out of range");
            }

            // read a subidentifier until bit 7 is not set
            int buffer = value.get(i++);
            num = (num << 7) | (buffer & 0x7F);
            if ((buffer & 0x80) == 0) {
                ret++;
                num = 0;
            }
        }

        // don't forget the first two values, which are stuffed into a single subidentifier.
        return ret + 1;
    }

    /**
     * Returns the numeric values of this ASN.1 object identifier.
     */
    public int[] getValues() {
        // Returns the stored array itself; changing it changes equals, hashCode and the encoding
        // of this OID.
        return this._values;
    }

    /**
     * @see Object#hashCode
     */
    @Override
    public int hashCode() {
        // Depends on the same values, in the same order, as equals, so equal OIDs hash equally.
        int hash = 17;
        for (int i = 0; i < this._values.length; i++) {
            hash = 37 * hash + this._values[i];
        }
        return hash;
    }

    /**
     * Checks, if this OID begins with the specified OID.
     */
    public boolean startsWith(Oid part) {
        // A prefix longer than this OID never matches; an OID starts with itself.
        if (this._values.length < part._values.length) {
            return false;
        }
        for (int i = 0; i < part._values.length; i++) {
            if (this._values[i] != part._values[i]) {
                return false;
            }
        }
        return true;
    }

    public Bytes toBytes() {
        // convert value array into a sequence of subidentifiers
        long[] sids = new long[this._values.length - 1];
        // Inverse of the first-subidentifier rule, e.g. 1 and 2 give 42. Needs at least two
        // values.
        sids[0] = this._values[0] * 40 + this._values[1];
        for (int i = 2; i < this._values.length; i++) {
            sids[i - 1] = this._values[i];
        }

        // encode all subidentifiers together into one byte array of the maximum possible length
        Bytes encoded = new Bytes(0, sids.length * (Integer.SIZE / 7 + 1));
        // The buffer is sized at 32 / 7 + 1 = 5 bytes per subidentifier, enough for the seven-bit
        // groups of a 32-bit value.
        for (int i = 0; i < sids.length; i++) {
            long sid = sids[i];

            // it is zero -> insert an immediate byte valued zero
            if (sid == 0) {
                encoded.append(0);
            }

            // it is a proper value -> unfold it with a minimal number of bytes
            else {
                // last byte
                int index = encoded.getLength();
                encoded.append((int) (sid & 0x7F));

                // insert the higher groups in front, each with bit 7 set
                for (sid >>>= 7; sid != 0; sid >>>= 7) {
                    int b7 = (int) ((sid & 0x7F) | 0x80);
                    // Each higher group is inserted at the same index, pushing earlier groups
                    // right, so the most significant group ends up first. For 840, 0x48 is
                    // appended, then 0x86 is inserted in front, giving 86 48.
                    encoded.insert(index, b7);
                }
            }
        }

        return encoded;
    }

    /**
     * Returns the values of this OID separated by spaces.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < this._values.length; i++) {
            sb.append(this._values[i]);
            if (i < this._values.length - 1) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    public Tlv toTlv() {
        // Uses the same tag 06 that the Tlv constructor checks, so new Oid(oid.toTlv()) accepts
        // the result.
        return new PrimitiveTlv(new Tag("06"), this.toBytes());
    }

    /* fields */

    private static final Tag OidTag = new Tag("06");
    private int[] _values;
}
