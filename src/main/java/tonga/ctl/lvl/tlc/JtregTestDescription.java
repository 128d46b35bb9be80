/*
 * Turns the first comment block of a jtreg test file into an ordered list of run steps. The
 * constructor only stores the path or http: URL; parseConfig picks a parser from the extension
 * (.html, .java or .sh), and each parser reads lines through getReader until its comment block
 * ends. Each "@tag value" entry, with any continuation lines, is handed to saveKeyVal, which
 * appends a step string to vRun. iterator and toString then expose those steps in file order.
 */
package tonga.ctl.lvl.tlc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import tonga.util.misc.ArrayOps;

public class JtregTestDescription  {

    /**
     * Path or http: URL of the test; its extension alone selects the parser.
     */
    protected String confFileName = null;
    /**
     * When null, getDescription returns null and toString ends with "No params".
     */
    protected Hashtable testParams = null;
    /**
     * Steps in the order their tags appear; parsers only append, so a second parseConfig call
     * repeats every step.
     */
    protected Vector    vRun       = new Vector();

    public JtregTestDescription (String testName) throws Exception {
	int pos = -1;
	confFileName = testName;
    }


    /**
     * gets needed description
     */

    public Object getDescription (String desc) throws Exception {
	if (testParams == null) {
	    return null;
	}
	return testParams.get(desc);
    }


    /**
     * parses jtreg configuration file
     */

    public void parseConfig() throws Exception {

	// A name with none of the three extensions leaves vRun empty and raises no error.
	if (confFileName.endsWith(".html")) {
	    // should parse Jtreg html configuration file
	    parseJtregHTML(confFileName);
	}

	else if (confFileName.endsWith(".java")) {
	    // should parse jtreg java comments
	    parseJtregJava(confFileName);
	}

	else if (confFileName.endsWith(".sh")) {
	    parseJtregSh(confFileName);
	}

    }

    public Iterator iterator() { return vRun.iterator(); }

    private void parseJtregJava (String javaFile) {
	String   stRead      = null;
	BufferedReader rd    = null;
	try {
	    rd = getReader(javaFile);
	} catch (Exception e) {
	    e.printStackTrace();
	    return;
	}
	boolean commentStart = false;
	boolean commentDone  = false;

	try {
	    String keyWord = null;
	    String paramVal = "";
	    while (!commentDone && (stRead = rd.readLine()) != null) {
		String st = stRead.trim();
		int iStart  = 0;

		if (st.length() >= 3 && st.substring(0, 3).equals("/**")) {
		    //start of jtreg configuration
		    iStart = 3;
		    commentStart = true;
		}
		else if (st.length() >= 2 && st.substring(0, 2).equals("/*")) {
		    iStart = 2;
		    commentStart = true;
		}
		else if (commentStart) {
		    if (st.length() >= 2 && st.substring(0, 2).equals("*/")) {
			// end of jtreg configuration
			commentStart = false;
			commentDone  = true;
		    }
		    else if (st.length() >= 1 && st.charAt(0) == '*') {
			iStart = 1;
		    }
		}
		// Worked case: " * @run main Foo a" trims to "* @run main Foo a", iStart is 1, stTrim is
		// "@run main Foo a", kLen stops at 4 so keyWord is "run", and kVal is 5 so paramVal is
		// "main Foo a".
		if (commentStart && st.length() > iStart) {
		    int iEnd = st.indexOf("*/");
		    if (iEnd == -1) iEnd = st.length();
		    String stTrim = st.substring(iStart, iEnd).trim();
		    if (stTrim.length() == 0) continue;
		    if (stTrim.charAt(0) == '@') {
			// A tag's value is only complete once the next tag or the end of the block is seen, so
			// the previous tag is flushed here.
			if (keyWord != null) {
			    saveKeyVal(keyWord, paramVal, vRun);
			}
			int kLen = 0;
			int kVal = 0;
			for ( ; kLen < stTrim.length() && !Character.isWhitespace(stTrim.charAt(kLen)) && stTrim.charAt(kLen) != '/'; kLen++);
			for (kVal = kLen; kVal < stTrim.length() && Character.isWhitespace(stTrim.charAt(kVal)); kVal++);
			if (kLen < stTrim.length()) keyWord  = stTrim.substring(1, kLen).trim();

			if (kVal < stTrim.length()) paramVal = stTrim.substring(kVal).trim();
			else paramVal = "";
		    }
		    else if (keyWord != null) {
			// Lines without "@" extend the current tag's value, joined by newlines.
			paramVal = paramVal + "\n" + stTrim;
		    }
		    if (iEnd < st.length()) commentDone = true;
		}
	    }
	    // Flushes the last tag, which no following tag has saved.
	    if (keyWord != null) {
		saveKeyVal(keyWord, paramVal, vRun);
	    }
	} catch (IOException e) {
	} finally {
	    try { rd.close(); } catch (IOException ce) { }
	}
    }

    private void parseJtregSh (String shFile) {
	String   st         = null;
	BufferedReader rd   = null;
	try {
	    rd = getReader(shFile);
	} catch (Exception e) {
	    e.printStackTrace();
	    return;
	}
	boolean commentStart = false;
	boolean commentDone  = false;

	try {
	    String keyWord = null;
	    String paramVal = "";
	    while (!commentDone && (st = rd.readLine()) != null) {
		// The line is not trimmed, so "#" must be in the first column; the first line without it
		// after the block has begun ends parsing, and lines before the first "#" are skipped.
		if (st.length() >= 1 && st.charAt(0) == '#') {
		    commentStart = true;
		}
		else if (commentStart) {
		    commentStart = false;
		    commentDone  = true;
		}
		// A "#!/bin/sh" line yields "!/bin/sh", which is neither a tag nor a continuation while no
		// tag is open, so it adds nothing.
		if (commentStart && st.length() > 1) {
		    String stTrim = st.substring(1).trim();
		    if (stTrim.length() == 0) continue;
		    if (stTrim.charAt(0) == '@') {
			if (keyWord != null) {
			    saveKeyVal(keyWord, paramVal, vRun);
			}
			int kLen = 0;
			int kVal = 0;
			for ( ; kLen < stTrim.length() && !Character.isWhitespace(stTrim.charAt(kLen)) && stTrim.charAt(kLen) != '/'; kLen++);
			for (kVal = kLen; kVal < stTrim.length() && Character.isWhitespace(stTrim.charAt(kVal)); kVal++);
			if (kLen < stTrim.length()) keyWord  = stTrim.substring(1, kLen);

			if (kVal < stTrim.length()) paramVal = stTrim.substring(kVal);
			else paramVal = "";
		    }
		    else if (keyWord != null) {
			paramVal = paramVal + "\n" + stTrim;
		    }
		}
	    }
	    if (keyWord != null) {
		saveKeyVal(keyWord, paramVal, vRun);
	    }
	} catch (IOException e) {
	} finally {
	    try { rd.close(); } catch (IOException ce) { }
	}
    }



    /**
     * parses Jtreg configuration file
     */
    private void parseJtregHTML (String htmlFile) {
	String   stRead     = null;
	BufferedReader rd   = null;
	try {
	    rd = getReader(htmlFile);
	} catch (Exception e) {
	    e.printStackTrace();
	    return;
	}
	boolean commentStart = false;
	boolean commentDone  = false;

	try {
	    String keyWord = null;
	    String paramVal = "";
	    while (!commentDone && (stRead = rd.readLine()) != null) {
		String st = stRead.trim();
		int iStart  = 0;

		// The "<!--" line itself is processed with iStart 0, so its text starts with "<!--" and is
		// never read as a tag.
		if (!commentStart && st.length() >= 4 && st.substring(0, 4).equals("<!--")) {	//start of jtreg configuration
		    commentStart = true;
		}
		else if (commentStart) {
		    // Only a line that is exactly "-->" closes the block here; a "-->" after other text is
		    // handled through iEnd below.
		    if (st.equals("-->")) {	// end of jtreg configuration
			commentStart = false;
			commentDone  = true;
		    }
		    else if (st.length() >= 1 && st.charAt(0) == '*') {
			iStart = 1;
		    }
		}

		if (commentStart) {
		    String stTrim = st.substring(iStart).trim();
		    // Unlike the .java parser, blank lines are not skipped, so an empty line inside an
		    // open tag adds a bare newline to its value.
		    int iEnd   = stTrim.indexOf("-->");
		    if (iEnd == -1) iEnd = stTrim.length();

		    if (stTrim.length() > 1 && stTrim.charAt(0) == '@') {
			if (keyWord != null) {
			    saveKeyVal(keyWord, paramVal, vRun);
			}
			int kLen = 0;
			int kVal = 0;
			for ( ; kLen < stTrim.length() && !Character.isWhitespace(stTrim.charAt(kLen)) && stTrim.charAt(kLen) != '/'; kLen++);
			for (kVal = kLen; kVal < stTrim.length() && Character.isWhitespace(stTrim.charAt(kVal)); kVal++);
			if (kLen < stTrim.length()) keyWord  = stTrim.substring(1, kLen);
			if (kVal < stTrim.length()) paramVal = stTrim.substring(kVal, iEnd);
			else paramVal = "";
		    }
		    else if (keyWord != null) {
			paramVal = paramVal + "\n" + stTrim.substring(0, iEnd);
		    }
		    if (iEnd < stTrim.length()) {
			commentDone = true;
		    }
		}
	    }
	    if (keyWord != null) {
		saveKeyVal(keyWord, paramVal, vRun);
	    }
	} catch (IOException e) {
	} finally {
	    try { rd.close(); } catch (IOException ce) { }
	}
    }


    /**
     * Tags library, compile, build, clean and copy become steps prefixed by their name; run adds
     * its value unprefixed; ignore and every other tag add nothing.
     */
    private void saveKeyVal(String k, String val, java.util.Vector v) {
	if (k.equals("library")) {
	    v.add("library " + val);
	}
	else if (k.equals("run")) {
	    v.add(val);
	}
	else if (k.equals("ignore")) {
	}
	else if (k.equals("compile")) {
	    v.add("compile " + val);
	}
	else if (k.equals("build")) {
	    v.add("build " + val);
	}
	else if (k.equals("clean")) {
	    v.add("clean "+ val);
	}
	else if (k.equals("copy")) {
	    v.add("copy " + val);
	}

    }

    /**
     * Arrays are walked recursively and each element's tokens are passed to ArrayOps.add with the
     * result so far; an array whose elements all yield null returns null.
     */
    public static String[] getStringArray (Object obj) {
	if (obj == null) return null;
	String [] mainArr = null;

	if (obj.getClass().isArray()) {
	    for (int i = 0; i < ((Object[])obj).length; i++) {
		String [] retArr = getStringArray (((Object[])obj)[i]);
		if (retArr != null) 	mainArr = ArrayOps.add(mainArr, retArr);
	    }
	    return mainArr;
	}
	// Any other object is split on whitespace, so "main Foo a" gives {"main", "Foo", "a"}.
	StringTokenizer st = new StringTokenizer(obj.toString());
	mainArr = new String [st.countTokens()];
	for (int i = 0; i < mainArr.length && st.hasMoreTokens(); i++) 	mainArr[i] = st.nextToken();
	return mainArr;
    }

    public String toString() {
	// The steps read from the tags come first, one per line.
	String str = "";
	for (Iterator it = vRun.iterator(); it.hasNext(); ) str = str + "step = \"" + it.next() + "\"\n";
	if (testParams == null) return str + "No params";
	Enumeration e = testParams.keys();
	while (e.hasMoreElements()) {
	    String nm = (String)e.nextElement();
	    Object obj = testParams.get(nm);
	    String addon = "";
	    // Array values are joined with a leading space before each element, e.g. {"x","y"} prints
	    // as " x y".
	    if (obj.getClass().isArray()) {
		Object[] arr =  (Object[])testParams.get(nm);
		for (int i = 0; i < arr.length; i++) addon = addon + " " + arr[i].toString();
	    }
	    else {
		addon = obj.toString();
	    }
	    str = str + nm + " = \"" + addon + "\"\n";
	}
	return str;
    }


    private BufferedReader getReader (String uri) throws IOException {
	// Only the "http:" prefix goes through URLConnection; any other string is opened as a local
	// file.
	if (uri.startsWith ("http:")) {
	    URLConnection conn = (new URL (uri)).openConnection();
	    return new BufferedReader (new InputStreamReader (conn.getInputStream()));
	}
	return new BufferedReader (new FileReader(uri));
    }

    /**
     * Expects the test path in argv[0] and prints the parsed steps.
     */
    public static void main(String[] argv) {
	try {
	    JtregTestDescription jtd = new JtregTestDescription(argv[0]);
	    jtd.parseConfig();
	    System.out.println(jtd);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	System.out.println ("Out of main!!!");
    }


    private static String File_separator = "/";
}
