/*
 * Builds and judges one regression-style test. The constructor runs postInitConfig, which parses
 * the test's description tags and turns each step (main, applet, shell, compile, build, clean,
 * copy) into set, export and exec statements on a command tree, placed between the suite's head
 * and bottom parts. As each exec statement is added, exitCodeMaping gets a flag saying whether
 * that exec's exit code is ignored, must succeed or must fail. prepareToRun then writes the .marg
 * and .aarg argument files that the wrapper commands read. runTest executes the trees and checks
 * the saved exit values against the flags, from the last exec back to the first.
 */
package tonga.ctl.lvl.tlc;

import java.io.File;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;

import tonga.ctl.lvl.ApplicationLevelControl;
import tonga.ctl.lvl.LevelControl;
import tonga.ctl.lvl.SuiteLevelControl;
import tonga.ctl.srv.ServiceProvider;
import tonga.ctl.srv.SrvProvControlUnit;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.FileOps;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.EnvParser;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.SetStatment;
import tonga.util.parser.ltree.CommandTreeStorage;
import tonga.util.parser.ltree.SuiteCommandTreeStorage;
import tonga.util.testlist.TestList;
import tonga.util.testlist.interfaces.TestListItem;

/**
 * Level control for a single test item; its command tree and exitCodeMaping must stay in step, one
 * flag per exec statement in tree order.
 */
public class JtregTestLevelControl extends DTongaTestLevelControl
{
    protected SrvProvControlUnit srvProvider = null;
    protected java.lang.Thread[] appThreadArray = null;
    protected ApplicationLevelControl [] applicationArray = null;
    /**
     * One Byte flag per exec statement, in the order the statements sit in levelCmdTree.
     * analyzeTestStatus pairs entry i with exit value i and throws IncompleteException if the
     * counts differ, so every ExecStatment added to the tree here is followed by exactly one add
     * to this vector.
     */
    protected java.util.Vector exitCodeMaping = new java.util.Vector();
    /**
     * Number of exec statements in the suite's bottom part; analyzeTestStatus subtracts it from
     * the last index to find the test's own last command.
     */
    protected int postTestSteps = 0;
    /**
     * Parsed description of the test source; its iterator yields the step strings that
     * constructTestCommands dispatches on, and its "name" entry can rename the test case.
     */
    protected JtregTestDescription jtregTestDesc;
    /**
     * AargMarg records queued while steps are built; prepareToRun writes their argument files once
     * the level environment is ready.
     */
    protected java.util.Vector aargmargs = new java.util.Vector();
    /**
     * Compile/execute mode. "executeonly" drops the compile, build, clean and copy execs and
     * points the class path at the reference run; "precompile" drops the run execs; any other
     * value keeps both.
     */
    protected java.lang.String  comporexecoverride = new java.lang.String();
    /**
     * Taken from run.reference.dir; together with oldtest_name it locates the classes of an
     * earlier run, used only in executeonly mode.
     */
    protected java.lang.String  oldinit_work_dir = null;
    protected java.lang.String  oldtest_name = null;
    private static final byte JTREG_UNKNOWN = 1;	// exit status is not checked
    private static final byte JTREG_POSITIVE = 2;	// step is expected to pass
    private static final byte JTREG_NEGATIVE = 4;	// step is expected to fail

    /**
     * Sets names and directories, then leaves all tree building to postInitConfig. The parent must
     * be a SuiteLevelControl, because its command tree is cast to SuiteCommandTreeStorage and
     * later spliced above and below the test's own commands.
     */
    public JtregTestLevelControl(TestListItem _testItem,
				 java.lang.String _testBaseDir,
                                 LevelControl parent,
				 SrvProvControlUnit sProv,
				 Output initOutput,
				 java.lang.String _comporexecoverride)
    throws java.lang.Exception
    {
	super(_testItem,_testBaseDir,parent,false);
	this.comporexecoverride = _comporexecoverride;
	this.levelName = (String)_testItem.getTestCaseName(true);
        // Provisional work dir from init.work.dir and the item's stored work dir; postInitConfig
        // replaces it once the real work dir has been created.
        this.levelWorkDirName = 
        		((String)this.levelEnvTable.getEnv("init.work.dir"))
                        +"/"+
                        _testItem.getTestWorkDir();
	this.oldinit_work_dir = (String)this.levelEnvTable.getEnv("run.reference.dir");
	this.oldtest_name = _testItem.getTestMapName();
	this.srvProvider = sProv;
	this.suiteCmdTree = 
        		(SuiteCommandTreeStorage)((SuiteLevelControl)parent).getCommandTree();
	// suiteCmdTree must already be set here, because addSuiteTree reads it while postInitConfig
	// builds the tree.
	this.postInitConfig(_testItem,initOutput,false, _testBaseDir);
    }
    /**
     * Builds everything for the test in a fixed order: description, work dir, optional .cfg
     * commands, case name, inherited setup, Tonga symbols and suite head, flags for the execs
     * present so far, the test's step commands and suite bottom, and finally a copy of the test
     * source into the work dir.
     */
    protected void postInitConfig(TestListItem currTest, Output initOutput, boolean reportFNFException, String baseDir)
    throws java.lang.Exception
    {
    	// The description is read from base/offset/relpath/name; for example, base B, offset o,
    	// relpath r and name Foo.java give B/o/r/Foo.java.
    	this.jtregTestDesc = 
                new JtregTestDescription(
                        	TestList.getBaseInfo(currTest.getTestBaseIndex())+"/"+
                        	currTest.getTestSuiteOffset()+"/"+currTest.getTestRelPath()+"/"+
                        	currTest.getTestName());
    	this.jtregTestDesc.parseConfig();
    	
    	// The returned work dir is used as a name under both init.work.dir and baseDir, and is
    	// stored on the item so later path expressions find it.
    	String testWd = FileOps.createWorkDir(
                TestList.getBaseInfo(currTest.getTestBaseIndex())+"/"+
                currTest.getTestSuiteOffset()+"/"+currTest.getTestRelPath()+"/"+
                currTest.getTestName(),(String)this.levelEnvTable.getEnv("init.work.dir"),
                (String)currTest.getTestCaseName(true), true);
    	
    	currTest.setTestWorkDir(testWd);
    	this.levelWorkDirName = baseDir+"/"+testWd;
    	String enc = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("TONGA_ENCODING"));
    	
        // The .cfg file shares the test name minus its last extension, so Foo.java looks for
        // Foo.cfg beside the source; a name without a dot is used whole.
        String cfgFileName = currTest.getTestName();
        int subPos = -1; 
        if ((subPos = cfgFileName.lastIndexOf('.')) != -1)
        	cfgFileName = cfgFileName.substring(0, subPos); 
    	File cfgFile = getCfgFile(cfgFileName,
                TestList.getBaseInfo(currTest.getTestBaseIndex())+"/"+
                currTest.getTestSuiteOffset()+"/"+currTest.getTestRelPath());

    	// A cfg file, when found, seeds levelCmdTree and is copied into the work dir; without one,
    	// an empty tree is created further down.
    	if(cfgFile != null){
    		EnvParser parser = new EnvParser(cfgFile, enc, true);
    		this.levelCmdTree = parser.parseIt(this.levelConfigFileType);
    		
    		FileOps.copy_writer(TestList.getBaseInfo(currTest.getTestBaseIndex())+"/"+
    				currTest.getTestSuiteOffset()+"/"+currTest.getTestRelPath()+"/"+cfgFileName+".cfg",
    				(String)this.levelEnvTable.getEnv("init.work.dir")+"/"+
    				testWd+"/"+cfgFileName+".cfg",
    				ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("TONGA_PREP_ENCODING")), true);
    	}
    	
        // Renaming applies only while the case name is still the file name. The description's name
        // entry wins; otherwise a known extension is cut, so Foo.sh becomes Foo and Foo.html
        // becomes Foo.
        if(((String)currTest.getTestCaseName(true)).equals(currTest.getTestName())){
            Object obj = this.jtregTestDesc.getDescription("name");
            if(obj == null){
                String fileName = currTest.getTestName();
                if(fileName.indexOf(".html") != -1)
                    fileName = fileName.substring(0, fileName.length()-5);
                else if(fileName.indexOf(".java") != -1)
                    fileName = fileName.substring(0, fileName.length()-5);
                else if(fileName.indexOf(".sh") != -1)
                    fileName = fileName.substring(0, fileName.length()-3);

                currTest.setTestCaseName(fileName);
            }else currTest.setTestCaseName((String)((Object[])obj)[0]);
        }

        // Inherited setup receives the full work dir path, baseDir/testWd.
        super.postInitConfig(reportFNFException,baseDir+"/"+testWd);
        // addSuiteTree is called twice: here for the head and in constructTestCommands for the bottom of the command tree
	if(this.levelCmdTree == null)
	    this.levelCmdTree = new CommandTreeStorage(5);
	// Order matters here. The symbols and the suite head go in first, so configureToSaveStatus
	// flags all of their execs as unchecked before the test's own steps append their flags after
	// them.
	this.addTongaSymbols();
	this.configureToSaveStatus();
	this.configureLevelExecStatment();

    	// The test source is copied last, into the same work dir as the cfg copy, using
    	// TONGA_PREP_ENCODING.
    	FileOps.copy_writer(TestList.getBaseInfo(currTest.getTestBaseIndex())+"/"+
                currTest.getTestSuiteOffset()+"/"+currTest.getTestRelPath()+"/"+
                currTest.getTestName(),
                (String)this.levelEnvTable.getEnv("init.work.dir")+"/"+
                testWd+"/"+currTest.getTestName(),
                ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("TONGA_PREP_ENCODING")), true);
    }

    /**
     * Returns the inherited thread unchanged after writing each queued .marg or .aarg file. Those
     * files are named on the wrapper command lines built earlier, so they must exist before
     * runTest executes the tree.
     */
    public java.lang.Thread prepareToRun(ServiceProvider sp)
        throws java.lang.Exception
    {
        java.lang.Thread th = super.prepareToRun(sp);

	for(int i=0; i < this.aargmargs.size(); i++)
	    ((AargMarg)this.aargmargs.elementAt(i)).generate(this.levelEnvTable);

	return th;
    }
    /**
     * Executes the item's own command storage, if any, before the level tree. The item is marked
     * PASS when analyzeTestStatus returns 0 and FAIL otherwise. Any exception, including the
     * IncompleteException raised on a flag/exit count mismatch, marks it INCOMPLETE; endExecMark
     * is taken in both outcomes.
     */
    public void runTest()
    {
	try{
	    this.beginExecMark = Logger.getUTCTime();
	    if(this.testItem.getTestCommandStorage() != null)
		((CommandTreeStorage)this.testItem.getTestCommandStorage()).executeTree(this.levelExecutor);
	    this.levelCmdTree.executeTree(this.levelExecutor);
		this.setTestStatus();
	    this.endExecMark = Logger.getUTCTime();
	    if(this.analyzeTestStatus() == 0)
		this.testItem.setTestStatus(TestListItem.TEST_PASS);
	    else
		this.testItem.setTestStatus(TestListItem.TEST_FAIL);
	}catch(java.lang.Exception e) {
            this.endExecMark = Logger.getUTCTime();
            Logger.reportException(e);
	    this.testItem.setTestStatus(TestListItem.TEST_INCOMPLETE);
	}
    }

    /**
     * Every test is built as positive; a step only becomes negative through its own /fail option.
     */
    protected void configureLevelExecStatment()
    throws java.lang.Exception
    {
        byte testType = JTREG_POSITIVE;
	this.constructTestCommands(this.jtregTestDesc,testType);
    }
    /**
     * Marks each exec statement already in levelCmdTree (cfg commands and suite head) as
     * unchecked, then calls the tree's configureToSaveStatus. It must run before
     * constructTestCommands, whose steps append their own flags after these.
     */
    protected void configureToSaveStatus()
    {
	int num = this.levelCmdTree.countExecStatments();
	for(int i=0; i < num; i++)
	    this.exitCodeMaping.add(new java.lang.Byte(JTREG_UNKNOWN));
	this.levelCmdTree.configureToSaveStatus();
    }

    /**
     * Attaches the suite head, then adds a block of SetStatments with addToTop. Their values are
     * GET_ENV expressions evaluated when the tree runs, not here. Only SetStatments are added, so
     * no exit-code flags are needed.
     */
    protected void addTongaSymbols() {
        this.addSuiteTree(true);
        CommandTreeStorage stor = new CommandTreeStorage(5);
        stor.addNext(new SetStatment("TEST_DEST_DIR",new java.lang.String [] {"(GET_ENV:ep:test.name)"}));
        stor.addNext(new SetStatment("TESTNAME",new java.lang.String [] {"(GET_ENV:ep:test.case.name)"}));
        stor.addNext(new SetStatment("testName",new java.lang.String [] {"(GET_ENV:ep:test.name)"}));
        stor.addNext(new SetStatment("TESTDIR",new java.lang.String [] {"(GET_ENV:ep:test.work.dir)"}));
        stor.addNext(new SetStatment("testWorkDir",new java.lang.String [] {"(GET_ENV:ip:test.work.dir)/"}));
        stor.addNext(new SetStatment("tlogOutFile",new java.lang.String [] {"(GET_ENV:ip:test.work.dir)/(GET_ENV:ip:test.name).tlog"}));
        stor.addNext(new SetStatment("testErrFile",new java.lang.String [] {"(GET_ENV:ip:test.work.dir)/(GET_ENV:ip:test.name).err"}));
        stor.addNext(new SetStatment("EXECUTE_CLASS",new java.lang.String [] {"(GET_ENV:ip:test.name)"}));
        this.levelCmdTree.addToTop(stor);
    }
    /**
     * Appends the CLASSPATH and platform path exports, then one group of commands per description
     * step, then the suite bottom. Each exec appended here or in the per-step builders gets its
     * flag in exitCodeMaping at the same time, keeping the two sequences aligned.
     */
    protected void constructTestCommands(JtregTestDescription jtd, byte testType)
    throws java.lang.Exception
    {
	java.util.Vector vec = null;
	ExecStatment es = null;

	// in execute-only mode the classes of the reference run are used
        if(this.comporexecoverride.equals("executeonly") && this.oldtest_name != null && this.oldinit_work_dir != null)
        	this.levelCmdTree.addNext(new SetStatment("CLASSPATH",
        		new java.lang.String[]{
        		oldinit_work_dir+"/"+oldtest_name+
        		"(GET_ENV:iu:PS)"+
        		"(GET_ENV:iu:CLASSPATH)"+
        		"(GET_ENV:iu:PS)"+
        		"(GET_ENV:ip:test.base.dir)"
        	}));
        else
        	this.levelCmdTree.addNext(new SetStatment("CLASSPATH",
        		new java.lang.String[]{
        		"(GET_ENV:iu:test.work.dir)"+
        		"(GET_ENV:iu:PS)"+
        		"(GET_ENV:iu:CLASSPATH)"+
        		"(GET_ENV:iu:PS)"+
        		"(GET_ENV:ip:test.base.dir)"
        	}));

	// The export is an exec statement, so it takes an UNKNOWN flag and its exit code is never
	// checked.
	vec = new java.util.Vector();
	vec.add("CLASSPATH");
	es = new ExecStatment("export",vec);
	this.levelCmdTree.addNext(es);
	this.exitCodeMaping.add(new java.lang.Byte(JTREG_UNKNOWN));

	//set other path besides classpath
	String arch = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("ARCH"));
	// Only wintel, hp-ux and mac_os_x add a library path variable, each built from PATH and
	// LD_LIBRARY_PATH; other ARCH values add nothing.
	if(arch.equals("wintel")){
	    this.levelCmdTree.addNext(new SetStatment("PATH",
		new java.lang.String[]{"(GET_ENV:iu:PATH)(GET_ENV:iu:PS)(GET_ENV:iu:LD_LIBRARY_PATH)"}));
	    vec = new java.util.Vector();
	    vec.add("PATH");
	    es = new ExecStatment("export",vec);
	    this.levelCmdTree.addNext(es);
	    this.exitCodeMaping.add(new java.lang.Byte(JTREG_UNKNOWN));
	}else if(arch.equals("hp-ux")){
	    this.levelCmdTree.addNext(new SetStatment("SHLIB_PATH",
		new java.lang.String[]{"(GET_ENV:iu:PATH)(GET_ENV:iu:PS)(GET_ENV:iu:LD_LIBRARY_PATH)"}));
	    vec = new java.util.Vector();
	    vec.add("SHLIB_PATH");
	    es = new ExecStatment("export",vec);
	    this.levelCmdTree.addNext(es);
	    this.exitCodeMaping.add(new java.lang.Byte(JTREG_UNKNOWN));
	}else if(arch.equals("mac_os_x")){
	    this.levelCmdTree.addNext(new SetStatment("DYLD_LIBRARY_PATH",
		new java.lang.String[]{"(GET_ENV:iu:PATH)(GET_ENV:iu:PS)(GET_ENV:iu:LD_LIBRARY_PATH)"}));
	    vec = new java.util.Vector();
	    vec.add("DYLD_LIBRARY_PATH");
	    es = new ExecStatment("export",vec);
	    this.levelCmdTree.addNext(es);
	    this.exitCodeMaping.add(new java.lang.Byte(JTREG_UNKNOWN));
	}
	String sourcePath =
		"(GET_ENV:iu:TESTBASE)/"+
		this.testItem.getTestSuiteOffset()+"/"+
		this.testItem.getTestSuite()+
		"/testsuite.html";
	String copyPath =
		"(GET_ENV:iu:TESTBASE)/"+
		this.testItem.getTestRelPath()+"/"+
		this.testItem.getTestSuiteOffset()+
		"/"+this.testItem.getTestName();

        // Steps are only read for items of type jtreg; other types get just the classpath exports
        // and the suite parts.
        if(this.testItem.getTestType().equals("jtreg"))
            {

        Iterator jtregsteps = jtd.iterator();
        int nsteps = 0;
        while(jtregsteps.hasNext()){
            String s = (String)jtregsteps.next();
            if(s == null) continue;
            s = s.trim();

            // Blank, ignore and library entries produce no commands.
            if(s.length() == 0 || s.indexOf("ignore") == 0 || s.indexOf("library") == 0)
                continue;

            // A leading run is stripped, so "run main Foo" and "main Foo" build the same commands.
            if(s.indexOf("run") == 0)
                    s = s.substring(3).trim();
            // Dispatch is by prefix, with the keyword's length cut off; for example, "compile/fail
            // A.java" passes "/fail A.java" to constructTestCommandsCompile. A string with no
            // known keyword is handed whole to constructTestCommandsMain.
            if(s.indexOf("main") == 0) {
                constructTestCommandsMain(s.substring(4).trim(),jtd);
                nsteps++;
            } else if(s.indexOf("applet") == 0) {
                constructTestCommandsApplet(s.substring(6).trim(),jtd);
                nsteps++;
            } else if(s.indexOf("shell") == 0) {
                constructTestCommandsShell(s.substring(5).trim(),jtd);
                nsteps++;
            } else if(s.indexOf("compile") == 0) {
                constructTestCommandsCompile(s.substring(7).trim(),jtd);
                nsteps++;
            } else if(s.indexOf("build") == 0) {
                constructTestCommandsBuild(s.substring(5).trim(),jtd);
                nsteps++;
            } else if(s.indexOf("clean") == 0) {
                constructTestCommandsClean(s.substring(5).trim(),jtd);
                nsteps++;
            } else if(s.indexOf("copy") == 0) {
                constructTestCommandsCopy(s.substring(4).trim(),jtd);
                nsteps++;
            } else {
                constructTestCommandsMain(s,jtd);
                nsteps++;
            }
        }

            // A test whose description yields no usable step still gets one main step with an
            // empty string, which runs the class named after the test file.
            if (nsteps == 0)
                constructTestCommandsMain("",jtd);
        }
        // The suite bottom is appended last so its execs sit after all step execs, which the
        // lastPos computation in analyzeTestStatus relies on.
        this.addSuiteTree(false);
    }
    
    /**
     * Builds an optional javac exec and a java exec that runs MainWrapper for one main step. The
     * wrapper is passed the path of a .marg file that the queued AargMarg writes in prepareToRun.
     */
    private void constructTestCommandsMain(java.lang.String s, JtregTestDescription jtd)
    {
    	java.lang.String jtRegString = s.trim();
	java.lang.String clsName;
	java.lang.String manualTest = "unset";
	boolean othervmTest = false;
	java.lang.String policyFile = "";
	java.lang.String secureClass = "";
	boolean myNegTest = false;
	java.util.Vector vec = null;
	java.util.Vector vecCompile = null;
	ExecStatment es = null;
	int timeoutNum = 0;

	// Up to six leading options are consumed, one per pass, each cutting its text from the front;
	// the first text that is not a known option ends the loop. For example, "/fail/othervm Foo a"
	// sets myNegTest, then othervmTest, and leaves " Foo a".
	for(int iter=0; iter < 6; iter++){
	    if(jtRegString.indexOf("/fail") == 0){
		myNegTest = true;
		jtRegString = jtRegString.substring(5);
	    }else if(jtRegString.indexOf("/manual") == 0){
		manualTest = "novalue";
		jtRegString = jtRegString.substring(7);
	    }else if(jtRegString.indexOf("/othervm") == 0){
		othervmTest = true;
		jtRegString = jtRegString.substring(8);
	    }else if(jtRegString.indexOf("/policy=") == 0){
		// A /policy= value runs to the next '/' or whitespace: "/policy=p.pol Foo" gives
		// policyFile p.pol and leaves " Foo".
		int i=8;
		for(; i < jtRegString.length(); i++){
		    if(jtRegString.charAt(i) == '/' || Character.isWhitespace(jtRegString.charAt(i)))
			break;
		}
		policyFile = jtRegString.substring(8,i);
		jtRegString = jtRegString.substring(i);
	    }else if(jtRegString.indexOf("/secure=") == 0){
		int i=8;
		for(; i < jtRegString.length(); i++){
		    if(jtRegString.charAt(i) == '/' || Character.isWhitespace(jtRegString.charAt(i)))
			break;
		}
		secureClass = jtRegString.substring(8,i);
		jtRegString = jtRegString.substring(i);
	    }else if(jtRegString.indexOf("/timeout=") == 0){ 
		// the timeout is parsed but not applied
		int i=9;
		for(; i < jtRegString.length(); i++){
		    if(jtRegString.charAt(i) == '/' || Character.isWhitespace(jtRegString.charAt(i)))
			break;
		}
		try{
		    // A value that is not a number is logged, and timeoutNum keeps its previous value.
		    timeoutNum = Integer.parseInt(jtRegString.substring(9,i));
		}catch(java.lang.NumberFormatException e) {
                    Logger.reportException(e);
                }
		jtRegString = jtRegString.substring(i);
	    }else break;
	}

	// JVM arguments, in order: test.src, test.classes, optional policy, security manager and
	// DATA_ROOT properties, JAVA_OPTS, the wrapper class, any leading '-' tokens of the step, the
	// .marg path, then the test arguments.
	vec = new java.util.Vector();
	vec.add("-Dtest.src="+
		"(GET_ENV:iu:TESTBASE)/"+
		this.testItem.getTestSuiteOffset()+"/"+
		this.testItem.getTestRelPath());
    	
    	// In executeonly mode with a known reference run, classes are read from that run's
    	// directory instead of this test's work dir.
    	if(this.comporexecoverride.equals("executeonly") && this.oldtest_name != null && this.oldinit_work_dir != null)
    		vec.add("-Dtest.classes="+oldinit_work_dir+"/"+oldtest_name);
    	else vec.add("-Dtest.classes=(GET_ENV:iu:test.work.dir)/");
	
    	if(policyFile.length() > 0)
	    vec.add("-Djava.security.policy="+
		"(GET_ENV:iu:TESTBASE)/"+
		this.testItem.getTestSuiteOffset()+"/"+
		this.testItem.getTestRelPath()+"/"+
		policyFile);
	if(secureClass.length() > 0)
	    vec.add("-Djava.security.manager="+secureClass);
	java.lang.String dataroot = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("DATA_ROOT"));
	// DATA_ROOT is passed only when the environment gives a non-empty value.
	if(dataroot != null && dataroot.length() > 0)
	    vec.add("-DDATA_ROOT="+dataroot);
	

	vec.add("(GET_ENV:eu:JAVA_OPTS)");

        java.util.StringTokenizer stok = new java.util.StringTokenizer(jtRegString);
	java.util.Vector opts = new java.util.Vector();
    	vec.add("com.sun.javatest.regtest.MainWrapper");

	// leading tokens starting with '-' are JVM options, the next one is the class name
	clsName = "";
    	// This tokenizer is also used later for the test arguments, so whatever follows the class
    	// name becomes an argument.
    	while(stok.hasMoreTokens()){
    		clsName = stok.nextToken();
    		if(clsName.charAt(0) != '-') break;
    		opts.add(clsName);
    	}
    	// With no class token, the class is the test file name minus its last extension; for
    	// example, Foo.java gives Foo.
    	if(clsName.length() == 0){
    		clsName = testItem.getTestName();
    		int idot = clsName.lastIndexOf(".");
    		if(idot != -1)
    			clsName = clsName.substring(0, idot);
    	}

    	for(int i=0; i < opts.size(); i++)
    		vec.add((java.lang.String)opts.get(i));

	vec.add(
	    "(GET_ENV:iu:test.work.dir)/"+clsName+".marg");

	// javac falls back to JAVA_HOME/bin/javac when JAVAC is unset or blank; java below follows the
	// same rule.
	java.lang.String javac = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("JAVAC"));
	if(javac == null || javac.trim().length() == 0){
	    java.lang.String javahome = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("JAVA_HOME"));
	    javac = javahome+"/bin/javac";
	}

        // Outside executeonly mode, clsName.java is compiled from the test's source dir into the
        // work dir. The compile must succeed, so it is flagged POSITIVE even for /fail steps.
        if(!this.comporexecoverride.equals("executeonly")){
        	vecCompile = new java.util.Vector();
		vecCompile.add("(GET_ENV:eu:JAVAC_OPTS)");
		vecCompile.add("-d");
    	
		vecCompile.add("(GET_ENV:iu:test.work.dir)");
		vecCompile.add(
		    "(GET_ENV:iu:TESTBASE)/"+
            		this.testItem.getTestSuiteOffset()+"/"+
            		this.testItem.getTestRelPath()+"/"+
            		clsName+".java");
		es = new ExecStatment(javac, vecCompile);
	
		this.levelCmdTree.addNext(es);
        	this.exitCodeMaping.add(new java.lang.Byte(JTREG_POSITIVE));	// save status
        }

        // Outside precompile mode, the remaining tokens go both onto the java command and, joined
        // by spaces, into margOpts; for example, "Foo a b" gives margOpts "a b".
        if(!this.comporexecoverride.equals("precompile")){
        	java.lang.String testOpts = "";
        	java.lang.String margOpts = null;

		if(stok.hasMoreTokens()){
        	    testOpts = stok.nextToken();
        	    vec.add(testOpts);
        	    margOpts = testOpts;
        	}else margOpts = "";
    	
		while(stok.hasMoreTokens()){
		    testOpts = stok.nextToken();
        	    vec.add(testOpts);
        	    margOpts = margOpts+" "+testOpts;
        	}
    	
        	// Queued now and written in prepareToRun to work.dir/clsName.marg, the path already
        	// placed on the command line.
        	aargmargs.add(new AargMarg(clsName, manualTest, null, margOpts));

		java.lang.String java1 = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("JAVA"));
		if(java1 == null || java1.trim().length() == 0){
		    java.lang.String javahome = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("JAVA_HOME"));
		    java1 = javahome+"/bin/java";
		}

		es = new ExecStatment(java1, vec);
	
		this.levelCmdTree.addNext(es);
        	// Only the run exec carries the /fail expectation.
        	if(!myNegTest)
        	    this.exitCodeMaping.add(new java.lang.Byte(JTREG_POSITIVE));	// save status
        	else this.exitCodeMaping.add(new java.lang.Byte(JTREG_NEGATIVE));	// save status
        }
    }
    /**
     * Builds the commands for an applet step. The step's HTML page is parsed here, and the
     * applet's code attribute names the class to compile. AppletWrapper is then run with a .aarg
     * file describing the page.
     */
    private void constructTestCommandsApplet(java.lang.String s, JtregTestDescription jtd)
    {
    	java.lang.String jtRegString = s.trim();
	java.lang.String clsName;
	java.lang.String manualTest = "unset";
	boolean othervmTest = false;
	java.lang.String policyFile = "";
	java.lang.String secureClass = "";
	boolean myNegTest = false;
	java.util.Vector vec = null;
	java.util.Vector vecCompile = null;
	ExecStatment es = null;
	int timeoutNum = 0;

	// Option parsing matches the main step, except that /manual=yesno and /manual=done are tested
	// before bare /manual, which would otherwise match them as a prefix and leave "=yesno" behind.
	for(int iter=0; iter < 6; iter++){
	    if(jtRegString.indexOf("/fail") == 0){
		myNegTest = true;
		jtRegString = jtRegString.substring(5);
	    }else if(jtRegString.indexOf("/manual=yesno") == 0){
		manualTest = "yesno";
		jtRegString = jtRegString.substring(13);
	    }else if(jtRegString.indexOf("/manual=done") == 0){
		manualTest = "done";
		jtRegString = jtRegString.substring(12);
	    }else if(jtRegString.indexOf("/manual") == 0){
		manualTest = "novalue";
		jtRegString = jtRegString.substring(7);
	    }else if(jtRegString.indexOf("/othervm") == 0){
		othervmTest = true;
		jtRegString = jtRegString.substring(8);
	    }else if(jtRegString.indexOf("/policy=") == 0){
		int i=8;
		for(; i < jtRegString.length(); i++){
		    if(jtRegString.charAt(i) == '/' || Character.isWhitespace(jtRegString.charAt(i)))
			break;
		}
		policyFile = jtRegString.substring(8,i);
		jtRegString = jtRegString.substring(i);
	    }else if(jtRegString.indexOf("/secure=") == 0){
		int i=8;
		for(; i < jtRegString.length(); i++){
		    if(jtRegString.charAt(i) == '/' || Character.isWhitespace(jtRegString.charAt(i)))
			break;
		}
		secureClass = jtRegString.substring(8,i);
		jtRegString = jtRegString.substring(i);
	    }else if(jtRegString.indexOf("/timeout=") == 0){ 
		// the timeout is parsed but not applied
		int i=9;
		for(; i < jtRegString.length(); i++){
		    if(jtRegString.charAt(i) == '/' || Character.isWhitespace(jtRegString.charAt(i)))
			break;
		}
		try{
		    timeoutNum = Integer.parseInt(jtRegString.substring(9,i));
		}catch(java.lang.NumberFormatException e) {
                    Logger.reportException(e);
                }
		jtRegString = jtRegString.substring(i);
	    }else break;
	}

	vec = new java.util.Vector();
	vec.add("-Dtest.src="+
		"(GET_ENV:iu:TESTBASE)/"+
		this.testItem.getTestSuiteOffset()+"/"+
		this.testItem.getTestRelPath());
	// Unlike the main step, executeonly mode always uses the reference run's directory here.
	if(!this.comporexecoverride.equals("executeonly"))
	    vec.add("-Dtest.classes=(GET_ENV:iu:test.work.dir)/");
	else vec.add("-Dtest.classes="+this.oldinit_work_dir+"/"+this.oldtest_name);
	if(policyFile.length() > 0)
	    vec.add("-Djava.security.policy="+
		"(GET_ENV:iu:TESTBASE)/"+
		this.testItem.getTestSuiteOffset()+"/"+
		this.testItem.getTestRelPath()+"/"+
		policyFile);
	if(secureClass.length() > 0)
	    vec.add("-Djava.security.manager="+secureClass);
	java.lang.String dataroot = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("DATA_ROOT"));
	if(dataroot != null && dataroot.length() > 0)
	    vec.add("-DDATA_ROOT="+dataroot);

        java.util.StringTokenizer stok = new java.util.StringTokenizer(jtRegString);
	java.lang.String htmlFileName = "";
	// Leading '-' tokens go onto the JVM command before JAVA_OPTS; the first other token is taken
	// as the HTML file name, relative to the test directory.
	while(stok.hasMoreTokens()){
	    htmlFileName = stok.nextToken();
	    if(htmlFileName.charAt(0) != '-')
		break;
	    vec.add(htmlFileName);
	}

    	vec.add("(GET_ENV:eu:JAVA_OPTS)");
	vec.add("com.sun.javatest.regtest.AppletWrapper");

	java.lang.String testPathName = 
		ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("TESTBASE"))+
		"/"+
		this.testItem.getTestSuiteOffset()+
		"/"+
		"/"+
		this.testItem.getTestRelPath();
	HTMLFileContents htmlFile = null;
	// Read or parse failures are logged and leave htmlFile null, which then stops command building
	// with an IllegalStateException.
	try{
	    htmlFile = new HTMLFileContents(htmlFileName,testPathName);
	}catch(java.text.ParseException e){
            Logger.reportException(e);
	}catch(java.io.FileNotFoundException e){
            Logger.reportException(e);
	}catch(java.io.IOException e){
            Logger.reportException(e);
	}
	if(htmlFile == null)
	    throw new java.lang.IllegalStateException("Cannot read applet HTML file: "+testPathName+"/"+htmlFileName);
	// The class comes from the required code attribute with a trailing .class removed:
	// code=Foo.class gives Foo, and Foo.java is compiled.
	clsName = (java.lang.String)htmlFile.getAppletAtts().get("code");
	if(clsName.endsWith(".class"))
	    clsName = clsName.substring(0,clsName.lastIndexOf(".class"));
        java.lang.String optsl = clsName+".java";

	vecCompile = new java.util.Vector();
	java.lang.String javac = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("JAVAC"));
	if(javac == null || javac.trim().length() == 0){
	    java.lang.String javahome = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("JAVA_HOME"));
	    javac = javahome+"/bin/javac";
	}

        // As in the main step, the compile is skipped in executeonly mode and always flagged
        // POSITIVE.
        if(!this.comporexecoverride.equals("executeonly")){
        	vecCompile.add("(GET_ENV:eu:JAVAC_OPTS)");
        	vecCompile.add("-d");
        	vecCompile.add("(GET_ENV:iu:test.work.dir)");
        	vecCompile.add(
        	    "(GET_ENV:iu:TESTBASE)/"+
            		this.testItem.getTestSuiteOffset()+"/"+
            		this.testItem.getTestRelPath()+"/"+
            		clsName+".java");
        	es = new ExecStatment(javac, vecCompile);
	
        	this.levelCmdTree.addNext(es);
        	this.exitCodeMaping.add(new java.lang.Byte(JTREG_POSITIVE));	// save status
        }
	
        if(!this.comporexecoverride.equals("precompile")){
        	// The page contents go to AargMarg with no option string, so generate writes a .aarg
        	// file rather than a .marg file.
        	aargmargs.add(new AargMarg(clsName, manualTest, htmlFile, null));
    	
        	vec.add("(GET_ENV:iu:test.work.dir)/"+clsName+".aarg");
    	
        	java.lang.String testOpts = "";
        	java.lang.String margOpts = null;
		// Tokens after the HTML file name follow the .aarg path as extra arguments; they are not
		// written into the argument file.
		while(stok.hasMoreTokens()){
		    testOpts = stok.nextToken();
		    vec.add(testOpts);
		}

		java.lang.String java1 = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("JAVA"));
		if(java1 == null || java1.trim().length() == 0){
		    java.lang.String javahome = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("JAVA_HOME"));
		    java1 = javahome+"/bin/java";
		}
	
		es = new ExecStatment(java1, vec);
	
		this.levelCmdTree.addNext(es);
        	if(!myNegTest)
        	    this.exitCodeMaping.add(new java.lang.Byte(JTREG_POSITIVE));	// save status
        	else this.exitCodeMaping.add(new java.lang.Byte(JTREG_NEGATIVE));	// save status
        }
    }
    /**
     * Exports TESTSRC, TESTCLASSES and TESTJAVA, then runs the step's script with a shell taken
     * from SHELL, else KSH, else a platform default.
     */
    private void constructTestCommandsShell(java.lang.String s, JtregTestDescription jtd)
    {
    	java.lang.String jtRegString = s.trim();
	java.lang.String manualTest = "unset";
	java.util.Vector vec = null;
	boolean myNegTest = false;
	java.lang.String command = null;
	ExecStatment es = null;
        java.util.StringTokenizer stok = null;
	java.lang.String commandScript = null;
	java.lang.String osType = (java.lang.String)this.levelEnvTable.getEnv("os.arch");
	int timeoutNum = 0;

	for(int iter=0; iter < 6; iter++){
	    if(jtRegString.indexOf("/fail") == 0){
		myNegTest = true;
		jtRegString = jtRegString.substring(5);
	    }else if(jtRegString.indexOf("/manual") == 0){
		manualTest = "novalue";
		jtRegString = jtRegString.substring(7);
	    }else if(jtRegString.indexOf("/timeout=") == 0){ 
		// the timeout is parsed but not applied
		int i=9;
		for(; i < jtRegString.length(); i++){
		    if(jtRegString.charAt(i) == '/' || Character.isWhitespace(jtRegString.charAt(i)))
			break;
		}
		try{
		    timeoutNum = Integer.parseInt(jtRegString.substring(9,i));
		}catch(java.lang.NumberFormatException e) {
                    Logger.reportException(e);
                }
		jtRegString = jtRegString.substring(i);
	    }else break;
	}

	// Whitespace left after option parsing is skipped before the script name is read.
	int ib=0;
	for(ib=0; ib < jtRegString.length() && Character.isWhitespace(jtRegString.charAt(ib)); ib++);
	command = jtRegString.substring(ib);

	// SHELL wins, then KSH; with neither, os.arch "win" selects sh.exe and anything else /bin/ksh.
	java.lang.String kshString = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("SHELL")).trim();
	if(kshString == null || kshString.length() == 0)
	    kshString = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("KSH")).trim();
	if(kshString == null || kshString.length() == 0){
	    if(osType.equals("win"))
		kshString = "sh.exe";
	    else
		kshString = "/bin/ksh";
	}

	java.lang.String tmp = (java.lang.String)this.levelEnvTable.getEnv("test.work.dir");
	vec = new java.util.Vector();
	// The three exports are added even in precompile mode, and each export exec takes an UNKNOWN
	// flag.
	vec.add(
		"(GET_ENV:iu:TESTBASE)/"+
		this.testItem.getTestSuiteOffset()+"/"+
		this.testItem.getTestRelPath());
	this.levelCmdTree.addNext(new SetStatment("TESTSRC",vec));
	vec = new java.util.Vector();
	vec.add("TESTSRC");
	this.levelCmdTree.addNext(new ExecStatment("export",vec));
	this.exitCodeMaping.add(new java.lang.Byte(JTREG_UNKNOWN));
	vec = new java.util.Vector();
	vec.add(
		"(GET_ENV:iu:test.work.dir)/");
	this.levelCmdTree.addNext(new SetStatment("TESTCLASSES",vec));
	vec = new java.util.Vector();
	vec.add("TESTCLASSES");
	this.levelCmdTree.addNext(new ExecStatment("export",vec));
	this.exitCodeMaping.add(new java.lang.Byte(JTREG_UNKNOWN));
	vec = new java.util.Vector();
	vec.add(ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("JAVA_HOME")));
	this.levelCmdTree.addNext(new SetStatment("TESTJAVA",vec));
	vec = new java.util.Vector();
	vec.add("TESTJAVA");
	this.levelCmdTree.addNext(new ExecStatment("export",vec));
	this.exitCodeMaping.add(new java.lang.Byte(JTREG_UNKNOWN));

	vec = new java.util.Vector();
        stok = new java.util.StringTokenizer(command);

	// The first token is the script, resolved against the test's source directory; later tokens
	// are passed to it unchanged.
	commandScript = null;
	if(stok.hasMoreTokens())
	    commandScript = stok.nextToken();

	vec.add("(GET_ENV:iu:TESTBASE)/"+
		this.testItem.getTestSuiteOffset()+"/"+
		this.testItem.getTestRelPath()+"/"+
		commandScript);

	while(stok.hasMoreTokens())
	    vec.add(stok.nextToken());

        if(!this.comporexecoverride.equals("precompile")){
        	es = new ExecStatment(kshString,vec);
	
        	this.levelCmdTree.addNext(es);
        	if(!myNegTest)
        	    this.exitCodeMaping.add(new java.lang.Byte(JTREG_POSITIVE));	// save status
        	else this.exitCodeMaping.add(new java.lang.Byte(JTREG_NEGATIVE));	// save status
        }
    }
    /**
     * Turns a compile step into one javac exec that writes into the work dir. The exec is skipped
     * in executeonly mode and flagged NEGATIVE for /fail, POSITIVE otherwise.
     */
    private void constructTestCommandsCompile(java.lang.String s, JtregTestDescription jtd)
    {
    	java.lang.String jtRegString = s.trim();
	boolean myNegTest = false;
	ExecStatment es = null;
	int timeoutNum = 0;
        java.lang.String optsl = 
		ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("TESTBASE"))+"/"+
        	this.testItem.getTestSuiteOffset()+"/"+
        	this.testItem.getTestRelPath();
	java.lang.String javac = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("JAVAC"));
	if(javac == null || javac.trim().length() == 0){
	    java.lang.String javahome = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("JAVA_HOME"));
	    javac = javahome+"/bin/javac";
	}
	java.lang.String osType = (java.lang.String)this.levelEnvTable.getEnv("os.arch");

	// /ref= is consumed and its value ignored; each /fail cut is trimmed so that options following
	// it are still seen.
	for(int iter=0; iter < 6; iter++){
	    if(jtRegString.indexOf("/fail") == 0){
		myNegTest = true;
		jtRegString = jtRegString.substring(5).trim();
	    }else if(jtRegString.indexOf("/ref=") == 0){
		int i=5;
		for(; i < jtRegString.length(); i++){
		    if(jtRegString.charAt(i) == '/' || Character.isWhitespace(jtRegString.charAt(i)))
			break;
		}
		jtRegString = jtRegString.substring(i);
	    }else if(jtRegString.indexOf("/timeout=") == 0){ 
		// the timeout is parsed but not applied
		int i=9;
		for(; i < jtRegString.length(); i++){
		    if(jtRegString.charAt(i) == '/' || Character.isWhitespace(jtRegString.charAt(i)))
			break;
		}
		try{
		    timeoutNum = Integer.parseInt(jtRegString.substring(9,i));
		}catch(java.lang.NumberFormatException e) {
                    Logger.reportException(e);
                }
		jtRegString = jtRegString.substring(i);
	    }else break;
	}

        java.util.StringTokenizer stok = new java.util.StringTokenizer(jtRegString);

	java.util.Vector vec = new java.util.Vector();
	vec.add("(GET_ENV:eu:JAVAC_OPTS)");
	vec.add("-d");
	vec.add("(GET_ENV:iu:test.work.dir)");

	java.lang.String lastToken = "";
	java.lang.String token;
	java.lang.String localClasspath = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("CLASSPATH"));
	// Tokens are classified using lastToken as a one-step lookbehind. For example, "-encoding
	// UTF-8 -d out A.java" yields -encoding, UTF-8 and (TESTBASE)/(test.testlist.prefix)/A.java,
	// while both -d and out are dropped.
	while(stok.hasMoreTokens()){
	    token = stok.nextToken();
	    if(token.equals("-d")){
		// the output directory is always the test work dir; drop the option and its value
	    }else if(token.charAt(0) == '-'){
		vec.add(token);	
	    }else if(lastToken.equals("-target") || lastToken.equals("-source") ||
			lastToken.equals("-encoding")){
		vec.add(token);
	    }else if(lastToken.equals("-classpath")){
		if(localClasspath != null && localClasspath.length() > 0){
		    if(osType.equals("win"))
			localClasspath = localClasspath+"\\;"+token;
		    else
			localClasspath = localClasspath+":"+token;
		}else localClasspath = token;
		vec.add(localClasspath);
	    }else if(lastToken.equals("-d")){
	    }else
		vec.add(
		    "(GET_ENV:iu:TESTBASE)/"+
            	    "(GET_ENV:iu:test.testlist.prefix)/"+token);
	    lastToken = token;
	}

        if(!this.comporexecoverride.equals("executeonly")){
        	es = new ExecStatment(javac, vec);
	
        	this.levelCmdTree.addNext(es);
        	if(myNegTest)
        	    this.exitCodeMaping.add(new java.lang.Byte(JTREG_NEGATIVE));	// save status
        	else this.exitCodeMaping.add(new java.lang.Byte(JTREG_POSITIVE));	// save status
        }
    }
    /**
     * Compiles each named class plus the test's own class in one javac exec. For example, test
     * Foo.java with "build A B" compiles A.java, B.java and Foo.java; listing Foo explicitly
     * avoids adding it twice.
     */
    private void constructTestCommandsBuild(java.lang.String s, JtregTestDescription jtd)
    {
    	java.lang.String jtRegString = s.trim();
	ExecStatment es = null;
        java.lang.String optsl = 
	    	ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("TESTBASE"))+"/"+
            	this.testItem.getTestSuiteOffset()+"/"+
            	this.testItem.getTestRelPath();
	java.lang.String javac = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("JAVAC"));
	if(javac == null || javac.trim().length() == 0){
	    java.lang.String javahome = ArrayOps.arrToStr((Object[])this.levelEnvTable.getEnv("JAVA_HOME"));
	    javac = javahome+"/bin/javac";
	}

        java.util.StringTokenizer stok = new java.util.StringTokenizer(jtRegString);

	java.util.Vector vec = new java.util.Vector();
	vec.add("(GET_ENV:eu:JAVAC_OPTS)");
	vec.add("-d");
	vec.add("(GET_ENV:iu:test.work.dir)");

	int idot = this.testItem.getTestName().lastIndexOf(".");
	java.lang.String tname = null;
	if(idot != -1)
	    tname = this.testItem.getTestName().substring(0,idot);
	else
	    tname = this.testItem.getTestName();
	boolean foundTestJava = false;
	java.lang.String token;
	while(stok.hasMoreTokens()){
	    token = stok.nextToken();
	    vec.add(
		"(GET_ENV:iu:TESTBASE)/"+
            	"(GET_ENV:iu:test.testlist.prefix)/"+token+".java");
	    if(tname.equals(token))
		foundTestJava = true;
	}
	if(!foundTestJava){
	    vec.add(
		"(GET_ENV:iu:TESTBASE)/"+
            	"(GET_ENV:iu:test.testlist.prefix)/"+tname+".java");
	}

        // Skipped in executeonly mode; otherwise flagged POSITIVE.
        if(!this.comporexecoverride.equals("executeonly")){
        	es = new ExecStatment(javac, vec);
	
        	this.levelCmdTree.addNext(es);
        	this.exitCodeMaping.add(new java.lang.Byte(JTREG_POSITIVE));	// save status
        }
    }
    /**
     * Removes the class files of the named classes from the work dir with rm -f, so a missing file
     * does not cause a failing exit; "clean A B" removes A.class and B.class. Skipped in
     * executeonly mode.
     */
    private void constructTestCommandsClean(java.lang.String s, JtregTestDescription jtd)
    {
    	java.lang.String jtRegString = s.trim();
	java.util.Vector vec = null;
	ExecStatment es = null;
        java.util.StringTokenizer stok = new java.util.StringTokenizer(jtRegString);

	vec = new java.util.Vector();
	vec.add("-f");

	java.lang.String token;
	while(stok.hasMoreTokens()){
	    token = stok.nextToken();
	    vec.add("(GET_ENV:iu:test.work.dir)/"+
		    token+".class");
	}

        if(!this.comporexecoverride.equals("executeonly")){
        	es = new ExecStatment("rm", vec);
	
        	this.levelCmdTree.addNext(es);
        	this.exitCodeMaping.add(new java.lang.Byte(JTREG_POSITIVE));	// save status
        }
    }
    /**
     * Recursively copies each named path, relative to TESTBASE and test.testlist.prefix, into the
     * work dir, which is passed last. os.arch "win" uses cp from the path; other values use
     * /bin/cp.
     */
    private void constructTestCommandsCopy(java.lang.String s, JtregTestDescription jtd)
    {
    	java.lang.String jtRegString = s.trim();
	java.lang.String osType = (java.lang.String)this.levelEnvTable.getEnv("os.arch");
	java.lang.String cpCommand = osType.equals("win") ? "cp" : "/bin/cp";
	ExecStatment es = null;

	java.util.Vector vec = new java.util.Vector();
	vec.add("-r");

        java.util.StringTokenizer stok = new java.util.StringTokenizer(jtRegString);
	java.lang.String token;
	while(stok.hasMoreTokens()){
	    token = stok.nextToken();
	    vec.add(
		"(GET_ENV:iu:TESTBASE)/"+
            	"(GET_ENV:iu:test.testlist.prefix)/"+token);
	}

	vec.add("(GET_ENV:iu:test.work.dir)");

        if(!this.comporexecoverride.equals("executeonly")){
        	es = new ExecStatment(cpCommand, vec);
	
        	this.levelCmdTree.addNext(es);
        	this.exitCodeMaping.add(new java.lang.Byte(JTREG_POSITIVE));	// save status
        }
    }       

    
    /**
     * Splices a part of the suite's command tree into levelCmdTree: the head part when toTop is
     * true, the bottom part otherwise. Nothing happens without a suite tree, or when the chosen
     * part has no last component.
     */
    private void addSuiteTree(boolean toTop) {
        if(this.suiteCmdTree == null)
            return;
        CommandTreeStorage suiteCTS = null;
        
        suiteCTS = this.suiteCmdTree.getTreePart(toTop ? 22L : 23L);
        LangComponent comp = suiteCTS.head;
        
        if(suiteCTS.last == null) return;
        // Only the bottom part adds flags here; the head part's execs are already in the tree when
        // configureToSaveStatus counts them.
        if(!toTop){
            // The post_test part's execs are never checked, and the last step stays the test's own.
            this.postTestSteps = suiteCTS.countExecStatments();
            for(int i = 0; i < this.postTestSteps; i++) this.exitCodeMaping.add(new java.lang.Byte(JTREG_UNKNOWN));
        }
        for(; comp != null; comp = comp.next);
        
        // If the tree does not exist yet, the suite part becomes the tree itself.
        if(this.levelCmdTree == null) this.levelCmdTree = suiteCTS;
        else if(toTop) this.levelCmdTree.addToTop(suiteCTS);
        else this.levelCmdTree.addToBottom(suiteCTS);
    }
    /**
     * Walks flags and exit values together from the last exec to the first, skipping UNKNOWN
     * entries. It returns 1 at the first checked exec that checkComponentStat rejects, and 0
     * otherwise.
     */
    protected int analyzeTestStatus()
    throws IncompleteException
    {
	Object [] exitSet = this.levelCmdTree.getExitValSet();
	Object [] mapingObj = this.exitCodeMaping.toArray();

        Logger.debugMessage("exitCodeMaping: ");
        ArrayOps.printArr(mapingObj);
        Logger.debugMessage("exitSet: ");
	ArrayOps.printArr(exitSet);

	// A count mismatch means the tree ran a different number of execs than were flagged, so
	// results cannot be attributed; runTest then reports the test incomplete.
	if(mapingObj.length != exitSet.length){
	    throw new IncompleteException(this.testItem.toString()+" exitCodeMaping: "+
		mapingObj.length+"; exitCodes: "+exitSet.length);
	}

	// lastPos is the final exec before the suite bottom. With 7 flags and postTestSteps 2, lastPos
	// is 4, so only a /fail command at index 4 is judged as an expected failure.
	int mPos = mapingObj.length-1;

	while(-1 < mPos){
	    byte execType = ((java.lang.Byte)mapingObj[mPos]).byteValue();
            if((execType & JTREG_UNKNOWN) != 0){
                mPos--;
		continue;
	    }

	    if(checkComponentStat(
		((java.lang.Integer)exitSet[mPos]).intValue(),
		execType,
		mPos, mapingObj.length-1-this.postTestSteps) != 0)
		return 1;

            mPos--;
        }
   
        return 0;
    }
   
    // an expected failure is only honoured for the last command; 95 and 0 count as success otherwise
    private int checkComponentStat(
	int status, byte execType, int pos, int lastPos)
    {
	// Worked cases: NEGATIVE at lastPos with status 1 or 97 gives 0, with 0 gives 1, and with 3
	// gives 3. NEGATIVE elsewhere, or POSITIVE, with status 0 or 95 gives 0; any other status is
	// returned as is.
	int res = 0;

	if((execType & JTREG_NEGATIVE) != 0){
	    if(pos == lastPos){
		if(status == 1 || status == 97){
		    res = 0;
		}else if(status == 0){
		    res = 1;
		}else res = status;
	    }else res = status == 95  || status == 0? 0 : status;
	}else res = status != 95 && status != 0? status : 0;

	return res;
    }

    /**
     * Writes each key and value, each followed by the same separator character; an empty
     * dictionary gives the empty string. Order follows the dictionary's key enumeration.
     */
    private static java.lang.String dictionaryToString(java.util.Dictionary d) {
    	java.lang.String retVal = "";
    	for(java.util.Enumeration e = d.keys(); e.hasMoreElements();){
    		java.lang.String key = (java.lang.String)e.nextElement();
    		retVal += key + "\034" + d.get(key) + "\034";
    	}
    	return retVal;
    }
    
    /**
     * Holds the parts of an applet HTML page the wrapper needs: the body text, the applet tag's
     * attributes and its param name/value pairs.
     */
    private class HTMLFileContents
    {
    	java.lang.String body;

    	HTMLFileContents() {}

    	/**
    	 * Reads testPathName/fileName whole, then narrows in stages: the body (or the whole file
    	 * if there is no body tag), the applet tag within it, its attributes, and the param tags
    	 * between applet and /applet. Tags are searched in a lowercased copy, so tag names match
    	 * in any case, while text is taken from the original.
    	 */
    	HTMLFileContents(java.lang.String fileName, java.lang.String testPathName)
    		throws java.io.FileNotFoundException, java.io.IOException, java.text.ParseException
    	{
    		java.lang.String contents = null;
    		java.lang.String lower;
    		int[] bodyPos;
    		java.lang.String lowerBody;
    		int[] endBodyPos;
    		java.lang.String appletBody;
    		java.lang.String lowerAppletBody;
    		int[] paramPos = null;
    		Dictionary d;
    		java.lang.String name;
    		java.lang.String value;

    		String[] requiredAtts = new java.lang.String[] { "code", "width", "height" };

    		fileName = testPathName+"/"+fileName;
    		java.io.BufferedReader in = null;
    		try {
    			in = new java.io.BufferedReader(new java.io.FileReader(fileName));
    			java.lang.String line;
    			if((line = in.readLine()) != null){
    				contents = line+"\n";
    				while((line = in.readLine()) != null)
    					contents = contents + line + "\n";
    			}
    			in.close();
    		}catch(java.io.FileNotFoundException e){
    			throw e;
    		}catch(java.io.IOException e){
    			throw e;
    		}
    		lower = contents.toLowerCase();
    		
    		if((bodyPos = getTagPositions(contents,lower,"body",0)) == null){
    			body = contents;
    			lowerBody = lower;
    		}else{
    			// The /body search starts at bodyPos[3]-1, the '>' of the body tag, so the closing
    			// tag must follow the opening one.
    			if((endBodyPos = getTagPositions(contents,lower,"/body",bodyPos[3]-1)) == null)
    				throw new java.text.ParseException("Missing /body tag: "+fileName,0);
    			// The body text runs from after the body tag's '>' up to the '<' of /body.
    			body = contents.substring(bodyPos[3],endBodyPos[0]);
    			lowerBody = lower.substring(bodyPos[3],endBodyPos[0]);
    		}

    		if((bodyPos = getTagPositions(body,lowerBody,"applet",0)) == null)
    			throw new java.text.ParseException("Malformed applet tag:  "+fileName,0);
    		
    		if((endBodyPos = getTagPositions(body,lowerBody,"/applet",bodyPos[3]-1)) == null)
    			throw new java.text.ParseException("Missing /applet tag: "+fileName,0);
    		
    		// The attributes are the text between "<applet" and '>'; "<applet code=A.class>" gives
    		// " code=A.class".
    		appletAtts = attsToDictionary(body.substring(bodyPos[1],bodyPos[2]));

    		// code, width and height must all be present, and an archive attribute is rejected.
    		for(int i=0; i < requiredAtts.length; i++) {
    			if(appletAtts.get(requiredAtts[i]) == null)
    				throw new java.text.ParseException(fileName+" :Missing applet attributes: " +
    						requiredAtts[i],0);
    		}

    		if(appletAtts.get("archive") != null)
    			throw new java.text.ParseException("Applet attribute archive not supported: "+
    					fileName, 0);

    		appletBody = body.substring(bodyPos[3],endBodyPos[0]);
    		lowerAppletBody = appletBody.toLowerCase();
	
    		// Each pass resumes at the end of the previous param tag (paramPos[3]), so every param
    		// tag inside the applet is read once; a param lacking name or value stops parsing.
    		while((paramPos = getTagPositions(appletBody, lowerAppletBody, "param", paramPos == null ? 0 : paramPos[3])) != null) {
    			d = attsToDictionary(appletBody.substring(paramPos[1],paramPos[2]));
    			name = (java.lang.String)d.get("name");
    			value =  (java.lang.String)d.get("value");
    			if(name == null || value == null)
    				throw new java.text.ParseException("Applet missing required param",0);
    			appletParams.put(name,value);
    		}
    	}

    	java.lang.String getBody() {
    		return body;
    	}

    	Dictionary getAppletParams() {
    		return appletParams;
    	}

    	Dictionary getAppletAtts() {
    		return appletAtts;
    	}

    	/**
    	 * Finds the first name=value pair in atts and returns {nameStart, nameEnd, valStart,
    	 * valEnd}. The value ends at the first whitespace outside double quotes, and a backslash
    	 * skips the character after it. " code=A.class width=10" gives {1, 5, 6, 13}. Running off
    	 * the end, a missing '=', or an empty name or value returns null.
    	 */
    	private int[] getAttPositions(java.lang.String atts) {
    		int nameStart;
    		int nameEnd;
    		int valStart;
    		int valEnd;
    		int theEnd;
    		boolean inString;
    		char c;
    		int[] result;

    		try {
    			for(nameStart=0; Character.isWhitespace(atts.charAt(nameStart));nameStart++);
    			nameEnd = nameStart;
    			for(; ; nameEnd++){
    				c = atts.charAt(nameEnd);
    				if(Character.isWhitespace(c) || c == '=') 
    					break;
    			}
    			for(valStart = nameEnd; Character.isWhitespace(atts.charAt(valStart)); valStart++);
    			if(atts.charAt(valStart) != '=')
    				return null;
    			valStart++;
    			for(; Character.isWhitespace(atts.charAt(valStart)); valStart++);
    			theEnd = atts.length();
    			valEnd = valStart;
    			inString = false;
    			for(;valEnd < theEnd; valEnd++){
    				c = atts.charAt(valEnd);
    				if(!inString && Character.isWhitespace(c))
    					break;
    				if(c == '"')
    					inString = ! inString;
    				if(c == '\\' && valEnd < theEnd - 1)
    					valEnd++;
    			}
    			if(nameEnd > nameStart && valEnd > valStart) {
    				result = new int[] { nameStart, nameEnd, valStart, valEnd };
    				return result;
    			}else return null;
    		}catch(StringIndexOutOfBoundsException e){
    			return null;
    		}
    	}

    	/**
    	 * Returns four indices: the '<', the position just after "<"+tagName, the next '>', and
    	 * one past it. For "<applet code=A.class>" and tag applet this is {0, 7, 20, 21}. Returns
    	 * null when the tag or its '>' is absent.
    	 */
    	private int[] getTagPositions(java.lang.String contents, java.lang.String lower,
    			java.lang.String tagName, int offset) {
    		int tagStart;
    		int tagEnd;	    

    		if((tagStart = lower.indexOf("<"+tagName,offset)) == -1)
    			return null;
    		
    		if((tagEnd = lower.indexOf(">",tagStart)) == -1)
    			return null;
    		
    		int[] result = new int[] {tagStart, tagStart + tagName.length() + 1, tagEnd, tagEnd + 1 };
    		return result;
    	}

    	/**
    	 * Repeatedly takes the first pair, then continues after its value, so " code=A.class
    	 * width=10" yields code and width. Names are lowercased, a value wrapped in double quotes
    	 * loses them, and parsing stops at the first text that is not a name=value pair.
    	 */
    	private Dictionary attsToDictionary(java.lang.String atts) {
    		Dictionary result = new Hashtable(3);
    		int[] positions;
    		java.lang.String value;
	
    		for(;(positions = getAttPositions(atts)) != null; atts = atts.substring(positions[3])){
    			value = atts.substring(positions[2],positions[3]);
    			if(value.indexOf("\"") == 0 && value.lastIndexOf("\"") == value.length()-1)
    				value = value.substring(1,value.length()-1);
    			result.put(atts.substring(positions[0],positions[1]).toLowerCase(),value);
    		}
    		return result;
    	}
    
    	/**
    	 * Filled by the constructor; a repeated param name keeps the last value.
    	 */
    	Dictionary appletParams = new Hashtable(1);
    	Dictionary appletAtts;
    }
    /**
     * One pending argument file per main or applet step. A null manual mode or option string is
     * stored as an empty string, so generate never writes null for them.
     */
    private class AargMarg {
    	java.lang.String clsName;
    	java.lang.String manualTest;
    	HTMLFileContents htmlFile;
    	java.lang.String margOpts;

    	AargMarg(java.lang.String clsNameArg, java.lang.String manualTestArg, 
		HTMLFileContents htmlFileArg, 
		java.lang.String opts) {
    		this.clsName = clsNameArg;
    		if(manualTestArg != null) 
		    this.manualTest = manualTestArg;
    		else
		    this.manualTest = "";

    		this.htmlFile = htmlFileArg;

    		if(opts != null)
		    this.margOpts = opts;
    		else 
		    this.margOpts = "";
    	}

    	/**
    	 * Writes either clsName.aarg, when a page is held, or clsName.marg into test.work.dir as
    	 * read at call time. These are the same names the step builders put on the wrapper command
    	 * lines. Each field is followed by a NUL character, and write failures are logged rather
    	 * than thrown.
    	 */
    	void generate(EnvTable myLevelEnvTable) {
    		java.lang.String appArgFileName = null;
    		java.lang.String testClasses = (java.lang.String)myLevelEnvTable.getEnv("test.work.dir");
    		java.io.FileWriter fw = null;
    		
    		// .aarg fields, in order: class, test source dir, class dir, CLASSPATH, manual mode,
    		// page body, params, attributes.
    		if(htmlFile != null) {
			appArgFileName = testClasses+"/"+clsName+".aarg";

    			try{
    			    fw = new java.io.FileWriter(appArgFileName);

    			    fw.write(clsName+"\0");
			    java.lang.String testPathName = 
		ArrayOps.arrToStr((Object[])myLevelEnvTable.getEnv("TESTBASE"))+
		"/"+
		testItem.getTestSuiteOffset()+
		"/"+
		testItem.getTestRelPath();
    			    fw.write(testPathName+"\0");
    			    fw.write(testClasses+"\0");
    			    java.lang.String cp = 
    			    	ArrayOps.arrToStr((Object [])myLevelEnvTable.getEnv("CLASSPATH"))+
    		    		"\0";
    			    fw.write(cp);
    			    fw.write(manualTest+"\0");
    			    java.lang.String body = htmlFile.getBody()+"\0";
    			    fw.write(body);
    			    java.lang.String aParams = dictionaryToString(htmlFile.getAppletParams())+"\0";
    			    fw.write(aParams);
    			    java.lang.String aAtts = dictionaryToString(htmlFile.getAppletAtts())+"\0";
    			    fw.write(aAtts);
			    fw.flush();
    			    fw.close();
		    }catch(java.io.IOException e){
			Logger.reportException(e);
		    }
		}else{
			// .marg holds the class name and the space-joined test arguments, such as Foo and "a
			// b".
			appArgFileName = testClasses+"/"+clsName+".marg";
		    	try {
			    fw = new java.io.FileWriter(appArgFileName);
			    fw.write(clsName+"\0");
			    fw.write(margOpts+"\0");
			    fw.flush();
			    fw.close();
		    	}catch(java.io.IOException e){
			    Logger.reportException(e);
		        }
		}
	}
    }
}
