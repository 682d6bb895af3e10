/*
 * Reads a ZIP archive whose entries are CAP files or INI-style descriptors, and turns each
 * descriptor into an ordered list of load, install and extradition tasks stored in a Macro. load()
 * tries every entry first as a CAP parser plus CAP file, then as a CAP file alone, then as INI
 * text, and collects the results in three sets. parseJclCache() then asks each non-empty INI to
 * contribute tasks; it looks up the CAP whose package AID equals its package section's
 * loadfileaid. Inside an INI, the general section's order property decides which sections become
 * tasks and in what order.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.util.CapFile;
import com.melnerio.offcard.gp.util.CapFileParser;
import com.melnerio.offcard.gp.util.EtsiSpecificInstallParameters;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.GsmSpecificInstallParameters;
import com.melnerio.offcard.gp.util.ICapFileParser;
import com.melnerio.offcard.gp.util.UiccSystemSpecificInstallParameters;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JclFile
{
    protected String _filename;
    /**
     * The same Macro instance is kept for the object's lifetime; load() only replaces its task
     * array.
     */
    protected Macro _macro = new Macro();
    
    /**
     * One bracketed INI section. Its body is parsed as Java properties, and keys are stored
     * lowercased, so lookups must use lowercase names; values keep their case.
     */
    private static class IniSection
    {
        private String name;
        private HashMap map = new HashMap();
        
        public IniSection(String name, byte[] data)
            throws IOException
        {
            this.name = name;
            Properties p = new Properties();
            // Properties.load reads the bytes as ISO 8859-1 and handles key=value or key:value
            // lines, comments and escapes. Keys that differ only in case collide after
            // lowercasing, and the one visited last in the key set wins.
            p.load(new ByteArrayInputStream(data));
            for ( Iterator i = p.keySet().iterator(); i.hasNext(); ) {
                String key = (String)i.next();
                map.put(key.toLowerCase(), p.get(key));
            }
        }
        public String getName()
        {
            return this.name;
        }
        public String getProperty(String key)
        {
            // Exact, case-sensitive match against the lowercased keys; returns null when the key
            // is absent.
            return (String)map.get(key);
        }
    }
    private static class IniFile
        //
        // JCL file contents
        //
    {
        /**
         * Imported package AIDs that select the GSM parameter format when found in the matched CAP
         * file's import component.
         */
        private static final Aid GsmPackages[] = { 
            new Aid("A0 00 00 00 09 00 03 FF FF FF FF 89 10 70 00 01"),
            new Aid("A0 00 00 00 09 00 03 FF FF FF FF 89 10 70 00 02"),
            new Aid("A0 00 00 00 09 00 03 FF FF FF FF 89 10 71 00 01"),
            new Aid("A0 00 00 00 09 00 03 FF FF FF FF 89 10 71 00 02")
            };
        /**
         * Imported package AIDs that select the UICC format; they are checked before the GSM list,
         * so a package importing both gets UICC parameters.
         */
        private static final Aid UiccPackages[] = { 
            new Aid("A0 00 00 00 09 00 05 FF FF FF FF 89 11 00 00 00"),
            new Aid("A0 00 00 00 09 00 05 FF FF FF FF 89 11 01 00 00"),
            new Aid("A0 00 00 00 09 00 05 FF FF FF FF 89 12 00 00 00")
            };
        /**
         * Keyed by lowercased section name; a repeated header replaces the earlier section.
         */
        private HashMap sections = new HashMap();
        /**
         * Set by contributeTasks before any create method runs; stays null when no CAP file or
         * parser in the archive matches loadfileaid.
         */
        private CapFile capFile;
        private CapFileParser capFileParser;
        
        public IniFile(Bytes content)
            //
            // Parse the INI file
            //
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content.toByteArray(true))));
            try {
	            // Lines before the first header are skipped. The inner loop stops on the next
	            // header and leaves it in line, so the continue re-examines it instead of reading
	            // past it.
	            String line = reader.readLine();
	            while ( line != null ) {
	                line = line.trim();
	                if ( line.startsWith("[") && line.endsWith("]") ) {
	                    // Start of a new section
	                    String sectionName = line.substring(1, line.length() - 1).toLowerCase();
	                    ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
	                    PrintWriter writer = new PrintWriter(new OutputStreamWriter(os));
	                    // Copy section body
	                    for ( line = reader.readLine(); line != null; line = reader.readLine() ) {
	                        line = line.trim();
	                        if ( line.startsWith("[") && line.endsWith("]") )
	                            // Start of a new section
	                            break;
	                        // Body lines are written trimmed, so leading whitespace never reaches
	                        // Properties.
	                        writer.println(line);
	                    }
	                    writer.close();
	                    IniSection section = new IniSection(sectionName, os.toByteArray());
	                    sections.put(sectionName, section);
	                    // The current line is either null or the next section header
	                    continue;
	                }
	                line = reader.readLine();
	            }
            } catch ( IOException ex ) {
                // The IOException itself is not kept as the cause.
                throw new InvalidDataException("Failed to parse INI file");
            } finally {
            	Util.close(reader);
            }
        }
        /**
         * Resolves the CAP file and parser once, then walks the filtered order list. The three
         * prefixes are distinct, so each element adds at most one task, and selectable_ elements
         * add none themselves.
         */
        public void contributeTasks(List tasks, HashSet capFiles, HashSet capFileParsers)
            //
            // Create the tasks that are represented by this JCL file.
            // Store the created tasks in the task list.
            //
        {
            try { 
                // Throws InvalidDataException if two CAP files carry the same package AID.
                capFile = getCapFile(capFiles);
                capFileParser = getCapFileParser(capFileParsers);
                List order = getOrder();
	            for ( int i = 0; i < order.size(); i++ ) {
	                String orderElement = (String)order.get(i);
	                if ( orderElement.equalsIgnoreCase("package") )
	                    // The next task is "Load"
	                    tasks.add(createLoadPackageTask(getSection(orderElement)));
	                    
	                if ( orderElement.startsWith("applet_") ) {
	                    // The next task is "Install For Install"
	                    String selectable = "selectable_" + orderElement.substring(7);
	                    tasks.add(createInstallForInstallTask(getSection(orderElement), order.contains(selectable)));
	                }
	                    
	                if ( orderElement.startsWith("extradition_") )
	                    // The next task is "Install for extradition"
	                    tasks.add(createInstallForExtraditionTask(getSection(orderElement)));
	            }
                
            } catch ( InvalidDataException ex ) {
                // Rethrown as is so it is not wrapped a second time by the catch below.
                throw ex;
            } catch ( Exception ex ) {
                // Some (standard) exception has been thrown, map it to an InvalidDataException
                throw new InvalidDataException(ex);
            }
        }
        public ITask createInstallForExtraditionTask(IniSection section)
        {
            Map map = new HashMap();
            map.put("Applet Instance AID", new Aid(section.getProperty("applicationaid")));
            map.put("Security Domain AID", new Aid(section.getProperty("securitydomainaid")));
            ITask task = new InstallForExtraditionTask(map);
            if ( capFile != null )
            	task.setName("Extradite " + capFile.getPackageName() + "." + section.getName());
            return task;
        }
        public ITask createInstallForInstallTask(IniSection section, boolean selectable)
        {
            Map params = new HashMap();
            IniSection packageSection = getSection("package");
            IniSection appletSection = section;
            // The package AID comes from the INI's package section, not from the matched CAP file.
            params.put("Package AID", new Aid(packageSection.getProperty("loadfileaid")));
            Aid classAid = new Aid(appletSection.getProperty("executablemoduleaid"));
            params.put("Applet Class AID", classAid);
            Aid appletInstanceAid = new Aid(appletSection.getProperty("applicationaid"));
            // An empty applicationaid makes the instance AID fall back to the class AID.
            params.put("Applet Instance AID", (appletInstanceAid.isEmpty() ? classAid : appletInstanceAid));
            Bytes privileges = new Bytes(appletSection.getProperty("applicationprivileges"));
            // An empty privileges value yields default privileges; otherwise the bytes are read in
            // GP 2.1.1 format.
            params.put("Application Privileges", (privileges.isEmpty() ? new GpPrivileges() : new GpPrivileges(privileges, GpVersion.V211)));
            Bytes volatileMemoryLimit = new Bytes(appletSection.getProperty("volatiledataspacelimit"));
            if ( !volatileMemoryLimit.isEmpty() )
                params.put("Volatile data space limit (C7)", volatileMemoryLimit);
            Bytes nonVolatileMemoryLimit = new Bytes(appletSection.getProperty("nonvolatiledataspacelimit"));
            if ( !nonVolatileMemoryLimit.isEmpty() )
                params.put("Non volatile data space limit (C8)", nonVolatileMemoryLimit);
            Bytes appParameters = new Bytes(appletSection.getProperty("applicationspecificinstallparameter"));
            if ( !appParameters.isEmpty() )
                params.put("Application specific install parameter (C9)", appParameters);
            // The last two branches are the same, so the GSM format is used whenever no UICC
            // import is found, including when no CAP parser matched.
            if ( hasComponents(UiccPackages) )
            	parseUiccParameters(params, appletSection);
            else if ( hasComponents(GsmPackages) )
            	parseGsmParameters(params, appletSection);
            else
            	parseGsmParameters(params, appletSection);

            ITask task = new InstallForInstallTask(params, selectable);
            if ( capFile != null )
            	task.setName("Install " + capFile.getPackageName() + "." + section.getName());
            return task;
        }
        /**
         * Builds the CA parameter block. If any step throws, the whole block is dropped; because
         * the put comes last, nothing partial ever reaches params.
         */
        private void parseGsmParameters(Map params, IniSection appletSection)
    	{
    		try {
	        	GsmSpecificInstallParameters specific = new GsmSpecificInstallParameters();
	            Bytes accessDomain = new Bytes(appletSection.getProperty("accessdomain"));
	            specific.setAccessDomain(new EtsiSpecificInstallParameters.AccessDomain(accessDomain));
	            specific.setToolkitPriorityLevel(new Bytes(appletSection.getProperty("prioritylevel")).toInt());
	            specific.setMaxNumberOfTimers(new Bytes(appletSection.getProperty("maxnumberoftimers")).toInt());
	            specific.setMaxMenuTextLength(new Bytes(appletSection.getProperty("maxentrylengthofmenu")).toInt());
	            // The count selects the menu keys: a count of 2 reads menuentry_0 and menuentry_1,
	            // and each entry passes its first two bytes to MenuEntry.
	            int numberOfMenuEntries = new Bytes(appletSection.getProperty("maxnumberofmenus")).toInt();
	            for ( int j = 0; j < numberOfMenuEntries; j++ ) {
	                Bytes lineData = new Bytes(appletSection.getProperty("menuentry_" + j));
	                specific.addMenuEntry(new EtsiSpecificInstallParameters.MenuEntry(lineData.get(0), lineData.get(1)));
	            } 
	            Bytes maxNumChannels = new Bytes(appletSection.getProperty("maxnumchannels"));
	            if ( !maxNumChannels.isEmpty() )
	            	specific.setMaxNumberOfChannels(maxNumChannels.toInt());
	            Bytes minSecurityLevel = new Bytes(appletSection.getProperty("minimumsecuritylevel"));
	            if ( !minSecurityLevel.isEmpty() )
	            	specific.setMinimumSecurityLevel(new EtsiSpecificInstallParameters.MinimumSecurityLevel(minSecurityLevel));
	            Bytes tarValues = new Bytes(appletSection.getProperty("tarvalues"));
	            // TAR values are packed back to back, three bytes each: a 6-byte value gives TARs
	            // at offsets 0 and 3.
	            for ( int i = 0; i < tarValues.getLength(); i += 3)
	            	specific.addTarValue(new EtsiSpecificInstallParameters.TarValue(tarValues.getMid(i, 3)));
                params.put("GSM specific install parameters (CA)", specific);
    		} catch ( Exception ex ) {
    			// no GSM specific parameters
    		}
		}
		/**
		 * Builds the EA parameter block. It uses the same toolkit fields as the GSM form minus
		 * accessdomain, and adds a service count and access data sets; any exception drops the
		 * whole block.
		 */
		private void parseUiccParameters(Map params, IniSection appletSection)
    	{
    		try {
    			
	        	UiccSystemSpecificInstallParameters specific = new UiccSystemSpecificInstallParameters();
	            specific.setToolkitPriorityLevel(new Bytes(appletSection.getProperty("prioritylevel")).toInt());
	            specific.setMaxNumberOfTimers(new Bytes(appletSection.getProperty("maxnumberoftimers")).toInt());
	            specific.setMaxMenuTextLength(new Bytes(appletSection.getProperty("maxentrylengthofmenu")).toInt());
	            int numberOfMenuEntries = new Bytes(appletSection.getProperty("maxnumberofmenus")).toInt();
	            for ( int j = 0; j < numberOfMenuEntries; j++ ) {
	                Bytes lineData = new Bytes(appletSection.getProperty("menuentry_" + j));
	                specific.addMenuEntry(new EtsiSpecificInstallParameters.MenuEntry(lineData.get(0), lineData.get(1)));
	            } 
	            Bytes maxNumChannels = new Bytes(appletSection.getProperty("maxnumchannels"));
	            if ( !maxNumChannels.isEmpty() )
	            	specific.setMaxNumberOfChannels(maxNumChannels.toInt());
	            Bytes minSecurityLevel = new Bytes(appletSection.getProperty("minimumsecuritylevel"));
	            if ( !minSecurityLevel.isEmpty() )
	            	specific.setMinimumSecurityLevel(new EtsiSpecificInstallParameters.MinimumSecurityLevel(minSecurityLevel));
	            Bytes tarValues = new Bytes(appletSection.getProperty("tarvalues"));
	            for ( int i = 0; i < tarValues.getLength(); i += 3)
	            	specific.addTarValue(new EtsiSpecificInstallParameters.TarValue(tarValues.getMid(i, 3)));
	            Bytes maxServices = new Bytes(appletSection.getProperty("maxservices"));
	            if ( !maxServices.isEmpty() )
	            	specific.setMaxNumberOfServices(maxServices.toInt());
	            
	            // The access domain without an ADF is added first, ahead of the per-ADF sets.
	            Bytes uiccAccessDomain = new Bytes(appletSection.getProperty("accessdomainuicc"));
	            if ( !uiccAccessDomain.isEmpty() ) 
	            	specific.addUiccAccessDataSet(new UiccSystemSpecificInstallParameters.UiccAccessDataSet(new EtsiSpecificInstallParameters.AccessDomain(uiccAccessDomain)));

	            // Reads accessadf_i and accessadfaccessdomain_i pairs from 0 upward, at most 256
	            // pairs. It stops at the first missing AID or domain, so with _0 and _2 present
	            // but _1 missing, only _0 is used.
	            for ( int i = 0; i < 256; i++) {
	            	Aid adf = new Aid(appletSection.getProperty("accessadf_" + i));
	            	if ( adf.isEmpty() ) 
	            		break;
		            Bytes adfAccessDomain = new Bytes(appletSection.getProperty("accessadfaccessdomain_" + i));
	            	if ( adfAccessDomain.isEmpty() ) 
	            		break;
	            	specific.addUiccAccessDataSet(new UiccSystemSpecificInstallParameters.UiccAccessDataSet(adf, new EtsiSpecificInstallParameters.AccessDomain(adfAccessDomain)));
	            }
	            
	            // The administrative sets follow the same scheme as above, using the
	            // admin-prefixed keys.
	            Bytes adminUiccAccessDomain = new Bytes(appletSection.getProperty("adminaccessdomainuicc"));
	            if ( !adminUiccAccessDomain.isEmpty() ) 
	            	specific.addUiccAdministrativeAccessDataSet(new UiccSystemSpecificInstallParameters.UiccAccessDataSet(new EtsiSpecificInstallParameters.AccessDomain(adminUiccAccessDomain)));

	            for ( int i = 0; i < 256; i++) {
	            	Aid adf = new Aid(appletSection.getProperty("adminaccessadf_" + i));
	            	if ( adf.isEmpty() ) 
	            		break;
		            Bytes adfAccessDomain = new Bytes(appletSection.getProperty("adminaccessadfaccessdomain_" + i));
	            	if ( adfAccessDomain.isEmpty() ) 
	            		break;
	            	specific.addUiccAdministrativeAccessDataSet(new UiccSystemSpecificInstallParameters.UiccAccessDataSet(adf, new EtsiSpecificInstallParameters.AccessDomain(adfAccessDomain)));
	            }

	            params.put("UICC system specific install parameters (EA)", specific);
    		} catch ( Exception ex ) {
    			// no UICC system specific parameters
    		}
		}
		/**
		 * capFile must be non-null here, because its package name is read without a check; the
		 * CapFile object itself is handed to the task under "CapFile".
		 */
		public ITask createLoadPackageTask(IniSection section)
        {
            Map params = new HashMap();
            params.put("CapFile", capFile);
            // Each optional value is added only when the INI gives a non-empty one, so absent keys
            // leave the task's defaults in place.
            Aid securityDomainAid = new Aid(section.getProperty("securitydomainaid"));
            if ( !securityDomainAid.isEmpty() )
                params.put("Security Domain AID", securityDomainAid);
            Bytes nonVolatileCodeMemoryLimit = new Bytes(section.getProperty("nonvolatilecodespacelimit"));
            if ( !nonVolatileCodeMemoryLimit.isEmpty() )
                params.put("Non volatile code space limit (C6)", nonVolatileCodeMemoryLimit);
            Bytes volatileMemoryLimit = new Bytes(section.getProperty("volatiledataspacelimit"));
            if ( !volatileMemoryLimit.isEmpty() )
                params.put("Volatile data space limit (C7)", volatileMemoryLimit);
            Bytes nonVolatileMemoryLimit = new Bytes(section.getProperty("nonvolatiledataspacelimit"));
            if ( !nonVolatileMemoryLimit.isEmpty() )
                params.put("Non volatile data space limit (C8)", nonVolatileMemoryLimit);
            ITask task = new LoadPackageTask(params);
            task.setName("Load " + capFile.getPackageName());
            return task;
        }
        /**
         * Returns the single CAP file whose package AID equals loadfileaid, or null when none
         * does; a second match throws.
         */
        public CapFile getCapFile(HashSet capFiles)
        {
            IniSection section = getSection("package");
            Aid aid = new Aid(section.getProperty("loadfileaid"));
            CapFile result = null;
            for ( Iterator i = capFiles.iterator(); i.hasNext(); ) {
                CapFile file = (CapFile)i.next();
                if ( file.getPackageAid().equals(aid) ) {
                    if ( result != null )
                        throw new InvalidDataException("Duplicate package AID");
                    result = file;
                }
            }
            return result;
        }
        /**
         * Same matching rule as getCapFile, applied to the parsed CAP structures used for import
         * checks.
         */
        public CapFileParser getCapFileParser(HashSet capFileParsers)
        {
            IniSection section = getSection("package");
            Aid aid = new Aid(section.getProperty("loadfileaid"));
            CapFileParser result = null;
            for ( Iterator i = capFileParsers.iterator(); i.hasNext(); ) {
                CapFileParser parser = (CapFileParser)i.next();
                if ( parser.getPackageAid().equals(aid) ) {
                    if ( result != null )
                        throw new InvalidDataException("Duplicate package AID");
                    result = parser;
                }
            }
            return result;
        }
        /**
         * Returns false when no parser matched; otherwise it is true as soon as any imported
         * package AID equals any AID in the list.
         */
        public boolean hasComponents(Aid packagesToVerify[])
        {
        	if ( capFileParser != null ) {
        		ICapFileParser.IPackageInfo imports[] = capFileParser.getImportComponent().getPackages();
        		for ( int i = 0; i < imports.length; i++ )
        			for ( int j = 0; j < packagesToVerify.length; j++ )
        	        	if ( imports[i].getAid().equals(packagesToVerify[j]) )
        	        		return true;
        	}
    		return false;
        }
        /**
         * Normalises the "|"-separated order: "load" becomes "package", "install_X" becomes
         * "applet_X", selectable_ and extradition_ names are kept, and anything else is dropped.
         * For example, "Load|Install_1|Foo" gives package and applet_1, provided each of those
         * sections has ignore=no.
         */
        public List getOrder()
        {
            List result = new ArrayList();
            String orderString = getSection("general").getProperty("order");
            String orderComponents[] = Legacy.split(orderString, "|");
            for ( int i = 0; i < orderComponents.length; i++ ) {
                String orderComponent = orderComponents[i].toLowerCase();
                if ( orderComponent.equalsIgnoreCase("load") ) 
                	orderComponent = "package";
                else if ( orderComponent.startsWith("install_") )
                	orderComponent = "applet_" + orderComponent.substring(8);
                else if ( orderComponent.startsWith("selectable_") )
                	;
                else if ( orderComponent.startsWith("extradition_") )
                	;
                else
                	orderComponent = null;

                // Both the named section and its ignore key must exist; otherwise getSection or
                // getProperty returns null and the call throws a NullPointerException, which
                // contributeTasks wraps.
                if ( (orderComponent != null) && getSection(orderComponent).getProperty("ignore").equalsIgnoreCase("no") )
                    result.add(orderComponent);
            }
            return result;
        }
        public IniSection getSection(String name)
        {
            return (IniSection)sections.get(name);
        }
        /**
         * True when no bracketed header was found; load() uses this to discard entries that merely
         * parsed as text.
         */
        public boolean isEmpty()
        {
            return sections.isEmpty();
        }
    }
    public JclFile(String filename)
    {
        super();
        this._filename = Util.assign(filename);
    }
    public Macro getMacro()
    {
        return this._macro;
    }
    public String getName()
        //
        // Return the JCL file name
        //
    {
        return this._filename;
    }
    /**
     * Any exception leaves the macro holding the empty task array set at the start, never tasks
     * from an earlier load.
     */
    public void load()
        //
        // Parse the contents of the .jcl file
        //
    {
        _macro.setTasks(new ITask[0]);
        
	    // Check existence and validity of the supplied filename
	    File fn = new File(_filename);
	    // File.canRead is also false when the file does not exist.
	    if ( !fn.canRead() )
	        throw new IllegalStateException("File not readable");
	    
	    // Parse the ZIP file, storing data for later use and initializing properties
	    ZipInputStream zipStream = null;
	    try {
	        IniFile iniFile = null;
            HashSet iniFiles = new HashSet();
            HashSet capFiles = new HashSet();
            HashSet capFileParsers = new HashSet();
	        zipStream = new ZipInputStream(new FileInputStream(fn));
	        // Read over all entries
	        for ( ZipEntry entry = zipStream.getNextEntry(); entry != null; entry = zipStream.getNextEntry() ) {
	            long longSize = entry.getSize();
	            // Sizes above Integer.MAX_VALUE are rejected before the int cast, which would
	            // otherwise wrap to a negative value.
	            if ( longSize > 0x7FFFFFFF )
	                throw new InvalidDataException("JCL component exceeds supported bounds");
	            int size = (int)longSize;
	            Bytes data = null;
	            // getSize returns -1 when the entry header gives no size; that case takes the else
	            // branch.
	            if ( size >= 0 ) {
	                byte content[] = new byte[size];
	                int read = 0;
	                // Reading stops early at the end of the entry, so data may be shorter than the
	                // declared size.
	                while ( read < size ) {
		                int l = zipStream.read(content, read, size - read);
		                if ( l < 0 )
		                    break;
		                read += l;
	                }
	                data = new Bytes(content, 0, read);
	            } else {
	                // The entry size is unknown, read until the end of the entry
	                data = Util.read(zipStream, 1024);
	            }
	            //
	            // Throw the data into the parsers. One of them is bound to contain the
	            // actual data.
	            // 
                try {
                    // If the parser is created but the CapFile constructor throws, the parser
                    // stays in its set and the fallbacks below still run. Entries that fail all
                    // three attempts are skipped silently.
                    capFileParsers.add(new CapFileParser(data));
	            	capFiles.add(new CapFile(data));
                } catch ( Exception ex ) {
	            	try {
	            		capFiles.add(new CapFile(data));
		            } catch ( Exception ex2 ) {
		            	try {
		            		// Could be an INI ....
			            	iniFile = new IniFile(data);
			            	if ( !iniFile.isEmpty() )
		        				iniFiles.add(iniFile);
		            	} catch ( Exception ex3 ) {}
		            }
	            }
	            
	        }
	        // Tasks are built only after the whole archive is read, so an INI can refer to a CAP
	        // file stored after it.
	        parseJclCache(iniFiles, capFiles, capFileParsers);
        } catch ( InvalidDataException ex ) {
            throw ex;
	    } catch ( Exception ex ) {
	        // Any other failure, such as an I/O error, is wrapped with its cause.
	        throw new InvalidDataException("Invalid or unsupported JCL file content", ex);
	    } finally {
	        Util.close(zipStream);
	    }
    }
    /**
     * The INI files are kept in a HashSet without their own equality, so each is distinct. Their
     * task groups are appended in set iteration order, not in archive order.
     */
    private void parseJclCache(HashSet iniFiles, HashSet capFiles, HashSet capFileParsers)
        //
        // Parse the data previously found
        //
    {
        List allTasks = new ArrayList();
        for ( Iterator i = iniFiles.iterator(); i.hasNext(); ) 
        	((IniFile)i.next()).contributeTasks(allTasks, capFiles, capFileParsers);
	    // The macro is replaced only after every INI has contributed its tasks without an
	    // exception.
	    _macro.setTasks((ITask[])allTasks.toArray(new ITask[allTasks.size()]));
	}
    public void setName(String filename)
        //
        // Set the name of the JCL file
        //
    {
        // Only the stored name changes; the current tasks stay until load() is called again.
        this._filename = Util.assign(filename);
    }

}
