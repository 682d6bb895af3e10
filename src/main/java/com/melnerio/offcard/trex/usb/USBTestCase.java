package com.melnerio.offcard.trex.usb;

import com.melnerio.offcard.trex.core.TestCase;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.documentation.DescriptionType;
import com.melnerio.offcard.trex.core.documentation.TestDescription;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * USB TestCase
 * base class for all USB testcases
 * The base class defines access to USBSession, USBDataManager and USBCommandSet objects.
 * It also contains methods to set testcase descriptions (in init()), 
 * to incrementally log teststeps (logStep(), logStep(String description)) and
 * to print the test case description (logDesc()). 
 * 
 */
public abstract class USBTestCase extends TestCase {
	//***********************************************************************************************
	//   I N S T A N C E   F I E L D S
	//***********************************************************************************************
    /** 
     * reference to the active session
     * shortcut to access the session object used to connect to the USB terminal
     */
	protected USBSession session;

    /** The cmdSet.
     * shortcut to access the USB CommandSet
     */
	protected USBCommandSet cmdSet;

    /** The dataMgr.
     * shortcut to access the USB DataManager
     */
	protected USBDataManager dataMgr;

	/** The testDesc. */
	protected TestDescription testDesc = null;		// test description of current test case.
	public String testCaseDescription = "";		    // current test case description
	
	/**
	 * Derived test cases set this before calling logStep() without an argument.
	 */
	public String testStepDescription = "";		    // current test step description
	/**
	 * Starts at 1 and is increased after every logStep call, so the first logged step reads "[Step
	 * 001]".
	 */
	public int stepCtr = 1;							// ctr holding the current test step nr.
	
	public int testCaseID = 0;
	
	//***********************************************************************************************
	//   C L A S S   F I E L D S
	//***********************************************************************************************
	public static final String StarLine = "********************************************************************************";
	public static final String ErrorLine = "--------------------------------------------------------------------------------";

	//***********************************************************************************************
	//   I N T E R F A C E   M E T H O D S
	//***********************************************************************************************

	/**
	 * initialize the test case. 
	 *
	 * @param context the context
	 */
	@Override
	@SuppressFBWarnings(value="URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification="for use by subclasses")
	public void init(TestContext context) {
		// The three shortcuts take the references held by the enclosing USBTestScenario, so that
		// scenario's init() must already have run; otherwise they are null here.
		session = getParentScenario(USBTestScenario.class).session;
		cmdSet = getParentScenario(USBTestScenario.class).cmdSet;
		dataMgr = getParentScenario(USBTestScenario.class).dataMgr;

		testDesc = new TestDescription(this);
		// setTestCaseDescription ignores null, so a missing TEST_CASE description keeps the
		// current text, which starts as "".
		setTestCaseDescription(testDesc.getDescription(DescriptionType.TEST_CASE) );
		try {
			// Integer.parseInt also throws NumberFormatException on null, so a missing ID keeps
			// testCaseID unchanged as well.
			setTestCaseID(Integer.parseInt( testDesc.getDescription(DescriptionType.ID) ) );
		} catch(NumberFormatException nfe) {
			// non-numeric ID: keep the current test case ID
		}
	}
	//***********************************************************************************************
	//   C L A S S   M E T H O D S    -     G E T T E R   -   S E T T E R
	//***********************************************************************************************
	
	public String getTestCaseDescription() {
		return testCaseDescription;
	}
	
	public void setTestCaseDescription(String testCaseDescription) {
		// Null is ignored so that logDesc() never logs a null description.
		if( testCaseDescription == null)
			return;
		this.testCaseDescription = testCaseDescription;
	}	

	//***********************************************************************************************
	/** Test-case identifier. */
	public int getTestCaseID() {
		return testCaseID;
	}

	//***********************************************************************************************
	public void setTestCaseID(int testCaseID) {
		this.testCaseID = testCaseID;
	}
	
	//***********************************************************************************************
	/** Print (log) test case description. */
	public void logDesc() {
		logInfo(StarLine);
		logInfo(testCaseDescription);
	}
	
	//***********************************************************************************************
	/** Print next test step. (Specified as member string testStepDescription in derived testcases)*/	
	public void logStep() {
		logInfo(StarLine);
		// %03d pads to at least three digits: step 7 prints "[Step 007]  ==> text". Step 1000
		// prints four digits.
		logInfo(String.format("[Step %03d] ", stepCtr) + " ==> " + testStepDescription);
		stepCtr ++;
	}

	//***********************************************************************************************
	/** Print next test step with specified description.*/
	public void logStep(String description) {
		logInfo(StarLine);
		logInfo(String.format("[Step %03d] ", stepCtr) + " ==> " + description);
		stepCtr ++;
	}

}
