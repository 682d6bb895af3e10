/*
 * Holds one char that can be changed in place, with case conversion and character tests delegated
 * to Character. Equality, hashing and ordering all read the current value, so changing an instance
 * already stored in a hash set or sorted collection moves it away from where it was filed.
 */
package com.melnerio.offcard.xtrex.util.mutable;

import java.io.Serializable;

public class MutableChar implements Serializable, Comparable<MutableChar>{

	private static final long serialVersionUID = 5396961256508931051L;
	
	private char value;

	public MutableChar(){
		
	}

	public MutableChar(char value) {
		this.value = value;
	}

	public void setValue(char value) {
		this.value = value;
	}
	
	public void uppercase(){
		value = Character.toUpperCase(value);
	}
	
	public void lowercase(){
		value = Character.toLowerCase(value);
	}
	
	public boolean isDigit(){
		return Character.isDigit(value);
	}
	
	public boolean isWhitespace(){
		return Character.isWhitespace(value);
	}
	
	public boolean isLetter(){
		return Character.isLetter(value);
	}
	
	/**
	 * The char widens to int, so 'A' returns 65.
	 */
	public int charValue() {
		return value;
	}
	
	public Character toCharacter() {
		return Character.valueOf(value);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MutableChar) {
			return (value == ((MutableChar) obj).charValue());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public int compareTo(MutableChar another) {
		// Character.compareTo returns the difference of the two codes, so 'a' against 'c' gives
		// -2.
		return toCharacter().compareTo(another.toCharacter());
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
