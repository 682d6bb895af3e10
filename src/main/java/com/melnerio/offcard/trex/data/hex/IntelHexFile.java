/*
 * Parses Intel HEX text, one record per line, through the AbstractHexFile constructor. Each record
 * is a colon followed by hex pairs for length, a two-byte address, type, data and checksum. A
 * type-4 record sets an address prefix held on the file object, and each later data record copies
 * that prefix, so getAddress returns the prefix followed by the record's own two address bytes.
 * End-of-file records are accepted, and any other type fails the line.
 */
package com.melnerio.offcard.trex.data.hex;

import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class IntelHexFile extends AbstractHexFile
{

	// Instance variables
	protected byte[] addressModifier = new byte[] {};

	// Constructor
	public IntelHexFile (File file) throws IOException
	{
		super(file);
	}

	public IntelHexFile (String filename) throws IOException
	{
		super(filename);
	}

	// Methods
	@Override
	protected HexRecord createRecord (String line)
	{
		return new IntelHexRecord(line, this);
	}

	class IntelHexRecord implements HexRecord
	{
		// Instance variables
		private byte[] addressModifier;
		private byte[] rawAddress;
		private byte[] data;
		private int recordType;

		public IntelHexRecord (String line, IntelHexFile hex)
		{
			if (!line.startsWith(":"))
			{
				throw new IllegalArgumentException("The record does not start with the control character ':'");
			}

			line = line.substring(1);

			Bytes input = new Bytes(hexStringToByteArray(line));

			// Fields are taken from the front of input in order, so for ':02001000AABB' followed
			// by its checksum, this gives length 2, address 00 10, type 0 and data AA BB.
			int dataLength = input.extractByteUnsigned(0);
			rawAddress = input.extractRange(0, 2).toByteArray();
			recordType = input.extractByteUnsigned(0);
			data = input.extractRange(0, dataLength).toByteArray();

			// discard the checksum
			input.extractByteUnsigned(0);

			if (!input.isEmpty())
			{
				throw new IllegalArgumentException("The record contains more data than expected");
			}

			switch (recordType)
			{
				case 0:
					// A data record copies the prefix current when it is parsed, so later type-4
					// records leave earlier addresses unchanged.
					// The file's field is still null while the superclass constructor is reading records.
					addressModifier = hex.addressModifier == null ? new byte[] {}
							: Arrays.copyOf(hex.addressModifier, hex.addressModifier.length);
					break;
				// Falls through to the break: with type-4 data 00 01, a later data record at raw
				// address 00 10 reports address 00 01 00 10.
				case 4:
					hex.addressModifier = Arrays.copyOf(data, data.length);
				case 1:
					break;
				default:
					throw new IllegalArgumentException("Unsupported record type: " +
							StringUtil.toHexString(recordType, 2));
			}
		}

		@Override
		public byte[] getAddress ()
		{
			return new Bytes(addressModifier).append(rawAddress).toByteArray();
		}

		@Override
		public byte[] getData ()
		{
			return Arrays.copyOf(data, data.length);
		}

		@Override
		public RecordType getRecordType ()
		{
			switch (recordType)
			{
				case 0:
					return HexRecord.RecordType.DATA;
				default:
					return HexRecord.RecordType.CONTROL;
			}
		}

		@SuppressWarnings("unused")
		public int getSpecificRecordType ()
		{
			return recordType;
		}

		// split a String consisting of pairs of Hex digits into a byte array
		private byte[] hexStringToByteArray(String s) 
		{
			int len = s.length();
			byte[] data = new byte[len / 2];
			for (int i = 0; i < len; i += 2) 
			{
				// Shifts the high digit left four bits and adds the low digit, so "3A" becomes
				// 0x3A; an odd-length string fails on charAt(i + 1).
				data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
						+ Character.digit(s.charAt(i + 1), 16));
			}
			return data;
		}
		
	}

}
