package tonga.util.testlist.interfaces;

import tonga.util.env.EnvTable;
import tonga.util.logger.share.TestDescription;
import tonga.util.parser.ltree.LangComponentList;
import tonga.util.testlist.TestExcludedException;

/** Interface for access the test list item.
 */
public interface TestListItem {
	/** Identifier for the test passed status.
	 */
	byte TEST_PASS = 0;	

	/** Identifier for the test failed status.
	 */
	byte TEST_FAIL = 1;	

	/** Identifier for the test incomplete status.
	 */
	byte TEST_INCOMPLETE = 2;

	/** Identifier for the test not started by test machine status.
	 */
	byte TEST_WAS_NOT_RUN = 3;
	
	/** Identifier for filtered out test
	 */
	byte TEST_FILTERED_OUT = 4;
	
	/**
	 * Test type codes run 0 to 4 in this order, each defined as the previous value plus one.
	 */
	int DTONGA_TYPE = 0;
	/**
	 * Inserting or reordering a constant here shifts every later value, so a stored or compared
	 * type number would then point to a different test type.
	 */
	int TONGA_TYPE = DTONGA_TYPE + 1;
	int JTREG_TYPE = TONGA_TYPE + 1;
	int JCK_TYPE = JTREG_TYPE + 1;
	int JUNIT_TYPE = JCK_TYPE + 1;

	/** Method returns index of the test base to know base for the current test.
	 *  @return	int index of the test base.
	 */
	int getTestBaseIndex();
 
	/** Method set index of the test base.
	 *  @param	index int with the index of the test base.
	 */
	void setTestBaseIndex(int index);
 	
	/** Method returns relative path to the test source.
	 *  @return	String with the relative path to the test source.
	 */
	String getTestPathNoSuite();

	/** Method returns relative path to the test source.
	 *  @return	String with the relative path to the test source.
	 */
	String getTestRelPath();

        /** Method returns relative path to the test source.
         *  @param	no_src If true then method returns the path without src (Tonga) Directory
         *  @return	String with the relative path to the test source.
         */
        String getTestRelPath(boolean no_src);

	/** Method returns the relative path to the test source without Tonga source directory (src).
	 *  @return	String with the relative path to the test source.
	 */
	String getTestRelPathNoSrc();

	/** Method returns the test suite.
         *  @return	String with the name of the test suite.
         */
	String getTestSuite();

	/** Method returns the suite offset from the global testlist file top directory.
	 *  @return	String with the suite offset from testlist file.
	 */
	String getTestSuiteOffset();

	/** Method returns super component name.
	 *  @return	String with the super component name.
	 */
	String getTestComponentName();

	/** Method returns the test name.
	 *  @return	String with the test name.
	 */
	String getTestName();

	/** Method returns the test type.
	 *  @return String with the test type.
	 */
	String getTestType();

	/** Method returns the test type.
	 *  @return int test definition type.
	 */
	int getTestTypeDef();

	/** Method returns the status of the test.
	 *  @return byte status of the test.
	 */
	byte getTestStatus();

	/** Method set status of the test.
	 *  @param status byte value of the test status.
	 */
	void setTestStatus(byte status);

	/** The method returns true if the test failed because of timeout, but normally
	 *  finished or hung and were killed by test machine.
	 *  @return boolean true if there were timeout and false otherwise.
	 */
	boolean isTestTimeouted();

	/** Method set timeout flag for the end test status.	
	 */
	void setTestTimeouted();

	/** Method returns the status of the expected test result.
	 *  @return byte expected status of the test.
	 */
	byte getTestExpectedStatus();

	/** Method set up expected test status.
	 *  @param expected_status byte expected status of the test.
	 */
	void setTestExpectedStatus(byte expected_status);

	/** Method checks test result and expected test result.
	 *  @return boolean false if the test has expected status and true otherwise.
	 */
	boolean isUnexpectedFailure();

	/** Method returns is this test last test for current suite.
	 *  @return boolean true if the test is last test in test suite.
	 */
	boolean isLastTest();

	/** Method marks test as the last test in the test suite.
	 */
	void setAsLastOfSuite();

	/** Method unmarks test as the last test in the suite.
	 */
	void unsetLastOfSuite();

	/** Method returns all specified test command line parameters.
	 *  @return String[] with the specified test command line parameters.
	 */
	String[] getTestParam();

	/** Method set current test working dir for test created artifact.
	 *  @param	work_dir String with path for the work dir.
	 */
	void setTestWorkDir(String work_dir);

	/** Method get current test working dir for test created artifact.
	 *  @return String with path for the work dir.
	 */
	String getTestWorkDir();

	/** Method sets command storage lang component for this test.
	 *  @param command_storage LangComponentList with command storage information.
	 */
	void setTestCommandStorage(LangComponentList command_storage);

	/** Method returns command storage lang component for this test.
	 *  @return LangComponentList with command storage information.
	 */
	LangComponentList getTestCommandStorage();

	/** Method returns test case name. 
	 *  @param numeric is a flag to give # or name of test case
	 *  @return Object with the test case name or number.
	 */
	Object getTestCaseName(boolean numeric);

	/** Method set test case name.
	 *  @param test_case_name Object with test case name or number.
	 */
	void setTestCaseName(Object test_case_name);

	/** Method set test name of this test.
	 *  @param test_name_name name of the test.
	 */
	void setTestName(Object test_name_name);

	/** Method set test type.
	 *  @param test_type Object with the type of the test.
	 */
	void setTestType(Object test_type);

	/** Method returns the fields for include/exclude test filtering.
         *  @return	fields for test include/exclude filtering.
         */
	String getTestFilterFields();

	/** Method checks whether the test is included by the given filter fields.
         *  @param test_filter_fields String with the filter fields.
         *  @param base_env EnvTable with the base environment.
         *  @throws TestExcludedException
         */
	void checkTestInclude(
		String test_filter_fields
		, EnvTable base_env
	) throws 
		TestExcludedException
	;

	/** Method set test map name.
	 *
	 *  @param test_map_name_name name of the test map.
	 */
	void setTestMapName(String test_map_name_name);

	/** Method returns test map name.
	 *  @return String with the name of the test map.
	 */
	String getTestMapName();

	/** Method set number of the test in the total order in the test list.
	 *
	 *  @param	order_number Integer with number of the test in the total test list.
	 */
	void setTotalOrderNumber(int order_number);

	/** Method returns number of the test in the total order in the test list.
	 *
	 *  @return	order_number Integer with number of the test in the total test list.
	 */
	int getTotalOrderNumber();

	/** Method set number of the test in the ordering in the test suite.
	 *  @param	order_number Integer with order number of the test in the current test suite.
	 */
	void setSuiteOrderNumber(int order_number);

	/** Method get number of the test in the suite order.
	 *  @return	order_number Integer with number of the test in the current test suite.
	 */
	int getSuiteOrderNumber();

	/** Method set total number of tests in the test suite.
	 *  @param	t_number Integer with total number of tests in current test suite.
	 */
	void setSuiteTotalNumber(int t_number);

	/** Method get total number of tests in the test suite.
	 *  @return	t_number Integer with total number of tests in current test suite.
	 */
	int getSuiteTotalNumber();

	/** Method set suite number of the test and total number of test suites.
	 *  @param	t_suite_number Integer with suite number of the test in test suites order.
	 *  @param	suites_total   Integer with total number of test suites in test list.
	 */
	void setSuiteInfo(
		int t_suite_number
		, int suites_total
	);

	/** Method returns total number of test suites in the test list.
	 *  @return	int with total number of test suites in the test list.
	 */
	int getSuitesTotalNumber();

	/** Method returns number of the test suite in the test list suites order.
	 *  @return	int with number of the test suite in the test list.
	 */
	int getSuiteNumber();

	/** Method returns true if current test is an generator for generated tests.
	 *  @return boolean with the generator result
	 */
	boolean isTestlistGenerator();

	/** Method returns clone of the current item.
	 * @return TestListItem with clone of the current item
	 */
	TestListItem cloneItem();

	/** Method returns test item description string
	 */
	String printToTestListFile();

        /** Method updates test item paths. 
         */
        void resetTestPaths(String new_dir) throws Exception;
	/** Method returns test description for called option.
	 */
	TestDescription getTestDescription(EnvTable local_env);
}
