/*
 * Reads a hex file line by line at construction, turning each line into a record through the
 * subclass's createRecord and storing the records in file order. Parsing stops at the first bad
 * line, which is reported as an IllegalArgumentException naming the file and the line. After
 * construction, getRecords hands out copies of the array, and iteration yields only DATA records.
 */
package com.melnerio.offcard.trex.data.hex;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractHexFile implements HexFile
{

	// Instance variables
	private HexRecord[] records;
	private String filename;
	private int lineNumber = 0;

	// Constructor
	@SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "platform default character encoding is OK")
	public AbstractHexFile (File file) throws IOException
	{
		filename = file.getName();

		BufferedReader reader = new BufferedReader(new FileReader(file));

		List<HexRecord> list = new ArrayList<HexRecord>();

		String line;
		while ((line = reader.readLine()) != null)
		{
			try
			{
				list.add(createRecord(line));
			}
			catch (Throwable t)
			{
				reader.close();
				// lineNumber still holds the failing line's zero-based index here, because it is
				// only incremented after a line parses.
				throw new IllegalArgumentException(filename + "@" + lineNumber + ": " + t.getMessage(), t);
			}
			lineNumber++;
		}

		reader.close();

		records = list.toArray(new HexRecord[list.size()]);
	}

	public AbstractHexFile (String filename) throws IOException
	{
		this(new File(filename));
	}

	// Methods

	protected abstract HexRecord createRecord (String line);

	@Override
	public HexRecord[] getRecords ()
	{
		return Arrays.copyOf(records, records.length);
	}

	@Override
	public Iterator<HexRecord> iterator ()
	{
		List<HexRecord> list = new ArrayList<HexRecord>();
		for (HexRecord record : getRecords())
		{
			if (record.getRecordType() == HexRecord.RecordType.DATA)
			{
				list.add(record);
			}
		}
		return Collections.unmodifiableList(list).iterator();
	}
}
