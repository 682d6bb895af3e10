package com.melnerio.offcard.util;

/** Basic byte formatting. */
public class BasicBytesFormatter implements IBytesFormatter {
	private int _bytesPerLine;
	private String _lineIndent;
	private String _lineSeparator;
	private String _postfix;
	private String _prefix;
	private String _separator;

	/** Creates a new basic byte formatter. */
	public BasicBytesFormatter() {
		_prefix = "";
		_postfix = "";
		_separator = " ";
		_lineSeparator = "\n";
		_lineIndent = "";
		// A value of zero or less means all bytes go on one line.
		_bytesPerLine = -1;
	}

	/** Formats supplied input. */
	public String format(Bytes input) {
		// Null or empty input gives an empty string.
		if (input == null || input.getLength() == 0)
			return new String();
		int bytesPerLine = (_bytesPerLine <= 0) ? input.getLength() : _bytesPerLine;
		// Ceiling division. For example, 20 bytes at 8 per line give 3 lines.
		int lineCount = (input.getLength() + bytesPerLine - 1) / bytesPerLine;
		// Only a capacity hint: two digits plus prefix and postfix per byte, indent and line
		// separator per line, and separators between bytes in a line.
		StringBuffer target = new StringBuffer(
				(2 + _prefix.length() + _postfix.length()) * input.getLength() +
				(_lineIndent.length() + _lineSeparator.length()) * lineCount +
				(input.getLength() - lineCount) * _separator.length());
		// format content
		for (int offset = 0; offset < input.getLength(); offset++) {
			int number = input.get(offset);
			// The first byte gets the indent. A byte at a multiple of bytesPerLine starts a new
			// line. Every other byte is preceded by the separator.
			if (offset == 0)
				target.append(_lineIndent);
			else
			if ((offset % bytesPerLine) == 0)
				target.append(_lineSeparator).append(_lineIndent);
			else
				target.append(_separator);
			target.append(_prefix);
			// Pads a single hex digit. For example, 10 prints as "0A".
			if (number < 16) // format as one digit
				target.append('0');
			target.append(Integer.toHexString(number).toUpperCase());
			target.append(_postfix);
		}
		return target.toString();
	}

	/** Notifies the desired numbers of byte to be regarded as one "line". */
	public BasicBytesFormatter setBytesPerLine(int value) {
		_bytesPerLine = value;
		return this;
	}

	/** Sets a desired indentation string. */
	public BasicBytesFormatter setLineIndent(String value) {
		_lineIndent = Util.assign(value);
		return this;
	}

	/** Sets a desired line separator string. */
	public BasicBytesFormatter setLineSeparator(String value) {
		_lineSeparator = Util.assign(value);
		return this;
	}

	/** Sets a desired postfix string for each byte. */
	public BasicBytesFormatter setPostfix(String value) {
		_postfix = Util.assign(value);
		return this;
	}

	/** Sets a desired prefix string for each byte. */
	public BasicBytesFormatter setPrefix(String value) {
		_prefix = Util.assign(value);
		return this;
	}

	/** Notifies a desired separator between formatted byte parts. */
	public BasicBytesFormatter setSeparator(String value) {
		_separator = Util.assign(value);
		return this;
	}
}
