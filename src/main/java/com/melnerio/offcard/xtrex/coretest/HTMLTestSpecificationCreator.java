package com.melnerio.offcard.xtrex.coretest;

import com.melnerio.offcard.trex.core.Acceptor;
import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.documentation.HTMLFormatter;
import com.melnerio.offcard.trex.core.documentation.TestDescription;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.monitor.AbstractTestController;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.util.ArrayDeque;

/**
 * Test controller which creates a test specification of a test element tree in HTML format in an arbitrary folder.
 * <dl>
 * <dt>Configuration parameters:</dt>
 *  <dd>
 *  <ul>
 *   <li><b>CreateTestSpecification</b>: controls whether HTML test specification files are created (<tt>true</tt>)
 *       or not (<tt>false</tt>, default).</li>
 *   <li><b>OutputDirectory</b>: destination folder for HTML test specification files, MUST be specified if "CreateTestSpecification" is <tt>true</tt>.
 *            The HTML test specification will be stored in subdirectories of the specified folder, named after the respective
 *            test set section (in lower case, without the leading 'testcases.').<br>
 *             If the test set section is named 'TestCases' itself, the HTML test specification for these tests
 *             will be created directly in the 'OutputDirectory'.</li>
 *   <li><b>IncludeTestPreparation</b>: controls whether test specification files are created for test preparation elements
 *       (<tt>true</tt>) or not (<tt>false</tt>, default).</li>
 *   <li><b>ExecuteTests</b>: controls whether tests are executed (<tt>true</tt>, default) or not (<tt>false</tt>).</li>
 *  </ul>
 *  </dd>
 * </dl>
 * @see com.melnerio.offcard.trex.core.documentation.HTMLFormatter
 */
public class HTMLTestSpecificationCreator extends AbstractTestController implements Configurable {

    // ============================== parameter(s) specified by configuration properties ==============================

    // Optional: memorizes whether the creation of test specification files is enabled (configured by the "CreateTestSpecification" property; default is false)
    private boolean createTestSpec;
    // Optional: directory where the HTML test specification files will be stored, if creation of test specification is enabled (configured by the "OutputDirectory" property; default is null)
    private File outputDir;
    // Optional: defines whether documentation for test preparation classes shall be generated (configured by the "IncludeTestPreparation" property; default is false) 
    private boolean includePreparation;
    // Optional: defines whether test execution shall be performed (configured by the "ExecuteTests" property; default is true)
    private boolean executeTests;

    // ================================================================================================================

    // Memorizes the ConfigSection of currently processed test suite while documentation generation
    private ConfigSection currentOrigin = null;
    // Memorizes the current document (folder) of test specifications while documentation generation
    private File currentSpecDir;
    // Formatter used for the HTML test specification creation
    private HTMLFormatter formatter = new HTMLFormatter();
    // Memorizes the index file for the documentation being written
    private PrintWriter indexFile;
    // Memorizes the currently processed test suite title
    private String testSuiteTitle;
    // Memorizes hierarchical test case numbering while generating test specification
    private ArrayDeque<Integer> numbers = new ArrayDeque<>();

    /**
     * Controller configuration method.
     * This method is used to make the controller active (or unactive), and to provide the parameters for the test specification creation. 
     * @param configSection the configuration section holding the configuration parameters.
     * @param unitConfig the configuration data available in the test suite configuration.
     * @see Configurable
     * @see Configuration
     */
    @Override
    public void configure(ConfigSection configSection, Configuration unitConfig) {
        createTestSpec = configSection.getValue("CreateTestSpecification", false);
        outputDir = configSection.getValue("OutputDirectory", (File)null);
        includePreparation = configSection.getValue("IncludeTestPreparation", false);
        executeTests = configSection.getValue("ExecuteTests", true);
        // Both warnings clear createTestSpec, so init() does nothing afterwards.
        if(createTestSpec) {
            if(outputDir == null) {
                warning("cannot create test specification, no OutputDirectory specified");                
            }
            else if(!outputDir.isDirectory()) {
                warning("cannot create test specification, OutputDirectory (" + outputDir + ") is not set to an existing directory");
            }
        }        
        if(!executeTests) {
            // only a notice: the test specification is still created
            LogUtil.logWarning(HTMLTestSpecificationCreator.class.getSimpleName() + ": test execution has been disabled");
        }
    }

    /**
     * Initialize method.
     * This method is called after the configuration is finished and before any test element will be sent to a test executor. 
     * This method will contain the main logic of the controller, and the effort to be performed
     * is to create the test specification base on the test element tree identified by the <code>rootAnchor</code> parameter.
     * Afterwards the index file of the last processed test suite is closed.
     * @param rootAnchor the root of the test element tree.
     * @param traceConfiguration <b>UNUSED</b>
     */
    @Override
    public void init(TestElementAnchor rootAnchor, String traceConfiguration) {
        // configure() clears createTestSpec whenever OutputDirectory is missing, so outputDir is
        // never null once the first test passes.
        if(!createTestSpec || !outputDir.isDirectory()) return;
        try {
            // setup output, then start recursion
            createTestSpec(rootAnchor);
        }
        catch(Throwable e){
            // indexFile is null if the failure happened before the first suite's index was opened.
            if(indexFile != null) {
                indexFile.println("<B><PRE>");
                e.printStackTrace(indexFile);
                indexFile.println("</PRE></B>");
            }
            LogUtil.logWarning(HTMLTestSpecificationCreator.class.getSimpleName() + ": failed to create test specification for test suite " + testSuiteTitle);
        }
        // Suite indexes are only closed when the origin changes, so the last one must be finished
        // here.
        if(indexFile != null) {
            indexFile.println(HTMLFormatter.getDocumentTail());
            indexFile.close();
            indexFile = null;
        }
    }
    
    /**
     * Test suite execution decision method.
     * This method returns true if test suite execution is allowed, false otherwise.
     * <br>This method returns value of "ExecuteTests" property, which is true by default.
     * @param anchor anchor for the top test element to be executed.
     * @return true if test execution is allowed, false otherwise.
     */
    @Override
    public boolean allowExecution(TestElementAnchor anchor) {
        // The decision applies to every anchor alike. Specification creation in init() does not
        // depend on it.
        return executeTests;
    }

    // helper method, log the warning and disable further test specification generation
    private void warning(String msg) {
        LogUtil.logWarning(HTMLTestSpecificationCreator.class.getSimpleName() + ": " + msg);
        createTestSpec = false;
    }

    // creates the documentation for an TestElementAnchor (and his descendants)
    @SuppressFBWarnings(value="DM_DEFAULT_ENCODING", justification="platform default character encoding is OK")
    private void createTestSpec(TestElementAnchor anchor) {
        // Synthetic elements, and preparation elements unless IncludeTestPreparation is set, get
        // no page or index entry. Their children are still visited below.
        if(createTestSpec && !anchor.isSynthetic() && (includePreparation || !anchor.isTestPreparation())) {
            // test case or scenario found, generate an index entry for it
            ConfigSection origin = anchor.getOrigin();
            // This is a reference comparison. Elements of the same test set share one
            // ConfigSection, so a new index is only started when the origin changes.
            if(origin != currentOrigin) {
                // new test suite, close existing index
                if(indexFile != null) {
                    indexFile.println(HTMLFormatter.getDocumentTail());
                    indexFile.close();
                    indexFile = null;
                }
                // build name for documentation
                String originName = origin.getName().toLowerCase();
                // This expects names like "testcases.applet", which gives "applet". A section
                // named exactly "TestCases" is marked with "<?>" instead.
                testSuiteTitle = "testcases".equals(originName) ? "<?>" : originName.substring("testcases".length() + 1);
                currentOrigin = origin;
                // The "<?>" title writes directly into outputDir, alongside the subdirectories of
                // the other suites.
                currentSpecDir = "<?>".equals(testSuiteTitle) ? outputDir : new File(outputDir, testSuiteTitle);
                if(currentSpecDir.isFile()) {
                    warning("desired test specification directory (" + currentSpecDir + ") is a file");
                }
                else if(currentSpecDir.isDirectory()){
                    // delete all *.html files in this directory
                    for(File f : currentSpecDir.listFiles(new FileFilter() {
                                                            @Override
                                                            public boolean accept(File pathname) {
                                                                return pathname.isFile() && pathname.getName().toLowerCase().endsWith(".html");
                                                            }}
                    )) if(!f.delete()) warning("failed to delete " + f);
                }
                else if(!currentSpecDir.mkdirs()) {
                    warning("failed to create desired test specification directory (" + currentSpecDir + ')');
                }
                // This re-checks the flag because any warning above has already turned generation
                // off.
                if(createTestSpec) try {
                    // create index.html file
                    indexFile = new PrintWriter(new File(currentSpecDir, "index.html"));
                    indexFile.println(HTMLFormatter.getDocumentHead(testSuiteTitle + " - Test Specification"));
                    indexFile.println("<H2 ALIGN=CENTER>" + HTMLFormatter.htmlEncode("Test Specification of Test Suite " + testSuiteTitle) + "</H2>");
                    indexFile.println("<HR>");
                    // Numbering restarts at "1." for every suite.
                    numbers.clear();
                    numbers.add(1);
                    // document version(s)
                    indexFile.println("<DL>");
                    indexFile.println("<DT><FONT SIZE=\"-1\"><B>Version:</B></FONT>\n<DD>");
                    for(String s : new CoreLoggingHandler.TestSetInfo(origin).classPathElementVersions) {
                        // This keeps only the part after the last backslash. For example,
                        // "C:\lib\x.jar 1.2" becomes "x.jar 1.2". A backslash at index 0 is left
                        // alone.
                        if(s.indexOf('\\') > 0) s = s.substring(s.lastIndexOf('\\') +1);
                        indexFile.println(s + "<BR>");
                    }
                    indexFile.println("<FONT SIZE=\"1\">&nbsp;</FONT></DL>");
                    indexFile.println("<HR>");
                }
                catch(FileNotFoundException e) {
                    warning("failed to create file (" + new File(currentSpecDir, "index.html") + ')');
                }
            }
            StringBuilder sb = new StringBuilder();       
            StringBuilder filename = new StringBuilder();       
            // The deque gives the hierarchical number. For example, [2, 3] yields the label "2.3."
            // and the filename prefix "2_3_".
            for(Integer i : numbers) {
                sb.append(i).append('.');
                filename.append(i).append('_');
            }
            // Every character outside ASCII letters and digits becomes '_'. For example,
            // "My-Test.case" under [2, 3] gives "2_3_My_Test_case.html".
            for(char c : anchor.getElementShortID().toCharArray()) {
                filename.append((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') ? c : '_');
            }
            filename.append(".html");
            indexFile.print(sb);
            indexFile.print(" Test ");
            indexFile.print(anchor.isTestCase() ? "Case " : (anchor.isTestScenario() ? "Scenario " : "Preparation "));
            indexFile.print("<A HREF=\"");
            indexFile.print(filename);
            indexFile.print("\">");
            indexFile.print(HTMLFormatter.htmlEncode(anchor.getElementShortID()));
            indexFile.println("</A><BR>");
            
            // write HTML test specification
            PrintWriter testFile = null;
            try {
                testFile = new PrintWriter(new File(currentSpecDir, filename.toString()));
                testFile.println(HTMLFormatter.getDocumentHead(anchor.getElementShortID() + " - Test Specification"));
                testFile.println("<TABLE ALIGN=\"center\" WIDTH=\"100%\" BORDER=\"0\"><TR>");
                testFile.println("  <TD ALIGN=\"left\">Test Suite</TD>");
                testFile.println("  <TD ALIGN=\"right\"><A HREF=\"index.html\">" + HTMLFormatter.htmlEncode(testSuiteTitle) + "</A></TD>");
                testFile.println("</TR></TABLE>");
                testFile.println("<HR>");
                testFile.println("<H3 ALIGN=LEFT>" + sb + " Test " + (anchor.isTestCase() ? "Case " : (anchor.isTestScenario() ? "Scenario " : "Preparation ")) + HTMLFormatter.htmlEncode(anchor.getElementShortID()) + "</H3>");
                testFile.println("<HR>");
                // annotations of test element
                int nac = 0;
                for(Annotation a : anchor.getElementAnnotations()) {
                    // Only annotations meta-annotated with @Acceptor are listed.
                    if(a.annotationType().isAnnotationPresent(Acceptor.class)) {
                        testFile.println("<FONT SIZE=\"-1\"><CODE>" + HTMLFormatter.htmlEncode(LogUtil.toString(a)) + "</CODE></FONT><BR>");
                        nac++;
                    }
                }
                // The separator is written only when at least one annotation was printed.
                if(nac > 0) testFile.println("<HR>");
                // HTML formatted test description
                try {
                    testFile.println(formatter.format(new TestDescription(anchor)));
                }
                catch(Throwable e){
                    testFile.println("<B><PRE>");
                    e.printStackTrace(testFile);
                    testFile.println("</PRE></B>");
                    LogUtil.logWarning(HTMLTestSpecificationCreator.class.getSimpleName() + ": failed to create test specification for test element " + anchor.getElementName());
                }
                testFile.println(HTMLFormatter.getDocumentTail());
            }
            catch(FileNotFoundException e) {
                warning("failed to create file (" + new File(currentSpecDir, filename.toString()) + ')');
            }
            finally { if(testFile != null) testFile.close(); }
        }
        // descend into the children, numbering documented elements one level deeper
        if(createTestSpec) {
            // Only documented elements open a numbering level. Synthetic or skipped elements pass
            // their children through at the same depth.
            if(!anchor.isSynthetic() && (includePreparation || !anchor.isTestPreparation())) numbers.add(1);
            for(TestElementAnchor a : anchor) createTestSpec(a);
            if(!anchor.isSynthetic() && (includePreparation || !anchor.isTestPreparation())) {
                // Drop the children's counter, then advance this element's own counter. For
                // example, [1, 3] becomes [2] after element "1." and its children "1.1." and
                // "1.2." are done.
                numbers.removeLast();
                Integer i = numbers.removeLast();
                numbers.add(i + 1);
            }
        }
    }
}
