/*
 * Command-line runner that loads macros from files, opens a card channel and executes every task
 * of every macro in file order. Settings come from a properties file and then from the command
 * line, whose options override the file; Parameters validates them up front and asks for usage
 * output on any error. One TaskLog collects the connection events, tasks and APDUs, prints them to
 * the console according to the verbose mode, and is saved to a file at the end even after a
 * failure. execute returns 0 on success, -1 when usage is shown and -2 when loading or execution
 * fails.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.keysets.GpKeyFile;
import com.melnerio.offcard.gp.open.GpEnvironment;
import com.melnerio.offcard.gp.open.SemiAutomaticAuthenticationStrategy;
import com.melnerio.offcard.gp.util.CapFilePathBuilder;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ChannelConfig;
import com.melnerio.offcard.terminal.lite.ChannelRegistry;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.vop.lite.VopCardChannel;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlLoadException;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class MacroExecution 
{  
	/**
	 * This is the main method. 
	 */
	public static void main (String [] args)
	{
		// Only this flag, when set, makes execute print the CAP root path, so embedded callers get
		// no output about it.
		calledViaMain = true;
		System.exit (new MacroExecution ().execute (args));	
	}

	/**
	 * this method is the entry point to run the macro execution program.
	 */
	public int execute (String [] args)
	{
		// Any call to setProgramName has to come before this line, because the properties file
		// name is taken here.
		_parameters = new Parameters (args, _propertiesFileName);
		if (_parameters.showUsage ())
		{
			String errorMessage = _parameters.getErrorMessage ();
			if (errorMessage != null)
			{
				System.out.println (errorMessage);
			}
			System.out.println ("Usage: " + _execName + USAGE_OPTIONS);
			// Returned before any channel is opened, so the finally block below is not reached.
			return -1;
		}
		TaskLog gpToolsLog = new TaskLog ();

		ICardChannel channel = null;
		try
		{
			String rootPath = _parameters.getCapFileRootPath ();
			if (calledViaMain && rootPath == null)
			{
				System.out.println ("CAP file rootpath is not used");
			}
			else if (calledViaMain)
			{
				System.out.println ("CAP file rootpath: " + rootPath);
			}
			// The root path is set before the macros load, so CAP paths built while loading use
			// it; null means no root path.
			CapFilePathBuilder.setRootPath (rootPath);

			List macros = loadMacros (_parameters.getMacroFileNames ());

			// The listener is registered before the channel opens, so the connect event is already
			// printed and logged.
			gpToolsLog.addTaskLogListener (_logListener);

			channel = openChannel (_parameters.getReaderName ());
			gpToolsLog.getConnectionListener ().connected (channel);

			GpEnvironment gpEnvironment = new GpEnvironment (channel);
			gpEnvironment.setCapDeserialization (_parameters.getCapDeserializationStrategy ());
			gpToolsLog.getConnectionListener ().established (gpEnvironment);

			if (_parameters.getKeyFile () != null)
			{
				gpEnvironment.getKeyRepository ().add (new GpKeyFile (_parameters.getKeyFile ()));			
			}

			// The argument false is passed to the semi-automatic authentication strategy.
			gpEnvironment.setAuthenticationStrategy (new SemiAutomaticAuthenticationStrategy (false));

			/* run macro(s) */
			for (int i=0; i<macros.size (); i++) 
			{
				Macro macro = (Macro) macros.get (i);
				if (_parameters.getVerboseMode ().logMacros ())
				{
					System.out.println ("\r\nMacro: " + macro.getName ());
				}

				ITask[] tasks = macro.getTasks ();
				for (int j=0; j<tasks.length; j++) 
				{
					// Tasks run one by one through the environment rather than through
					// Macro.execute, so the first failure skips all remaining tasks and macros.
					gpEnvironment.execute (tasks [j]);
				}
			}
		}
		catch (Exception ex) 
		{
			// Any verbose mode other than None prints the full stack trace; None prints only the
			// message.
			if (_parameters.getVerboseMode () != Verbose.None)
			{
				ex.printStackTrace ();
			}
			else
			{
				System.out.println (ex.getMessage ());	
			}
			return -2;
		}
		finally 
		{
			if (channel != null)
			{
				try
				{
					// Close errors are ignored so that the release event and the log file are
					// still handled.
					channel.close ("Leave");
				}
				catch (Exception ex)
				{		
				}
				gpToolsLog.getConnectionListener ().released ();
			}

			if (_parameters.getLogFile () != null)
			{
				try
				{
					String fileName = _parameters.getLogFile ();
					// The suffix check ignores case, so both "run.TXT" and "run.txt" produce a
					// text log; any other name produces an XML log.
					if (fileName.toLowerCase ().endsWith (".txt"))
					{
						gpToolsLog.saveTextLog (fileName, TaskLog.LogContent.TasksApdus, 32);
					}
					else
					{
						gpToolsLog.saveXmlLog (fileName);
					}
				}
				catch (Exception ex)
				{
					System.out.println ("Failed to save log file: " + ex.getMessage ());
				}
			}
		}
		return 0;
	}

	/**
	 * Sets the program name, which is used to obtain the
	 * 	properties file.
	 */
	public void setProgramName (String execName)
	{
		_execName = execName;
		_propertiesFileName = _execName + ".properties";
	}

	/**
	 * Each name is first tried as a macro file and, on an XmlLoadException, loaded again as a task
	 * file holding one macro. An unnamed macro from a macro file is named after its file and
	 * index, e.g. the first one in "a.xml" becomes "a.xml (0)"; an unnamed macro from a task file
	 * takes the file name. An error in the task file fallback ends the whole load.
	 */
	private List loadMacros (List fileNames) throws XmlLoadException
	{
		List macros = new ArrayList ();
		for (int i=0; i<fileNames.size (); i++)
		{
			try
			{
				MacroFile macroFile = new MacroFile ((String) fileNames.get (i));
				macroFile.load ();
				Macro [] fileMacros = macroFile.getCollection ().getMacros ();
				for (int j=0; j<fileMacros.length; j++)
				{
					if (fileMacros [j].getName ().length () == 0)
					{
						fileMacros [j].setName (((String) fileNames.get (i)) + " (" + j + ")");
					}
					macros.add (fileMacros [j]);
				}
			} 
			catch (XmlLoadException mfe) // not a macro file, fall back to a task file
			{			
				TaskFile taskFile = new TaskFile ((String) fileNames.get (i));
				taskFile.load ();
				Macro macro = taskFile.getMacro ();				
				if (macro.getName ().length () == 0)
				{
					macro.setName ((String) fileNames.get (i));
				}												
				macros.add (macro);
			}
		}
		return macros;
	}

	/**
	 * A reader name starting with "simulation" is split on "|" into host and port, which default
	 * to localhost and 2000. For example, "simulation|box|2100" opens host box on port 2100. Any
	 * other name must equal a registry channel name exactly, and that channel is opened in shared
	 * mode; a name with no match throws "unknown reader".
	 */
	private ICardChannel openChannel (String reader) throws TerminalException
	{		 
		if (reader.startsWith ("simulation"))
		{
			// assume simulator: <simcode> | <host> | <port>    
			String [] split = Legacy.split (reader, "|");
			IChannelConfig config = new ChannelConfig ();
			config.setParameter ("Host", (split.length > 1) ? split [1] : "localhost");
			config.setParameter ("Port", (split.length > 2) ? split [2] : "2000");				
			config.setName (reader);
			config.setOpenTimeout (3000);
			return VopCardChannel.open (config);
		}
		else
		{
			ChannelConfig [] channels = ChannelRegistry.getInstance ().getChannelList ();
			for (int i = 0; i < channels.length; i++) 
			{
				if (reader.equals (channels [i].getName ())) 
				{
					channels [i].setAccessMode ("Shared");
					return ChannelRegistry.getInstance ().openChannel (channels [i]);
				}
			}
		}
		throw new TerminalException ("unknown reader");
	}

	/**
	 * The verbose modes are fixed instances, and each constructor registers itself in Modes under
	 * its name. Modes must be declared before the mode constants, because static fields are
	 * initialised in textual order and the map would still be null when the constructors run.
	 */
	private static class Verbose
	{
		public static final Map Modes = new HashMap ();
		public static final Verbose Apdu = new Verbose ("Apdu", true, false, false);
		public static final Verbose None = new Verbose ("None", false, false, false);
		public static final Verbose Task = new Verbose ("Task", false, true, false);
		public static final Verbose TaskApdu = new Verbose ("TaskApdu", true, true, false);
		public static final Verbose MacroTaskApdu = new Verbose ("MacroTaskApdu", true, true, true);

		private static Verbose fromName (String name)
		{
			// The lookup is an exact, case-sensitive map lookup, so "task" is rejected while
			// "Task" is accepted.
			Verbose mode = (Verbose) Modes.get (name);
			if (mode == null)
			{
				throw new IllegalArgumentException ("Illegal command line option: Invalid verbose mode");
			}
			return mode;
		}

		private Verbose (String name, boolean logApdus, boolean logTasks, boolean logMacros)
		{
			_name = name;
			_logApdus = logApdus;
			_logTasks = logTasks;
			_logMacros = logMacros;
			Modes.put (name, this);
		}

		public String getName ()
		{
			return _name;
		}
		public boolean logApdus ()
		{
			return _logApdus;
		}
		public boolean logTasks ()
		{
			return _logTasks;
		}
		public boolean logMacros ()
		{
			return _logMacros;			
		}

		private String _name;
		private boolean _logApdus;
		private boolean _logTasks;
		private boolean _logMacros;
	}

	private static class Parameters
	{
		/**
		 * Command-line options overwrite values read from the properties file because setProperty
		 * replaces existing keys. The getters are called here only to check the CAP source and
		 * verbose mode early; any exception, including a missing reader name, is stored as the
		 * error message and turns on usage output.
		 */
		private Parameters (String [] args, String propertiesFileName)
		{
			try
			{
				readProperties (propertiesFileName);
				parseCommandLineArgs (args);

				assertProperty (ReaderName);
				getCapDeserializationStrategy ();
				getVerboseMode ();
			}
			catch (Exception ex)
			{
				_errorMessage = ex.getMessage ();
				_showUsage = true;
			}
		}

		public void assertProperty (String name)
		{
			String value = _properties.getProperty (name);
			if (value == null)
			{
				throw new IllegalArgumentException ("Property " + name + " not specified");
			}
			if (value.length () == 0)
			{
				throw new IllegalArgumentException ("Property " + name + " not specified");
			}
		}

		public ITaskEngine.CapContentDeserialization getCapDeserializationStrategy ()
		{
			String capSource = _properties.getProperty (CapSource); 
			// An absent or empty CapSource falls back to Cache; an unknown name becomes an
			// IllegalArgumentException with a fixed message.
			if (capSource == null || capSource.length () == 0)
			{
				return ITaskEngine.CapContentDeserialization.Cache;
			}
			else
			{
				try
				{
					return ITaskEngine.CapContentDeserialization.fromName (capSource);
				}
				catch (Exception ex)
				{
					throw new IllegalArgumentException ("Illegal command line option: Invalid CAP source");
				}
			}
		}

		public String getErrorMessage ()
		{
			return _errorMessage;
		}

		public String getKeyFile ()
		{
			return _properties.getProperty (KeyFile);
		}

		public String getLogFile ()
		{
			return _properties.getProperty (LogFile);
		}

		public List getMacroFileNames ()
		{
			return _macroFileNames;
		}

		public String getReaderName ()
		{
			return _properties.getProperty (ReaderName);
		}

		public String getCapFileRootPath ()
		{
			return _properties.getProperty (CapFileRootPath);
		}

		public Verbose getVerboseMode ()
		{
			String mode = _properties.getProperty (VerboseMode); 
			// An absent or empty VerboseMode means None, so nothing is printed.
			if (mode == null || mode.length () == 0)
			{
				return Verbose.None;
			}
			return Verbose.fromName (mode);
		}

		public boolean showUsage ()
		{
			return _showUsage;
		}

		private static final String CapSource = "CapSource";
		private static final String KeyFile = "KeyFile";
		private static final String LogFile = "LogFile";
		private static final String ReaderName = "ReaderName";
		private static final String VerboseMode = "VerboseMode";
		private static final String CapFileRootPath = "CapFileRootPath";

		private boolean _showUsage;
		private Properties _properties = new Properties ();
		private List _macroFileNames = new ArrayList ();
		private String _errorMessage;

		private boolean isSeparator (String arg)
		{
			// An empty argument makes charAt throw, and the constructor catches this and shows
			// usage.
			if (arg.charAt (0) == '-')
			{
				return true;
			}
			return false;
		}

		private void parseCommandLineArgs (String [] args)
		{
			for (int i=0; i<args.length; i++)
			{
				if (isSeparator (args [i]))
				{
					// The value follows the option letter directly, e.g. "-rMyReader" stores
					// "MyReader"; a bare "-r" stores an empty string, which assertProperty then
					// rejects.
					if (args [i].length () < 2) throw new IllegalArgumentException ("illegal option");
					switch (args [i].charAt (1))
					{
					case 'c':
						_properties.setProperty (CapSource, args [i].substring (2));
						break;
					case 'k':
						_properties.setProperty (KeyFile, args [i].substring (2));
						break;
					case 'l':
						_properties.setProperty (LogFile, args [i].substring (2));
						break;
					case 'p':
						_properties.setProperty (CapFileRootPath, args [i].substring (2));
						break;
					case 'r':
						_properties.setProperty (ReaderName, args [i].substring (2));
						break;
					case 'v':
						_properties.setProperty (VerboseMode, args [i].substring (2));
						break;
					case '?':
					case 'h':
						_showUsage = true;
						// Parsing stops at the help option, so arguments after it are ignored.
						return;
					default: 
						throw new IllegalArgumentException ("illegal option");						
					}
				}
				else
				{
					_macroFileNames.add (args [i]);
				}
			}
		}

		/**
		 * A missing or unreadable properties file is ignored, so the command line alone can supply
		 * every setting.
		 */
		private void readProperties (String fileName)
		{
			FileInputStream propStream = null;
			try
			{
				propStream = new FileInputStream (fileName);
				_properties.load (propStream);
			}
			catch (Exception ex)
			{
				// use defaults
			}		
			finally
			{
				Util.close (propStream);
			}
		}
	}

	/**
	 * As an inner class it reads the verbose mode from the enclosing _parameters on every event,
	 * so filtering always follows the current parameters.
	 */
	private class ExecutionTaskLogListener implements ITaskLogListener
	{
		public void apduAdded (ApduLogElement apduElement)
		{
			if (_parameters.getVerboseMode ().logApdus ())
			{
				System.out.print (apduElement.toString (32, true));
			}
		}

		public void modelChanged ()
		{
		}

		public void taskAdded (TaskLogElement element)
		{
			if (_parameters.getVerboseMode ().logTasks ())
			{
				System.out.print (element.toString (32, false));
			}
		}

		public void taskRemoved (TaskLogElement element)
		{
		}

		public void taskUpdated (TaskLogElement element)
		{
			// An error is printed in place of the result; an empty result prints nothing.
			if (_parameters.getVerboseMode ().logTasks ())
			{
				if (element.getError () != null)
				{
					System.out.println ("\r\nError: " + element.getError ());
				}				
				else if (element.getResult () != null && element.getResult ().length () > 0)
				{
					System.out.println ("\r\nResult: " + element.getResult ());
				}
			}
		}
	}

	private static final String USAGE_OPTIONS = " [options] macroFile1 [macroFile2 ...]\r\n" +
		"  options:\r\n" +
		"    -rReaderName   ... card reader name (mandatory, no default)\r\n" +
		"                       for simulation specify: simulation[|hostname[|port]])\r\n" +		
		"    -cCapSource    ... CAP file content deserialization:\r\n" +
		"                       Uri, UriCache or Cache" + 
		" (default: Cache)\r\n" +
		"    -pCapRootPath  ... Path to CAP file e.g. D:\\anywhere\\myCap - which is\r\n" +
		"                       combined with the CAP file name (has then to be relative !!)\r\n" +
		"    -lLogFile      ... log file (default: no log file)\r\n" +
		"    -vVerboseMode  ... verbose mode: (default: no command line output)\r\n" +
		"                       Apdu, Task, " + 
		"TaskApdu, MacroTaskApdu\r\n";

	private ITaskLogListener _logListener = new ExecutionTaskLogListener ();
	private String _execName = "RunMacro";
	/**
	 * This default matches the default program name; setProgramName replaces both values together.
	 */
	private String _propertiesFileName = "RunMacro.properties";
	private Parameters _parameters;
	private static boolean calledViaMain = false;
}
