package tonga.util.logger.share;

import com.sun.jsd.jpr.ccr.reslog.ResultData;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class holds information about run of one
 * test: test's name, command for test's execution,
 * set of applications, involved into test execution, etc.
*/

public class TestDescription implements ResultData {
    // test environment
    private Hashtable testEnv = null;
    
    // applications used by test
    private Vector applications = null;

    //testcases results
    private Vector testcases = null;

    /**
     * Predefined items inside Hashtable
     */
    
    // test name and description
    public static final String INTO_TEST  = "LOG_TEST_";

    // testcase name and description
    public static final String INTO_TESTCASE  = "LOG_TESTCASE_";

    // environment and os items: qualifier is "LOG_ENV_"
    public static final String INTO_ENV  = "LOG_ENV_";

    // software component: qualifier is "LOG_SW_"
    public static final String INTO_SW   = "LOG_SW_";

    /**
     * Add item into this object
     *
     * @param name - item name
     * @param value - item value
     */

    public void addItem(String name, String value) {
        // A null value is stored as the empty string, so the key is still recorded; only a null
        // name is dropped.
        if (name == null)
            return;

        if (value == null)
            value = "";

        if (testEnv == null)
            testEnv = new Hashtable();
        
        testEnv.put(name, value);
    }

    /**
     * Get item from env hashtable, associated with this object 
     *
     * @return - item value
     */

    public String getItem(String item) {
        if (testEnv == null || item == null)
            return null;
        
        return (String)testEnv.get(item);
    }

    /**
     * Get env hashtable, associated with this object 
     *
     * @return - test environment hashtable
     */

    public Hashtable getEnv() {
        return testEnv;
    }
    
    /**
     * Add AppDescription object into this object
     *
     * @param descr - AppDescription object
     */

    public void addAppDescr(AppDescription descr) {
        // Vector accepts null, so a null descr is stored and later shows up in getAppDescrVector
        // and getPropertes.
        if (applications == null)
            applications = new Vector();

        applications.add(descr);
    }

    /**
     * Add mass of AppDescription objects into this object
     *
     * @param descrVec - vector of AppDescription objects
     */

    public void addAppDescr(Vector descrVec) {
        if (descrVec == null)
            return;

        if (applications == null)
            applications = new Vector();

        // Elements are copied one by one, so later changes to descrVec itself are not seen here,
        // though the AppDescription objects are shared.
        for (int i = 0; i < descrVec.size(); i++)
            applications.add(descrVec.get(i));
    }

    /**
     * Get Vector of AppDescription objects,
     * associated with this TestDescription object 
     *
     * @return - Vector of AppDescription objects
     */
    
    public Vector getAppDescrVector() {
        return applications;
    }

    /**
     * Remove and return property with given key from the test description
     * @param key key of the property
     * @return value of the property
     */
    public Object getProperty(String key) {
        if (key == null)
            return null;

        if (testEnv == null)
            return null;
                
        // This removes the entry: a second call with the same key returns null, and the key leaves
        // getPropertyKeys. getItem reads without removing.
        return testEnv.remove(key);
    }

    /**
     * Return keys of the test description properties
     * @return array of keys
     */
    public Object[] getPropertyKeys() {
        // Returns null rather than an empty array when no item was ever added.
        if (testEnv == null)
            return null;

        return testEnv.keySet().toArray();
    }

    /**
     * Return list of objects, containing information about tested applications
     * @return array of objects, containing information about tested applications
     */
    public Object[] getPropertes() {

        // Applications are reported here without being removed, unlike properties read through
        // getProperty.
        if (applications == null)
            return null;

        return applications.toArray();
    }
    
    /**
     * add Hashtable structure contains testcase result to testcases vector 
     *
     * @param tcDesc - Hashtable representation of testcase
     */
    public void addToTestCaseVector(Hashtable tcDesc) {
        
        // The vector is created on the first testcase; adds append, so insertion order is kept.
        if (testcases == null) {
            testcases = new Vector();
	}
        testcases.add(tcDesc);
    }

    /**
     * get last testcase result description from testcases vector 
     *
     * @return - single testcase result Hashtable
     */
    public Hashtable getLastTestCase() {
        // Returns null both before any testcase is added and for an empty vector; otherwise the
        // most recently added one.
        if (testcases == null || testcases.size() == 0) {
            return null;
	}
        return (Hashtable)testcases.get(testcases.size() - 1);
    }

    /**
     * Get testcases vector
     *
     * @return - testcases vector
     */
    public Vector getTestCaseVector() {
        // Returns the internal vector itself, or null if no testcase was ever added.
        return testcases;
    }
}
