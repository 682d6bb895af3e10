/*
 * Formats numbers and number arrays as fixed-width hex or padded decimal, and parses the text
 * forms used in configuration: hex byte strings, signed decimal or hex numbers, booleans,
 * comma-separated lists, ${name} references and backslash escapes. Every list parser goes through
 * splitMultiValues, so they share its separators and drop empty entries. The array formatters send
 * every element through the Number overload, which widens bytes, shorts and ints unsigned before
 * padding or cutting to the requested width.
 */
package com.melnerio.offcard.xtrex.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains string utility functions: hex formatting of numbers and arrays, and parsing
 * of configuration values.
 * <p>
 * Hex strings have exactly the requested number of upper case digits without prefix; arrays are
 * formatted like {@code LogUtil.toString}, as "[" + elements separated by "," + "]", and
 * <code>null</code> as "&lt;null&gt;".
 */
public final class StringUtil {

	/** The default separator of multi-values. */
	private static final char DEFAULT_VALUE_SEPARATOR = ',';

	/** The prefix that marks a hex byte string or a hex number. */
	private static final String HEX_PREFIX = "0x";

	/** The string of a <code>null</code> array. */
	private static final String NULL_STRING = "<null>";

	/**
	 * Private constructor.
	 */
	private StringUtil() {
	}

	/**
	 * Converts a long to a hex string of exactly <code>digits</code> digits: shorter values are
	 * zero-padded, longer ones are cut to their low digits.
	 * 
	 * @param value the value
	 * @param digits number of hex digits
	 * @return the hex string
	 */
	public static String toHexString(long value, int digits) {
		// Long.toHexString gives the unsigned two's-complement digits, so -1L gives sixteen F's.
		// For example, 0x1234 with 2 digits is cut to "34", and 0xA with 4 digits is padded to
		// "000A".
		String hex = Long.toHexString(value).toUpperCase();
		if (hex.length() > digits) {
			return hex.substring(hex.length() - digits);
		}
		StringBuilder result = new StringBuilder(digits);
		for (int i = hex.length(); i < digits; i++) {
			result.append('0');
		}
		return result.append(hex).toString();
	}

	public static String toHexString(int value, int digits) {
		// Masking widens without sign extension, so the digits beyond the type's width are zeros.
		// For example, (byte) -1 with 4 digits gives "00FF" rather than "FFFF".
		return toHexString(value & 0xFFFFFFFFL, digits);
	}

	public static String toHexString(short value, int digits) {
		return toHexString(value & 0xFFFFL, digits);
	}

	public static String toHexString(byte value, int digits) {
		return toHexString(value & 0xFFL, digits);
	}

	/**
	 * Converts a number to a hex string; bytes, shorts and ints are taken unsigned.
	 * 
	 * @param value the number, <code>null</code> gives "&lt;null&gt;"
	 * @param digits number of hex digits
	 * @return the hex string
	 */
	public static String toHexString(Number value, int digits) {
		if (value == null) {
			return NULL_STRING;
		} else if (value instanceof Byte) {
			return toHexString(value.byteValue(), digits);
		} else if (value instanceof Short) {
			return toHexString(value.shortValue(), digits);
		} else if (value instanceof Integer) {
			return toHexString(value.intValue(), digits);
		}
		// Any other Number, such as a Long or a BigInteger, goes through longValue, so only its
		// low 64 bits are formatted.
		return toHexString(value.longValue(), digits);
	}

	public static String toHexString(byte[] values, int digits) {
		return arrayToHexString(values, digits);
	}

	public static String toHexString(short[] values, int digits) {
		return arrayToHexString(values, digits);
	}

	public static String toHexString(int[] values, int digits) {
		return arrayToHexString(values, digits);
	}

	public static String toHexString(long[] values, int digits) {
		return arrayToHexString(values, digits);
	}

	public static String toHexString(Number[] values, int digits) {
		return arrayToHexString(values, digits);
	}

	/**
	 * Takes Object so one loop serves every primitive array and Number[]. Array.get boxes each
	 * element, so the Number overload applies the unsigned widening of its type. An empty array
	 * gives "[]" and a null element of a Number[] gives "<null>"; for example, bytes 0x0A and 0xFF
	 * with 2 digits give "[0A,FF]".
	 */
	private static String arrayToHexString(Object values, int digits) {
		if (values == null) {
			return NULL_STRING;
		}
		StringBuilder result = new StringBuilder("[");
		for (int i = 0; i < Array.getLength(values); i++) {
			result.append(i > 0 ? "," : "").append(toHexString((Number) Array.get(values, i), digits));
		}
		return result.append(']').toString();
	}

	/**
	 * Converts an integer to a decimal string of at least <code>digits</code> digits, zero-padded.
	 * 
	 * @param value the value
	 * @param digits minimum number of decimal digits
	 * @return the decimal string
	 */
	public static String toString(int value, int digits) {
		// The sign is written before the padding and is not counted in digits, so -7 with 3 digits
		// gives "-007".
		String decimal = Integer.toString(Math.abs(value));
		StringBuilder result = new StringBuilder(value < 0 ? "-" : "");
		for (int i = decimal.length(); i < digits; i++) {
			result.append('0');
		}
		return result.append(decimal).toString();
	}

	/**
	 * @param c the character
	 * @return whether <code>c</code> is a printable ASCII character (0x20..0x7E)
	 */
	public static boolean isAsciiPrintable(char c) {
		return c >= 0x20 && c <= 0x7E;
	}

	/**
	 * Parses a hex byte string. The bytes may be separated by white space, ',' or the given
	 * separators; a separated group of more than two digits gives one byte per two digits
	 * ("00A4 0400"). A leading "0x:" marks the whole string as hex, a leading "0x" one group as a
	 * single number ("0xa0:0x0").
	 * 
	 * @param hex the hex string, <code>null</code> gives <code>null</code>
	 * @param altValSep alternative separators
	 * @return the bytes
	 * @throws NumberFormatException if the string holds anything else
	 */
	public static byte[] parseByteArray(String hex, char... altValSep) {
		if (hex == null) {
			return null;
		}
		String s = hex.trim();
		// Only one leading "0x:", in any case, is stripped, and only at the very start.
		if (s.regionMatches(true, 0, HEX_PREFIX + ':', 0, 3)) {
			s = s.substring(3);
		}
		List<Byte> bytes = new ArrayList<Byte>();
		// Runs of white space become commas, so spaces and commas separate groups alike, and empty
		// groups are dropped. For example, "00A4 0400" gives the groups "00A4" and "0400" and the
		// bytes 00 A4 04 00.
		for (String group : splitMultiValues(s.replaceAll("\\s+", String.valueOf(DEFAULT_VALUE_SEPARATOR)), false, altValSep)) {
			if (group.regionMatches(true, 0, HEX_PREFIX, 0, 2)) {
				// A prefixed group is one number of at most 0xFF: "0xa" gives 0x0A, while "0x100"
				// throws.
				bytes.add((byte) parseHex(group.substring(2), 0xFF, hex));
			} else {
				if (group.length() % 2 != 0) {
					// An odd digit count is padded at the front, so "ABC" becomes "0ABC" and gives
					// 0x0A and 0xBC.
					group = '0' + group;
				}
				for (int i = 0; i < group.length(); i += 2) {
					bytes.add((byte) parseHex(group.substring(i, i + 2), 0xFF, hex));
				}
			}
		}
		byte[] result = new byte[bytes.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = bytes.get(i);
		}
		return result;
	}

	public static byte[] parseByteArray(String hex, char valSep) {
		return parseByteArray(hex, new char[] { valSep });
	}

	/**
	 * Parses hex digits into a value of at most <code>max</code>.
	 */
	private static long parseHex(String digits, long max, String text) {
		if (digits.isEmpty()) {
			// Reached for a bare "0x" group, which has no digits after the prefix.
			throw new NumberFormatException("missing hex digits in \"" + text + '"');
		}
		long value = Long.parseLong(digits, 16);
		if (value > max) {
			throw new NumberFormatException("value " + digits + " too large in \"" + text + '"');
		}
		return value;
	}

	/**
	 * Parses a decimal number or, with prefix "0x", a hex number, optionally preceded by '-'.
	 * 
	 * @param value the text
	 * @return the number
	 * @throws NumberFormatException if the text is no number
	 */
	public static long parseLong(String value) {
		String s = value.trim();
		// The minus sign is taken off before the prefix check, so "-0x10" gives -16.
		boolean negative = s.startsWith("-");
		if (negative) {
			s = s.substring(1);
		}
		long result;
		if (s.regionMatches(true, 0, HEX_PREFIX, 0, 2)) {
			// Unsigned parsing accepts all sixteen hex digits, so "0xFFFFFFFFFFFFFFFF" gives -1.
			result = Long.parseUnsignedLong(s.substring(2), 16);
		} else {
			result = Long.parseLong(s);
		}
		return negative ? -result : result;
	}

	/**
	 * Parses an integer like {@link #parseLong(String)}; hex values up to 0xFFFFFFFF are taken as
	 * the unsigned form of an int.
	 * 
	 * @param value the text
	 * @return the integer
	 * @throws NumberFormatException if the text is no number or out of range
	 */
	public static int parseInt(String value) {
		long result = parseLong(value);
		// The range spans signed and unsigned int, and any value above Integer.MAX_VALUE, decimal
		// or hex, wraps on the cast: "0xFFFFFFFF" and "4294967295" both give -1.
		if (result < Integer.MIN_VALUE || result > 0xFFFFFFFFL) {
			throw new NumberFormatException("value " + value + " is out of range for int");
		}
		return (int) result;
	}

	/**
	 * Parses a boolean: true/false, yes/no, on/off or 1/0, ignoring case.
	 * 
	 * @param value the text
	 * @return the boolean
	 * @throws IllegalArgumentException if the text is none of these
	 */
	public static boolean parseBoolean(String value) {
		String s = value.trim();
		// After trimming, the words match in any case and the digits must be exactly "1" or "0".
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || s.equals("1")) {
			return true;
		} else if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("off") || s.equals("0")) {
			return false;
		}
		throw new IllegalArgumentException("\"" + value + "\" is not a boolean");
	}

	public static boolean[] parseBooleanArray(String values, char... altValSep) {
		// Empty entries are dropped, so "true,,false" gives two values.
		String[] s = splitMultiValues(values, false, altValSep);
		boolean[] result = new boolean[s.length];
		for (int i = 0; i < s.length; i++) {
			result[i] = parseBoolean(s[i]);
		}
		return result;
	}

	public static int[] parseIntArray(String values, char... altValSep) {
		String[] s = splitMultiValues(values, false, altValSep);
		int[] result = new int[s.length];
		for (int i = 0; i < s.length; i++) {
			result[i] = parseInt(s[i]);
		}
		return result;
	}

	/**
	 * Splits a multi-value at ',' and at the given alternative separators; the values are trimmed.
	 * 
	 * @param values the multi-value
	 * @param keepEmptyValues whether empty values are kept (otherwise they are dropped)
	 * @param altValSep alternative separators
	 * @return the values
	 */
	public static String[] splitMultiValues(String values, boolean keepEmptyValues, char... altValSep) {
		List<String> result = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		// The comma always separates values; a null alternative array adds no separators.
		String separators = String.valueOf(DEFAULT_VALUE_SEPARATOR) + (altValSep != null ? new String(altValSep) : "");
		// The index runs one past the end, so the last value is flushed without a trailing
		// separator. An empty input gives one empty value when keepEmptyValues is true and none
		// otherwise.
		for (int i = 0; i <= values.length(); i++) {
			if (i == values.length() || separators.indexOf(values.charAt(i)) >= 0) {
				String value = current.toString().trim();
				if (keepEmptyValues || !value.isEmpty()) {
					result.add(value);
				}
				current.setLength(0);
			} else {
				current.append(values.charAt(i));
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Replaces each ${name} by the system property, else the environment variable of that name;
	 * a reference to neither stays as it is.
	 * 
	 * @param path the text
	 * @return the text with resolved references
	 */
	public static String resolveEnv(String path) {
		StringBuilder result = new StringBuilder();
		int from = 0;
		int start;
		while ((start = path.indexOf("${", from)) >= 0) {
			int end = path.indexOf('}', start + 2);
			if (end < 0) {
				// An unterminated "${" stops the scan, and the rest of the text is copied
				// unchanged.
				break;
			}
			String name = path.substring(start + 2, end).trim();
			// The name is trimmed first, so "${ HOME }" looks up HOME, and a system property wins
			// over an environment variable of the same name.
			String value = System.getProperty(name);
			if (value == null) {
				value = System.getenv(name);
			}
			// An unresolved reference is copied back with its braces, for example "${X}".
			result.append(path, from, start).append(value != null ? value : path.substring(start, end + 1));
			// Scanning continues after the closing brace, so a replacement value is never itself
			// scanned for references.
			from = end + 1;
		}
		return result.append(path.substring(from)).toString();
	}

	/**
	 * Replaces the escapes \n, \r, \t, \f, \b and \\ by the characters they stand for.
	 * 
	 * @param text the text
	 * @return the text with control characters
	 */
	public static String resolveControlCharacters(String text) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A backslash at the very end, or one before a character not in the escape list such
			// as "\q", is copied literally.
			if (c == '\\' && i + 1 < text.length()) {
				int index = "nrtfb\\".indexOf(text.charAt(i + 1));
				if (index >= 0) {
					// The two strings are parallel, so the escape letter's index picks its
					// character. For example, the three characters backslash, backslash, n give a
					// backslash followed by a plain n.
					result.append("\n\r\t\f\b\\".charAt(index));
					i++;
					continue;
				}
			}
			result.append(c);
		}
		return result.toString();
	}
}
