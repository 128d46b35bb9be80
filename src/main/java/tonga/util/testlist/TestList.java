package tonga.util.testlist;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.output.FileOutputStreamStd;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.TestListStatment;
import tonga.util.testlist.interfaces.TestListAnalyzer;
import tonga.util.testlist.interfaces.TestListItem;

/**
 * The test list of a run. The testlist level checks each entry (checkComponent) and numbers them
 * (markTests); the schedulers then take the tests in order with getNextTest.
 * Suite map lines "component=offset/suite" are read from the file suite.map in each TESTBASE
 * directory; a mapped suite lives in TESTBASE/offset/suite.
 */
public class TestList implements TestListAnalyzer {

    public static final String SUITE_MAP_FILE = "suite.map";

    private static TestList testList = null;

    private static String filter = null;
    private static String[] bases = new String[0];
    private static Vector tests = new Vector();
    private static int nextTest = 0;
    private static int filteredNum = 0;
    // suite name -> SuiteMap, suite name -> Integer base index of its map file
    private static Hashtable suiteMaps = new Hashtable();
    private static Hashtable suiteMapBases = new Hashtable();
    private static int mapBase = 0;

    /**
     * Starts an empty list with the TESTBASE directories of env and their suite maps. filter may
     * be null (no filtering).
     */
    public static synchronized void initTestList(EnvTable env, String fileName) throws Exception {
	testList = new TestList();
	filter = fileName;
	tests = new Vector();
	nextTest = 0;
	filteredNum = 0;
	suiteMaps = new Hashtable();
	suiteMapBases = new Hashtable();
	Object[] arr = (Object[])env.getEnv("TESTBASE");
	bases = new String[arr == null ? 0 : arr.length];
	for (int i = 0; i < bases.length; i++) {
	    bases[i] = String.valueOf(arr[i]);
	    readSuiteMap(i);
	}
    }

    private static void readSuiteMap(int baseIndex) throws IOException {
	File mFile = new File(bases[baseIndex], SUITE_MAP_FILE);
	if (!mFile.isFile()) return;
	BufferedReader br = new BufferedReader(new FileReader(mFile));
	try {
	    String line = null;
	    mapBase = baseIndex;
	    while ((line = br.readLine()) != null) {
		line = line.trim();
		if (line.length() == 0 || line.startsWith("#")) continue;
		try {
		    SuiteMap.parse(bases[baseIndex], line);
		} catch (ParsingFailedException pfe) {
		    Logger.reportError(mFile + ": " + pfe.getMessage());
		}
	    }
	} finally {
	    br.close();
	}
    }

    static void setSuiteMap(String path, SuiteMap map) {
	suiteMaps.put(path, map);
	suiteMapBases.put(path, new Integer(mapBase));
    }

    public static synchronized TestListAnalyzer getTestList() throws Exception {
	if (testList == null) testList = new TestList();
	return testList;
    }

    /**
     * Places the entry in its test base (its suite map's, else the first TESTBASE holding the
     * suite), expands a jtreg/globalsuite directory entry, filters and adds the tests.
     */
    public void checkComponent(LangComponent component, EnvTable env)
	throws BadTestListEntryException, TestExcludedException {
	TestListItem item = (TestListItem)component;
	String suite = item.getTestSuite();
	SuiteMap map = (SuiteMap)suiteMaps.get(suite);
	int index = -1;
	if (map != null) {
	    index = ((Integer)suiteMapBases.get(suite)).intValue();
	} else {
	    for (int i = 0; i < bases.length && index == -1; i++) {
		if (new File(bases[i] + "/" + suite).isDirectory()) index = i;
	    }
	}
	if (index == -1) {
	    throw new BadTestListEntryException("Test suite " + suite + " was not found in TESTBASE");
	}
	((TestListStatment)item).setTestBaseIndex(index, map);

	if (!item.isTestlistGenerator()) {
	    try {
		if (filter != null) item.checkTestInclude(filter, env);
	    } catch (TestExcludedException tee) {
		filteredNum++;
		throw tee;
	    }
	    tests.add(item);
	    return;
	}
	Vector gen = null;
	try {
	    // The generated items take their suite, path and name from the file's path in the base.
	    String base = new File(bases[index]).getAbsolutePath();
	    File dir = new File(base + "/" + item.getTestSuiteOffset() + "/"
				+ item.getTestRelPath() + "/" + item.getTestName());
	    TestLoader loader = (TestLoader)Class.forName(
		"tonga.util.testlist.TLIVerifier_" + item.getTestType()).newInstance();
	    loader.setDefaultTestItem(item);
	    gen = loader.generateTestList(dir, base);
	} catch (Exception e) {
	    throw new BadTestListEntryException("Can not expand " + item + ": " + e);
	}
	if (gen == null || gen.size() == 0) {
	    throw new BadTestListEntryException("No tests found in " + item);
	}
	for (int i = 0; i < gen.size(); i++) {
	    TestListItem genItem = (TestListItem)gen.get(i);
	    try {
		if (filter != null) genItem.checkTestInclude(filter, env);
		tests.add(genItem);
	    } catch (TestExcludedException tee) {
		filteredNum++;
		Logger.reportWarning("Test " + genItem + " will not be added to list: " + tee);
	    }
	}
    }

    /**
     * Gathers each suite's tests together (suites in order of first appearance) and numbers
     * them: order numbers from 1, suite numbers from 0, last test of each suite marked.
     */
    public void markTests() {
	Vector keys = new Vector();
	Hashtable suites = new Hashtable();
	for (int i = 0; i < tests.size(); i++) {
	    TestListItem item = (TestListItem)tests.get(i);
	    String key = getBaseInfo(item.getTestBaseIndex()) + "/" + item.getTestSuite();
	    Vector st = (Vector)suites.get(key);
	    if (st == null) {
		st = new Vector();
		suites.put(key, st);
		keys.add(key);
	    }
	    st.add(item);
	}
	Vector ordered = new Vector();
	for (int s = 0; s < keys.size(); s++) {
	    Vector st = (Vector)suites.get(keys.get(s));
	    for (int j = 0; j < st.size(); j++) {
		TestListItem item = (TestListItem)st.get(j);
		ordered.add(item);
		item.setTotalOrderNumber(ordered.size());
		item.setSuiteOrderNumber(j + 1);
		item.setSuiteTotalNumber(st.size());
		item.setSuiteInfo(keys.size(), s);
		if (j == st.size() - 1) item.setAsLastOfSuite();
		else item.unsetLastOfSuite();
	    }
	}
	synchronized (TestList.class) {
	    tests = ordered;
	    nextTest = 0;
	}
    }

    public static synchronized void resetTL() throws Exception {
	nextTest = 0;
    }

    public static synchronized TestListItem getNextTest() {
	return nextTest < tests.size() ? (TestListItem)tests.get(nextTest++) : null;
    }

    public static int getTotalTestNumber() {
	return tests.size();
    }

    public static String getBaseInfo(int baseIndex) {
	return (baseIndex >= 0 && baseIndex < bases.length) ? bases[baseIndex] : null;
    }

    /**
     * Test counts by status: pass, fail, incomplete, not run, filtered out.
     */
    public static int[] getTestListInfo() throws IOException {
	int[] info = new int[5];
	for (int i = 0; i < tests.size(); i++) {
	    byte status = ((TestListItem)tests.get(i)).getTestStatus();
	    if (status >= 0 && status < info.length) info[status]++;
	}
	info[TestListItem.TEST_FILTERED_OUT] += filteredNum;
	return info;
    }

    /**
     * Passed tests go to pass, failed ones to fail, the rest (incomplete, not run) to work.
     */
    public static void writeSeparatedTestlist(FileOutputStreamStd pass, FileOutputStreamStd fail,
					      FileOutputStreamStd work) throws Exception {
	for (int i = 0; i < tests.size(); i++) {
	    TestListItem item = (TestListItem)tests.get(i);
	    byte status = item.getTestStatus();
	    (status == TestListItem.TEST_PASS ? pass
	     : status == TestListItem.TEST_FAIL ? fail : work).println(item.printToTestListFile());
	}
    }

    /**
     * maps holds test (as in testlist.map) -> map name, the test's work dir in the reference run.
     */
    public static void updateTestMaps(Hashtable maps) throws IOException {
	for (int i = 0; i < tests.size(); i++) {
	    TestListItem item = (TestListItem)tests.get(i);
	    String mapName = (String)maps.get(item.toString());
	    if (mapName != null) item.setTestMapName(mapName);
	}
    }

    /**
     * Writes a "test workdir" line for every test that was run.
     */
    public static void updateTestMapFile(String fileName) {
	try {
	    PrintWriter pw = new PrintWriter(new FileWriter(fileName));
	    for (int i = 0; i < tests.size(); i++) {
		TestListItem item = (TestListItem)tests.get(i);
		if (item.getTestStatus() != TestListItem.TEST_WAS_NOT_RUN) {
		    pw.println(item + " " + item.getTestWorkDir());
		}
	    }
	    pw.close();
	} catch (IOException ioe) {
	    Logger.reportException(ioe);
	}
    }
}
