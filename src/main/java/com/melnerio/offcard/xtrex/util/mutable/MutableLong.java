/*
 * Holds a long that can be changed in place and, as a Number, can be passed wherever a Number is
 * expected. All arithmetic updates the field directly and wraps silently on overflow. Equality,
 * hashing and ordering read the current value, so mutating an instance inside a hash-based or
 * sorted collection misplaces it.
 */
package com.melnerio.offcard.xtrex.util.mutable;

public class MutableLong extends Number implements Comparable<MutableLong>{

	private static final long serialVersionUID = 62986528375L;
	
	private long value;

	public MutableLong() {
	}

	public MutableLong(long value) {
		this.value = value;
	}

	/**
	 * Fractional parts are truncated by longValue, so a Double of 2.9 gives 2.
	 */
	public MutableLong(Number value) {
		this.value = value.longValue();
	}

	/**
	 * Long.parseLong throws NumberFormatException for null or non-numeric text.
	 */
	public MutableLong(String string) {
		value = Long.parseLong(string);
	}

	public void setValue(long value) {
		this.value = value;
	}
	
	public void increment(){
		// Long.MAX_VALUE wraps to Long.MIN_VALUE.
		value++;
	}
	
	public void decrement(){
		value--;
	}
	
	public void add(long value){
		this.value+=value;
	}
	
	public void add(Number value) {
		this.value += value.longValue();
	}
	
	public void subtract(long value){
		this.value-=value;
	}
	
	public void subtract(Number value) {
		this.value -= value.longValue();
	}
	
	@Override
	public int intValue() {
		// Only the low 32 bits are kept, so 4294967297 (2^32 + 1) returns 1.
		return (int) value;
	}

	@Override
	public long longValue() {
		return value;
	}
	@Override
	public float floatValue() {
		return value;
	}
	@Override
	public double doubleValue() {
		return value;
	}
	
	public Long toLong(){
		return Long.valueOf(value);
	}
	
	/**
	 * Write the long in a big-endian manner.
	 * @return Big-Endian long
	 */
	public byte[] toByteArray(){
		// The most significant byte comes first, each taken by shifting right 8 bits fewer than
		// the last; 258 gives six zero bytes, then 1, then 2.
		final byte[] b = new byte[8];
		b[0] = (byte) ((value >>> 56) & 0xFF);
		b[1] = (byte) ((value >>> 48) & 0xFF);
		b[2] = (byte) ((value >>> 40) & 0xFF);
		b[3] = (byte) ((value >>> 32) & 0xFF);
		b[4] = (byte) ((value >>> 24) & 0xFF);
		b[5] = (byte) ((value >>> 16) & 0xFF);
		b[6] = (byte) ((value >>>  8) & 0xFF);
		b[7] = (byte) ((value >>>  0) & 0xFF);
		return b;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MutableLong) {
			return (value == ((MutableLong) obj).longValue());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// XOR folds the high half onto the low half, the same formula Long.hashCode uses.
		return (int) (value ^ (value >>> 32));
	}

	@Override
	public int compareTo(MutableLong another) {
		return Long.valueOf(value).compareTo(another.toLong());
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
