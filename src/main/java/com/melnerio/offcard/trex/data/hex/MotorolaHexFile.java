/*
 * Parses Motorola S-record text, one record per line, through the AbstractHexFile constructor.
 * Each line is 'S', a hex type digit, then hex pairs for a count byte, an address whose width
 * depends on the type, data and a checksum. Types 1 to 3 are data records; types 0, 5, 7, 8 and 9
 * are control records, and any other type fails the line.
 */
package com.melnerio.offcard.trex.data.hex;

import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

@SuppressWarnings ("unused")
public class MotorolaHexFile extends AbstractHexFile
{

	// Constructor
	public MotorolaHexFile (File file) throws IOException
	{
		super(file);
	}

	public MotorolaHexFile (String filename) throws IOException
	{
		super(filename);
	}

	// Methods
	@Override
	protected HexRecord createRecord (String line)
	{
		return new MotorolaHexRecord(line);
	}

	class MotorolaHexRecord implements HexRecord
	{
		// Instance variables
		private byte[] address;
		private byte[] data;
		private int recordType;

		public MotorolaHexRecord (String line)

		{
			if (!line.startsWith("S"))
			{
				throw new IllegalArgumentException("The record does not start with the control character 'S'");
			}

			recordType = Integer.parseInt(line.substring(1, 2), 16);
			line = line.substring(2);

			int addressSize;
			switch (recordType)
			{
				case 0:
				case 1:
				case 5:
				case 9:
					addressSize = 2;
					break;
				case 2:
				case 8:
					addressSize = 3;
					break;
				case 3:
				case 7:
					addressSize = 4;
					break;
				default:
					throw new IllegalArgumentException("Unsupported record type: " +
							StringUtil.toHexString(recordType, 2));
			}

			Bytes input = new Bytes(hexStringToByteArray(line));

			int recordLength = input.extractByteUnsigned(0);
			address = input.extractRange(0, addressSize).toByteArray();
			// The count byte covers address, data and checksum, so the data length is the count
			// minus the address width minus one; an S1 count of 0x13 with a two-byte address
			// leaves 19 - 2 - 1 = 16 data bytes.
			data = input.extractRange(0, recordLength - addressSize - 1).toByteArray();
			// discard the checksum
			input.extractByteUnsigned(0);

			// Fails when the count is shorter than the line, since bytes left after the checksum
			// mean extra data.
			if (!input.isEmpty())
			{
				throw new IllegalArgumentException("The record contains more data than expected");
			}
		}

		@Override
		public byte[] getAddress ()
		{
			return Arrays.copyOf(address, address.length);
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
				case 1:
				case 2:
				case 3:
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
				data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
						+ Character.digit(s.charAt(i + 1), 16));
			}
			return data;
		}
	}

}
