/*
 * Static helpers that move between text, raw bytes and hexadecimal strings, plus small parsers for
 * URL query strings, input streams and separator-delimited fields. No state is shared except the
 * separator escape constant, and the methods call one another only where an overload delegates to
 * its fullest form. Char-to-byte conversions keep only the low eight bits of each char.
 * Byte-to-text conversions use the platform default charset.
 */
package com.com.forpro.guard.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Utilities manipulation of Text
 * 
 */
public class UtilText {

	/**
	 * A single backslash put in front of the separator so split matches it literally: "|" becomes
	 * the regex \| and "\" becomes \\.
	 */
	private static final String SEPARATOR_REGEX = "\\";

	/**
	 * This methode is used to convert a string into a byte array
	 * 
	 * @param strByteArray
	 *            string that will be converted
	 * @return byte array
	 * @throws Exception
	 *             if an error occurred during the conversion of the string into
	 *             a byte array
	 */
	public static byte[] stringToByteArray(String strByteArray)
			throws Exception {
		// Null or empty input yields null rather than an empty array.
		byte[] byteArray = null;

		if (strByteArray != null && strByteArray.length() > 0) {
			byteArray = new byte[strByteArray.length()];
			try {
				for (int i = 0; i < strByteArray.length(); i++) {
					// Each char keeps only its low eight bits, so 'A' gives 0x41 and a char above
					// 0xFF loses its high byte.
					byteArray[i] = (byte)strByteArray.charAt(i); 

				}
			} catch (Exception e) {
				throw new Exception(
						"Error while converting an hexadecimal string into a byte array");
			}
		}
		return byteArray;
	}
	
	
	/**
	 * This methode is used to convert an byte array into a string
	 * 
	 * @param data
	 *            byte array
	 * @param separator
	 *            This character will be used to separate each byte
	 * @return byte array into a string
	 */
	public static String bytesToHexaString(byte[] data, String separator) {
		String result = "";
		if (data != null) {
			result = bytesToHexaString(data, data.length, 0, separator);
		}
		return result;
	}

	/**
	 * This methode is used to convert an byte array into a string
	 * 
	 * @param data
	 *            byte array
	 * @param len
	 *            length of the hexadecimal array
	 * @param separator
	 *            This character will be used to separate each byte
	 * @return byte array into a string
	 */
	public static String bytesToHexaString(byte[] data, int len,
			String separator) {
		return bytesToHexaString(data, len, 0, separator);
	}

	/**
	 * This methode is used to convert an byte array into a string
	 * 
	 * @param data
	 *            byte array
	 * @param len
	 *            length of the hexadecimal array
	 * @param off
	 *            offset of the hexadecimal array
	 * @param separator
	 *            This character will be used to separate each byte
	 * @return byte array into a string
	 */
	public static String bytesToHexaString(byte[] data, int len, int off,
			String separator) {
		String result = "";
		if (data != null) {
			StringBuffer sb = new StringBuffer();
			// len is capped to the array length, and a zero or negative len leaves the result
			// empty.
			if (len > data.length)
				len = data.length;
			for (int i = 0; i < len; i++) {
				// Masking with 0xFF prints the byte as unsigned, so -1 becomes FF.
				sb.append(String.format("%02X", (int) data[off + i] & 0xFF));
				sb.append(separator);
			}
			result = sb.toString();
			// A separator follows every byte and the last one is cut off here, so {0x0A, 0xFF}
			// with ":" gives "0A:FF". Math.max stops an empty result from producing a negative end
			// index.
			result = result.substring(0, Math.max(0, result.length() - separator.length()));
		}
		return result;
	}

	public static String dumpString(String stringToDump, String separator) {
		String result = "";
		if (stringToDump != null) {
			for (int i = 0; i < stringToDump.length(); i++) {
				// The char is cut to a byte, and %X prints a negative Byte as unsigned, so 'é'
				// gives E9. Unlike bytesToHexaString, the trailing separator is kept: "AB" with "
				// " gives "41 42 ".
				result += String.format("%02X",
						(byte) stringToDump.charAt(i))
						+ separator;
			}
		}
		return result;
	}
	
	public static String bytesToString(byte[] data) {
		return bytesToString(data, 0, data.length);
	}

	
	public static String bytesToString(byte[] data, int off, int len) {
		String result = "";
		if (data != null) {
			try {
				byte[] strBytes = new byte[len];
				// A range outside data is caught below, printed, and leaves the result empty.
				System.arraycopy(data, off, strBytes, 0, len);
				// Decoded with the platform default charset.
				result = new String(strBytes);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}	
	/**
	 * Parse the query string of a URL
	 * 
	 * @param url
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static Map<String, String> parseQueryString(URL url)
			throws UnsupportedEncodingException {
		Map<String, String> queryPairs = new TreeMap<String, String>();
		// url.getQuery() must not be null. StringTokenizer skips empty tokens, so "a=1&&b=2" still
		// gives two pairs.
		StringTokenizer st = new StringTokenizer(url.getQuery(), "&");

		while (st.hasMoreTokens()) {
			String query = st.nextToken();

			StringTokenizer st2 = new StringTokenizer(query, "=");

			String key = URLDecoder.decode(st2.nextToken(), "ISO-8859-1");
			// A key with no '=' maps to "". '=' also splits the value, so "a=b=c" stores only "b".
			// Decoding turns '+' into a space.
			String value = st2.hasMoreTokens() ? URLDecoder.decode(st2.nextToken(), "ISO-8859-1") : "";
			// TreeMap keeps the keys sorted, and a repeated key keeps its last value.
			queryPairs.put(key, value);

		}
		return queryPairs;
	}

	/**
	 * This method return the ascii Code of a char
	 * 
	 * @param c
	 *            char
	 * @return the ascii code
	 */
	public static byte charToAsciiCode(char c) {
		// Keeps only the low eight bits of the char.
		return (byte) c;
	}

	/**
	 * This methode is used to convert an hexadecimal string into a byte array
	 * 
	 * @param strHexadecimal
	 *            string which contains an hexadecimal number
	 * @return byte array
	 * @throws Exception
	 *             if an error occurred during the conversion of the string into
	 *             a byte array
	 */
	public static byte[] hexaStringToByteArray(String strHexadecimal)
			throws Exception {
		byte[] byteArray = null;

		if (strHexadecimal != null && strHexadecimal.length() > 0) {
			// Two hex digits make one byte. With an odd length the loop bound skips the final
			// digit, and the array holds length / 2 bytes rounded down.
			byteArray = new byte[strHexadecimal.length() / 2];
			try {
				for (int i = 0; i < strHexadecimal.length() - 1; i = i + 2) {
					int b = Integer
							.parseInt(strHexadecimal.substring(i, i + 1), 16);
					// High nibble first: "1A" gives (1 << 4) | 10 = 26, and "ff" gives 255, stored
					// as byte -1. Both branches below store the same cast.
					b = (b << 4) & 0xF0;
					b = b
							| (Integer.parseInt(
									strHexadecimal.substring((i + 1), (i + 2)),
									16) & 0x0F);
					if (b < 128)
						byteArray[i >> 1] = (byte) b;
					else
						byteArray[i >> 1] = (byte) (b + 256 - 256);

				}
			} catch (Exception e) {
				// Any parse failure, such as a non-hex digit, surfaces as this generic Exception
				// without the original cause.
				throw new Exception(
						"Error while converting an hexadecimal string into a byte array");
			}
		}
		return byteArray;
	}
	
	/** 
	* To convert the InputStream to String we use the BufferedReader.readLine() 
	* method. We iterate until the BufferedReader return null which means 
	* there's no more data to read. Each line will appended to a StringBuilder 
	* and returned as String. 
	* 
	* @param inputStream InputStream that will be converted 
	* @return String 
	*/
	public static String convertStreamToString(InputStream inputStream) { 
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) { 
				// readLine drops line terminators and none are added back, so "a\nb" becomes "ab".
				sb.append(line); 
			}
		} catch (IOException e) { 
			// On a read error the text read so far is still returned.
			e.printStackTrace(); 
		} finally { 
			try { 
				// The stream is always closed here, so the caller cannot read from it afterwards.
				inputStream.close(); 
			} catch (IOException e) {
				e.printStackTrace(); 
			} 
		}
		return sb.toString(); 
	}

	
	/**
	 * This function return a field separated by an index.<br>
	 * Exemple:<br>
	 * String stringToSeparate = car\apple\motorbike<br>
	 * (separator is '\')<br>
	 * - fieldIndex = 0 : the method returns car<br>
	 * - fieldIndex = 1 : the method returns apple<br>
	 * - fieldIndex = 2 : the method returns motorbike<br>
	 * 
	 * @param stringToSeparate
	 *            Packet that will be separated
	 * @param separator
	 *            character separating the fields
	 * @param index
	 *            the index of the field that will be returned
	 * @return the desired field, or null if there is no such field
	 */
	public static String getSeparatedFieldByIndex(String stringToSeparate,
			String separator, int index) {
		String returnedField = null;
		// split drops trailing empty fields, so an index past the last non-empty field returns
		// null, while a negative index throws.
		String[] rqArray = stringToSeparate.split(SEPARATOR_REGEX + separator);
		if (index < rqArray.length)
			returnedField = rqArray[index];

		return returnedField;
	}

	

}
