/*
 * Collects test results passed down a logger chain into an in-memory XML report and writes it to
 * one file when the logger is closed. initLogger must run first: it opens the output file, builds
 * the root element with its header, and creates the three tables that processData fills.
 * processData either stores run-description properties as annotations or turns a result into a
 * test element filed under its suite. While doing so it registers each distinct application
 * description under an app:N key. closeLogger then derives environments, software entities and
 * applications from those keys, appends suites and annotations, and prints the whole document.
 */
package tonga.util.logger.xml;

import com.sun.jsd.jpr.ccr.reslog.MetaLogger;
import com.sun.jsd.jpr.ccr.reslog.ResultData;
import com.sun.jsd.jpr.ccr.reslog.ResultLogger;

import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import tonga.util.logger.share.AppDescription;
import tonga.util.logger.share.TestDescription;
import tonga.util.misc.ArrayOps;

/**
 *	Logger for harness XML output file.
 *
 *	This logger can be configured by these properties:
 *
 * <li>	"output.dir" - the directory where the output file will be located.
 *
 */
public class XmlLogger implements ResultLogger {
	// meta logger
	private MetaLogger metaLogger = null;
	// output file stream
	private OutputStream fileStriam = null;
	// report document
	private XmlDocument document = null;
	// information aboute testsuits
	private Hashtable suiteInfoTab = null;
	// information aboute application uses
	private Hashtable appInfoTab = null;
	// information aboout annotations
	private Hashtable annotInfoTab = null;
	// current test's number
	private int currTestNum = 0;

	/**
	 * Initialize this logger.
	 *
	 * @param mLogger - the reference to the <code>MetaLogger</code> object
	 * @exception Exception is thrown in case of an error (failure to find the output file,
	 *	or something like that)
	 */
	public void initLogger(MetaLogger mLogger) throws Exception
	{
		if (mLogger == null) {
			throw new Exception("MetaLogger is null. Can not initiate " + toString());
		}
		metaLogger = mLogger;
		// The output directory property must be set; the file is created at a fixed name inside it
		// and held open until closeLogger prints the document.
		String wd = (String)metaLogger.getLoggerProperty("output.dir");
		fileStriam = new FileOutputStream(wd + "/Tonga.xml");
		//
		document = new XmlDocument("report");
		//
		document.addAttribute(new XmlElementAttrib("xmlns", "http://qare.example/projects/COF/2003/2_0_2/Schema"));
		document.addAttribute(new XmlElementAttrib("xmlns:cof", "http://qare.example/projects/COF/2003/2_0_2/Schema"));
		document.addAttribute(new XmlElementAttrib("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance"));
		document.addAttribute(new XmlElementAttrib("xsi:schemaLocation",
				"http://qare.example/projects/COF/2003/2_0_2/Schema\n" + 
				"http://qare.example/projects/COF/2003/2_0_2/Schema/COF2_0_2.xsd"));
		// The date is taken in UTC, and getXMLDateTime formats it to hundredths of a second.
		document.addElement(new XmlElement("date",
				getXMLDateTime(Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US))));
		document.addElement(new XmlElement("version", "2.0.2"));
		//
		suiteInfoTab = new Hashtable();
		appInfoTab = new Hashtable();
		annotInfoTab = new Hashtable();
	}

	/**
	 * Process (accumulate) the data object.
	 * Run description objects are stored as annotations; other objects
	 * are added to the report as tests of their suite.
	 *
	 * @param data - the <code>ResultData<code> object
	 * @param prevLogger - the previous <code>ResultLogger</code> in the logger chain
	 */
	public void processData(ResultData data, ResultLogger prevLogger)
	{
		/*
		 *	First, handle special logger objects
		 */
		if (runDescriptionClass == null) {
			// Resolved once, on first use, and kept in a static field shared by all instances.
			runDescriptionClass = loadClass("tonga.util.logger.share.RunDescription");
		}

		// isInstance is false for null, so a null data object falls through to the null check
		// below.
		if (runDescriptionClass.isInstance(data)) {
			// this is a run description object (information inforced as
			// key-value pairs in the data object), and we're "consuming" it
			Object[] keys = data.getPropertyKeys();
			if (keys == null) {
				// nothing to process
				return;
			}
			// A repeated key overwrites the earlier value, so the last run description seen wins
			// for that key.
			for (int i = 0; i < keys.length; i++) {
				// store it as an annotation
				annotInfoTab.put(keys[i], data.getProperty((String)keys[i]));
			}
			return;
		}

		// other data log objects
		try {
			if (data == null) {
				return;
			}

			Object[] objArr = data.getPropertes();

			if (objArr == null) {
				return;
			}

			XmlElement test = new XmlElement("test");
			String testName = (String)data.getProperty("name");

			// currTestNum is shared by tests and test cases, so ids stay distinct: a test taking 0
			// with two test cases gives them 1 and 2, and the next test gets 3.
			test.addAttribute(new XmlElementAttrib("id", testName + ":" + currTestNum++));

			String relPath = (String)data.getProperty("test.rel.path");
			// A path "a/b" turns the name into "a/b/" plus testName; an empty or absent path adds
			// nothing.
			relPath = ((relPath != null) && (relPath.length() != 0))? 
				(relPath + "/"): "";

			test.addElement(new XmlElement("name", relPath + testName));
			// Entries are null where an application already named in this test appears again;
			// those are skipped so each application is listed once.
			String[] appNameArr = generateAppUseName(objArr);
			for (int i = 0; i < appNameArr.length; i++) {
				if (appNameArr[i] != null) {
					test.addElement(new XmlElement("appuse", appNameArr[i]));
				}
			}

			XmlElement elem = new XmlElement("status");
			elem.addAttribute(new XmlElementAttrib("value", data.getProperty("status")));
			test.addElement(elem);

			// The test is filed under its suite before the remaining parts are added; the suite
			// holds this same element, so later additions still appear in the output, and the test
			// stays in the report even if a later step throws.
			addToSuite((String)data.getProperty("suite"), 
				(String)data.getProperty("suite.version"),
				(String)data.getProperty("suite.work.group"),
				test);

			// Each test case is a Hashtable of string values keyed by name, status, starttime,
			// endtime and free-form attributes.
			Vector testcases = ((TestDescription)data).getTestCaseVector();
			if (testcases != null) {
				XmlElement xTestCases = new XmlElement("testcases");
	
				for (int i = 0; i < testcases.size(); i++) {

					XmlElement xTestCase = new XmlElement("testcase");
	
					// Each known key is removed once written, so whatever is left becomes the
					// attributes list below; this changes the table held by the caller.
					Hashtable ht = (Hashtable)testcases.get(i);
					String value = (String)ht.get("name");
					xTestCase.addAttribute(new XmlElementAttrib("id", value + ":" + currTestNum++));

					if (value != null) {
						xTestCase.addElement(new XmlElement("name", value));
						ht.remove("name");
					}
	
					value = (String)ht.get("status");
					if (value != null) {
						XmlElement xel = new XmlElement("status");
						xel.addAttribute(new XmlElementAttrib("value", value));
						xTestCase.addElement(xel);
						ht.remove("status");
					}
	
					value = (String)ht.get("starttime");
					if (value != null) {
						xTestCase.addElement(new XmlElement("starttime", value));
						ht.remove("starttime");
					}
	
					value = (String)ht.get("endtime");
					if (value != null) {
						xTestCase.addElement(new XmlElement("endtime", value));
						ht.remove("endtime");
					}
	
					if (ht.size() != 0) {
						XmlElement xTestCasesAnots = new XmlElement("attributes");
						for (Enumeration e = ht.keys(); e.hasMoreElements(); ) {
							String key = (String)e.nextElement();
							XmlElement xTestCasesAnot = new XmlElement("attribute");
							xTestCasesAnot.addElement(new XmlElement("name", key));
							xTestCasesAnot.addElement(new XmlElement("value", ht.get(key)));
							xTestCasesAnots.addElement(xTestCasesAnot);
						}
						xTestCase.addElement(xTestCasesAnots);
					}
					xTestCases.addElement(xTestCase);
				}
				test.addElement(xTestCases);
			}

			// Start and end times follow the test cases in the element order.
			test.addElement(new XmlElement("starttime", data.getProperty("starttime")));
			test.addElement(new XmlElement("endtime", data.getProperty("endtime")));
		
			Object[] keyNames = data.getPropertyKeys();
			XmlElement testAttribList = null;
			// Every property not consumed above (getProperty removes it) is written here as an attribute.
			for (int i = 0; i < keyNames.length; i++) {
				XmlElement elemAtt = new XmlElement("attribute");
				String keyName = keyNames[i].toString();
				elemAtt.addElement(new XmlElement("name", keyName));
				elemAtt.addElement(new XmlElement("value", data.getProperty(keyName)));
				// The attributes element is created lazily, so a test with no leftover properties
				// gets none.
				if (testAttribList == null) {
					testAttribList = new XmlElement("attributes");
				}
				testAttribList.addElement(elemAtt);
			}
			if (testAttribList != null) {
				test.addElement(testAttribList);
			}
		} catch (Exception e) {
			// A failure is printed and processing of this data object stops; the logger itself
			// keeps accepting data.
			e.printStackTrace();
		}
	}

	/**
	 * Maps each application description of a test to a key in appInfoTab, reusing the key of an
	 * equal registered description or registering a new one. The result is parallel to the input,
	 * with null where a key was already used earlier in the same array.
	 */
	protected String[] generateAppUseName(Object[] appArr)
	{
		// No descriptions yields an empty array, so the caller adds no appuse elements.
		if ((appArr == null) || (appArr.length == 0)) {
			return new String[0];
		}

		String[] appNames = new String[appArr.length];
		boolean hasName = false;
		synchronized (appInfoTab) {
			for (int i = 0; i < appArr.length; i++) {
				hasName = false;
				for (Enumeration e = appInfoTab.keys(); e.hasMoreElements(); ) {
					String name = (String)e.nextElement();
					if (((AppDescription)appInfoTab.get(name)).equals((AppDescription)appArr[i])) {
						// app already present in the apps list; note the reference
						// to it (no duplicate glitches)
						if (ArrayOps.searchForString(name, appNames, true) == -1) {
							appNames[i] = name;
						}
						hasName = true;
						break;
					}
				}
				if (!hasName) {
					// new appName
					appNames[i] = "app:" + appInfoTab.size();
					appInfoTab.put(appNames[i], appArr[i]);
				}
			}
		}

		return appNames;
	}

	/**
	 * Files the test under the suite with this name, building the suite element on first use; its
	 * id pairs the name with the number of suites already known, so the third new suite "core"
	 * gets "core:2".
	 */
	protected void addToSuite(String suiteName, String version, String workGroup, XmlElement test)
	{
		SuitePair suite = null;
		synchronized (suiteInfoTab) {
			suite = (SuitePair)suiteInfoTab.get(suiteName);
		}
		if (suite == null) {
			suite = new SuitePair();
			suite.suite = new XmlElement("testsuite");
			suite.suite.addAttribute(new XmlElementAttrib("id", suiteName + ":" + suiteInfoTab.size()));
			suite.testlist = new XmlElement("tests");

			try {
				suite.suite.addElement(new XmlElement("name", suiteName));

				XmlElement att = new XmlElement("attribute");
				att.addElement(new XmlElement("name", "work_group"));
				// The work group of the first test seen for a suite is the one recorded.
				att.addElement(new XmlElement("value", workGroup));

				XmlElement atts = new XmlElement("attributes");
				atts.addElement(att);

				suite.suite.addElement(atts);
				// The tests list is placed in the suite now and filled later through the
				// SuitePair's reference to it.
				suite.suite.addElement(suite.testlist);
			} catch (Exception e) { }

			synchronized (suiteInfoTab) {
				suiteInfoTab.put(suiteName, suite);
			}
		}

		try {
			suite.testlist.addElement(test);
		} catch (Exception e) { }
	}

	/**
	 * Completes the report document, writes it to the output file
	 * and closes the file.
	 */
	public void closeLogger()
	{
		// Sections are appended after date and version in a fixed order; a failure leaves the
		// remaining sections out, but the document is still printed.
		try {

			XmlElement env = getEnvArr();
			document.addElement(env);

			XmlElement wscomp = getSWCompArr();
			document.addElement(wscomp);

			XmlElement app = getAppArr();
			document.addElement(app);

			// Only the first line is kept, e.g. "X 1.0\nbuild 7" becomes "X 1.0".
			String harnessString = (String)metaLogger.getLoggerProperty("version.ident");
			int inl = harnessString.indexOf("\n");
			if (inl != -1) {
				harnessString = harnessString.substring(0, inl);
			}
			document.addElement(new XmlElement("harness", harnessString));

			XmlElement suites = new XmlElement("testsuites");
			// Suites come out in Hashtable order, not the order they were first seen.
			for (Enumeration e = suiteInfoTab.keys(); e.hasMoreElements(); ) {
				suites.addElement(((SuitePair)suiteInfoTab.get(e.nextElement())).suite);
			}
			document.addElement(suites);

			XmlElement annotations = getAnnotArr();
			document.addElement(annotations);

		} catch (Exception e) { }

		PrintStream ps = new PrintStream(fileStriam);

		document.printDocument(ps);

		// Closing the PrintStream also closes the file stream opened in initLogger.
		ps.close();
	}

	/**
	 * This logger provides no processed data.
	 *
	 * @return always <code>null</code>
	 */
	public Object getProcessedData()
	{
		return null;
	}

	/**
	 * Ident keys are not used by this logger; does nothing.
	 */
	public void setIdentKey(String identKey) { }

	/**
	 * Ident keys are not used by this logger.
	 *
	 * @param ident - the value for comparison
	 *
	 * @return - always <code>false</code>
	 */
	public boolean hasIdentKey(String ident)
	{
		return false;
	}

	/**
	 * Builds one environment per known application; env:N belongs to app:N.
	 */
	private XmlElement getEnvArr()
	{
		int num = 0;
		XmlElement env = new XmlElement("environments");

		try {
			synchronized (appInfoTab) {
				for (Enumeration e = appInfoTab.keys(); e.hasMoreElements(); ) {
					String app = (String)e.nextElement();
					AppDescription ad = (AppDescription)appInfoTab.get(app);
					Hashtable ht = ad.getEnv();

					XmlElement envItem = new XmlElement("environment");
					// substring(4) strips "app:", so app:3 gives env:3, matching the ids getAppArr
					// writes.
					envItem.addAttribute(new XmlElementAttrib("id", "env:" + app.substring(4)));

					envItem.addElement(new XmlElement("machine", ht.get("machine")));

					XmlElement os = new XmlElement("os");
					envItem.addElement(os);

					os.addElement(new XmlElement("name", ht.get("os.name").toString()));
					os.addElement(new XmlElement("version", ht.get("os.version")));
					os.addElement(new XmlElement("arch", ht.get("os.arch")));

					// Locale, encoding and time zone are read from the running JVM, not from the
					// description, so every environment gets the same values.
					envItem.addElement(new XmlElement("user-locale", Locale.getDefault()));
					envItem.addElement(new XmlElement("encoding", (new InputStreamReader(System.in)).getEncoding()));
					envItem.addElement(new XmlElement("timezone", TimeZone.getDefault().getID()));

					// The four keys already written above are skipped; every other key becomes an
					// element named by the key.
					for (Enumeration e1 = ht.keys(); e1.hasMoreElements(); ) {
						String keyName = e1.nextElement().toString();
						if (keyName.equals("os.name")) { continue; }
						if (keyName.equals("machine")) { continue; }
						if (keyName.equals("os.version")) { continue; }
						if (keyName.equals("os.arch")) { continue; }
						envItem.addElement(new XmlElement(keyName, ht.get(keyName)));
					}

					env.addElement(envItem);
					num++;
				}
			}
		} catch (Exception e) { }

		return env;
	}

	/**
	 * Builds one software entity per application, sw:N for app:N, with an element for each key of
	 * its software table.
	 */
	private XmlElement getSWCompArr()
	{
		int num = 0;
		XmlElement swcomps = new XmlElement("swentities");

		try {
			synchronized (appInfoTab) {
				for (Enumeration e = appInfoTab.keys(); e.hasMoreElements(); ) {
					String app = (String)e.nextElement();
					AppDescription ad = (AppDescription)appInfoTab.get(app);
					Hashtable ht = ad.getSWComp();

					XmlElement swItem = new XmlElement("swentity");
					swItem.addAttribute(new XmlElementAttrib("id", "sw:" + app.substring(4)));

					for (Enumeration e1 = ht.keys(); e1.hasMoreElements(); ) {
						String keyName = e1.nextElement().toString();
						swItem.addElement(new XmlElement(keyName, ht.get(keyName)));
					}

					swcomps.addElement(swItem);
					num++;
				}
			}
		} catch (Exception e) { }

		return swcomps;
	}

	/**
	 * Lists each run-description property collected by processData as a name and value pair.
	 */
	private XmlElement getAnnotArr()
	{
		int num = 0;
		XmlElement anns = new XmlElement("annotations");

		try {
			synchronized (annotInfoTab) {
				for (Enumeration e = annotInfoTab.keys(); e.hasMoreElements(); ) {
					String key = (String)e.nextElement();
					XmlElement annItem = new XmlElement("annotation");
					annItem.addElement(new XmlElement("name", key));
					annItem.addElement(new XmlElement("value", annotInfoTab.get(key)));

					anns.addElement(annItem);
					num++;
				}
			}
		} catch (Exception e) { e.printStackTrace(); }

		return anns;
	}

	/**
	 * Links each application key to its environment and software entity through the shared number
	 * N.
	 */
	private XmlElement getAppArr()
	{
		int num = 0;
		XmlElement apps = new XmlElement("applications");

		try {
			synchronized (appInfoTab) {
				for (Enumeration e = appInfoTab.keys(); e.hasMoreElements(); ) {
					String id = ((String)e.nextElement()).substring(4);
					XmlElement appItem = new XmlElement("application");
					appItem.addAttribute(new XmlElementAttrib("id", "app:" + id));
					appItem.addAttribute(new XmlElementAttrib("environmentid", "env:" + id));
					appItem.addAttribute(new XmlElementAttrib("swentityid", "sw:" + id));

					apps.addElement(appItem);
					num++;
				}
			}
		} catch (Exception e) { e.printStackTrace(); }

		return apps;
	}

	// Formats the calendar as an XML date-time with hundredths of a second.
	public static String getXMLDateTime(Calendar cal) {
		// A last digit above 5 rounds up to the next ten, e.g. 347 becomes 350, while 345 stays
		// and is cut to 34 below. The add changes the caller's calendar and can carry into the
		// seconds: 996 becomes 1000, giving the next second with .00.
		int millisecond = cal.get(Calendar.MILLISECOND);
		if (millisecond % 10 > 5) {
			cal.add(Calendar.MILLISECOND, 10 - (millisecond % 10));
		}
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		millisecond = cal.get(Calendar.MILLISECOND);
		String datetime = Integer.toString(year) + "-" + (month < 10 ? "0" : "") + Integer.toString(month)
			+ "-" + (day < 10 ? "0" : "") + Integer.toString(day) + "T" 
			+ (hour < 10 ? "0" : "") + Integer.toString(hour) + ":" 
			+ (minute < 10 ? "0" : "") + Integer.toString(minute) + ":"
			+ (second < 10 ? "0" : "") + Integer.toString(second) + ".";
		// Writes hundredths: 7 ms gives 00, 47 gives 04, 350 gives 35.
		if (millisecond < 10) {
			datetime += "00";
		} else if (millisecond < 100) {
			datetime += "0" + Integer.toString(millisecond).substring(0, 1);
		} else {
			datetime += Integer.toString(millisecond).substring(0, 2);
		}
		return datetime;
	}

	private String getOSName(String tongaOS)
	{
		String ret = "";

		if (tongaOS.toLowerCase().indexOf("solaris") != -1) {
			ret = "solaris";
		} else if (tongaOS.toLowerCase().indexOf("sunos") != -1) {
			ret = "solaris";
		} else if (tongaOS.toLowerCase().indexOf("win") != -1) {
			ret = "windows";
		} else if (tongaOS.toLowerCase().indexOf("redhat") != -1) {
			ret = "redhat_linux";
		} else if (tongaOS.toLowerCase().indexOf("caldera") != -1) {
			ret = "caldera_linux";
		} else if (tongaOS.toLowerCase().indexOf("suse") != -1) {
			ret = "suse_linux";
		} else if (tongaOS.toLowerCase().indexOf("mandrake") != -1) {
			ret = "mandrake_linux";
		} else if (tongaOS.toLowerCase().indexOf("turbo") != -1) {
			ret = "turbo_linux";
		} else if (tongaOS.toLowerCase().equals("linux")) {
			ret = "redhat_linux";
		} else if (tongaOS.toLowerCase().indexOf("vxworks") != -1) {
			ret = "vxworks";
		} else if (tongaOS.toLowerCase().indexOf("nt") != -1) {
			ret = "windows";
		} else if (tongaOS.toLowerCase().indexOf("2000") != -1) {
			ret = "windows";
		}

		return ret;
	}

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError, which leaves processData
	 * because the lookup happens before its try block.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/* Static fields
	 */
	static Class runDescriptionClass;
}
