package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads and parses a LOP file containing APDU commands. APDUs in the file are
 * added to the Macro represented by an LopFile object.
 */ 
public class LopFile
{
	protected String _filename;
	protected Macro _macro;
	
	/**
	 * Contructor.
	 * @param filename path to LOP file
	 */
	public LopFile(String filename)
	{
		_macro = new Macro();
		_filename = Util.assign(filename);
	}
	
	/**
	 * Returns the macro.
	 * @return macro
	 */
	public Macro getMacro()
	{
		return _macro;
	}
	
	/**
	 * Returns the filename of the LOP file.
	 * @return file name
	 */
	public String getName()
	{
		return _filename;
	}
	
	/**
	 * Loads and parses the LOP file.
	 */
	public void load()
	{
		// The macro is emptied first, so a failed load leaves no tasks from an earlier load.
		_macro.setTasks(new ITask[0]);
		List tasks = new ArrayList();
		File file = new File(_filename);
		// This is thrown before the try block, so it reaches the caller as IllegalStateException
		// rather than InvalidDataException.
		if(!file.canRead()) throw new IllegalStateException("File not readable");
		BufferedReader lopReader = null;
		try
		{
			lopReader = new BufferedReader(new FileReader(file));
			String line = lopReader.readLine();
			while(line != null)
			{
				line = line.trim();
				// Blank lines and lines beginning with "rem" in any case are skipped; "REMARK" is
				// skipped too. Continuation lines are not checked for this.
				if(line.length() > 0 && !line.toLowerCase().startsWith("rem"))
				{
					StringBuffer strb = new StringBuffer();
					// A trailing backslash joins the next line with no separator. For example, "00
					// A4 \" followed by "04 00" gives "00 A404 00".
					while(line != null && line.endsWith("\\"))
					{
						strb.append(line.substring(0, line.length() - 1).trim());
						line = lopReader.readLine();
						if(line != null) line = line.trim();
					}
					// If the file ends during a continuation, the text collected so far still
					// becomes an APDU.
					if(line != null) strb.append(line);
					// Each logical line becomes exactly one SendBytesTask, in file order.
					Bytes apdu = new Bytes(strb.toString());
					tasks.add(new SendBytesTask(apdu));
				}
				line = lopReader.readLine();
			}
			_macro.setTasks((ITask[])tasks.toArray(new ITask[tasks.size()]));
		}
		catch(InvalidDataException e){ throw e; }
		catch(Exception e)
		{
			// I/O and other errors are wrapped here, while InvalidDataException passes through
			// unchanged.
			throw new InvalidDataException("Invalid or unsupported LOP file content", e);
		}
		finally
		{
			Util.close(lopReader);
		}
	}
	
	/**
	 * Changes the file name.
	 * @param filename file name
	 */
	public void setName(String filename)
	{
		_filename = Util.assign(filename);
	}
}
