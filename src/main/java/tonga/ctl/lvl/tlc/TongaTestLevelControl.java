/*
 * Builds the command tree for one test, runs it, and turns the results into a pass, fail or
 * incomplete status. The constructor calls postInitConfig. It first puts test symbols and the
 * suite's leading part at the top of levelCmdTree and records one UNKNOWN exit-code slot for each
 * exec already there. It then appends the steps for the test type and the suite's trailing part,
 * and these steps append their own Byte flags to exitCodeMaping so that vector stays parallel to
 * the tree's saved exit values. runTest executes the tree; analyzeTestStatus then diffs output
 * against golden files and walks exit codes backwards against the mapping.
 */
package tonga.ctl.lvl.tlc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

import tonga.ctl.lvl.LevelControl;
import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.srv.SrvProvControlUnit;
import tonga.lib.diff;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.lcomponent.ArgListStatment;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.LoopStatment;
import tonga.util.parser.lcomponent.RedirectComponent;
import tonga.util.parser.lcomponent.SetStatment;
import tonga.util.parser.ltree.CommandTreeStorage;
import tonga.util.parser.ltree.SuiteCommandTreeStorage;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;

public class TongaTestLevelControl extends DTongaTestLevelControl {
    /**
     * Bit flags kept in exitCodeMaping, one per exec step: UNKNOWN steps are never judged,
     * POSITIVE steps pass on exit 0 or 95, and a NEGATIVE step that is the test's last passes on
     * exit 1 or 97.
     */
    private static final byte TONGA_UNKNOWN  = 0x01;
    private static final byte TONGA_POSITIVE = 0x02;
    private static final byte TONGA_NEGATIVE = 0x04;

    protected String          testType     = "execute_script";
    protected SrvProvControlUnit srvProvider  = null;
    /**
     * One Byte flag per exec statement, in tree order; analyzeTestStatus throws
     * IncompleteException unless its size equals the number of saved exit values.
     */
    protected Vector               exitCodeMaping = new Vector();
    /**
     * The last java or TONGA_EXECUTE statement added; configureLevelExecStatment redirects its
     * stdout to test.name.eout, the file runDiff compares by default.
     */
    protected ExecStatment     finalExecStatment = null;
    /**
     * Override mode: "executeonly" drops compile steps and points CLASSPATH at the reference run,
     * while "precompile" drops run steps and skips the golden-file diff.
     */
    protected String           comporexecoverride = new String();
    /**
     * Taken from run.reference.dir in the constructor and joined with oldtest_name to build the
     * CLASSPATH used under "executeonly".
     */
    protected String           oldinit_work_dir = null;
    protected String           oldtest_name = null;
    /**
     * Count of exec statements in the suite's trailing part; their UNKNOWN flags sit at the end of
     * exitCodeMaping, so the test's own last step is at index size-1-postTestSteps.
     */
    protected int              postTestSteps = 0;

    /**
     * The parent must be a SuiteLevelControl, because its command tree is cast to
     * SuiteCommandTreeStorage. The work dir joins init.work.dir and the test's work dir, e.g.
     * "/w/run" and "a/b" give "/w/run/a/b".
     */
    public TongaTestLevelControl(TestListItem _testItem, String _testBaseDir, LevelControl parent, SrvProvControlUnit sProv, Output initOutput, String _comporexecoverride) throws Exception {
	super(_testItem,_testBaseDir,parent,false);
	this.comporexecoverride = _comporexecoverride;
	this.levelName   = (String) testItem.getTestCaseName(true);
	this.levelWorkDirName = (String) levelEnvTable.getEnv("init.work.dir") + "/" + testItem.getTestWorkDir();
	this.srvProvider = sProv;
	this.suiteCmdTree   = (SuiteCommandTreeStorage) ((SuiteLevelControl)parent).getCommandTree();
	this.testType       = testItem.getTestType();
	this.oldinit_work_dir = (String) levelEnvTable.getEnv("run.reference.dir");
	this.oldtest_name      = _testItem.getTestMapName();
	postInitConfig(_testItem,initOutput,false,_testBaseDir);
    }

    /**
     * Order matters: configureToSaveStatus counts the execs already in the tree, so
     * addTongaSymbols must run first to get its export and the suite's leading part counted.
     * configureLevelExecStatment runs after the count and appends flags for its own steps.
     */
    protected void postInitConfig(TestListItem currTest, Output initOutput, boolean reportFNFException,String baseDir) throws Exception {
	super.postInitConfig(currTest, initOutput, reportFNFException, baseDir, true, false);
	if (this.levelCmdTree == null) {
	    // A fresh tree is needed when the base configuration left none, since every later step
	    // adds to levelCmdTree.
	    this.levelCmdTree = new CommandTreeStorage(5);
	}
	addTongaSymbols();
	configureToSaveStatus();
	configureLevelExecStatment();
    }
    
    /**
     * Any exception, including the IncompleteException thrown on a mapping mismatch, marks the
     * test incomplete; otherwise the test passes only when analysis returns 0.
     */
    public void runTest() {

	try {
	    this.beginExecMark=Logger.getUTCTime();
	    // The test item's own commands run first with the same executor; only levelCmdTree's exit
	    // values are matched against exitCodeMaping.
	    if (testItem.getTestCommandStorage() != null) {
		((CommandTreeStorage)testItem.getTestCommandStorage()).executeTree(levelExecutor);
	    }
	    this.levelCmdTree.executeTree(this.levelExecutor);
	    setTestStatus();
	    this.endExecMark=Logger.getUTCTime();;
	    // Waiting happens before analysis, which reads output files in the work dir and writes the
	    // .diff files.
	    this.levelOutput.waitUntilAllDDClosed();
	    if (analyzeTestStatus() == 0) {
		testItem.setTestStatus(TestListItem.TEST_PASS);
	    } else {
		testItem.setTestStatus(TestListItem.TEST_FAIL);
	    }

	} catch (Exception e) {
	    this.endExecMark=Logger.getUTCTime();;
	    Logger.reportException(e);
	    testItem.setTestStatus(TestListItem.TEST_INCOMPLETE);
	}
	
    }

    /**
     * The analyze process is quite complicated. we need "exit codes" from all the components,
     * "exit codes" mapping and the kind of negativness of mapping.
     */

    protected int analyzeTestStatus() throws IncompleteException {
	// Exit values arrive in tree order, the same order in which exitCodeMaping was filled.
	Object[] 	exitSet = this.levelCmdTree.getExitValSet();

	// check the diff status of goldenFile
	
	if (!this.comporexecoverride.equals("precompile")) {
	    // Any nonzero diff total fails the test before exit codes are examined; under "precompile"
	    // no run step was added, so the diff is skipped.
	    if (runDiff() > 0) {
		return 1;
	    }
	}

	// check the exitcodes
	// exitCodeMaping is filled while the command tree is configured.
	Object[] mapingObj = this.exitCodeMaping.toArray();
	Logger.debugMessage("exitCodeMaping: ");
	ArrayOps.printArr(mapingObj);
	Logger.debugMessage("exitSet: ");
	ArrayOps.printArr(exitSet);
	if (mapingObj.length != exitSet.length) {
	    throw new IncompleteException(this.testItem.toString() + " exitCodeMaping: " + mapingObj.length + "; exitCodes: " + exitSet.length);
	}
	// we walk through the end of the arrays
	int	mPos = mapingObj.length - 1;
	
	// Walks backwards and stops at the first failing step. Example: flags [UNKNOWN, POSITIVE,
	// NEGATIVE, UNKNOWN] with postTestSteps 1 give lastPos 2; index 3 is skipped, index 2 uses the
	// negative rule, index 1 the positive rule, and index 0 is skipped.
	while (mPos > -1) {
	    byte execType  = ((Byte) mapingObj[mPos]).byteValue();
	    if ((execType & TONGA_UNKNOWN) != 0) {
		// unknown statments
		mPos--; continue;
	    }
	    if ( checkComponentStat(((Integer)exitSet[mPos]).intValue() , execType, mPos, mapingObj.length-1-this.postTestSteps) != 0) {
		return 1;
	    }
	    mPos--;
	}
	return 0;
    }


    /**
     * Returns 0 when the step passes, otherwise a nonzero value or the raw status; the timeout
     * rule applies only at lastPos, whatever the step's flag.
     */
    private int  checkComponentStat(int status, byte execType, int pos, int lastPos) {
	// In case of a timeout of the last component pass the test if TEST_TIMEOUT_MEANS is "pass"
	if (pos == lastPos && status == ExecStatment.EXEC_TIMEOUT) {
	    this.testItem.setTestTimeouted();
	    // Only "pass" or "PASS" turns a timeout of the last step into a pass; any other value,
	    // such as "Pass", or no value returns the timeout status.
	    String tmPass = ArrayOps.arrToStr((Object[])levelEnvTable.getEnv("TEST_TIMEOUT_MEANS"));
	    if (tmPass != null && (tmPass.equals("pass") || tmPass.equals("PASS"))) {
		return 0;
	    } else {
		return status;
	    }
	}
	
	int res = 0;
	// The negative rule applies only to the last component, so a negative compile followed by
	// further execs is judged by the positive rule. Example: a negative last component exiting 1
	// passes, and exiting 0 fails.
	if ((execType & TONGA_NEGATIVE) != 0 && pos == lastPos) {
	    // A negative last step exiting with any other nonzero code, e.g. 2, returns that code and
	    // fails.
	    res = (status == 97 || status == 1) ? 0 : (status == 0 ? 1 : status);
	} else {
	    // Positive rule, also used for negative steps that are not last: exit 3 returns 3, which
	    // analyzeTestStatus treats as failure.
	    res =  (status == 95 || status == 0) ? 0 : status;
	}
	return res;
    }
    
    // config levelCmdTree to remember the exit codes of each exec component

    protected void configureToSaveStatus() { 
	// Every exec already in the tree, such as the export of testWorkDir and the suite's leading
	// part, gets an UNKNOWN flag, so it keeps its slot but is never judged.
	int num = this.levelCmdTree.countExecStatments();
	for (int i = 0; i < num; i++) {
	    this.exitCodeMaping.add(new Byte(TONGA_UNKNOWN));
	}

	this.levelCmdTree.configureToSaveStatus();
    }

    protected void addTongaSymbols() {
	// add symbols from suiteCmdTree
	addSuiteTree(true);

	CommandTreeStorage stor = new CommandTreeStorage(5);

	// calculate WORKDIR
	String wdWithIdent = (String) levelEnvTable.getEnv("init.work.dir");
	// WORKDIR is the parent of init.work.dir: "/a/b" gives "/a", "/a" gives "/" (slash at 0), and
	// "abc" gives "." (no slash).
	int slashPos =  wdWithIdent.lastIndexOf('/');
	switch (slashPos) {
	case -1 :
	    wdWithIdent = ".";
	    break;
	case 0:
	    wdWithIdent = "/";
	    break;
	default:
	    wdWithIdent = wdWithIdent.substring(0,slashPos);
	}
	// direct sonfiguration to the levelEnvTable.
	levelEnvTable.setEnv("WORKDIR",wdWithIdent);


	// TEST_DEST_DIR, TESTNAME
	stor.addNext(new  SetStatment("TEST_DEST_DIR",new String[] {testItem.getTestWorkDir()}));
	// The GET_ENV strings are stored as text in the statements; this class never resolves them
	// itself.
	stor.addNext(new  SetStatment("TESTNAME",new String[] {"(GET_ENV:eu:test.case.name)"}));
	// testName joins the relative path, the suite offset and the test name with slashes.
	stor.addNext(new  SetStatment("testName",new String[] {testItem.getTestRelPath()+"/"+testItem.getTestSuiteOffset()+"/"+testItem.getTestName()}));

	// TESTDIR
	stor.addNext(new  SetStatment("TESTDIR",new String[] {"(GET_ENV:eu:test.work.dir)"}));
	stor.addNext(new  SetStatment("testWorkDir",new String[] {"(GET_ENV:eu:test.work.dir)/"}));
	stor.addNext(new  ExecStatment("export", "testWorkDir"));

	// The tlog and err file names are built from test.work.dir and test.name, the same pair used
	// for the .eout redirect.
	stor.addNext(new SetStatment("tlogOutFile",new String[] {"(GET_ENV:iu:test.work.dir)/(GET_ENV:iu:test.name).tlog"}));
	stor.addNext(new SetStatment("testErrFile",new String[] {"(GET_ENV:iu:test.work.dir)/(GET_ENV:iu:test.name).err"}));
	// SLASH
	levelEnvTable.setEnv("/",new String[] {"/"});



	// EXECUTE_CLASS is the test name, except for the tests from modena
	if (!testItem.getTestRelPath().startsWith("modena")) { 
	    // Tests whose relative path starts with "modena" get the literal "X" instead of the test
	    // name.
	    stor.addNext(new SetStatment("EXECUTE_CLASS",new String[] {"(GET_ENV:iu:test.name)"}));
	}else {
	    stor.addNext(new SetStatment("EXECUTE_CLASS",new String[] {"X"}));
	}

	// put the test symbols at the top of the testTree.

	this.levelCmdTree.addToTop(stor);
    }

    protected void configureLevelExecStatment() throws Exception {
	// APPLICATION_TIMEOUT is a set, not an exec, so it needs no exitCodeMaping entry.
	this.levelCmdTree.addNext(new SetStatment("APPLICATION_TIMEOUT",new String[] {"(GET_ENV:eu:TIMEOUT)"}));

	// Test types not listed below add no steps, leaving only the timeout set and the suite's
	// trailing part.
	if (this.testType.equals("execute_script")) {
	    this.addTestWorkDirToClasspath();
	    Vector vec = new Vector();
	    vec.add("(GET_ENV:eu:TEST_ARGS)");
	    ExecStatment es = new ExecStatment("(GET_ENV:eu:TONGA_EXECUTE)",vec);
	    this.levelCmdTree.addNext(es);
	    this.finalExecStatment = es;
	    // The exports added by addTestWorkDirToClasspath already appended their UNKNOWN flags, so
	    // this POSITIVE flag lines up with the exec just added.
	    this.exitCodeMaping.add(new Byte(TONGA_POSITIVE));
	}else if (this.testType.equals("compile_and_execute")) {
	    runCompileAndExec(false);		

		
	} else if (this.testType.equals("compile_negative")) {
	    runCompile(false, false);
		
	} else if (this.testType.equals("compile_positive")) {
	    runCompile(false, true);
	} else if (this.testType.equals("execute_negative")) {
	    runExecuteNeg();
	    
	} else if (this.testType.equals("execute_positive")) {
	    runExecutePos();

	} else if (this.testType.equals("compile_and_execute_script")) {
	    if (!this.comporexecoverride.equals("executeonly")) {
		// Unlike compile_and_execute, this type does not add the work dir to CLASSPATH first.
		doJavacPart(false, true);
	    }
	    if (!this.comporexecoverride.equals("precompile")) {
		doExecPart(true);
	    }
	    

	} else if (this.testType.equals("compile_execute_serial")) {
	    runCompileAndExec(true);

	} else if (this.testType.equals("idl_compile_execute")) {
	    runIdlCompileExec();

	} else if (this.testType.equals("rmic_compile_execute")) {
	    runRmiCompileExec();

	} else if (this.testType.equals("jni_compile_execute_serial")) {

	    // Configured the same way as compile_execute_serial.
	    runCompileAndExec(true);
	    
	} else if (this.testType.equals("compile_negative_serial")) {
	    if (!this.comporexecoverride.equals("executeonly")){
		addTestWorkDirToClasspath();
		// Same steps as runCompile(true, false), written inline.
		doJavacPart(true,false);
	    }
	    
	} else if (this.testType.equals("compile_positive_serial")) {
	    if (!this.comporexecoverride.equals("executeonly")) { 
		addTestWorkDirToClasspath();
		doJavacPart(true,true);
	    }
	}
	
	// redirect stdout of the last  executable component to  *.eout
	if (this.finalExecStatment != null)  {
	    RedirectComponent rc = new RedirectComponent('>');
	    rc.addArgument("(GET_ENV:iu:test.work.dir)/(GET_ENV:iu:test.name).eout");
	    this.finalExecStatment.setRedirection(rc);

	    
	}
	// The suite's trailing part is added after every test step, which lets analyzeTestStatus
	// subtract postTestSteps from the end.
	addSuiteTree(false);
    }

    /**
     * Returns the summed diff results, 0 when no golden file is found, and 1 on an I/O error.
     */
    private int    runDiff() {
	Object testGoldFiles = levelEnvTable.getEnv("TONGA_TEST_GOLDEN");
	Object testOutFiles  = levelEnvTable.getEnv("TONGA_TEST_OUT");
	String goldenFileExts  = ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("TONGA_TEST_GOLDEN_EXT"));
	String testName  = (String) levelEnvTable.getEnv("test.name");
	String workDir   = (String) levelEnvTable.getEnv("test.work.dir");
	String arch      =   ArrayOps.arrToStr((Object[]) levelEnvTable.getEnv("ARCH"));
	
	Object[] goldenFileArr = null;
	
	// Without TONGA_TEST_GOLDEN, the extension is appended directly after ".pass" (extension X
	// gives t.passX); with no extension, t.pass.ARCH is preferred over t.pass.
	if (testGoldFiles == null) {
	    if (goldenFileExts != null && goldenFileExts.length() != 0) {
		String gf = workDir+"/"+testName+".pass"+goldenFileExts;
		File tFile = new File(gf);
		if (!tFile.exists()) { 
		    return 0; // we do not issue an error in case of gold file absence
		} else {
		    goldenFileArr = new Object[] {gf};
		}
		// golden file - we do not have an assignment - check if it exists in the work dir
	    } else {
		String gf = workDir+"/"+testName+".pass";
		File tFile = new File(gf+"."+arch);
		if (tFile.exists()) {
		    goldenFileArr = new Object[] {gf+"."+arch};
		} else {
		    tFile = new File(gf);
		    if (!tFile.exists()) { 
			return 0; // we do not issue an error in case of gold file absence
		    } else {
			goldenFileArr = new Object[] {gf};
		    }
		}
	    }
	} else {
	    goldenFileArr = (Object[]) testGoldFiles;
	}

	
	Object[] testOutFileArr = null;
	
	if (testOutFiles == null) {
	    // The default output is the .eout file that the final exec statement was redirected to.
	    testOutFileArr = new Object[] {workDir+"/"+ testName+".eout"};
	} else {
	    testOutFileArr = (Object[]) testOutFiles;
	}

	// filter implementation
	if (this.levelEnvTable.getEnv("TONGA_FILTER") != null) {
	    // filter only when there is a single out file
	    if (testOutFileArr.length == 1) {
		// The filter applies only to a single output file; the diff then reads the .eout.filtered
		// file instead.
		runFilter(ArrayOps.objArrToStrArr((Object[]) this.levelEnvTable.getEnv("TONGA_FILTER")),(String) testOutFileArr[0],workDir+"/"+testName+".eout.filtered");
		testOutFileArr = new Object[] {workDir+"/"+testName+".eout.filtered"};
	    }
	}
	// end of filter implementation


	int res = 0;

	try {
	    // FileWriter truncates both files, so each analysis replaces the previous .diff and
	    // .diff_err.
	    PrintWriter appDiff = new PrintWriter (new FileWriter(workDir+"/"+testName+".diff"));
	    PrintWriter appDiffErr = new PrintWriter (new FileWriter(workDir+"/"+testName+".diff_err"));

	    // Pairs are compared by index up to the shorter array, e.g. golden {a, b} and output {x}
	    // compare only a with x.
	    for (int i =0 ; i < testOutFileArr.length && i < goldenFileArr.length; i++) {
		res +=(diff.diff(appDiff,appDiffErr,new String[] {(String) goldenFileArr[i],(String) testOutFileArr[i]})).intValue();
	    }
	    
	    appDiff.close();
	    appDiffErr.close();
	    
	    
	} catch (IOException ioe) {
	    Logger.reportException(ioe);
	    return 1;
	}

	
	return res;
    }


    /**
     * TONGA_FILTER's first item is the command and the rest are its arguments; the input file is
     * added last and stdout goes to outputFile. Example: {"sed", "s/a/b/"} runs sed with "s/a/b/"
     * and the input file.
     */
    private void runFilter(String[] cmdArr, String inputFile, String outputFile) {
	String    cmdStr = cmdArr[0];
	String[] cmd = ArrayOps.cut(cmdArr,0,1); // remove command
	cmd = ArrayOps.add(cmd,inputFile,(cmdArr.length - 1)); // add inputFile to the end
	
	Vector vec = new Vector();
	for (int i =0; i < cmd.length; i++) {
	    vec.add(cmd[i]);
	}

	try {
	    ExecStatment es = new ExecStatment(cmdStr,vec);
	    RedirectComponent rc = new RedirectComponent('>');
	    rc.addArgument(outputFile);
	    es.setRedirection(rc);
	    Logger.debugMessage("Using filter: "+es+" : "+ArrayOps.arrToStr(cmd));
	    // If preparation returns one of the abort or loop codes, the filter is not run; exceptions
	    // are only logged, so runDiff never sees a filter failure as an error.
	    long res = es.prepareToExecuteComponent(this.levelExecutor,true);
	    // the filter could not be prepared
	    if (res == ObjectExecutor.ABORT_STAT_EXECUTION ||
		res == ObjectExecutor.ABORT_CFG_EXECUTION ||
		res == ObjectExecutor.ABORT_R_CFG_EXECUTION ||
		res == ObjectExecutor.PROCEED_TO_NEXT_EXECUTION_LOOP ||
		res == ObjectExecutor.ABORT_EXECUTION_LOOP) {
		
		return;
	    }
	    es.executeComponent(this.levelExecutor);
	    
	} catch (Exception e) {
	    Logger.reportException("Filter execution exception: ", e);
	}
    }

    /**
     * Copies one part of the suite's command tree into levelCmdTree, at the top or bottom as toTop
     * says.
     */
    private void addSuiteTree(boolean toTop) {
	if (this.suiteCmdTree == null) return;
	CommandTreeStorage suiteCTS = null; 
	// getTreePart is asked for one of two parts depending on toTop.
	suiteCTS = this.suiteCmdTree.getTreePart(toTop?22L:23L);
	LangComponent comp = suiteCTS.head;
	// An empty part adds nothing and, for the trailing part, leaves postTestSteps at 0.
	if (suiteCTS.last == null) {
	    return;
	}
	if (!toTop) {
	    // The post_test part's execs are never checked, and the last step stays the test's own.
	    this.postTestSteps = suiteCTS.countExecStatments();
	    for (int i = 0; i < this.postTestSteps; i++) this.exitCodeMaping.add(new Byte(TONGA_UNKNOWN));
	}
	while (comp != null) {
	    comp = comp.next;
	}
	// With no tree yet, the suite part becomes the tree itself.
	if (this.levelCmdTree == null) { this.levelCmdTree = suiteCTS;  return;}
	if (toTop) {
	    this.levelCmdTree.addToTop(suiteCTS);
	} else {
	    this.levelCmdTree.addToBottom(suiteCTS);
	}
    }
    
    /**
     * Sets and exports CLASSPATH with the test work dir in front, or, under "executeonly",
     * run.reference.dir joined with the test's map name.
     */
    private void addTestWorkDirToClasspath() {

	if (!this.comporexecoverride.equals("executeonly")){
	this.levelCmdTree.addNext(new SetStatment("CLASSPATH",new String[] {"(GET_ENV:iu:test.work.dir)(GET_ENV:iu:PS)(GET_ENV:iu:CLASSPATH)"}));
	}else{
	    this.levelCmdTree.addNext(new SetStatment("CLASSPATH",new String[] {this.oldinit_work_dir + "/" + this.oldtest_name + "(GET_ENV:iu:PS)(GET_ENV:iu:CLASSPATH)"}));
	    
	    
	}
	Vector vec = new Vector();
	vec.add("CLASSPATH");
	ExecStatment es = new ExecStatment("export",vec);
	this.levelCmdTree.addNext(es);
	// Each export is an exec statement, so it gets an UNKNOWN flag to keep the mapping aligned.
	this.exitCodeMaping.add(new Byte(TONGA_UNKNOWN));

	// On wintel, hp-ux and mac_os_x, a library path variable (PATH, SHLIB_PATH or
	// DYLD_LIBRARY_PATH) is set to PATH plus LD_LIBRARY_PATH and exported; other values add
	// nothing.
	String arch = ArrayOps.arrToStr((Object[]) this.levelEnvTable.getEnv("ARCH"));
	if (arch.equals("wintel")) {
	    this.levelCmdTree.addNext(new SetStatment("PATH",new String[] {"(GET_ENV:iu:PATH)(GET_ENV:iu:PS)(GET_ENV:iu:LD_LIBRARY_PATH)"}));
	    vec = new Vector();
	    vec.add("PATH");
	    es = new ExecStatment("export",vec);
	    this.levelCmdTree.addNext(es);
	    this.exitCodeMaping.add(new Byte(TONGA_UNKNOWN));

	} else if (arch.equals("hp-ux")){
	    this.levelCmdTree.addNext(new SetStatment("SHLIB_PATH",new String[] {"(GET_ENV:iu:PATH)(GET_ENV:iu:PS)(GET_ENV:iu:LD_LIBRARY_PATH)"}));
	    vec = new Vector();
	    vec.add("SHLIB_PATH");
	    es = new ExecStatment("export",vec);
	    this.levelCmdTree.addNext(es);
	    this.exitCodeMaping.add(new Byte(TONGA_UNKNOWN));
	} else if (arch.equals("mac_os_x")) {

	    this.levelCmdTree.addNext(new SetStatment("DYLD_LIBRARY_PATH",new String[] {"(GET_ENV:iu:PATH)(GET_ENV:iu:PS)(GET_ENV:iu:LD_LIBRARY_PATH)"}));
	    vec = new Vector();
	    vec.add("DYLD_LIBRARY_PATH");
	    es = new ExecStatment("export",vec);
	    this.levelCmdTree.addNext(es);
	    this.exitCodeMaping.add(new Byte(TONGA_UNKNOWN));
	}
    }


    /**
     * Under "executeonly" nothing is added, not even CLASSPATH.
     */
    private void runCompile(boolean serialCompile, boolean positiveTest) throws InterruptedException, IOException {
	if (!this.comporexecoverride.equals("executeonly")) { 
	    addTestWorkDirToClasspath();
	    doJavacPart(serialCompile, positiveTest);
	}
    }

    private void runCompileAndExec(boolean serialCompile) throws InterruptedException, IOException {

	// CLASSPATH is set even under "executeonly", so the run step uses the reference directory.
	addTestWorkDirToClasspath();
	if (!this.comporexecoverride.equals("executeonly")){
	    doJavacPart(serialCompile, true);
	}
	if (!this.comporexecoverride.equals("precompile")){
	    doExecPart(true);
	}
    }

    private void runIdlCompileExec() throws InterruptedException, IOException {
	// idlj is added before javac, and the run step comes last.
	addTestWorkDirToClasspath();
	if (!this.comporexecoverride.equals("executeonly")){ 
	    doIdlPart();
	    doJavacPart(false,true);
	}
	if (!this.comporexecoverride.equals("precompile")) {
	    doExecPart(true);
	}
    }

    private void runRmiCompileExec() throws InterruptedException, IOException {
	// rmic is added after javac, since rmic reads compiled classes.
	addTestWorkDirToClasspath();
	if (!this.comporexecoverride.equals("executeonly")) {
	    doJavacPart(false, true);
	    doRmicPart();
	}
	if (!this.comporexecoverride.equals("precompile")){ 
	    doExecPart(true);
	}
    }

    /**
     * Under "precompile" nothing is added; positive and negative runs differ only in the flag
     * passed to doExecPart.
     */
    private void runExecutePos() throws InterruptedException, IOException {
	if (!this.comporexecoverride.equals("precompile")){
	    addTestWorkDirToClasspath();
	    doExecPart(true);
	}
    }
    private void runExecuteNeg() throws InterruptedException, IOException {
	if (!this.comporexecoverride.equals("precompile")) {
	    addTestWorkDirToClasspath();
	    doExecPart(false);
	}
    }
   

	
    
    private void doIdlPart() {
	Vector vec = new Vector();
	String idlj = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("IDLTOJAVA"));
	// A nonblank IDLTOJAVA, or an assignment to it already in the tree, uses the variable
	// reference; otherwise the path is built now from JAVA_HOME's current value.
	if (idlj == null || idlj.trim().length() == 0) {
	    if (!this.hasAssignmentOf("IDLTOJAVA")) {
		String javahome = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("JAVA_HOME"));
		idlj = javahome + "/bin/idlj";
	    } else {
		idlj = "(GET_ENV:eu:IDLTOJAVA)";
	    }
	} else {
	    idlj = "(GET_ENV:eu:IDLTOJAVA)";
	}

	ExecStatment es = null;
	vec.add("(GET_ENV:eu:IDL_OPTS)");
	vec.add("-d"); vec.add("(GET_ENV:iu:test.work.dir)");
	vec.add("(GET_ENV:iu:test.work.dir)/(GET_ENV:eu:IDL_FILE)");
	
	es = new ExecStatment(idlj,vec);
	this.levelCmdTree.addNext(es);
	exitCodeMaping.add(new Byte(TONGA_POSITIVE));
    }

    private void doRmicPart() {
	Vector vec = new Vector();
	String rmic = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("RMIC"));
	// Chooses the tool the same way as doIdlPart, falling back to JAVA_HOME/bin/rmic.
	if (rmic == null || rmic.trim().length() == 0) {
	    if (!this.hasAssignmentOf("RMIC")) {
		String javahome = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("JAVA_HOME"));
		rmic = javahome + "/bin/rmic";
	    } else {
		rmic = "(GET_ENV:eu:RMIC)";
	    }
	} else {
	    rmic = "(GET_ENV:eu:RMIC)";
	}

	String rmicOpts = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("RMIC_OPTS"));
	ExecStatment es = null;
	String  rmicFile = null;
	vec.add("(GET_ENV:eu:RMIC_OPTS)");
	vec.add("-d"); vec.add("(GET_ENV:eu:test.work.dir)");
	vec.add("(GET_ENV:iu:test.work.dir)/(GET_ENV:eu:RMIC_CLASS)");
	
	es = new ExecStatment(rmic,vec);
	this.levelCmdTree.addNext(es);
	exitCodeMaping.add(new Byte(TONGA_POSITIVE));
    }


    
    /**
     * Adds one javac step: a loop over SOURCES when serialCompile is set, one call with every
     * SOURCES token, or one call with every .java file found in the test's source directory.
     */
    private void doJavacPart(boolean serialCompile, boolean positiveTest) {
	Vector vec = null;
	// calculate javac.
	String javac = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("JAVAC"));
	if (javac == null || javac.trim().length() == 0) {
	    if (!this.hasAssignmentOf("JAVAC")) {
		String javahome = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("JAVA_HOME"));
		// Unlike idlj and rmic, the default javac path keeps JAVA_HOME as a reference instead of
		// its current value.
		javac = "(GET_ENV:iu:JAVA_HOME)/bin/javac";
	    } else {
		javac = "(GET_ENV:iu:JAVAC)";
	    }
	} else {
	    javac = "(GET_ENV:iu:JAVAC)";
	}

	String prefix = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("TONGA_EXECUTE_PREFIX"));
	ExecStatment es = null;
	StringTokenizer stok = null;
	
	String sources = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("SOURCES"));
	if (sources != null && sources.trim().length() > 0) {
	    stok = new StringTokenizer(sources);
	}
	
	// The loop binds each SOURCES item to SERIAL_SRC and runs javac once per item.
	if (serialCompile) {
	    ArgListStatment als = new ArgListStatment();
	    als.addArgument("(GET_ENV:eu:SOURCES)");
	    als.setRefVar("SRC_REF");
	    LoopStatment loopStat = new LoopStatment(true);
	    loopStat.addCondition(als);
	    loopStat.setRefVar("SRC_REF");
	    loopStat.setEnvVarName("SERIAL_SRC");


	    vec = new Vector();
	    vec.add("(GET_ENV:eu:JAVAC_OPTS)");
	    vec.add("-d"); vec.add("(GET_ENV:iu:test.work.dir)");
	    // Each item is used as given under test.work.dir, with no .java added, unlike the
	    // non-serial branch.
	    vec.add("(GET_ENV:iu:test.work.dir)/(GET_ENV:iu:SERIAL_SRC)");
	    es = new ExecStatment(javac,vec);
	    loopStat.addLoopComp(es);
	    this.levelCmdTree.addNext(loopStat);
	    // The whole loop gets a single flag.
	    this.exitCodeMaping.add(new Byte(positiveTest?TONGA_POSITIVE:TONGA_NEGATIVE));
	    
	    
	}else if (sources != null && sources.length() > 0) {
		vec = new Vector();
		vec.add("(GET_ENV:eu:JAVAC_OPTS)");
		vec.add("-d");
		vec.add("(GET_ENV:iu:test.work.dir)");
		// SOURCES is split on whitespace, e.g. "A B" adds test.work.dir/A.java and
		// test.work.dir/B.java.
		while(stok != null && stok.hasMoreTokens()) {
		    String token = stok.nextToken();
		    vec.add("(GET_ENV:iu:test.work.dir)/"+token+".java");
		}
		es = new ExecStatment(javac,vec);
		this.levelCmdTree.addNext(es);
		this.exitCodeMaping.add(new Byte(positiveTest?TONGA_POSITIVE:TONGA_NEGATIVE));
	} else {

	    vec = new Vector();
	    vec.add("(GET_ENV:eu:JAVAC_OPTS)");
	    vec.add("-d");
	    vec.add("(GET_ENV:iu:test.work.dir)");

	    // Ok, let's get the .java file ourself
	    String testPathName = TestList.getBaseInfo(testItem.getTestBaseIndex())
		    + "/"
		    + testItem.getTestSuiteOffset()
		    + "/"
		    + testItem.getTestRelPath(true)
		    + "/"
		    + testItem.getTestName();
	    // File names come from the test's source directory, but javac is pointed at the same names
	    // under test.work.dir.
	    File fdir = new File(testPathName);
	    String[] fdirlist = fdir.list();
	    for (int i=0; i<fdirlist.length; i++) {
		int indx = fdirlist[i].lastIndexOf(".java");
		// The index check keeps only names ending in ".java": in "Foo.java.bak" it is 3, not 7, so
		// that name is skipped.
		if (indx != -1 && indx == fdirlist[i].length()-5) {
		    vec.add("(GET_ENV:iu:test.work.dir)/"+fdirlist[i]);
		}
	    }
	    es = new ExecStatment(javac,vec);
	    this.levelCmdTree.addNext(es);
	    this.exitCodeMaping.add(new Byte(positiveTest?TONGA_POSITIVE:TONGA_NEGATIVE));
	}
    }

    /**
     * The java command is resolved like javac; the step runs EXECUTE_CLASS with JAVA_OPTS and
     * TEST_ARGS.
     */
    private void doExecPart(boolean positiveTest) {
	Vector vec = null;
	// calculate java.
	String java = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("JAVA"));
	if (java == null || java.trim().length() == 0) {
	    if (!this.hasAssignmentOf("JAVA")) {
		String javahome = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("JAVA_HOME"));
		java = "(GET_ENV:eu:JAVA_HOME)/bin/java";
	    } else {
		java = "(GET_ENV:eu:JAVA)";
	    }
	} else {
	    java = "(GET_ENV:eu:JAVA)";
	}

	ExecStatment es = null;
	StringTokenizer stok = null;

	vec = new Vector();
	vec.add("(GET_ENV:eu:JAVA_OPTS)");
	vec.add("(GET_ENV:iu:EXECUTE_CLASS)");
	vec.add("(GET_ENV:eu:TEST_ARGS)");
	es = new ExecStatment(java,vec);
	this.levelCmdTree.addNext(es);
	// Each call replaces finalExecStatment, so the redirect goes to the most recently added run.
	this.finalExecStatment = es;
	this.exitCodeMaping.add(new Byte(positiveTest?TONGA_POSITIVE:TONGA_NEGATIVE));
}

    /**
     * Appends a cp of the test output to a .tmp copy and a diff of the golden file against that
     * copy; neither step adds an exitCodeMaping entry.
     */
    protected void checkPass() throws IOException {
	Vector vec = null;

	// [checkPass] is realized here in such way:
	// 1. check if there is [GOLD_FILE]
	// 2. check if there is TONGA_TEST_OUT(check filtering part in the future)
	// 3. compare 1,2
	String goldFile  = ArrayOps.arrToStr((Object[]) this.levelEnvTable.getEnv("TONGA_TEST_GOLDEN"));
	String tOutFile  = ArrayOps.arrToStr((Object[]) this.levelEnvTable.getEnv("TONGA_TEST_OUT"));
	String goldTestExt  = ArrayOps.arrToStr((Object[]) this.levelEnvTable.getEnv("TONGA_TEST_GOLDEN_EXT"));
	String diffFile = null;

	// without TONGA_TEST_GOLDEN use the default golden file, if it exists
	if (goldFile == null || goldFile.trim().length() == 0) {
	    // TODO we have to check also the existence of the (sources)/*.pass.$arch = (TESTDIR).pass.$arch
	    goldFile = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("TESTBASE")) + "/" + 
		testItem.getTestSuiteOffset() + "/" + testItem.getTestRelPath(true) + "/" + testItem.getTestName() + "/" + testItem.getTestName()+".pass"+(goldTestExt == null ? "" :goldTestExt);
	    File tf = new File(goldFile);
	    if (! tf.exists()) {
		// file doesn't exists
		goldFile = null;
	    }
	} else {
	    // A set TONGA_TEST_GOLDEN is used through its reference, not its current value.
	    goldFile = "(GET_ENV:iu:TONGA_TEST_GOLDEN)";
	}
	if (goldFile != null) {
	    // check the $TONGA_TEST_OUT
	    if (tOutFile == null || tOutFile.trim().length() == 0) {
		// TODO still the golename is TESTNAME.out or TESTNAME.eout ???
		tOutFile = "(GET_ENV:iu:TESTDIR)/"+testItem.getTestName()+".out";
	    } else {
		tOutFile = "(GET_ENV:iu:TONGA_TEST_OUT)";
	    }

	    diffFile = "(GET_ENV:iu:TESTDIR)/"+testItem.getTestName()+".diff";
	    vec = new Vector();
	    vec.add(tOutFile);
	    vec.add(tOutFile+".tmp");
	    ExecStatment es1 =  new ExecStatment("cp",vec);
	    this.levelCmdTree.addNext(es1);
	    vec = new Vector();
	    vec.add(goldFile);
	    vec.add(tOutFile+".tmp");
	    ExecStatment es2 =  new ExecStatment("diff",vec);
	    this.levelCmdTree.addNext(es2);
	}
    }
    
    // true if levelCmdTree contains an assignment of the given variable
    private boolean hasAssignmentOf(String name) {
	// Null or empty names never match.
	if (name == null || name.length() == 0) {
	    return false;
	}


	// Follows only the tree's top-level chain via getNext, so only statements added before the
	// call are seen.
	LangComponent runPointer = this.levelCmdTree.head;
	while (runPointer != null) {
	    if (SetStatment.class.isInstance(runPointer))
		{
		    if ( (((SetStatment)runPointer).getSetVariable()).equals(name)) {
			return true;
		    }
		}	
	    runPointer = runPointer.getNext();
	}
	
	return false;
    }

    public Object  getLogDescription() {
	// Records JAVA_OPTS under "javaopt" before the base description is built.
	testDescription.addItem("javaopt", ArrayOps.arrToStr((Object[]) this.levelEnvTable.getEnv("JAVA_OPTS")));

	return super.getLogDescription();
	}
	
}
