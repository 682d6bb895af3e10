package com.melnerio.offcard.util;

/** Class collects procedural functionality */
public class ApduListenerUtil {

	/**
	 * Transforms String into output.
	 * 
	 * @param content content (e.g. APDU) to output
	 * @param tab number of tabs at start of every row
	 * @return String for output
	 */
	public static String formatStringForOutput(String content, int tab) {
		StringBuffer space = new StringBuffer();
		// A tab count of zero or less gives an empty indent.
		while(tab-- > 0) {
			space.append("\t");
		}
		return ApduListenerUtil.formatStringForOutput(content, space.toString(), false);
	}

	/**
	 * Transforms String into output.
	 * 
	 * @param content content (e.g. APDU) to output
	 * @param indent indent placed before each new line
	 * @param ascii true if ascii representation placed after input
	 * @return String for output
	 */
	public static String formatStringForOutput(String content, String indent, boolean ascii) {
		StringBuffer result = new StringBuffer();
		StringBuffer resultBuffer = null;
		int startPos; //start from
		int endPos; //end at
		//initialize
		result.append(indent);

		if(content == null) {
			return null;
		}

		//remove all special characters
		String input = ApduListenerUtil.removeNonHexValues(content);

		//calculate number of output lines (16byte (32 characters) per row)
		int lines = (input.length() / 32);
		// Ceiling division into lines of 16 bytes. For example, 40 hex characters give 2 lines of
		// 32 and 8 characters.
		if((input.length() % 32) != 0) {
			lines++;
		}
		String resultOut[] = new String[lines]; //hold results 

		//check for input length, no string with odd length for output possible
		if((input.length() % 2) != 0) {
			// '?' survives the filter and counts here. An odd count prints a message to standard
			// output and returns null.
			System.out.println("TestUtil: Invalid format of input");
			return null;
		}
		for(int i = 0; i < resultOut.length; i++) {
			try {
				//split between lines
				resultOut[i] = input.substring(i * 32, (i * 32) + 32);
			}
			catch(StringIndexOutOfBoundsException e) { //last, shorter line
				// Reached only for a last line shorter than 32 characters. Full-length input never
				// throws here.
				resultOut[i] = input.substring(i * 32, (i * 32) + ((input.length()) % 32));
			}
		}
		for(int a = 0; a < resultOut.length; a++) {
			startPos = 0;
			endPos = 2; //first two characters
			resultBuffer = new StringBuffer();
			//and separate in two character chunks
			String current = resultOut[a];
			// Pairs are separated by single spaces. Without ascii, each line's buffer ends with
			// "\r\n".
			while(endPos <= current.length()) {
				resultBuffer.append(resultOut[a].substring(startPos, endPos)); //get chunk
				startPos = endPos;
				if(endPos + 1 <= current.length()) { //spare on the end
					resultBuffer.append(" ");
				}
				else {
					if(!ascii) { //no ascii char's wanted
						resultBuffer.append("\r\n"); //ready with string
					}
				}
				endPos += 2;
			}
			result.append(resultBuffer);
			if(ascii) {
				//pad hex char's to same length, only if ascii string is appended
				int diff = 47 - resultBuffer.length();
				while(diff-- > 0) {
					result.append(" ");
				}
				result.append("    "); //spacing between
				//show all printable characters as ascii
				String ascIn = resultOut[a]; //ascii chunk
				String ascOut = ApduListenerUtil.hexStringToASCII(ascIn);
				result.append(ascOut);
				if(a + 1 < resultOut.length) {
					result.append("\r\n");
					result.append(indent); //indent next line
				}
			}
			else if(a + 1 < resultOut.length) {
				result.append(indent); //indent next line
			}
		}
		return result.toString();
	}

	/**
	 *
	 * Prints any hex value as ASCII, if it does not represent a printable sign set it to '.'
	 *
	 *
	 * @param input presented as hex String
	 *
	 * @return Decoded Printable String
	 */
	public static String hexStringToASCII(String input) {
		int length;
		String ascString = null;
		String resultString = null;
		StringBuffer result = new StringBuffer();

		byte buffer[];

		input = ApduListenerUtil.removeNonHexValues(input);

		length = input.length();
		if(length % 2 != 0) {
			return null;
		}
		buffer = new byte[(length / 2)];

		int index = 0;
		for(int i = 0; i < length; i++) {
			// Reads the pair at i and i+1. Together with the i++ below, the loop steps two
			// characters at a time.
			buffer[index] = ((byte)((ApduListenerUtil.getHexValue(input.charAt(i)) << 4) | (ApduListenerUtil.getHexValue(input.charAt(i + 1)))));
			// Bytes are signed, so values of 0x80 and above are negative and caught by "<= 32".
			// Space, control characters and 127 and above all become '.'.
			if((buffer[index] <= 32) || (buffer[index] >= 127) || (buffer[index] == 46)) {
				buffer[index] = 46;
			}
			i++;
			index++;
		}

		try {
			ascString = new String(buffer, "ASCII");
		}
		catch(Exception e) {
			ascString = new String(buffer);
		}

		// convert all control characters (\n, \r etc.) to '.'
		resultString = ascString.replaceAll("\r", ".");
		resultString = resultString.replaceAll("\n", ".");
		resultString = resultString.replaceAll("\t", ".");

		//add spacing between characters
		for(int i = 0; i < resultString.length(); i++) {
			result.append(resultString.charAt(i));
			if(i + 1 < resultString.length()) {
				result.append(" ");
			}
		}
		return result.toString();
	}

	/**
	 * Removes non hex characters and special characters from input, keeping '?'.
	 *
	 * @see removeNonHexValues(String input, boolean withWildcard)
	 */
	public static String removeNonHexValues(String input) {
		return ApduListenerUtil.removeNonHexValues(input, true);
	}

	/**
	 * Removes non hex characters and white spaces, tabs, etc from input.
	 * Removes '?' if not wanted.
	 */
	public static String removeNonHexValues(String input, boolean withWildcard) {
		if(input == null) {
			return null;
		}
		if(input.length() == 0) {
			return input;
		}

		// Removes everything except hex digits. With withWildcard it also keeps '?'.
		String resultString = input.trim();
		String regExpression = "[^abcdefABCDEF0123456789]";

		if(withWildcard) {
			regExpression = "[^abcdefABCDEF0123456789?]";
		}

		resultString = resultString.replaceAll(regExpression, "");
		return resultString;
	}

	/**
	 * Gets hex value for character.
	 */
	public static int getHexValue(char val) {

		switch(val) {
			case '0':
				return 0;
			case '1':
				return 1;
			case '2':
				return 2;
			case '3':
				return 3;
			case '4':
				return 4;
			case '5':
				return 5;
			case '6':
				return 6;
			case '7':
				return 7;
			case '8':
				return 8;
			case '9':
				return 9;
			case 'a':
			case 'A':
				return 10;
			case 'b':
			case 'B':
				return 11;
			case 'c':
			case 'C':
				return 12;
			case 'd':
			case 'D':
				return 13;
			case 'e':
			case 'E':
				return 14;
			case 'f':
			case 'F':
				return 15;
			default:
				// Any character outside 0-9, a-f and A-F, including '?', yields -1.
				return -1;
		}
	}


	/**
	 * Print time difference in s/ms to String.
	 * @param ms milliseconds to print
	 * @return String with time difference
	 */
	public static String printTime(long ms) {

		StringBuffer time = new StringBuffer();

		// Example: 125042 ms gives "2 min, 5 s, 42 ms". Values under 1000 give only the ms part.
		if(ms > 999) {
			if((ms / 1000) >= 60) { // > 1 min
				time.append((ms / 60000) + " min, "); //add min
				ms = ms % 60000; //rest mod 60000
			}
			time.append((ms / 1000) + " s, "); //add s to string
			ms = ms % 1000; // rest modulo 1000 ms
		}
		time.append(ms + " ms"); //add ms to string
		return time.toString();
	}

	/**
	 *
	 * Check SW1SW2
	 *
	 * @param possibleValues String array containing all values to check
	 * @param r response whose status word is checked
	 * @return boolean <true> if one of the values fit
	 */
	public static boolean checkSW1SW2(String[] possibleValues, ResponseApdu r) {
		String hex;
		boolean out = false;

		//check sw1sw2
		int errorcode = r.getStatusWord();

		//check all possible values
		for(int i = 0; i < possibleValues.length; i++) {
			String expected = possibleValues[i];
			//replace '?'
			int found;

			// Each '?' takes the status word nibble at the same position, so position 0 shifts by
			// 12. Patterns are expected to be 4 characters long.
			found = expected.indexOf('?', 0); //search first occurrence
			while(found >= 0) {
				//shift error code x times, and drop remaining values left by bitwise and
				//x = (3 - found) * 4
				hex = Integer.toHexString((errorcode >> (4 * (3 - found))) & 0xf);
				StringBuffer replace = new StringBuffer(expected);
				replace.setCharAt(found, hex.charAt(0));
				expected = replace.toString();
				found = expected.indexOf('?', 0); //search next occurrence
			}
			//now all values should be equal
			//format errorcode (must be same size as expected): XXXX
			hex = String.format("%04X", new Object[] {new Integer(errorcode)});
			if(expected.equalsIgnoreCase(hex)) {
				out = true;
				break;
			}
		}
		return out;
	}

}
