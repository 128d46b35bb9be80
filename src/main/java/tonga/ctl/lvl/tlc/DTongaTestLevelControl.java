/*
 * Runs one test of a suite and records what happened. The public constructor calls postInitConfig
 * itself, while the protected ones leave that call to the caller. postInitConfig resolves the test
 * case name, prepares the work directory and then hands over to the superclass. postEnvInit
 * publishes read-only test variables, and postOutputInit writes a shell header into the test log.
 * runTest executes the test's own command tree, then the suite tree with code 22, then the level
 * tree, then the suite tree with code 23. While these run, checkExecItem captures "annotate
 * TESTCASE" and "setenv" statements. getLogDescription later merges environment, suite, default,
 * deployed-application and output-file annotations into testDescription.
 */
package tonga.ctl.lvl.tlc;

import java.util.Vector;

import tonga.ctl.lvl.ApplicationData;
import tonga.ctl.lvl.LevelControl;
import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.lvl.TestLevelControl;
import tonga.util.env.EnvTable;
import tonga.util.env.EnvTableUnresolvedException;
import tonga.util.logger.Logger;
import tonga.util.logger.share.AppDescription;
import tonga.util.logger.share.TestDescription;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.FileOps;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.ltree.CommandTreeStorage;
import tonga.util.parser.ltree.SuiteCommandTreeStorage;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;

/**
 * Basic class for DTonga test control.
 *
 *  * prepares test work directory,
 *  * writes the head of the test script,
 *  * executes commands from different sources,
 *  * collects test execution results into a test description.
 *
 */


public class DTongaTestLevelControl extends TestLevelControl {

    /**
     * Suite commands tree storage object.
     * If suite commands present, so contains reference to them.
     */
    protected SuiteCommandTreeStorage suiteCmdTree = null;

    protected ExecStatment testExecStat = null;

    /**
     * The test being run; postInitConfig replaces its work directory and case name, and runTest
     * sets its final status.
     */
    protected TestListItem testItem = null;

    /**
     * A list of applications logs entry.
     */
    private java.util.Vector applogs = null;

    /**
     * Parent suite level control.
     */
    private SuiteLevelControl suiteCtl = null;

    /**
     * A variable to store start test execution time.
     */
    protected String beginExecMark = null;

    /**
     * A variable to store end test execution time.
     */
    protected String endExecMark = null;

    /**
     * Filled in two places: by checkExecItem while the test runs, and by getLogDescription and
     * getAnnotationsFromOutput afterwards.
     */
    protected TestDescription testDescription = new TestDescription();


    /**
     * Constructor of new DTongaTestLevelControl instance.
     *
     * Remaining initialization is done by
     * postInitConfig(TestListItem, Output, boolean,
     * String, boolean, boolean).
     *
     * @exception Exception
     * @param _testItem tonga.util.testlist.interfaces.TestListItem A test to execute.
     * @param _testBaseDir name of work directory for all tests.
     * @param parent tonga.ctl.lvl.LevelControl A suite to test.
     * @param initOutput tonga.util.output.interfaces.Output
     * @see tonga.util.testlist.interfaces.TestListItem
     * @see tonga.ctl.lvl.LevelControl
     * @see tonga.util.output.interfaces.Output
     * @see #postInitConfig(TestListItem, Output, boolean, String, boolean, boolean)
     */
    public DTongaTestLevelControl(TestListItem _testItem,
                                  String _testBaseDir,
                                  LevelControl parent,
                                  Output initOutput) throws Exception
    {// Constructor

        // The level is named after the test and starts with the item's original work directory,
        // which postInitConfig later replaces with the prepared one.
        super( _testItem.getTestName(),
               _testItem.getTestWorkDir(),
               _testBaseDir,
               parent,
               5);

        // Prints the test name without a line break; postInitConfig, called below with updateLog
        // true, appends the work directory and counters to the same console and Summary.report
        // line.
        Logger.printToOut("TEST "+_testItem.getTestName()+" ");
        initOutput.printToStream("Summary.report",
                                 "TEST "+_testItem.getTestName()+" ");

        testItem = _testItem;
        // The parent must be a SuiteLevelControl and its tree a SuiteCommandTreeStorage, otherwise
        // these casts throw ClassCastException out of the constructor.
        suiteCtl = (SuiteLevelControl)parent;
        suiteCmdTree =
            ( SuiteCommandTreeStorage )suiteCtl.getCommandTree();

        // reportFNFException and tongaBhv are false and updateLog is true, so the progress line is
        // completed in both outputs.
        postInitConfig(_testItem, initOutput, false, _testBaseDir, false, true);
    }

    protected DTongaTestLevelControl(TestListItem _testItem,
                                     String _testBaseDir,
                                     LevelControl parent)
    throws Exception
    {// Constructor
        // Delegates with updateLog true, so the name reaches the console; no Output is available
        // here, so Summary.report gets nothing.
        this(_testItem, _testBaseDir, parent, true);
    }

    protected DTongaTestLevelControl(TestListItem _testItem,
                                     String _testBaseDir,
                                     LevelControl parent,
                                     boolean updateLog)
    throws Exception
    {// Constructor

        super( _testItem.getTestName(),
               _testItem.getTestWorkDir(),
               _testBaseDir,
               parent,
               5);

        // Only the console is written to; this constructor never calls postInitConfig, so a
        // subclass must do it.
        if(updateLog) {
            Logger.printToOut("TEST "+_testItem.getTestName()+" ");
        }

        testItem = _testItem;
        suiteCtl = (SuiteLevelControl)parent;
        suiteCmdTree =
            ( SuiteCommandTreeStorage )suiteCtl.getCommandTree();
    }

    /**
     * Defaults updateLog to false, so no progress line is printed.
     */
    protected void postInitConfig(TestListItem currTest,
                                  Output initOutput,
                                  boolean reportFNFException,
                                  String  baseDir,
                                  boolean tongaBhv)
    throws Exception {
        postInitConfig(currTest, initOutput, reportFNFException, baseDir, tongaBhv, false);
    }

    protected void postInitConfig(TestListItem currTest,
                                  Output initOutput,
                                  boolean reportFNFException,
                                  String  baseDir,
                                  boolean tongaBhv,
                                  boolean updateLog)
    throws Exception {
        // A case name held as a Vector is resolved through the level environment and replaced by
        // its first value. If nothing resolves, the test name is used instead. A null case name is
        // left untouched.
        if(currTest.getTestCaseName(false) != null) {
            String[] arr = levelEnvTable.convertToEnvValueNative((Vector)currTest.getTestCaseName(false));
            if(arr != null && arr[0] != null) {
                currTest.setTestCaseName(arr[0]);
            }
            else {
                currTest.setTestCaseName(currTest.getTestName());
            }
        }

        // The source path is base info, suite offset, relative path and test name joined by "/".
        // The prepared directory that is returned is stored as a path relative to baseDir, which
        // is prepended below.
        String testWd = FileOps.prepareWorkDir(
                            TestList.getBaseInfo(
                                currTest.getTestBaseIndex())+"/"
                                + currTest.getTestSuiteOffset()+"/"
                                + currTest.getTestRelPath(true)
                                + "/"+currTest.getTestName(),
                            (String)levelEnvTable.getEnv("init.work.dir"),
                            (String)currTest.getTestCaseName(true),
                            ArrayOps.arrToStr((Object[])
                                levelEnvTable.getEnv("TONGA_PREP_ENCODING")),
                                true, true);

        currTest.setTestWorkDir(testWd);

        // With testWd "a/b", suite position 3 of 10 and overall position 42 of 100, the text is
        // "a/b 3/10 42/100 ".
        String testMsg = new String(testWd+" "+
                            currTest.getSuiteOrderNumber()+"/"+
                            currTest.getSuiteTotalNumber()+" "+
                            currTest.getTotalOrderNumber()+"/"+
                            TestList.getTotalTestNumber()+" ");

        if(updateLog) {
            Logger.printToOut(testMsg);
            initOutput.printToStream("Summary.report", testMsg);
        }

        // Both the level work directory and the superclass receive the absolute path baseDir + "/"
        // + testWd.
        levelWorkDirName = baseDir+"/"+testWd;
        super.postInitConfig(reportFNFException,
                             baseDir+"/"+testWd,
                             levelName,
                             tongaBhv);
    }

    /**
     * Publishes test variables with R_ACCESS. test.work.dir joins init.work.dir with whatever work
     * directory testItem holds at this moment.
     */
    protected void postEnvInit()
               throws Exception
    {// postEnvInit
        levelEnvTable.setEnvWithAccessCheck(
                          "test.name",
                          testItem.getTestName(),
                          EnvTable.R_ACCESS);
        levelEnvTable.setEnvWithAccessCheck(
                          "test.case.name",
                          testItem.getTestCaseName(true),
                          EnvTable.R_ACCESS);
        // Same source path as the one used in postInitConfig, but without the trailing test name.
        levelEnvTable.setEnvWithAccessCheck(
                          "test.base.dir",
                          TestList.getBaseInfo(
                              testItem.getTestBaseIndex())+"/"
                              +testItem.getTestSuiteOffset()+"/"
                              +testItem.getTestRelPath(true),
                          EnvTable.R_ACCESS);
        levelEnvTable.setEnvWithAccessCheck(
                          "test.work.dir",
                          levelEnvTable.getEnv("init.work.dir")+"/"+
                          testItem.getTestWorkDir(),
                          EnvTable.R_ACCESS);
        levelEnvTable.setEnvWithAccessCheck(
                   "test.testlist.prefix",
                   testItem.getTestRelPath(),
                   EnvTable.R_ACCESS);

        levelEnvTable.setEnvWithAccessCheck(
                   "test.testlist.type",
                   testItem.getTestType(),
                   EnvTable.R_ACCESS);
        levelEnvTable.setEnvWithAccessCheck(
                   "test.testlist.opts",
                   testItem.getTestParam(),
                   EnvTable.R_ACCESS);
    }

    protected void postOutputInit()
                   throws Exception
    {// postOutputInit

        // The superclass runs first so that levelOutput exists before the script header is
        // written.
        super.postOutputInit();

        try
        {//try{} : head of the test script

		    // Only the names of exported variables are written as "export NAME" lines. Their order
		    // follows Hashtable enumeration, which is unspecified.
		    java.util.Hashtable ht = levelEnvTable.getExportedEnv();
		    java.util.Enumeration e = ht.keys();
		    while(e.hasMoreElements()) {
                String name = (String)e.nextElement();
                levelOutput.printlnToTlog("export "+name);
		    }

            levelOutput.printlnToTlog("\n\n# Dtonga sync function sub.");
            // The generated script sets cwd to its own directory by removing the trailing
            // "<name>.tlog" from $0.
            levelOutput.printlnToTlog("cwd=`echo $0 | sed 's/[^\\/]*.tlog//'`\n");
            // dt_wait only sleeps five seconds, and dt_post and dt_kill only echo their arguments.
            levelOutput.printlnToTlog("dt_wait () {"+
                "\n# Is not emplemented yet"+
                "\n\tsleep 5\n}");

            levelOutput.printlnToTlog("dt_post () {"+
                "\n# Is not emplemented yet"+
                "\n\techo $@\n}\n");

            levelOutput.printlnToTlog("dt_kill () {"+
                "\n# Is not emplemented yet"+
                "\n\techo $@\n}\n");

            levelOutput.printlnToTlog("\n# Dtonga deploy function sub.");
            // deploy pipes a here-document into "sh -s" on host $1 via rsh. Because the delimiter
            // is unquoted, the backquoted cat runs locally, so the contents of ${cwd}/$2/$3.tlog
            // are what get sent.
            levelOutput.printlnToTlog("deploy () {\n\trsh $1 sh -s << --EOF--");
            levelOutput.printlnToTlog("\t`cat ${cwd}/${2}/${3}.tlog`\n"+"--EOF--\n}\n");

        } //try{} : head of the test script
        catch(java.io.IOException ioe)
        {
           // a missing script head is ignored
        }

    }

/**
 * Check if component has to be handled by current level.
 * The "annotate TESTCASE" and "setenv" exec statements are
 * processed here, everything else is passed to the parent class.
 * 
 * @param component tonga.util.parser.lcomponent.LangComponent A component representation object to process.
 * @param what int Point of trap check operation.
 * @return status of the check.
 * @see tonga.util.parser.lcomponent.LangComponent
 */

public long checkExecItem(LangComponent component,
	     int what) {

            // The ExecStatment Class object is looked up once through class$ and cached in a
            // static field shared by all instances. Components that are not ExecStatment go
            // straight to the superclass.
            if((execStatmentClass == null ?
		    (execStatmentClass = class$("tonga.util.parser.lcomponent.ExecStatment")) :
		    execStatmentClass).isInstance(component)) {

            if(((ExecStatment)component).getModuleName().equals("annotate")) {
                String[] par = null;

                try {
                    // If a variable cannot be resolved, the stack trace is printed and par stays
                    // null. The statement then fails both checks below and falls through to the
                    // superclass.
                    par = ((ExecStatment)component).getAjustedParam(levelEnvTable);
                }
                catch(EnvTableUnresolvedException etue) {
                    etue.printStackTrace();
                }

                // Only "annotate TESTCASE" is handled here; other annotate kinds reach the
                // superclass. A "name" key opens a new test case table, and any other key is
                // stored in the latest one. Keys that arrive before any case exists are dropped.
                // Every path, malformed or not, returns ABORT_STAT_EXECUTION, so the superclass
                // never sees these statements.
                if( par != null && par.length > 0 && par[0].equals("TESTCASE") ) {
                    String[] par1 = splitToPairEqual(par,1);
                    if(par1[0] == null) return ObjectExecutor.ABORT_STAT_EXECUTION;
                    if (par1[0].equals("name")) {	
			testDescription.addToTestCaseVector(new java.util.Hashtable());
		    }

		    java.util.Hashtable ht = testDescription.getLastTestCase();
		    if(ht == null) return ObjectExecutor.ABORT_STAT_EXECUTION;
                    ht.put(par1[0],par1[1]);
	        	return ObjectExecutor.ABORT_STAT_EXECUTION;
	        }
            }

            // Handled only here: setenv writes into the parent suite's environment table, not this
            // test's.
            if(((ExecStatment)component).getModuleName().equals("setenv")) {
                String[] par = null;

                try {
                    par = ((ExecStatment)component).getAjustedParam(levelEnvTable);
                }
                catch(EnvTableUnresolvedException etue) {
                    etue.printStackTrace();
                }

                // A setenv with no resolvable parameters still counts as handled.
                if(par == null || par.length == 0) return ObjectExecutor.ABORT_STAT_EXECUTION;

                EnvTable parentEnv = suiteCtl.getEnvTable();

                // Each parameter is split at its first '=', so "A=b=c" sets A to "b=c". Parameters
                // without '=' are ignored.
                for(int i = 0; i < par.length; i++) {
                    int ind = par[i].indexOf('=');
                    if(ind != -1) {
                        String var = par[i].substring(0,ind);
                        parentEnv.setEnv(var, par[i].substring(ind+1));
                    }
                }

                return ObjectExecutor.ABORT_STAT_EXECUTION;
            }
        }

        return super.checkExecItem(component, what);
}

/**
 * Run a test.
 * 
 * This method runs the test, suite and level command trees in turn,
 * skipping the remaining ones once a run has failed or timed out,
 * and assigns the corresponding test status.
 * It also records time marks of test execution.
 *
 *
 */

    public void runTest()
    {// runTest
        // execId holds the result of the last tree that ran. A later tree is skipped only when
        // some tree has already executed and the last result was ABORT_CFG_EXECUTION or
        // ABORT_R_CFG_EXECUTION. Until then, every present tree runs.
        try{
        	boolean haveExec = false;
	        long execId = -1;

	        // Recorded before any tree runs, so the span covers all four stages.
	        beginExecMark = Logger.getUTCTime();

	        if(testItem.getTestCommandStorage() != null) {
                execId =
                    ((CommandTreeStorage)testItem.getTestCommandStorage()).executeTree(levelExecutor);
		        if(((CommandTreeStorage)testItem.getTestCommandStorage()).hadExecution()) haveExec = true;
	        }

	        if(suiteCmdTree != null &&
	                (( haveExec && execId != ObjectExecutor.ABORT_CFG_EXECUTION && execId != ObjectExecutor.ABORT_R_CFG_EXECUTION) || !haveExec)) {
                // The suite tree is run twice, before and after the level tree, with the selector
                // codes 22 and 23.
                execId =
    		            suiteCmdTree.executeTree(levelExecutor,
	    				             22L);
		        if(suiteCmdTree.hadExecution(22L)) haveExec = true;
    	    }

	        if(levelCmdTree != null &&
		            (( haveExec && execId != ObjectExecutor.ABORT_CFG_EXECUTION && execId != ObjectExecutor.ABORT_R_CFG_EXECUTION) || !haveExec)) {
            	execId = levelCmdTree.executeTree(levelExecutor);
		        if(levelCmdTree.hadExecution()) haveExec = true;
	        }

	        if(suiteCmdTree != null &&
	                ((haveExec && execId != ObjectExecutor.ABORT_CFG_EXECUTION && execId != ObjectExecutor.ABORT_R_CFG_EXECUTION) || !haveExec)) {
                execId =
                    suiteCmdTree.executeTree(levelExecutor,
                                 23L);
           	    if(suiteCmdTree.hadExecution(23L)) haveExec = true;
	       }

	        // setTestStatus is called before TEST_STATUS is read below.
	        setTestStatus();

	        endExecMark = Logger.getUTCTime();

	        // If no tree executed anything, the result is TEST_INCOMPLETE. Otherwise TEST_STATUS 0
	        // means TEST_PASS and any other value means TEST_FAIL. A TEST_STATUS that is missing
	        // or not an Integer throws, and the catch below then marks the test incomplete.
	        if(!haveExec) {
	            testItem.setTestStatus(TestListItem.TEST_INCOMPLETE);
	        }
	        else {
	            if(((Integer)levelEnvTable.getEnv("TEST_STATUS")).intValue()
		                == 0) {
		                testItem.setTestStatus(TestListItem.TEST_PASS);
       	        }
	            else {
	                testItem.setTestStatus(TestListItem.TEST_FAIL);
	            }
	        }

            // Reached only when nothing above threw.
            obtainAndSubmitTestInfo();

        }// end of try
        catch(Exception e)
        {
            // On any exception the end mark is still set, so getLogDescription has both times, and
            // the test is marked TEST_INCOMPLETE.
            endExecMark = Logger.getUTCTime();
            Logger.reportException(e);
            testItem.setTestStatus(TestListItem.TEST_INCOMPLETE);
        }
    }//end of runTest


public void obtainAndSubmitTestInfo(){
}


    /**
     * Builds the report from testDescription, which already holds the test cases gathered during
     * the run.
     */
    public Object getLogDescription() {
        testDescription.addItem("name", (String)testItem.getTestCaseName(true));
	testDescription.addItem("test.rel.path",testItem.getTestPathNoSuite());
        testDescription.addItem("suite", testItem.getTestSuite());
        testDescription.addItem("suite.version", ArrayOps.arrToStr((Object[])
                          levelEnvTable.getEnv("suite.version")));
        
        String cpName = (String)levelEnvTable.getEnv("component.name");
        if(cpName != null) {
            testDescription.addItem("suite.work.group", cpName);
        }        

        // Only TEST_PASS reports "pass"; TEST_FAIL and TEST_INCOMPLETE both report "fail".
        testDescription.addItem("status",
			        ((testItem.getTestStatus() == TestListItem.TEST_PASS) ? "pass" : "fail" ));

        testDescription.addItem("starttime", beginExecMark);
        testDescription.addItem("endtime", endExecMark);

        testDescription.addItem("workdir", testItem.getTestWorkDir());

        // Work directory "x/y" and test "t1" give the log "x/y/t1.tlog" and the output
        // "x/y/t1.out".
        String testFiles = testItem.getTestWorkDir()+"/"+testItem.getTestName();

        testDescription.addItem("logfile", testFiles+".tlog");

        // An outfile already present in testDescription is kept rather than overwritten.
        if(testDescription.getItem("outfile") == null)
            testDescription.addItem("outfile", testFiles+".out");

        // Environment keys are routed by prefix, with the prefix stripped. LOG_TEST_ and
        // LOG_TESTCASE_ keys both become test items, not test case entries. LOG_ENV_ keys go into
        // logDesc with the flag true and LOG_SW_ keys with false, so "LOG_ENV_jvm" becomes item
        // "jvm".
        java.util.Hashtable ht = levelEnvTable.getPrsTable();

        AppDescription logDesc = new AppDescription();

        java.util.Enumeration e = ht.keys();

        while(e.hasMoreElements()) {
	    String key = (String)e.nextElement();
	    if(key.indexOf("LOG_TEST_") == 0)
	    testDescription.addItem(key.substring("LOG_TEST_".length()),
	         		         ht.get(key).toString());

	    if(key.indexOf("LOG_TESTCASE_") == 0)
	    testDescription.addItem(key.substring("LOG_TESTCASE_".length()),
	         		         ht.get(key).toString());

	    if(key.indexOf("LOG_ENV_") == 0)
	    logDesc.addItem(key.substring("LOG_ENV_".length()),
	         		        ht.get(key).toString(), true);

	    if(key.indexOf("LOG_SW_") == 0)
	    logDesc.addItem(key.substring("LOG_SW_".length()),
	        		        ht.get(key).toString(), false);
        }

	// The suite's descriptions are added before this test's own logDesc.
	testDescription.addAppDescr((java.util.Vector)suiteCtl.getLogDescription());

        logDesc.addItem("machine", (String)levelEnvTable.getEnv("canonical.network.name"), true);
        logDesc.addItem("os.name", (String)levelEnvTable.getEnv("os.name"), true);
        logDesc.addItem("os.arch", (String)levelEnvTable.getEnv("os.arch"), true);
        logDesc.addItem("os.version", (String)levelEnvTable.getEnv("os.version"), true);

        if(defaultEnv != null) {
    		java.util.Iterator it = defaultEnv.keySet().iterator();

    		while(it.hasNext()) {
    		    String key = (String)it.next();
    	    	logDesc.addItem(key, (String)defaultEnv.get(key), true);
    		}
        }

        // Without defaultSw, the software entry falls back to type "java", name "JDK".
        if(defaultSw != null) {
    		java.util.Iterator it = defaultSw.keySet().iterator();

    		while(it.hasNext()) {
    		    String key = (String)it.next();
	        	logDesc.addItem(key, (String)defaultSw.get(key), false);
    		}
        }
        else {
            logDesc.addItem("type", "java", false);
            logDesc.addItem("name", "JDK", false);
        }
        // logDesc is added here, yet the same object still receives ENV and SW annotations from
        // the output file read further down.
        testDescription.addAppDescr(logDesc);

    /*** Log descriptions of deployed applications. ***/
    if(deployedAppThreadInfos != null)	{
        // The table's lock is held for the whole enumeration, so no other holder of that lock can
        // change the table while the descriptions are collected.
        synchronized(deployedAppThreadInfos) {

        java.util.Enumeration e1 = deployedAppThreadInfos.keys();
        while(e1.hasMoreElements()) {
        String appName = (String)e1.nextElement();

        ApplicationData ad = (ApplicationData)
            deployedAppThreadInfos.get(appName);
        testDescription.addAppDescr((AppDescription)ad.applInfo.getLogDescription());
        }// while
    }

    }
    getAnnotationsFromOutput(logDesc);
     return testDescription;

    }

    /**
     * Reads <levelWorkDirName>/<levelName>.out. A missing or unreadable file prints a stack trace
     * and adds nothing. Each line beginning "annotate " is split into kind and key=value:
     * "annotate TEST bug=12" adds test item bug. ENV and SW annotations go to logDesc, and
     * TESTCASE annotations follow the same rules as in checkExecItem.
     */
    private void getAnnotationsFromOutput(AppDescription logDesc)
    {// getAnnotationsFromOutput
        String outFile = levelWorkDirName+"/"+levelName+".out";
        java.io.BufferedReader rb = null;
        try{
	      rb = new java.io.BufferedReader(new java.io.FileReader(outFile));
	      String buff = null;
	      while((buff = rb.readLine()) != null) {
	          if(buff.indexOf("annotate ") == 0) {
	              String strArr[] = splitString(buff);
	              // Lines with fewer than three tokens, such as "annotate TEST", are skipped.
	              if(strArr[1] == null || strArr[2] == null) continue;
	              String eqArr[] = splitToPairEqual(strArr, 2);
	              if(strArr[1].equals("TEST")){
		        testDescription.addItem(eqArr[0], eqArr[1]);
		          }

		      if(strArr[1].equals("ENV")){
                        logDesc.addItem(eqArr[0], eqArr[1],true);
		          }

		      if(strArr[1].equals("SW")){
                        logDesc.addItem(eqArr[0], eqArr[1], false);
		          }

		      if(strArr[1].equals("TESTCASE")){
			     // A "name" key opens a new test case; other keys with no open case are ignored.
			     if (eqArr[0].equals("name")) {
			         testDescription.addToTestCaseVector(new java.util.Hashtable());
			     }
		          java.util.Hashtable ht = testDescription.getLastTestCase();

		          if(ht == null) continue;
                          ht.put(eqArr[0], eqArr[1]);
		          }
	          }
	      }
	      rb.close();
        }//try
        catch(java.io.IOException ioe){
              ioe.printStackTrace();
        }
        finally {
              if(rb != null) {
                  try { rb.close(); } catch(java.io.IOException ce) { }
              }
        }
    }// end of getAnnotationsFromOutput


    /**
     * Splits a line at runs of spaces into at most three tokens, and the third token keeps the
     * rest of the line, spaces included. "annotate  TEST a=b c" gives "annotate", "TEST" and "a=b
     * c". Unfilled slots stay null, so "annotate TEST " yields a null third token.
     */
    private String[] splitString(String str)
    {// splitString

       boolean exiting = false;
       int numToken = 0;
       String ret[] = new String[3];
       StringBuffer sb = new StringBuffer(str);
       int bPos = 0;
       int ePos = 0;

       while(!exiting && numToken < 3) {
      	 while(bPos < sb.length() && sb.charAt(bPos) == ' ') bPos++;
      	 // Only spaces remain, so no further token exists.
      	 if(bPos == sb.length()) {exiting = true; continue;}
      	 for(ePos = bPos;
	     ePos < sb.length() && sb.charAt(ePos) != ' ';
	     ePos++);
      	 if(ePos == sb.length()) exiting = true;
      	 // the third token takes the rest of the line
      	 if(exiting || numToken == 2) {
            ret[numToken++] = sb.substring(bPos);
	 	}
      	 else {
      	     ret[numToken++] = sb.substring(bPos, ePos);
	 	}
	 bPos = ePos+1;
       }// while

    	return ret;
    }// end of splitString

   /**
    * Answers tlinfo queries from the test list counters. A null, empty or unknown parameter
    * reports an error and returns 2.
    */
   protected int getTestlistInfo(String param)
   {// getTestlistInfo
       if( param == null || param.equals("") ) {
           Logger.reportError("Error: tlinfo: parameter error: \""+param+
                              "\"");
           return 2;}
       if(param.equals("total_tests"))
           return TestList.getTotalTestNumber();
       if(param.equals("total_tests_suite"))
           return testItem.getSuiteTotalNumber();
       if(param.equals("current_test_suite"))
           return testItem.getSuiteOrderNumber();
       if(param.equals("current_test_total"))
           return testItem.getTotalOrderNumber();

       Logger.reportError("Error: tlinfo: parameter error: \""+param+
			      "\" : no such parameter.");
       return 2;
   }// end of getTestlistInfo

   /**
    * Loads a class by name and rethrows a failed lookup as NoClassDefFoundError.
    */
   static Class class$(String className) {
              try {
                  return Class.forName(className);
              } catch(ClassNotFoundException notFound) {
                  throw new NoClassDefFoundError(notFound.getMessage());
              }
    }

   /**
    * Starts null and is filled on the first checkExecItem call.
    */
   static Class execStatmentClass;
}// end of DTongaTestLevelControl class
