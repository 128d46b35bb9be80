/*
 * Holds one test entry of a test list, storing its suite, sub-path, test name, test case name,
 * type, filter fields and arguments in one positional Vector. Entries are built by parsing an exec
 * statement's module name and arguments, or from ready parts when cloning. resetTestPaths can
 * later rewrite the path slots from a file path relative to the suite map offset. The path getters
 * compose the slots into relative paths and the test-list text form, while checkTestInclude and
 * the regexp_ methods let a shared LogicalOps filter decide inclusion. Run status, expected
 * status, order counters and the timeout flag are kept for reporting, and getTestDescription turns
 * them into a TestDescription.
 */
package tonga.util.parser.lcomponent;

import java.io.File;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.logger.share.TestDescription;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.IDGenerator;
import tonga.util.misc.LogicalOps;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.ltree.LangComponentList;
import tonga.util.testlist.SuiteMap;
import tonga.util.testlist.TestExcludedException;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;

/**
 * Class TestListStatment implements a test entity in the
 * testlist file
 */
public class TestListStatment extends LangComponent implements
        TestListItem {

    /**
     * Shared by all instances and created by the first checkTestInclude call.
     */
    private static LogicalOps testFilter = null;
    private byte testStatus = TEST_WAS_NOT_RUN;
    private boolean lastTestInSuite = false;
    /**
     * Index passed to TestList.getBaseInfo to find the base directory; -1 until it is set.
     */
    private int testBaseIndex = -1;
    /**
     * Positional slots: 0 suite, 1 sub-path (null or empty when absent), 2 test name, 3 test case
     * name (String or Vector), 4 test type, 5 filter fields, 6 and up plain arguments.
     */
    private Vector testParams = null;
    private String testWorkDir = null;
    private LangComponentList cmdStorage = null;
    private String testMapName = null;
    /**
     * Slots: 0 total order number, 1 order within the suite, 2 tests in the suite, 3 number of
     * suites, 4 this suite's number.
     */
    private int[] testNumbers = new int[5];
    /**
     * When set, getTestRelPath(true) prefixes the path with "src/".
     */
    private boolean hasStupidSRCDir = false;
    /**
     * Defaults to TEST_PASS, so any TEST_FAIL counts as unexpected until this is changed.
     */
    private byte expectedStatus = TEST_PASS;
    private boolean testTimeouted = false;
    private int testType = 1;
    /**
     * Set when the module name had slashes but no '#'; it suppresses the "#case" suffix in the
     * text forms.
     */
    private boolean printNoTestCase = false;
    private SuiteMap suiteMap = null;
    /**
     * Operation codes that select which string testitem_regexp matches against.
     */
    private static final int TESTNAME_REGEXP  = 0;
    private static final int SUITENAME_REGEXP = 1;
    private static final int PATHNAME_REGEXP  = 2;
    private static final int ALL_REGEXP       = 3;
    /**
     * Class objects looked up once through classForName on first use.
     */
    static Class stringClass;
    static Class vectorClass;
    static Class setStatmentClass;

    /**
     * Constructs test list statement from exec
     */
    public TestListStatment(ExecStatment execStat) throws Exception {

        // Fills the four path slots first and then appends the exec arguments, so the first
        // argument becomes the type at slot 4 and the second the filter fields at slot 5.
        // getTestType reads slot 4, so at least one argument is expected.
        testParams = new Vector();
        componentId = IDGenerator.generateID();

        // Example: "suite/dir/sub/Test#case1" gives slashPos 5 and lastSlashPos 13, so the slots
        // become "suite", "dir/sub", "Test" and "case1".
        String testRelName = execStat.getModuleName();
        int    slashPos    = testRelName.indexOf("/");

        // A name without a slash becomes the suite alone, with empty test and case names; the type
        // check after the arguments rejects this form unless the type is jtreg.
        if (slashPos == -1) {
            testParams.add(0, testRelName);
            testParams.add(1, null);
            testParams.add(2, "");    // dummy test name
            testParams.add(3, "");    // dummy test case name
        } else {
            testParams.add(0, testRelName.substring(0, slashPos));

            int lastSlashPos = testRelName.lastIndexOf("/");

            // With exactly one slash, as in "suite/Test", the sub-path stays null and the path
            // getters return only the suite.
            if (lastSlashPos != slashPos) {
                testParams.add(1,
                               testRelName.substring(slashPos + 1,
                                   lastSlashPos));
            } else {
                testParams.add(1, null);
            }

            int pos = -1;

            if ((pos = testRelName.indexOf('#')) != -1) {
                testParams.add(2, testRelName.substring(lastSlashPos + 1,
                        pos));
                testParams.add(3,testRelName.substring(pos + 1));
            } else {
                // Without a '#', the test name doubles as the case name, and the flag keeps the
                // text forms from appending "#case".
                printNoTestCase = true;
                testParams.add(2, testRelName.substring(lastSlashPos + 1));
                testParams.add(3, testRelName.substring(lastSlashPos + 1));
            }
        }

        String[] args = execStat.getParam();

        Logger.debugMessage("Adding test arguments: ");

        for (int i = 0; i < args.length; i++) {
            Logger.debugMessage("Adding : " + args[i]);
            addArgument(args[i]);
        }

        // This check must come after the arguments are added, because the type is one of them.
        if (!getTestType().equals("jtreg") && (slashPos == -1)) {
            throw new Exception("Bad test name entry: " + testRelName);
        }

        // jck and junit entries without an explicit "#case" get an empty case name instead of the
        // test name.
        if ((getTestType().equals("jck") ||
             getTestType().equals("junit")) && printNoTestCase) {
            testParams.remove(3);
            testParams.add(3, "");    // dummy test case name
        }

        printOutTree(Logger.getOutStream());
    }    // method constructor

    /**
     * Constructs test list statement from its parts
     */
    public TestListStatment(boolean isLast, int index, Vector params,
                            String workDir, LangComponentList storage,
                            int[] numbers, boolean stupidSrcDir,
                            SuiteMap suiteMap) {

        // Stores the given Vector, numbers array and storage as they are; cloneComponent passes
        // copies. Status, expected status, timeout flag, map name and printNoTestCase keep their
        // field defaults.
        lastTestInSuite  = isLast;
        testBaseIndex    = index;
        testParams       = params;
        testWorkDir      = workDir;
        cmdStorage       = storage;
        testNumbers      = numbers;
        hasStupidSRCDir  = stupidSrcDir;
        this.suiteMap    = suiteMap;
    }

    /**
     * Method resetTestPaths
     *
     * @param testFilePath
     *
     * @throws Exception
     */
    public void resetTestPaths(String testFilePath) throws Exception {

        // The offset is cut off together with the separator that follows it, e.g. offset "base"
        // and "base/a/b/c/T" leave "a/b/c/T".
        if (suiteMap != null) {
            testFilePath = testFilePath.substring(
                    suiteMap.getOffset().length() + 1);
        }

        // Rewrites the four path slots, so "a/b/c/T" becomes "a", "b/c", "T", "T". Each remove/add
        // pair replaces one slot in place, so the Vector must already hold at least four elements.
        int firstSlashPos = testFilePath.indexOf('/');

        if (firstSlashPos == -1) {
            throw new Exception("Bad test name entry: " + testFilePath);
        }

        testParams.remove(0);
        testParams.add(0, testFilePath.substring(0, firstSlashPos));

        int lastSlashPos = testFilePath.lastIndexOf('/');

        testParams.remove(1);

        // With a single slash this stores an empty string, not the null that the constructor uses.
        if (firstSlashPos == lastSlashPos) {
            testParams.add(1, "");
        } else {
            testParams.add(1, testFilePath.substring(firstSlashPos + 1,
                    lastSlashPos));
        }

        testParams.remove(2);
        testParams.add(2, testFilePath.substring(lastSlashPos + 1));
        testParams.remove(3);
        testParams.add(3, testFilePath.substring(lastSlashPos + 1));
    }

    /**
     * Sets status of the test
     */
    public void setTestStatus(byte status) {
        testStatus = status;
    }

    /**
     * Gets status of the test
     */
    public byte getTestStatus() {
        return testStatus;
    }

    /**
     * Method isTestTimeouted
     *
     * @return
     */
    public boolean isTestTimeouted() {
        return testTimeouted;
    }    // method isTestTimeouted

    /**
     * Method setTestTimeouted
     *
     */
    public void setTestTimeouted() {
        testTimeouted = true;
    }    // method setTestTimeouted

    /**
     * Sets the expected status of the test
     */
    public void setTestExpectedStatus(byte status) {
        expectedStatus = status;
    }

    /**
     * Gets the expected status of the test
     */
    public byte getTestExpectedStatus() {
        return expectedStatus;
    }

    /**
     * Method isUnexpectedFailure checks if this test has failed but was not expected to fail
     */
    public boolean isUnexpectedFailure() {

        // Only an actual TEST_FAIL counts; a test that was not run is never an unexpected failure.
        if (testStatus == TEST_FAIL) {
            if (expectedStatus != TEST_FAIL) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds argument to test
     */
    public void addArgument(String argument) {
        // Appends after the last slot, so call order decides the slot: after the four path slots
        // come type (4), filter fields (5), then plain arguments.
        testParams.add(argument);
    }

    /**
     * Method getTestBaseIndex
     *
     * @return
     */
    public int getTestBaseIndex() {
        return testBaseIndex;
    }

    /**
     * Method setTestBaseIndex
     *
     * @param num
     */
    public void setTestBaseIndex(int num) {
        testBaseIndex = num;
    }

    /**
     * Method setTestBaseIndex
     *
     * @param num
     * @param map
     */
    public void setTestBaseIndex(int num, SuiteMap map) {
        // suiteMap drives getTestSuiteOffset, getTestComponentName and the offset stripping in
        // resetTestPaths.
        testBaseIndex = num;
        suiteMap = map;
    }

    /**
     * Method getTestSuiteOffset
     *
     * @return
     */
    public String getTestSuiteOffset() {

        // Without a suite map the offset is empty, yet isTestlistGenerator still puts separators
        // around it.
        if (suiteMap == null) {
            return "";
        } else {
            return suiteMap.getOffset();
        }
    }

    /**
     * Method getTestComponentName
     *
     * @return
     */
    public String getTestComponentName() {

        if (suiteMap == null) {
            return "qare_null";
        } else {
            return suiteMap.getComponent();
        }
    }

    /**
     * Method getTestWorkDir
     *
     * @return
     */
    public String getTestWorkDir() {

        // A null work directory falls back to the test name in slot 2.
        if (testWorkDir == null) {
            return getTestName();
        } else {
            return testWorkDir;
        }
    }

    /**
     * Method getTestPathNoSuite
     *
     * @return
     */
    public String getTestPathNoSuite() {
        // Returns null for a constructor entry with no sub-path, or an empty string after
        // resetTestPaths.
        return (String) testParams.get(1);
    }

    /**
     * Gets test rel path
     */
    public String getTestRelPath() {
        return getTestRelPath(false);
    }

    /**
     * Gets test rel path
     */
    public String getTestRelPath(boolean testSourceLocationIdent) {

        String relPath  = null;
        String testPath = (String) testParams.get(1);

        // The "src/" prefix is added only when the caller asks for the source location and the src
        // flag is set. For suite "s" and sub-path "d" this gives "src/s/d", otherwise "s/d".
        if (testPath == null) {
            return (testSourceLocationIdent && hasStupidSRCDir)
                   ? ("src/" + (String) testParams.get(0))
                   : ((String) testParams.get(0));
        } else {
            return (testSourceLocationIdent && hasStupidSRCDir)
                   ? ("src/" + (String) testParams.get(0) + "/" + testPath)
                   : (((String) testParams.get(0)) + "/" + testPath);
        }
    }

    /**
     * Gets test rel path
     */
    public String getTestRelPathNoSrc() {

        String relPath  = null;
        String testPath = (String) testParams.get(1);

        // Same composition as getTestRelPath but never adds "src/"; the PATHNAME and ALL regexp
        // checks match against this form.
        if (testPath == null) {
            return (String) testParams.get(0);
        } else {
            return ((String) testParams.get(0) + "/" + testPath);
        }
    }

    /**
     * Method setHasSrc
     *
     */
    public void setHasSrc() {
        hasStupidSRCDir = true;
    }

    /**
     * Gets test suite
     */
    public String getTestSuite() {
        return (String) testParams.get(0);
    }

    /**
     * Gets test name
     */
    public String getTestName() {
        return (String) testParams.get(2);
    }    // End getTestName()

    /**
     * sets test name
     */
    public void setTestName(Object name) {
        // Removing and re-adding at index 2 replaces the slot without shifting the later slots.
        testParams.remove(2);
        testParams.add(2, name);
    }

    /**
     * Gets test case name as string if flag is true or as vector
     * @return Object
     */
    public Object getTestCaseName(boolean getAsStringType) {

        // Slot 3 holds a String from parsing or a Vector from a test.case.name set statement. The
        // requested kind is returned and the other kind yields null, and the Class objects are
        // cached in the static fields after the first lookup.
        Object obj = testParams.get(3);

        if (getAsStringType &&
                (stringClass == null
                 ? (stringClass =
                     classForName("java.lang.String")) : stringClass)
                .isInstance(obj)) {
            return obj;
        } else if (!getAsStringType &&
                (vectorClass == null
                 ? (vectorClass =
                     classForName("java.util.Vector")) : vectorClass)
                .isInstance(obj)) {
            return obj;
        } else {
            return null;
        }
    }    // End getTestCaseName()

    /**
     * Gets test case name
     */
    public Object getTestCaseName() {
        return testParams.get(3);
    }    // End getTestCaseName()

    /**
     * Sets test case name
     */
    public void setTestCaseName(Object testName) {
        testParams.remove(3);
        testParams.add(3, testName);
    }    // End setTestCaseName()

    /**
     * Gets test type
     */
    public int getTestTypeDef() {

        // Substrings are tested in this order, so a type containing both "jck" and "junit" maps to
        // 3. A missing slot or a null or non-String type ends in the catch and yields the default
        // 1.
        try {
            String type = (String) testParams.get(4);
            if(type.indexOf("jck") != -1){
                return 3;
            }else if(type.indexOf("jtreg") != -1){
                return 2;
            }else if(type.indexOf("dtonga") != -1){
                return 0;
            }else if(type.indexOf("junit") != -1){
                return 4;
            }else{
                return 1;
            }            
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Gets test type
     */
    public String getTestType() {
        // Throws if the Vector has fewer than five elements.
        return (String) testParams.get(4);
    }    // End getTestType()

    /**
     * Sets test type
     */
    public void setTestType(Object type) {
        testParams.remove(4);
        testParams.add(4, type);
    }    // End setTestType()

    /**
     * Method getTestFilterFields
     *
     * @return
     */
    public String getTestFilterFields() {

        // Slot 5 exists only when at least two arguments followed the four path slots.
        if (testParams.size() > 5) {
            return (String) testParams.get(5);
        } else {
            return null;
        }
    }    // End getTestFilterFields

    /**
     * Checks if a test is included
     * throws TestExcludedException if test should not be included
     *
     * @param filter
     * @param env
     *
     * @throws TestExcludedException
     */
    public void checkTestInclude(String filter,
                                 EnvTable env)
                                 throws TestExcludedException {

        // The filter is static, so the first filter string given by any instance is compiled once
        // and reused, and filter strings passed on later calls are ignored.
        if (testFilter == null) {
            testFilter = new LogicalOps(filter);
        }

        String fields = getTestFilterFields();

        // An entry without filter fields is checked against an empty field list. An exception from
        // the check is swallowed and treated as exclusion.
        if (fields == null) {

            try {

                if (testFilter.check(new String[0], this)) {
                    return;
                }
            } catch (Exception eee) {}

            throw new TestExcludedException("Test: " + getTestRelPath()
                                            + " was filtered out.");
        }

        // 1. Adjust the parameter
        try {
            // Environment references in the field line are expanded first; if expansion fails, the
            // test is excluded and the cause goes into the message.
            fields = ArrayOps.arrToStr(env.adjustParamNativ(fields));
        } catch (Exception e) {
            throw new TestExcludedException("Test: " + getTestRelPath()
                                            + " was filtered out."
                                            + " Reason: " + e);
        }

        // 2. Parse the field line
        StringTokenizer st   = new StringTokenizer(fields, ",");
        // Fields are split on commas, e.g. "fast,gui" becomes {"fast","gui"}. StringTokenizer
        // drops empty tokens, so "a,,b" yields two fields.
        int             tNum = st.countTokens();
        String[]        arr  = new String[tNum];

        for (int i = 0; i < tNum; i++) {
            arr[i] = st.nextToken();
        }

        // 3. Check it first
        try {

            // Returning normally means the test is included; a false result or any exception falls
            // through to the exclusion below.
            if (testFilter.check(arr, this)) {
                return;
            }
        } catch (Exception eee) {}

        throw new TestExcludedException("Test: " + getTestRelPath()
                                        + " was filtered out.");
    }    // End checkTestInclude

    /**
     * Method isLastTest
     *
     * @return
     */
    public boolean isLastTest() {
        return lastTestInSuite;
    }    // End isLastTest

    /**
     * Method setAsLastOfSuite
     *
     */
    public void setAsLastOfSuite() {
        lastTestInSuite = true;
    }    // End setAsLastOfSuite

    /**
     * Method unsetLastOfSuite
     *
     */
    public void unsetLastOfSuite() {
        lastTestInSuite = false;
    }    // End unsetLastOfSuite

    // Returns the test arguments, i.e. parameters starting at index 5
    public String[] getTestParam() {

        // The result includes the filter fields at slot 5; e.g. a seven-element Vector yields
        // slots 5 and 6.
        if (testParams.size() - 5 <= 0) {
            return new String[] {};
        }

        String[] ret = new String[testParams.size() - 5];

        for (int i = 0; i < ret.length; i++) {
            ret[i] = (String) testParams.get(i + 5);
        }

        return ret;
    }    // End getTestParam()

    /**
     * Method setTestWorkDir
     *
     * @param wd
     */
    public void setTestWorkDir(String wd) {
        testWorkDir = wd;
    }    // End setTestWorkDir();

    public TestListItem cloneItem() {
        return (TestListItem) cloneComponent();
    }

    public LangComponent cloneComponent() {

        // The counters array is copied so the clone can be renumbered on its own. The params
        // Vector gets Vector's shallow clone, the suite map is shared, and cmdStorage must be
        // non-null because cloneList is called on it.
        int[] newNum = new int[5];

        for (int i = 0; i < 5; i++) {
            newNum[i] = testNumbers[i];
        }

        return new TestListStatment(lastTestInSuite, testBaseIndex,
                                    (Vector) testParams.clone(), testWorkDir,
                                    cmdStorage.cloneList(), newNum,
                                    hasStupidSRCDir, suiteMap);
    }

    /**
     * Method prepareToExecuteComponent for excecutor
     *
     * @param objExec
     * @param execFlag
     *
     * @return
     */
    public long prepareToExecuteComponent(ObjectExecutor objExec,
                                          boolean execFlag) {
        // Returns ABORT_STAT_EXECUTION whatever execFlag is, and executeComponent returns
        // NO_MORE_COMPONENTS; neither method does any work of its own.
        return ObjectExecutor.ABORT_STAT_EXECUTION;
    }

    /**
     * Method executeComponent for excecutor
     *
     * @param objExec
     *
     * @return
     *
     * @throws Exception
     */
    public long executeComponent(ObjectExecutor objExec)
            throws Exception {
        return NO_MORE_COMPONENTS;
    }

    /**
     * Method setTestCommandStorage
     *
     * @param cmdStor
     */
    public void setTestCommandStorage(LangComponentList cmdStor) {

        cmdStorage = cmdStor;

        // When the first stored command sets "test.case.name", its value vector becomes the case
        // name, so slot 3 then holds a Vector. That command is then unlinked from the list head,
        // and cmdStor must be non-null.
        if (cmdStorage.head != null &&
                (setStatmentClass == null
                 ? (setStatmentClass =
                     classForName("tonga.util.parser.lcomponent.SetStatment"))
                                   : setStatmentClass)
                .isInstance(cmdStorage.head) && ((SetStatment)
                cmdStorage.head).getSetVariable()
                    .equals("test.case.name")) {

            setTestCaseName(((SetStatment) cmdStorage.head).getSetValueVector());
            cmdStorage.head = cmdStorage.head.next;
        }
    }    // End setTestCommandStorage()

    /**
     * Method getTestCommandStorage
     *
     * @return
     */
    public LangComponentList getTestCommandStorage() {
        return cmdStorage;
    }

    /**
     * Method setTotalOrderNumber
     *
     * @param num
     */
    public void setTotalOrderNumber(int num) {
        testNumbers[0] = num;
    }    // End setTotalOrderNumber

    /**
     * Method getTotalOrderNumber
     *
     * @return
     */
    public int getTotalOrderNumber() {
        return testNumbers[0];
    }    // End getTotalOrderNumber

    /**
     * Method setSuiteOrderNumber
     *
     * @param num
     */
    public void setSuiteOrderNumber(int num) {
        testNumbers[1] = num;
    }    // End setSuiteOrderNumber

    /**
     * Method getSuiteOrderNumber
     *
     * @return
     */
    public int getSuiteOrderNumber() {
        return testNumbers[1];
    }    // End getSuiteOrderNumber

    /**
     * Method setSuiteTotalNumber
     *
     * @param num
     */
    public void setSuiteTotalNumber(int num) {
        testNumbers[2] = num;
    }    // End setSuiteTotalNumber

    /**
     * Method getSuiteTotalNumber
     *
     * @return
     */
    public int getSuiteTotalNumber() {
        return testNumbers[2];
    }    // End getSuiteTotalNumber

    /**
     * Method setSuiteInfo
     *
     * @param totalSuites
     * @param suiteOrderNum
     */
    public void setSuiteInfo(int totalSuites, int suiteOrderNum) {
        testNumbers[3] = totalSuites;
        testNumbers[4] = suiteOrderNum;
    }    // End setSuiteInfo

    /**
     * Method getSuitesTotalNumber
     *
     * @return
     */
    public int getSuitesTotalNumber() {
        return testNumbers[3];
    }    // End getSuitesTotalNumber

    /**
     * Method getSuiteNumber
     *
     * @return
     */
    public int getSuiteNumber() {
        return testNumbers[4];
    }    // End getSuiteNumber

    /**
     * Method setTestMapName
     *
     * @param mapName
     */
    public void setTestMapName(String mapName) {
        testMapName = mapName;
    }

    /**
     * Method getTestMapName
     *
     * @return
     */
    public String getTestMapName() {

        // Falls back to the case name as a String; this returns null when slot 3 holds a Vector.
        if (testMapName == null) {
            return (String) getTestCaseName(true);
        } else {
            return testMapName;
        }
    }

    public String toString(
            Object obj) {
        // Both of these overloads return null; only the no-argument toString composes text.
        return null;
    }

    public String toString(
            HashSet refVarSet,
            StringBuffer      excludeVarName) {
        return null;
    }

    public String toString() {

        // Produces the path form, e.g. "suite/dir/sub/Test#case1", or "suite/Test" when the
        // sub-path is null. The "#case" suffix is added only for types starting with "jck" or
        // equal to "junit", and only when printNoTestCase is false.
        String res = "";

        res += getTestRelPath();
        res += "/";
        res += getTestName();

        if(
          ((getTestType().indexOf("jck")) == 0 || 
          getTestType().equals("junit")) && !printNoTestCase
        ){
            res += ("#" + getTestCaseName());
        }
        
        return res;
    }

    public String printToTestListFile() {

        // Writes the stored commands first, then the same path form as toString, then a tab and
        // the test type.
        String res = "";
        // ____ STORAGE
        res += (cmdStorage == null) ? "" : cmdStorage.toString();
        // ____ PATH        
        res += getTestRelPath();
        res += "/";
        res += getTestName();

        if(
          ((getTestType().indexOf("jck")) == 0 || 
          getTestType().equals("junit")) && !printNoTestCase
        ){
            res += ("#" + getTestCaseName());
        }
    
        // ____ TEST TYPE
        res += "\t"+getTestType();
        return res;
    }

    public void printOutTree(
            PrintStream fs) {

        // Prints nothing unless debug logging is on.
        if(!Logger.debugOn())
            return;
        
        fs.println(
            "BEGIN_TEST_STATEMENT-------------------------------------------------------");
        String res = "";
        res = (res + " Test path: " + getTestRelPath());
        res = (res + " Suite: " + getTestSuite());
        res = (res + " Test: " + getTestName());
        res = (res + " Test rname: " + getTestCaseName());        
        res = (res + " Test type: " + getTestType());
        res = (res + " Test filter: " + getTestFilterFields());
        // Slots 4 and 5 are printed above as type and filter, so the loop starts at slot 6; e.g.
        // eight elements print Arg 6 and Arg 7.
        for (int i = 0; i < testParams.size() - 6; i++) {
            res = (res + " Arg " + (i+6) + ": " + (String) testParams.get(i+6));
        }
        fs.println(res);
        fs.println(
            "END_TEST_STATEMENT---------------------------------------------------------");
    }

    public boolean isTestlistGenerator() {

        // Only jtreg and globalsuite entries qualify, and only when base, offset, rel path and
        // name join to an existing directory, such as "/base" + "/" + "" + "/" + "s/d" + "/" +
        // "T".
        if (getTestType().equals("jtreg") ||
                getTestType().equals("globalsuite")) {
            File file = new File(TestList.getBaseInfo(testBaseIndex) + "/"
                                 + getTestSuiteOffset() + "/"
                                 + getTestRelPath() + "/" + getTestName());

            if (file.exists() && file.isDirectory()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    // Following functions check the testitem (environment within the scope) for the reg. exp.

    public boolean regexp_tn(
            Pattern pattern) throws Exception {
        return testitem_regexp(pattern, TESTNAME_REGEXP);
    }

    public boolean regexp_sn(
            Pattern pattern) throws Exception {
        return testitem_regexp(pattern, SUITENAME_REGEXP);
    }

    public boolean regexp_pn(
            Pattern pattern) throws Exception {
        return testitem_regexp(pattern, PATHNAME_REGEXP);
    }

    public boolean regexp_all(
            Pattern pattern) throws Exception {
        return testitem_regexp(pattern, ALL_REGEXP);
    }

    private boolean testitem_regexp(
            Pattern pattern,
            int     regxpCase) throws Exception {

        // find() accepts a match anywhere in the string, so pattern "gui" matches test name
        // "MyguiTest"; anchors are needed for whole-name matches.
        if (pattern == null) {
            throw new Exception("Pattern can not be null.");
        } else {

            Matcher matcher = null;

            switch (regxpCase) {

            case TESTNAME_REGEXP :
                matcher = pattern.matcher(getTestName());
                break;

            case SUITENAME_REGEXP :
                matcher = pattern.matcher(getTestSuite());
                break;

            case PATHNAME_REGEXP :
                matcher = pattern.matcher(getTestRelPathNoSrc());
                break;

            case ALL_REGEXP :
                // Matches the src-less path plus the test name, e.g. "suite/dir/sub/Test".
                matcher = pattern.matcher(getTestRelPathNoSrc() + "/"
                                          + getTestName());
                break;

            default :
                throw new Exception(
                    "Unknown operation code for testitem_regexp. regxpCase: "
                    + regxpCase);
            }    // switch

            if (matcher == null) {
                throw new Exception("Matcher can not be null. Pattern: "
                                    + pattern);
            } else {
                return matcher.find();
            }
        }    // if
    }    // testitem_regexp()

    public TestDescription getTestDescription(EnvTable env){
        // Status is "pass" only for TEST_PASS, so not-run and failed tests both show "fail"; start
        // and end times are fixed to "0".
        TestDescription testDescription = new TestDescription();
        testDescription.addItem("name",(String)getTestCaseName(true));
        testDescription.addItem("test.rel.path",getTestPathNoSuite());
        testDescription.addItem("suite",getTestSuite());
        // The env value is cast to an Object array and joined into text by arrToStr.
        testDescription.addItem("suite.version",ArrayOps.arrToStr((Object []) env.getEnv("suite.version")));
        String cpName = (String) env.getEnv("component.name");        
        if(cpName!=null){
            testDescription.addItem("suite.work.group",cpName);
        }        
        testDescription.addItem("status", getTestStatus()==TEST_PASS ?
                "pass" : "fail");
        testDescription.addItem("starttime","0");
        testDescription.addItem("endtime","0");
        testDescription.addItem("workdir",getTestWorkDir());
        Hashtable ht = env.getPrsTable();
        boolean gotReason = false;
        // Every env key starting with "LOG_TEST_" is copied with that prefix stripped, e.g.
        // "LOG_TEST_reason_of_failure" becomes "reason_of_failure". Hashtable key order is
        // unspecified, so the order of these items can vary.
        for(Enumeration e = ht.keys(); e.hasMoreElements();){
            String key = (String) e.nextElement();
            if(key.indexOf("LOG_TEST_") == 0){
                String word = key.substring("LOG_TEST_".length());
                if(word.equals("reason_of_failure")){
                    gotReason = true;
                }
                testDescription.addItem(word,ht.get(key).toString());
            }
        }
        // A non-passing test with no logged reason gets the default failure reason.
        if(getTestStatus() != TEST_PASS){
            if(!gotReason){
                testDescription.addItem("reason_of_failure","Suite init failure");                
            }
        }
        return testDescription;
    }
    
     /**
      * Serves the lazy Class caches; a missing class surfaces as NoClassDefFoundError, an
      * unchecked error, so callers need no throws clause.
      */
     static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
