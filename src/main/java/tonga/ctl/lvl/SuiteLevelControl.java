/*
 * Runs one test suite on its own thread. The constructor loads an optional name table and prepares
 * the suite work directory. When a config file exists, it parses that file into a suite command
 * tree and copies it into the work directory. run executes the tree's pre-run part (flag 21),
 * parks in ThreadsSync.startWaiting, then executes the post-run part (flag 24) and releases the
 * channel, output and environment. A scheduler thread calls noMoreTestInSuiteNotify, which calls
 * ThreadsSync.threadWaitInterrupt on this suite and then enters the finalReleasDone monitor before
 * reading TEST_STATUS.
 */
package tonga.ctl.lvl;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tonga.ctl.srv.ServiceProvider;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.FileOps;
import tonga.util.nametable.ObjectNameTable;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.EnvParser;
import tonga.util.parser.ltree.SuiteCommandTreeStorage;
import tonga.util.tsync.ThreadsSync;

public class SuiteLevelControl extends LevelControl{

    public static final byte SUITE_PASS = 0;
    public static final byte SUITE_FAIL = 1;

    /**
     * Set when the pre-run part leaves a nonzero "?" status. run then skips both the wait and the
     * post-run part, and initFailed reports this flag.
     */
    private boolean suiteInitFailure = false;
    private boolean emptySuite = false;
    private String suiteInitDir = null;
    private String suiteWorkDir = null;
    /**
     * Changed only through increaseActiveTestNum and decreaseActiveTestNum; hasNoActiveTests
     * compares it with zero.
     */
    private int activeTestNumber = 0;


    /**
     * run holds this object's monitor for the whole suite execution and replaces it with true in
     * its finally block. noMoreTestInSuiteNotify enters it to wait for that execution.
     */
    private Boolean finalReleasDone = new Boolean(false);
    public Boolean suitePreExecDone = new Boolean(false);
    
    /**
     * Set by setSuiteInfo and read by getTestlistInfo, with currentSuite counted from 0.
     */
    private int totalSuites = 0;
    private int currentSuite = 0;



    /**
     * Only shares the parent's environment table and function map. No work directory, config or
     * command tree is set up here.
     */
    public SuiteLevelControl(LevelControl parent){
	levelEnvTable = parent.getEnvTable();
	levelFunctionMap = parent.getFunctionMap();
    }

    public SuiteLevelControl(String _suiteName,
			     String _suiteDir,
			     String _sWorkDir,
			     LevelControl parent
			     )throws Exception{
	this(_suiteName,_suiteDir,_sWorkDir,parent,false);
    }

    public SuiteLevelControl(String _suiteName,
			     String _suiteDir,
			     String _sWorkDir,
			     LevelControl parent,
			     boolean tongaType
			     )throws Exception{

	// Config file type 4 is handed to LevelControl, and the suite name serves as both level name
	// and init name.
	super(_suiteName, _suiteName, _suiteDir,
	      parent, 4);

	levelWorkDirName = _sWorkDir+"/"+_suiteName;

	suiteWorkDir = _suiteName;


	// The name table is merged before the config is parsed.
	File ntFile = getNTFile(levelName,levelInitDirName);
	if (ntFile != null){
	    ObjectNameTable.updateNameTable(ntFile);
	}

	File cfgFile = getCfgFile(levelName,levelInitDirName);

	// prepareWorkDir returns the directory name actually used under _sWorkDir. The
	// TONGA_PREP_ENCODING array is joined into one string for it.
	suiteWorkDir = FileOps.prepareWorkDir(
				    levelInitDirName+"/"+_suiteName,
				    _sWorkDir,
				    _suiteName,
			ArrayOps.arrToStr((Object[])           					    levelEnvTable.getEnv("TONGA_PREP_ENCODING")), 
					    true);
	                                                    
	// Rebuilt from the returned name so the config copy and postEnvInit use the prepared
	// directory, not the provisional one set earlier.
	levelWorkDirName = _sWorkDir+"/"+suiteWorkDir;

     	String enc = ArrayOps.arrToStr((Object[])
				levelEnvTable.getEnv("TONGA_ENCODING"));
        // Without a config file levelCmdTree stays unset, so executeCmdTree only sleeps and
        // prepareToRun skips prepareToRunSuite.
        if(cfgFile !=null){
	    EnvParser parser = new EnvParser(cfgFile,enc,tongaType);
	    levelCmdTree = parser.parseIt(levelConfigFileType);
	    mergeFunctionMaps(parser.getFunctionMap());
	    FileOps.copy_writer(
				      levelInitDirName+"/"+_suiteName+".cfg",
				      levelWorkDirName+"/"+_suiteName+".cfg",
				      enc, true);
	}
    }

    public Thread prepareToRun(ServiceProvider sp)throws Exception{
	Thread th = super.prepareToRun(sp);
	if (levelCmdTree != null){
	    ((SuiteCommandTreeStorage)levelCmdTree).prepareToRunSuite();
	}
	return th;
    }

    /**
     * suite.case.name and the directory variables use suiteWorkDir, the prepared directory name.
     * For example, init.work.dir "/w" and suiteWorkDir "s1" give suite.work.dir "/w/s1".
     * test.work.dir is set without the R_ACCESS check.
     */
    protected void postEnvInit()throws Exception{//add some suite specific variables
	checkForDirExistance(levelWorkDirName);
	levelEnvTable.setEnvWithAccessCheck("suite.name", levelName,
					    EnvTable.R_ACCESS);
	levelEnvTable.setEnvWithAccessCheck("suite.case.name", suiteWorkDir,
					    EnvTable.R_ACCESS);
	levelEnvTable.setEnvWithAccessCheck("suite.work.dir",
                    levelEnvTable.getEnv("init.work.dir")+"/"+suiteWorkDir,
                     EnvTable.R_ACCESS);
	levelEnvTable.setEnv("test.work.dir",
                    levelEnvTable.getEnv("init.work.dir")+"/"+suiteWorkDir);
	levelEnvTable.setEnvWithAccessCheck("suite.rel.dir",
		    levelEnvTable.getEnv("init.rel.dir")+"/"+suiteWorkDir,
		    EnvTable.R_ACCESS);
    }

    protected void postOutputInit()throws Exception{
	super.postOutputInit();
	try{
	    // The tlog is written as a shell script, so every exported variable name becomes an
	    // "export" line before the helper functions are appended.
	    Hashtable ht = levelEnvTable.getExportedEnv();
	    Enumeration e = ht.keys();
	    while(e.hasMoreElements()){
		String name = (String)e.nextElement();
		levelOutput.printlnToTlog("export " + name);
	    }
	    levelOutput.printlnToTlog("\n\n# Dtonga sync function sub.");
	    // cwd is the script's own path with the trailing .tlog file name stripped. deploy uses it
	    // to locate ${2}/${3}.tlog and feeds that file to sh on host $1 through rsh.
	    levelOutput.printlnToTlog("cwd=`echo $0 | sed 's/[^\\/]*.tlog//'`");
	    levelOutput.printlnToTlog("dt_wait () {\n# Is not emplemented"+" yet\n\tsleep 5\n}");
	    levelOutput.printlnToTlog("dt_post () {\n# Is not emplemented" +
				      " yet\n\techo $@\n}\n");
	    levelOutput.printlnToTlog("dt_kill () {\n# Is not emplemented"+
					" yet\n\techo $@\n}\n");

	    levelOutput.printlnToTlog("\n# Dtonga deploy function sub.");
	    levelOutput.printlnToTlog(
	    "deploy () {\n\trsh $1 sh -s << --EOF--");
	    levelOutput.printlnToTlog("\t`cat ${cwd}/${2}/${3}.tlog`\n--EOF--\n}\n");
	}catch(IOException ioe){
	    // Write failures are ignored, leaving the tlog without these lines.
	    ;
	}
    }

    public void run(){
	try{
	    //execute pre-run code
	    synchronized(finalReleasDone){
	      try{
		// The pre-run part runs under the suite's own monitor; its "?" status decides between
		// suitePreExecDone and suiteInitFailure.
		synchronized (this){
		    executeCmdTree(levelExecutor,
			       21L);
      		    if(  ((Integer)levelEnvTable.getEnv("?")).intValue()==0){
			suitePreExecDone=new Boolean(true);
		    }else{
			suiteInitFailure=true;
		    }
	        }
	        if( !suiteInitFailure ){
		    ThreadsSync.threadWaitInterrupt(this);
		    Logger.debugMessage("TSuite thread start waiting"
		    +Thread.currentThread().getPriority());
		    ThreadsSync.startWaiting(this);
		    Logger.debugMessage("TSuite thread continue");
		    //execute post-run code
		    executeCmdTree(levelExecutor,
			       24L);
		}
		Logger.debugMessage("TSuite ended with status: "+
		       ((Integer)levelEnvTable.getEnv("?")).intValue());
		// Reached after a successful post-run or directly after a failed pre-run.
		setTestStatus();
	      }finally{

		// close output and give up suite data
		levelSrvProvider.closeChannel(levelChannelId,true);
		levelOutput.close(levelExecutor.getUsedVarSet());
		levelEnvTable.close();
		finalReleasDone = new Boolean(true);
	      }
	    }
	    Logger.debugMessage("TSuite finishes and Releases lock");
	    ThreadsSync.threadWaitInterrupt(this);
	}catch(Exception e){
	    Logger.reportException(e);
	}
    }

    /**
     * The 500 ms sleep comes before ThreadsSync.threadWaitInterrupt on this suite, which pairs
     * with startWaiting in run. An InterruptedException is swallowed. The result is the suite's
     * TEST_STATUS value.
     */
    public int noMoreTestInSuiteNotify(){
	Logger.debugMessage("TScheduler is holded on suite init lock"+
			Thread.currentThread().getPriority());
	synchronized(suitePreExecDone){
	    try{
		Thread.currentThread();
		Thread.sleep(500);
		ThreadsSync.threadWaitInterrupt(this);
	    }catch(InterruptedException ie){
		;
	    }
	}
	Logger.debugMessage("TScheduler is holded on lock");
	// The block is empty; it only waits until run has left its finalReleasDone section.
	synchronized(finalReleasDone){
	    Logger.debugMessage("TSchedule thread continue");
	}
	Logger.debugMessage("noMoreTest continue");
	return ((Integer)levelEnvTable.getEnv("TEST_STATUS")).intValue();
    }

    /**
     * execFlag chooses which part of the suite tree runs. With no tree, the thread sleeps one
     * second instead.
     */
    public void executeCmdTree(ObjectExecutor objExec, long execFlag)throws Exception{
	if(levelCmdTree != null){
	    ((SuiteCommandTreeStorage)levelCmdTree).
		executeTree(levelExecutor, execFlag);
	}else{
	    Thread.currentThread();
	    Thread.sleep(1000);
	}
    }

    public void setSuiteInfo(int total, int current){
	totalSuites = total;
	currentSuite = current;
    }

    public void updateTlogWithTestInfo(String testWd, String testName){
	try{
	    levelOutput.printlnToTlog("#Launch test "+testWd+"/"+testName);
	    levelOutput.printlnToTlog("TEST_WORK_DIR="+testWd);
	    levelOutput.printlnToTlog(". "+testWd+"/"+testName+".tlog\n");
	}catch(IOException ioe){
	}
    }

    /**
     * Answers shell-style queries: counts and indexes are returned as numbers, the is-queries
     * return 0 for true and 1 for false, and a null, empty or unknown parameter returns 2. For
     * example, with total 3 and current 2, islast_suite gives 0.
     */
    protected int getTestlistInfo(String param){
	if((param == null) || (param.equals(""))){
	    Logger.reportError("Error: tlinfo: parameter error: \""+param+"\"");
	    return 2;
	}
	if( param.equals("total_suites")){
	    return totalSuites;
	}else if(param.equals("current_suite")){
	    return currentSuite;
	}else if(param.equals("isfirst_suite")){
	    return (currentSuite==0)?0:1;
	}else if(param.equals("islast_suite")){
	    return (currentSuite==(totalSuites-1))?0:1;
	}else{
	    Logger.reportError("Error: tlinfo: parameter error: \""+param+"\""+
			       " : no such parameter.");
	    return 2;
	}
    }
 
    public SuiteCommandTreeStorage getSuiteCommandTreeStorage(){
	return (SuiteCommandTreeStorage)levelCmdTree;
    }

    public boolean initFailed(){
	return suiteInitFailure;
    }

    /**
     * Collects the log description of each deployed application under that table's monitor. It
     * returns an empty Vector when none are deployed.
     */
    public Object getLogDescription(){
	Vector vec = new Vector();
	if(deployedAppThreadInfos == null) return vec;
	synchronized(deployedAppThreadInfos){
	    Enumeration e = deployedAppThreadInfos.keys();
	    while(e.hasMoreElements()){
		String appName = (String)e.nextElement();
		ApplicationData ad = (ApplicationData)deployedAppThreadInfos.get(appName);
		vec.add(ad.applInfo.getLogDescription());
       	    }
	}
	return vec;
    }

    public void increaseActiveTestNum(){
        activeTestNumber++;
    }
    
    public void decreaseActiveTestNum(){
        activeTestNumber--;
    }
    
    public boolean hasNoActiveTests(){
        return (activeTestNumber == 0);
    }

}
