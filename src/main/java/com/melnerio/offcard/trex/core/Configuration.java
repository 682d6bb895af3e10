package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.trex.core.logging.LogEvent;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A test element configuration.
 *
 * <p>A configuration holds all parameters that were provided by the test
 * configuration file and the files it includes.</p>
 *
 * <a name="format"></a><h4>File Format</h4>
 * The configuration file is divided into sections. A section begins with its name
 * in square brackets. All key-value pairs following the section name belongs to
 * that section:</p>
 *
 * <code>
 * <b>[</b><i>Name</i><b>]</b><br/>
 * <i>Key</i><b>=</b><i>Value</i><br/>
 * 			         ...<br/>
 * <i>Key</i><b>=</b><i>Value</i>
 * </code>
 *
 * Values can be any key-value pairs, where key and value are separated by the
 * equal sign:
 * <pre><br/>
 * [Section]<br/>
 *   Key=Value<br/>
 *   Key=Value<br/>
 *   ...
 * </pre>
 * <p>An entry line with value only and without an equal sign is treated as
 * key-value pair with empty key:</p>
 *
 * <pre><br/>
 * [Section]<br/>
 *   Value<br/>
 * </pre>
 *
 * <p>Empty lines are ignored.</p>
 *
 * <p>Lines starting with a semicolon are treated as comment lines and will be
 * ignored:</p>
 *
 * <pre><br/>
 * [Section]<br/>
 *  ; Key=Value --> comment, not an entry</pre>
 *
 * <p>It is important to note that only <b>comment lines that starts with a
 * semicolon</b> are ignored. Comments at the end of entry lines or inline
 * comments starting with a <b>slash</b> become part of the entry.</p>
 * <p>Lines starting with a hash are configuration instructions. See
 * {@link #Configuration(File, String[]) constructor} for details.</p>
 */
public final class Configuration implements Iterable<ConfigSection>
{

    /**
     * Lower-cased because section names are stored lower-cased.
     */
    static final String TEST_CASES = "TestCases".toLowerCase();
    static final char   LINE_COMMENT = ';';
    static final char   INSTRUCTION = '#';
    static final char   LOG_HEADER = '=';
    
    static final char   BEGIN_SECTION_NAME = '[';
    static final char   END_SECTION_NAME = ']';
    

    /**
     * The TreeMap keeps sections sorted by lower-cased name, which fixes iteration and dump order.
     * init replaces it with an unmodifiable view.
     */
    private Map<String, ConfigSection>                         sections             = new TreeMap<>();

    // Cache to prevent new creations of empty sections.
    private Map<String, SoftReference<ConfigSection>>           emptySectionCache    = Collections.synchronizedMap(new HashMap<String, SoftReference<ConfigSection>>());
    /**
     * Receives cleared soft references from emptySectionCache; getSection purges them.
     */
    private ReferenceQueue<ConfigSection>                      emptySectionQueue    = new ReferenceQueue<>();
    
    /**
     * Set to the file in which a log header was last seen; stays null if none.
     */
    private File usedLogFile = null;
    
    /**
     * Used for output redirection when TRex.getOutDir() returns null, and passed to every added
     * entry.
     */
    private String rootPath = null;
    
    /**
     * Creates a new T-REx configuration instance of the specified file.
     * A configuration file can reference other files to be included.
     * All configuration files must be readable by this instance.
     * <p>
     * You may provide additional <b>configuration instructions</b>
     * by using directives that starts with a hash <b>#</b>. The following
     * configuration instructions are provided by T-REx:</p>
     * <ul>
     * <li><code>#Include</code> - includes another configuration file</li>
     * <li><code>#Clear_Section</code> - removes all entries of the previous section</li>
     * <li><code>#Remove_Entry</code> - removes the entry by value of the previous section</li>
     * <li><code>#Remove_Key</code> - removes an entry by key of the previous section</li>
     * </ul>
     *
     * @param configFile   a configuration file for this test run
     * @param testCaseNames optional names of test cases to be accepted (exclusive
     *                      all others that are members of the section [TestCases])
     * @throws FileNotFoundException If the given configuration file does not exists.
     * @throws IOException If the given configuration file cannot be read.
     */
    public Configuration(File configFile, String[] testCaseNames) throws IOException
    {
        if (testCaseNames == null)
        {
            // A null array acts as an empty one, so only the plain [TestCases] section is kept.
            // The empty entry filter turns off per-entry filtering.
            init(configFile, new HashSet<String>(), new HashSet<String>(), null);
        }
        else
        {
            init(configFile, new HashSet<>(Arrays.asList(testCaseNames)), new HashSet<String>(), null);
        }
    }

    Configuration(File configFile, HashSet<String> testCaseNames, HashSet<String> entryFilter, String rootPath) throws IOException
    {
        init(configFile, testCaseNames, entryFilter, rootPath);
    }

    void init(File configFile, HashSet<String> testCaseNames, HashSet<String> entryFilter, String rootPath) throws IOException
    {
        this.rootPath = rootPath;
        try
        {
            logDebug("loading from '" + configFile.getCanonicalFile() + "'");
            // Canonical paths let the include set recognise one file reached through different
            // paths.
            loadConfig(new HashSet<File>(), configFile.getCanonicalFile(), entryFilter);
            logDebug("closing '" + configFile.getCanonicalFile() + "'");
        }
        catch (IOException ex)
        {
            // Proper subclasses of IOException, such as FileNotFoundException, pass through
            // unchanged. A plain IOException is rewrapped with each message of its cause chain on
            // its own line, which lists the file:line of every include level.
            if (IOException.class.isAssignableFrom(ex.getClass().getSuperclass()))
            {
                throw ex;
            }
            
            StringBuilder builder = new StringBuilder();
            for (Throwable ex2 = ex; ex2 != null; ex2 = ex2.getCause())
            {
                builder.append('\n').append(ex2.getMessage());
            }
            throw (IOException) new IOException(builder.toString()).initCause(ex);
        }

        {
            HashSet<String> myTestClassNames = new HashSet<>();
            Iterator<ConfigSection> sectionIterator = sections.values().iterator();

            // With names, only sections "testcases/<name>" survive among those starting with
            // "testcases"; without names, only "testcases" itself survives. Example: names {"Foo"}
            // keep "testcases/foo" and drop "testcases" and "testcases/bar".
            if (testCaseNames != null && testCaseNames.size() != 0)
            {
                for (String name : testCaseNames)
                {
                    // trim applies to the joined string, so spaces after the slash stay.
                    myTestClassNames.add((TEST_CASES + '/' + name).toLowerCase().trim());
                }
            }
            else
            {
                myTestClassNames.add(Configuration.TEST_CASES);
            }

            while (sectionIterator.hasNext())
            {
                String sectionName = sectionIterator.next().getName();

                // This is a prefix match, so any section whose name merely begins with "testcases"
                // is filtered too.
                if (sectionName.startsWith(Configuration.TEST_CASES))
                {
                    if (!myTestClassNames.contains(sectionName))
                    {
                        sectionIterator.remove();
                    }
                }
            }
        }

        // SPECIAL cases: create 'modern' ATS sections
        // (not allowed, not required, required) from a 'classic' ATS
        // section (switches)
        createAtsLegacy();

        // Sealing runs after createAtsLegacy so the ATS sections it adds are sealed as well.
        for (ConfigSection section : sections.values())
        {
            section.seal();
        }

        // Must come last, because loadConfig and createAtsLegacy still put into the map.
        // Afterwards the map is read without locking in getSection and iterator.
        sections = Collections.unmodifiableMap(sections);
    }
    
    /**
     * Returns the last used log file.
     * @return A file object which points to the last log file used
     * while creating this configuration instance. This method return
     * <code>null</code> if no log file was configured.
     */
    public File lastLogFile()
    {
    	return usedLogFile;
    }

    /**
     * Returns the test element {@link ConfigSection} with the specified name.
     * If there is no such section, an empty section with the specified name
     * is returned.
     *
     * @param sectionName section name to be retrieved
     * @return section object
     */
    public ConfigSection getSection(final String sectionName)
    {
        // Keys are lower-cased and trimmed like the names stored at load time, so lookup ignores
        // case and surrounding blanks.
        String sectionKey = sectionName.toLowerCase().trim();
        ConfigSection section = sections.get(sectionKey);

        synchronized (this)
        {
            SoftReference<ConfigSection> ref;

            {
                // First, clean up reference map.
                Reference<? extends ConfigSection> key;
                // Drops cache slots whose soft reference the collector has cleared.
                // values().remove matches the reference objects by identity.
                while ((key = emptySectionQueue.poll()) != null)
                {
                    emptySectionCache.values().remove(key);
                }
            }

            // An unknown name yields a sealed empty section. The same instance is returned while
            // its soft reference lives, so repeated lookups don't allocate.
            if (section == null && ((ref = emptySectionCache.get(sectionKey)) == null || (section = ref.get()) == null))
            {
                // Create and cache empty section.
                section = new ConfigSection(sectionKey, true);
                section.seal();
                emptySectionCache.put(sectionKey, new SoftReference<>(section, emptySectionQueue));
            }
        }

        return section;
    }

    /**
     * Returns an iterator of all configuration sections.
     *
     * @return iterator object of configuration sections
     */
    @Override
    public Iterator<ConfigSection> iterator()
    {
        return sections.values().iterator();
    }

    /**
     * Returns the state of this configuration as string.
     *
     * @return textual information about this object
     */
    @Override
    public String toString()
    {
        int count = sections.size();
        return "Configuration[" + count + (count == 1 ? " section]" : " sections]");
    }

    /**
     * Compares against names as stored, already lower-cased.
     */
    private static boolean isClassicAtsSection(ConfigSection section)
    {
        return section.getName().equals("required") || section.getName().equals("not required") || section.getName().equals("not allowed");
    }

    private void createAtsLegacy()
    {
        // Converts only when "switches" exists and none of the three modern sections is present;
        // otherwise the file's own sections stand.
        if (sections.containsKey("switches") && !sections.containsKey("not allowed") && !sections.containsKey("not required") && !sections.containsKey("required"))
        {
            // create "modern" WM ATS

            ConfigSection switches = sections.get("switches");
            ConfigSection notAllowed = new ConfigSection("not allowed", false);
            ConfigSection notRequired = new ConfigSection("not required", false);
            ConfigSection required = new ConfigSection("required", false);

            /*
             * key=value with
             * * value = rx"N" containing "R" and "Q" ==> not required
             * * value = rx"N" otherwise ==> not allowed
             * * value = "1"|"TRUE" || rx"REQ" ==> required
             * * value = "0"|"FALSE" ==> not required
             * * value = "FBD" || rx"F" containing "B" and "D" ==> not allowed
             */
            for (ConfigSection.Entry entry : switches.entries)
            {
                String value = entry.value;

                // Entries without '=', or starting with it, are skipped.
                if (value.indexOf("=") > 0)
                {
                    // Splits at the last '=', so "a=b=REQ" gives key "a=b" and mode "REQ". Mode
                    // tests are case-sensitive, and a mode matching no rule is dropped.
                    String key = value.substring(0, value.lastIndexOf('='));
                    String longmode = value.substring(value.lastIndexOf('=') + 1);

                    // For example, "NRQ" is not required and "NO" is not allowed.
                    if (longmode.startsWith("N"))
                    {
                        // "not allowed" OR "not required"

                        if (longmode.contains("R") && longmode.contains("Q"))
                        {
                            notRequired.add(key, entry.file, entry.lineNumber);
                        }
                        else
                        {
                            notAllowed.add(key, entry.file, entry.lineNumber);
                        }
                    }
                    else if ("1".equals(longmode) || "TRUE".equals(longmode) || longmode.startsWith("REQ"))
                    {
                        // required
                        required.add(key, entry.file, entry.lineNumber);
                    }
                    else
                    {
                        // test "modern" WM ATS
                        if ("0".equals(longmode) || "FALSE".equals(longmode))
                        {
                            // not required
                            notRequired.add(key, entry.file, entry.lineNumber);
                        }
                        else if ("FBD".equals(longmode) || (longmode.indexOf('F') == 0 && longmode.contains("B") && longmode.contains("D")))
                        {
                            // For example "FBD" or "FORBIDDEN": 'F' first, with 'B' and 'D'.
                            notAllowed.add(key, entry.file, entry.lineNumber);
                        }
                    }
                }
            }

            // These sections are sealed later in init, not here.
            sections.put("not allowed", notAllowed);
            sections.put("not required", notRequired);
            sections.put("required", required);
        }
    }

    private ConfigSection createAtsSection(boolean atsLegacy)
    {
        // Only for a legacy dump, and only when the file has no "switches" section of its own;
        // returns null otherwise. The suffixes FBD, NRQ and REQ map back to the same sections in
        // createAtsLegacy.
        if (!sections.containsKey("switches") && atsLegacy)
        {
            // create "classic" WM ATS section

            ConfigSection switches = new ConfigSection("switches", false);

            // this TreeMap is used to have some kind of sorting in the dump()
            // method
            TreeMap<String, ConfigSection.Entry> pool = new TreeMap<>();

            ConfigSection section = sections.get("not allowed");

            if (section != null)
            {
                for (ConfigSection.Entry entry : section.entries)
                {
                    // For example, entry "PIN" in "not allowed" becomes "PIN=FBD".
                    String key = entry.value + "=FBD";
                    pool.put(key, new ConfigSection.Entry(key, entry.file, entry.lineNumber));
                }
            }

            section = sections.get("not required");

            if (section != null)
            {
                for (ConfigSection.Entry entry : section.entries)
                {
                    String key = entry.value + "=NRQ";
                    pool.put(key, new ConfigSection.Entry(key, entry.file, entry.lineNumber));
                }
            }

            section = sections.get("required");

            if (section != null)
            {
                for (ConfigSection.Entry entry : section.entries)
                {
                    String key = entry.value + "=REQ";
                    pool.put(key, new ConfigSection.Entry(key, entry.file, entry.lineNumber));
                }
            }

            // The TreeMap sorts the lines and collapses identical ones.
            for (String key : pool.keySet())
            {
                switches.entries.add(pool.get(key));
            }

            return switches;
        }

        return null;
    }

    /**
     * Dumps the current test run configuration to the given print stream.
     * @param out a non-null output stream object
     * @param atsLegacy if true (default is false) ATS section 'switches' will be
     *                  dump im 'legacy' format.
     */
    public void dump(PrintStream out, boolean... atsLegacy)
    {
        // No argument, or false, means modern output. Only atsLegacy[0] is read, but the whole
        // array is passed on to each section's dump.
        boolean modern = (atsLegacy.length <= 0 || !atsLegacy[0]);
        ConfigSection atsSection = createAtsSection(!modern);

        out.println("Configuration of Test Run (ID: " + TRex.getCurrentTestRun().context.testRunID + ')');

        for (ConfigSection section : this)
        {
            // In legacy mode the three classic sections become one "switches" section, printed
            // where the first of them appears in name order. If the file had its own "switches",
            // atsSection is null and the classic sections are left out.
            if (!modern && isClassicAtsSection(section))
            {
                if (atsSection != null)
                {
                    atsSection.dump(out, atsLegacy);
                    atsSection = null;
                }
            }
            else
            {
                section.dump(out, atsLegacy);
            }
        }
    }

    /**
     * Dumps the current test run configuration to the given print writer.
     * @param out a non-null output writer object
     * @param atsLegacy if true (default is false) ATS section 'switches' will be
     *                  dump im 'legacy' format.
     */
    public void dump(PrintWriter out, boolean... atsLegacy)
    {
        boolean modern = (atsLegacy.length <= 0 || !atsLegacy[0]);
        ConfigSection atsSection = createAtsSection(!modern);

        out.println("Configuration of Test Run (ID: " + TRex.getCurrentTestRun().context.testRunID + ')');

        for (ConfigSection section : this)
        {
            // Same section replacement as the PrintStream variant.
            if (!modern && isClassicAtsSection(section))
            {
                if (atsSection != null)
                {
                    atsSection.dump(out, atsLegacy);
                    atsSection = null;
                }
            }
            else
            {
                section.dump(out, atsLegacy);
            }
        }
    }
    
    /**
     * Appends the current test run configuration to the given string builder.
     * @param buffer a non-null string builder object
     * @param atsLegacy if true (default is false) ATS section 'switches' will be
     *                  dump im 'legacy' format.
     */
    public void dump(StringBuilder buffer, boolean... atsLegacy)
    {
        boolean modern = (atsLegacy.length <= 0 || !atsLegacy[0]);
        ConfigSection atsSection = createAtsSection(!modern);

        buffer.append("Configuration of Test Run (ID: ").append(TRex.getCurrentTestRun().context.testRunID).append(")\n");

        for (ConfigSection section : this)
        {
            // Same section replacement as the PrintStream variant.
            if (!modern && isClassicAtsSection(section))
            {
                if (atsSection != null)
                {
                    atsSection.dump(buffer, atsLegacy);
                    atsSection = null;
                }
            }
            else
            {
                section.dump(buffer, atsLegacy);
            }
        }
    }

    private void logDebug(String message)
    {
        TRexLogger.LOGGER.logp(LogEvent.DEBUG, Configuration.class, "<load>", message);
    }
    
    
    @SuppressFBWarnings(
            value = "DM_DEFAULT_ENCODING",
            justification = "platform default character encoding is OK")
    private void loadConfig(HashSet<File> files, File configFile, HashSet<String> entryFilter) throws IOException
    {
    	boolean beforeLog = true;
    	boolean normal = true;
        if (!configFile.exists())
        {
            throw new FileNotFoundException("configuration file does not exist: " + configFile);
        }

        if (!configFile.isFile())
        {
            throw new FileNotFoundException("configuration file is not a file: " + configFile);
        }

        // The set is shared across nested includes, so any file reached twice fails, not only a
        // cycle. handleConfigLine turns this into an IOException naming the including file and
        // line.
        if (!files.add(configFile))
        {
            throw new UnsupportedOperationException("cannot include (" + configFile.getPath() + " more than once)");
        }

        String line;
        LineNumberReader reader = null;
        ConfigSection currentSection = null;

        try
        {
            reader = new LineNumberReader(new FileReader(configFile));

            while ((line = reader.readLine()) != null)
            {
                int lineNumber = reader.getLineNumber();
                line = line.trim();
                
                if (line.length() > 0)
                {
                	// Once a log header is seen, the file is read as a log. normal is cleared, so
                	// lines are skipped until a section header, and usedLogFile records this file.
                	if(line.charAt(0) == LOG_HEADER || line.contains("TRex Log File"))// line starts with "=" or is "== TRex Log File =="
                	{
                		normal = false;
                		beforeLog = false;
                		usedLogFile = configFile;
                	}
                	else if(line.charAt(0) == BEGIN_SECTION_NAME && line.charAt(line.length() - 1) == END_SECTION_NAME) // line is a section header "[...]", as handleNonInstruction takes it
                	{
                		normal = true;
                	}
                	else if(!beforeLog && line.startsWith("$("))
                	{
                		// Leaves this file only: the finally block closes the reader, and an
                		// including file keeps reading.
                		return; // directives like "$(events)" start in a log file
                	}
                	if(normal)
                	{
                		// Applies only after a log header, to a line whose text starts with
                		// "output" in any case, has '=' after position 0, and has a '.', '\\' or
                		// '/' after position 0.
                		if(!beforeLog && line.toLowerCase().startsWith("output") && line.indexOf('=') > 0
                				&& (line.indexOf('.') > 0 || line.indexOf('\\') > 0 || line.indexOf('/') > 0))
                		{
                			// redirect output paths into the output directory
                			handleNonInstruction(entryFilter,currentSection,";" + line, configFile, lineNumber);
                			// Both this marker and the original line above are added as entries
                			// starting with ';'. They bypass handleConfigLine, so its comment
                			// check does not drop them.
                			handleNonInstruction(entryFilter,currentSection,"; [Looks like a file path ...]", configFile, lineNumber);
                			
                			String outDir = TRex.getOutDir();
                			if(outDir == null) // fall back to the root path, or the folder of the log file if there is none
                			{
                				// beforeLog is false here, so a log header was seen in this file
                				// and usedLogFile is already set.
                				outDir = rootPath == null ? usedLogFile.getParent() : rootPath;
                			}
                			
                			String fileName, ending;
                			if(line.matches(".*\\.[A-Za-z0-9]+"))
                			{
                				ending = line.substring(line.lastIndexOf('.'));
                			}
                			else ending = "";
                			// Example: "output=logs/run.txt" gives "logs_run_txt" plus the ending
                			// ".txt", so "logs_run_txt.txt". In section "cfg" the path becomes
                			// outDir + "/_out__cfg_logs_run_txt.txt".
                			fileName = line.substring(line.indexOf('=') + 1).replaceAll("[^A-Za-z0-9]", "_") + ending;
                			// Names over 50 characters keep only their last 40 behind an
                			// underscore, so 60 characters become 41 and the ending survives.
                			if(fileName.length() > 50) fileName = "_" + fileName.substring(fileName.length() - 40);
                			String outPath = outDir + "/_out__" +  currentSection.getName().replaceAll("[^A-Za-z0-9]", "_") + "_" + fileName;
                			
                			new File(outPath).getParentFile().mkdirs();
                			// A target without an extension is created as a directory; one with an
                			// extension only gets its parent directories.
                			if(!outPath.matches(".*\\.[A-Za-z0-9]+")) new File(outPath).mkdir();

                			// Keeps the key and '=' and replaces the value with the redirected
                			// path.
                			line = line.substring(0,line.indexOf('=') + 1) + outPath;
                		}

                		currentSection = handleConfigLine(files, entryFilter, currentSection, line, configFile, lineNumber);
                	}
                }
                else
                {
                    // after a log header, an empty line stops reading until the next section
                    normal = beforeLog;
                }
            }
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }
    }

    private ConfigSection handleConfigLine(HashSet<File> files, HashSet<String> entryFilter, ConfigSection currentSection, String line, File configFile, int lineNumber) throws IOException
    {
        try
        {
            switch (line.charAt(0))
            {
            case LINE_COMMENT:
                break;
            case Configuration.INSTRUCTION:
                handleInstruction(files, entryFilter, currentSection, line, configFile, lineNumber);
                break;
            default:
                currentSection = handleNonInstruction(entryFilter, currentSection, line, configFile, lineNumber);
                break;
            }
        }
        catch (UnsupportedOperationException ex)
        {
            // Instruction and section errors become IOExceptions prefixed with file:line.
            throw new IOException(configFile.getPath() + ':' + lineNumber + " error: " + ex.getMessage());
        }
        catch (IOException ex)
        {
            // Wraps with file:line and the line text and keeps the cause, so nested includes build
            // a chain that init joins into one message.
            throw (IOException) new IOException(configFile.getPath() + ':' + lineNumber + ' ' + line).initCause(ex);
        }

        return currentSection;
    }

    private void handleInstruction(HashSet<File> files, HashSet<String> entryFilter, ConfigSection currentSection, String instruction, File configFile, int lineNumber) throws IOException
    {
        String inst = instruction.trim();

        if (inst.length() == 0 || inst.charAt(0) != Configuration.INSTRUCTION)
        {
            throw new UnsupportedOperationException("not an instruction: " + inst);
        }

        String body = inst.substring(1).trim();

        int index = 0;
        while (index < body.length() && !Character.isWhitespace(body.charAt(index)))
        {
            ++index;
        }

        // The first whitespace-delimited word is the instruction name, so "#Include a.cfg" gives
        // "include" with args "a.cfg". args is null when nothing follows.
        String name = (index < body.length() ? body.substring(0, index) : body).toLowerCase();
        String args = index < body.length() ? body.substring(index).trim() : null;

        try
        {
            // Matching ignores case. An unknown name makes valueOf throw IllegalArgumentException,
            // which is reported below as an invalid instruction.
            switch (Instruction.valueOf(name.toUpperCase()))
            {
            case INCLUDE:
                // Quotes become blanks and the result is trimmed, so "\"a.cfg\"" yields a.cfg.
                String include = args == null ? "" : args.replace('"', ' ').trim();

                if (include.length() == 0)
                {
                    throw new UnsupportedOperationException("no include file specified: " + inst);
                }

                File f = new File(include);

                if (!f.isAbsolute())
                {
                    // Relative paths resolve against the including file's folder, not the working
                    // directory.
                    f = new File(configFile.getParentFile(), include);
                }

                f = f.getCanonicalFile();

                logDebug("including from '" + f + "'");
                // The nested load starts without a current section. Afterwards this file continues
                // in the section it was in before the include.
                loadConfig(files, f, entryFilter);
                logDebug("closing '" + f + "'");
                break;
            case CLEAR_SECTION:
                // #Clear_Section takes no arguments.
                if (args != null)
                {
                    throw new UnsupportedOperationException("configuration instruction cannot have arguments: " + inst);
                }

                if (currentSection == null)
                {
                    throw new UnsupportedOperationException("#" + name + " cannot be outside a configuration section: " + inst);
                }

                currentSection.clear(configFile, lineNumber);
                logDebug(inst);
                break;
            case REMOVE_ENTRY:
                if (currentSection == null)
                {
                    throw new UnsupportedOperationException("#" + name + " cannot be outside a configuration section: " + inst);
                }

                if (args == null || args.length() == 0)
                {
                    throw new UnsupportedOperationException("no entry (to remove) specified: " + inst);
                }

                currentSection.removeEntry(args, configFile, lineNumber);
                logDebug(inst);
                break;
            case REMOVE_KEY:
                if (currentSection == null)
                {
                    throw new UnsupportedOperationException("#" + name + " cannot be outside a configuration section: " + inst);
                }

                if (args == null || args.length() == 0)
                {
                    throw new UnsupportedOperationException("no key (to remove) specified: " + inst);
                }

                currentSection.removeKey(args, configFile, lineNumber);
                logDebug(inst);
                break;
            default:
                throw new IllegalStateException("unknown configuration instruction: #" + name);
            }
        }
        catch (IllegalArgumentException ex)
        {
            throw new UnsupportedOperationException("not a valid configuration instruction: " + inst, ex);
        }
    }

    private ConfigSection handleNonInstruction(HashSet<String> entryFilter, ConfigSection currentSection, String line, File configFile, int lineNumber)
    {
        // A header needs both brackets; "[abc" is an ordinary entry.
        if (line.charAt(0) == Configuration.BEGIN_SECTION_NAME && line.charAt(line.length() - 1) == Configuration.END_SECTION_NAME)
        {
            String name = line.substring(1, line.length() - 1).toLowerCase().trim();

            if (name.length() == 0)
            {
                throw new UnsupportedOperationException("section cannot be without name: " + line);
            }

            // A repeated section name, even from another file, reopens the existing section and
            // appends to it.
            currentSection = sections.get(name);

            if (currentSection == null)
            {
                currentSection = new ConfigSection(name, false);
                sections.put(name, currentSection);
            }

            logDebug('[' + name + ']');
        }
        else
        {
            if (currentSection == null)
            {
                throw new UnsupportedOperationException("entry cannot be outside a section: " + line);
            }

            if (currentSection.getName().startsWith(Configuration.TEST_CASES))
            {
                if (entryFilter.size() > 0)
                {
                    // Entries starting with '.' are always kept. Others stay only if the whole
                    // line, or the part after its last '.', is in the filter; otherwise they
                    // become ';' comments. Example: filter {"MyTest"} keeps "com.x.MyTest" and
                    // comments out "com.x.Other".
                    if (line.charAt(0) != '.' && !entryFilter.contains(line) && !entryFilter.contains(line.substring(line.lastIndexOf('.') + 1)))
                    {
                        line = ';' + line;
                    }
                }
            }

            currentSection.add(line, configFile, lineNumber, rootPath);
            logDebug(line);
        }
        
        return currentSection;
    }

    static enum Instruction
    {
        INCLUDE, CLEAR_SECTION, REMOVE_ENTRY, REMOVE_KEY
    }
}
