/*
 * Holds a BER tag, made up of a class, a constructed flag and a number, and converts it to and
 * from its encoded bytes. Numbers below 31 fit in a single byte; larger numbers use a 0x1F marker
 * byte followed by base-128 bytes, each with the top bit set except the last. Setters and the
 * parsing path check the class and number ranges, and from(Bytes) parses into a temporary tag so a
 * failed parse leaves this one unchanged.
 */
package com.melnerio.offcard.util;

public class Tag implements Cloneable {
	private static final int _maxClazz = 3;
	/**
	 * 28 bits, which is four 7-bit groups, the most that fits in a five-byte encoding.
	 */
	private static final int _maxNumber = 0xfffffff;

	private	int _clazz;
	private	boolean _constructed;
	private int _number;


	public abstract static class TagClass {
		public static final int Universal = 0;
		public static final int Application = 1;
		public static final int ContextSpecific = 2;
		public static final int Private = 3;
	}


	private static void assertClazz(int clazz) {
		if ( clazz < 0 || clazz > _maxClazz )
			throw new IllegalArgumentException("Tag class out of range");
	}

	private static void assertNumber(int number) {
		if ( number < 0 || number > _maxNumber )
			throw new IllegalArgumentException("Tag number out of range");
	}


	public Tag() {
		clear();
	}

	public Tag(Bytes data) {
		from(data);
	}

	public Tag(Bytes data, int[] pos) {
		// pos is an in/out cursor: it enters as the start offset and leaves just past the tag.
		pos[0] = from(data, pos[0]);
	}

	public Tag(int number, int clazz, boolean constructed) {
		set(number, clazz, constructed);
	}

	public Tag(String hex) {
		from(hex);
	}

	public Tag(Tag t) {
		set(t);
	}


	public Tag clear() {
		_number = 0;
		_clazz = 0;
		_constructed = false;
		return this;
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("internal error while cloning a Tag");
		}
	}

	public boolean equals(Object o) {
		if ( this == o ) return true;
		if ( !(o instanceof Tag) ) return false;
		Tag t = (Tag)o;
		if ( _number != t._number ) return false;
		if ( _clazz != t._clazz ) return false;
		if ( _constructed != t._constructed ) return false;
		return true;
	}

	public Tag from(Bytes data) {
		Tag tmp = new Tag();
		int offset = 0;
		try {
			offset = tmp.from(data, 0);
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("invalid byte representation");
		}
		// The whole buffer must hold exactly one tag.
		if ( offset != data.getLength() ) throw new IllegalArgumentException("surplus bytes");
		set(tmp);
		return this;
	}

	/**
	 * 9F 81 01 gives class 2, not constructed, number (1<<7)|1 = 129, and returns offset+3; a
	 * fourth continuation byte that still has its top bit set is rejected.
	 */
	public int from(Bytes data, int offset) {
		int o = offset;
		int v = data.get(o++);
		int clazz = (v & 0xc0) >>> 6;
		boolean constructed = (v & 0x20) == 0x20;
		int number = 0;
		if ( (v & 0x1f) == 0x1f ) {
			int i = 0;
			for (; i<4; i++) {
				v = data.get(o++);
				number <<= 7;
				number |= (v & 0x7f);
				if ( (v & 0x80) == 0 ) break;
			}
			if ( i >= 4 ) throw new IllegalArgumentException("tag length larger than 5 not supported");
		} else
			number = (v & 0x1f);
		set(number, clazz, constructed);
		return o;
	}

	public Tag from(String hex) {
		return from(new Bytes(hex));
	}

	public int getClazz() {
		return _clazz;
	}

	public int getNumber() {
		return _number;
	}

	/**
	 * Thresholds are 2^7, 2^14 and 2^21 for one, two and three continuation bytes, so 129 needs 3
	 * bytes.
	 */
	public int getSize() {
		if ( _number < 31 ) return 1;
		if ( _number < 128 ) return 2;
		if ( _number < 16384 ) return 3;
		if ( _number < 2097152 ) return 4;
		return 5;
	}

	public int hashCode() {
		int result = 17;
		result = 37 * result + _number;
		result = 37 * result + _clazz;
		result = 37 * result + (_constructed ? 1 : 0);
		return result;
	}

	/**
	 * The number 129 with class 2 writes 9F, then 0x80|(129>>>7) = 81, then 129&0x7F = 01; a
	 * long-form input holding a number below 31 is re-encoded here in the short form.
	 */
	public int intoBytes(Bytes data, int offset) {
		int size = getSize();
		data.assertRange(offset, size);
		int o = offset;
		int[] classVals = { 0, 0x40, 0x80, 0xc0 };
		int tag = classVals[_clazz];
		if ( _constructed ) tag |= 0x20;
		if ( size == 1 )
			tag |= _number;
		else
			tag |= 0x1f;
		data.set(o++, tag);
		if ( size == 1 ) return o;
		for (int i=size-2; i>0; i--)
			data.set(o++, 0x80 | ((_number >>> (i*7)) & 0x7f));
		data.set(o++, _number & 0x7f);
		return o;
	}

	public boolean isConstructed() {
		return _constructed;
	}

	public Tag set(int number, int clazz, boolean constructed) {
		assertNumber(number);
		assertClazz(clazz);
		_number = number;
		_clazz = clazz;
		_constructed = constructed;
		return this;
	}

	/**
	 * No range checks are needed because the source tag was already validated.
	 */
	public Tag set(Tag t) {
		_number = t._number;
		_clazz = t._clazz;
		_constructed = t._constructed;
		return this;
	}

	public Tag setClazz(int clazz) {
		assertClazz(clazz);
		_clazz = clazz;
		return this;
	}

	public Tag setConstructed(boolean constructed) {
		_constructed = constructed;
		return this;
	}

	public Tag setNumber(int number) {
		assertNumber(number);
		_number = number;
		return this;
	}

	public Bytes toBytes() {
		Bytes result = new Bytes(getSize());
		intoBytes(result, 0);
		return result;
	}
	
	public String toSourceCode(ICodeGenerationContext context){
		String className=context.addImport(this.getClass());
		StringBuffer fragment= new StringBuffer();
		
		fragment.append("new ").append(className).append("(\"");
		// Relies on toString's text being accepted again by the String constructor.
		fragment.append(toString()).append("\")");
	
		return fragment.toString();
	}

	public String toString() {
		return toBytes().toString();
	}
}
