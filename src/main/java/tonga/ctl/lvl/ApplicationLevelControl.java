/*
 * Runs one application's command tree as a level under a parent LevelControl, using the env table,
 * output, executor and service channel that the base class provides. While the executor walks the
 * tree, it calls back checkExecItem for each component. That method handles built-in commands
 * itself (exit, wait, post, export, include, annotate, function calls and others) and tells the
 * executor whether to go on, skip the statement or stop the config. When the inherited run
 * returns, run closes the channel, output and env table and sets levelChannelId to -1.
 * waitForComplition and getExitStatusOrWait let callers block until then and read the exit status
 * kept in "?".
 */
package tonga.ctl.lvl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import tonga.util.appctl.AppEndedException;
import tonga.util.appctl.AppWaitStatTimeOutException;
import tonga.util.appctl.NoSuchAppException;
import tonga.util.env.EnvTable;
import tonga.util.env.EnvTableUnresolvedException;
import tonga.util.logger.Logger;
import tonga.util.logger.share.AppDescription;
import tonga.util.misc.ArrayOps;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.EnvParser;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.ltree.AppCommandTreeStorage;
import tonga.util.parser.ltree.CommandTreeStorage;
import tonga.util.svm.SameVMConnector;
import tonga.util.tsync.ThreadsSync;

public class ApplicationLevelControl extends LevelControl {

  /**
   * Leaf name of this instance's work directory, so one application run under two virtual names
   * gets two separate directories.
   */
  protected String appVirtName = null;
  protected String upLevelDir  = null;
  protected ExecStatment appExecStat = null;
  
  /**
   * Takes a command tree that is already parsed instead of loading a config. The init directory
   * falls back to the upper directory when the one set by super is missing or is not a directory.
   * Example: uplevel "/t" and virtual name "foo_2" give the work dir "/t/foo_2".
   */
  public ApplicationLevelControl(String _appName,String _appVirtName,String _uplevelDir,CommandTreeStorage cmdTree,LevelControl patent) throws Exception {
    super(_appName,_appName,_uplevelDir,patent,6);
    File checkInitDir = new File(levelInitDirName);
    if ( ! checkInitDir.exists() || ! checkInitDir.isDirectory() )
      levelInitDirName = _uplevelDir;
    
    appVirtName = _appVirtName;
    levelWorkDirName = _uplevelDir + "/" + _appVirtName;
    levelCmdTree = cmdTree;
  }
  
  public ApplicationLevelControl(String _appName,String _appVirtName,String _uplevelDir,LevelControl parent) throws Exception {

    super(_appName,_appName,_uplevelDir,parent,6);
    File checkInitDir = new File(levelInitDirName);
    if ( ! checkInitDir.exists() || ! checkInitDir.isDirectory() )
      levelInitDirName = _uplevelDir;
    appVirtName = _appVirtName;
    levelWorkDirName = _uplevelDir + "/" + _appVirtName;
    // Config loading tries uplevel/appName first; only a FileNotFoundException from that attempt
    // triggers the retry with the upper directory itself, and any other exception propagates out
    // of the constructor.
    try{
      postInitConfig(true,_uplevelDir + "/" + _appName);
    }catch(FileNotFoundException fnfe){
      postInitConfig(true,_uplevelDir);
    }
  }
  
  /**
   * Needs the level's tree to be an AppCommandTreeStorage, because only that type can produce
   * arguments; they are resolved against this level's env table.
   */
  public Hashtable getApplicationParameters() throws Exception {
    Logger.debugMessage("Name: "+levelName + "; storage:" + levelCmdTree);
    if (!AppCommandTreeStorage.class.isInstance(levelCmdTree)){
      throw new Exception("Application " + levelName + " has wrong cmd tree: " + levelCmdTree );
    }
    return ((AppCommandTreeStorage)levelCmdTree).getApplicationArguments(levelEnvTable);
  }
  /**
   * Publishes the names and work directories as read-only env entries; it needs test.work.dir to
   * be set already, and needs provider.type, which is compared with "remote".
   */
  protected void postEnvInit() throws Exception {
    checkForDirExistance(levelWorkDirName);
    levelEnvTable.setEnvWithAccessCheck("app.name",levelName,EnvTable.R_ACCESS);
    levelEnvTable.setEnvWithAccessCheck("app.virt.name",appVirtName,EnvTable.R_ACCESS);
    // Only a remote provider gets client.init.work.dir, built from the client's work dir plus
    // constructWorkDirName.
    if ( ((String)levelEnvTable.getEnv("provider.type")).equals("remote")){
      String testWD = levelEnvTable.getEnv("client.work.dir") + "/" + constructWorkDirName();
      levelEnvTable.setEnv("client.init.work.dir",testWD);
    }
    // app.virt.work.dir and app.work.dir both resolve to test.work.dir/appVirtName, so scripts may
    // use either name.
    levelEnvTable.setEnvWithAccessCheck("app.virt.work.dir",levelEnvTable.getEnv("test.work.dir") + "/" + appVirtName,EnvTable.R_ACCESS);
    levelEnvTable.setEnvWithAccessCheck("app.work.dir",levelEnvTable.getEnv("test.work.dir") + "/" + appVirtName,EnvTable.R_ACCESS);
  }

  /**
   * After the base output setup, writes one shell "export" line per exported variable into the
   * tlog. It then writes shell function definitions for sync, interactive, dt_wait and dt_post,
   * the names checkExecItem later prints for those commands. An IOException here is ignored, so a
   * failure to write the log does not stop the level from starting.
   */
  protected void postOutputInit() throws Exception {
    super.postOutputInit();
    try{
      java.util.Hashtable ht = levelEnvTable.getExportedEnv();
      Enumeration e = ht.keys();
      while (e.hasMoreElements()){
        String name = (String) e.nextElement();
        levelOutput.printlnToTlog("export " + name);
      }

      levelOutput.printlnToTlog("\n\n# Dtonga sync function sub.");
      levelOutput.printlnToTlog("sync () {\n\t$@\n}");
      levelOutput.printlnToTlog("interactive () {\n\t$@\n}");
      levelOutput.printlnToTlog("dt_wait () {\n# Is not emplemented yet\n\tsleep 1000\n}");
      levelOutput.printlnToTlog("dt_post () {\n# Is not emplemented yet\n\techo $@\n}\n");

    }catch(IOException ioe){
    }
  }

  public final void run(){
    Logger.debugMessage("Application Level Thread started");
    super.run();
    Logger.debugMessage("!&!&!&!&&!&!&!Application Level Thread: Closing Channel");
    // Teardown order: the channel is closed first, then the output (passed the executor's used
    // variables), then the env table. The -1 marks the channel closed so that waitForComplition
    // does not block again.
    levelSrvProvider.closeChannel(levelChannelId,true);
    levelOutput.close(levelExecutor.getUsedVarSet());
    levelEnvTable.close();
    levelChannelId = -1;
    try{
      // Called after everything is closed, and any failure is ignored so the thread still ends.
      ThreadsSync.threadWaitInterrupt(this);
    }catch(Exception e){
    }
  }

  /**
   * Executor callback; the return value decides what happens next. CONTINUE_EXECUTION lets the
   * executor run the statement itself, ABORT_STAT_EXECUTION means this method handled or skipped
   * it, and ABORT_CFG_EXECUTION ends the config. The START_EXEC point and components other than
   * ExecStatment always continue.
   */
  public long checkExecItem(LangComponent component,int execPoint){
    String[] par = null;
    if (execPoint == ObjectExecutor.START_EXEC){
      return ObjectExecutor.CONTINUE_EXECUTION;
    }
    if (ExecStatment.class.isInstance(component)){
      if (((ExecStatment)component).getModuleName().equals("exit")){
        printComponentToTlog(component);
        try{
          par = ((ExecStatment)component).getAjustedParam(levelEnvTable);
        }catch(EnvTableUnresolvedException etue){
        }
        // "exit" with no argument, or with a variable that does not resolve, sets status 107.
        if (par == null || par[0] == null){
          levelEnvTable.setExitStat(new Integer(107));
          Logger.reportError("ERROR: incorrect `exit' syntax");
          return ObjectExecutor.ABORT_CFG_EXECUTION;
        }
        try{
          // "exit 3" sets status 3, while "exit abc" fails to parse and sets 108; both cases end
          // the config.
          levelEnvTable.setExitStat(new Integer(par[0]));
        }catch(NumberFormatException nfe){
          levelEnvTable.setExitStat(new Integer(108));
          Logger.reportError("ERROR: incorrect `exit' syntax");
          Logger.reportException(nfe);
        }
        return ObjectExecutor.ABORT_CFG_EXECUTION;
      }
      // sync, interactive and svm only mark the statement with a mode and let the executor run it.
      if (((ExecStatment)component).getModuleName().equals("sync")){
        ((ExecStatment)component).setDSepFlag(ExecStatment.CMD_SYNC);
        return ObjectExecutor.CONTINUE_EXECUTION;
      }
      if (((ExecStatment)component).getModuleName().equals("interactive")){
        ((ExecStatment)component).setDSepFlag(ExecStatment.CMD_INTER);
        return ObjectExecutor.CONTINUE_EXECUTION;
      }
      if (((ExecStatment)component).getModuleName().equals("svm")){
        ((ExecStatment)component).setSameVMFlag(true);
        return ObjectExecutor.CONTINUE_EXECUTION;
      }
      if (((ExecStatment)component).getModuleName().equals("wait") ){
        printComponentToTlog(component,"dt_wait");
        try{
          // Each failure while waiting has its own exit status: unresolved variable 101, timeout
          // 102, application ended 103, unknown application 104. The statement is always treated
          // as handled.
          waitForApplicationEvent((ExecStatment)component,((ExecStatment)component).getAjustedParam(levelEnvTable));
        }catch(EnvTableUnresolvedException etue){
          Logger.reportException(etue);
          levelEnvTable.setExitStat(new Integer(101));
        }catch(AppWaitStatTimeOutException awte){
          Logger.reportException(awte);
          levelEnvTable.setExitStat(new Integer(102));
        }catch(AppEndedException aee){
          Logger.reportException(aee);
          levelEnvTable.setExitStat(new Integer(103));
        }catch(NoSuchAppException nsae){
          Logger.reportException(nsae);
          levelEnvTable.setExitStat(new Integer(104));
        }
        return ObjectExecutor.ABORT_STAT_EXECUTION;
      }
      if (((ExecStatment)component).getModuleName().equals("post")){
        printComponentToTlog(component,"dt_post");
        try{
          postEventToApplication((ExecStatment)component,((ExecStatment)component).getAjustedParam(levelEnvTable));
        }catch(EnvTableUnresolvedException etue){
          Logger.reportException(etue);
          levelEnvTable.setExitStat(new Integer(106));
        }
        return ObjectExecutor.ABORT_STAT_EXECUTION;
      }
      if (((ExecStatment)component).getModuleName().equals("export")){
        printComponentToTlog(component);
        // Names come from getParam, not getAjustedParam, so they are used as written, with no
        // variable substitution; the same holds for unexport and unset.
        String[] varNames = ((ExecStatment)component).getParam();
        for (int i = 0; i < varNames.length; i++){
          levelEnvTable.setExported(varNames[i]);
        }
        return ObjectExecutor.ABORT_STAT_EXECUTION;
      }
      if (((ExecStatment)component).getModuleName().equals("svmclose")){
        printComponentToTlog(component);
        SameVMConnector.close();
        return ObjectExecutor.ABORT_STAT_EXECUTION;
      }
      if (((ExecStatment)component).getModuleName().equals("unexport")){
        printComponentToTlog(component);
        String[] varNames = ((ExecStatment)component).getParam();
        for (int i = 0; i < varNames.length; i++){
          levelEnvTable.unsetExported(varNames[i]);
        }
        return ObjectExecutor.ABORT_STAT_EXECUTION;
      }
      if (((ExecStatment)component).getModuleName().equals("unset")){
        printComponentToTlog(component);
        String[] varNames = ((ExecStatment)component).getParam();
        for (int i = 0; i < varNames.length; i++){
          levelEnvTable.unset(varNames[i]);
        }
        return ObjectExecutor.ABORT_STAT_EXECUTION;
      }
      // Include: the named file is parsed with the tree's own config type and put into the tree in
      // place of this statement. Any failure, such as a missing argument, an unresolved name or a
      // file getFile can't find, sets 107 and ends the config.
      if (((ExecStatment)component).getModuleName().equals(".")){
        String fileName = null;
        try{
          fileName = ((ExecStatment)component).getAjustedParam(levelEnvTable)[0];
          File cfgFile = getFile(fileName,null,null);
          if (cfgFile == null){
            throw new FileNotFoundException("File was not found: " + fileName);
          }
          EnvParser parser = new EnvParser(cfgFile);
          CommandTreeStorage tmpStorage = parser.parseIt(levelCmdTree.getType());
          levelCmdTree.substitute(component,tmpStorage);
          return ObjectExecutor.ABORT_STAT_EXECUTION;
        }catch(Exception e){
          levelEnvTable.setExitStat(new Integer(107));
          Logger.reportError("ERROR: unable to parse included file: " + fileName);
          Logger.reportException(e);
          return ObjectExecutor.ABORT_CFG_EXECUTION;
        }
      }        
      // Needs at least three resolved arguments: kind, name and value. For example, "annotate env
      // host alpha" stores LOG_ENV_host = alpha, which getLogDescription reads back. Kinds other
      // than env and sw store nothing.
      if (((ExecStatment)component).getModuleName().equals("annotate")){
        try{
          par = ((ExecStatment)component).getAjustedParam(levelEnvTable);
        }catch(EnvTableUnresolvedException etue){
        }
        if (par == null || par.length < 3){
          return ObjectExecutor.ABORT_STAT_EXECUTION;
        }
        if (par[0].equals("env")){
          levelEnvTable.setEnvRefVar("LOG_ENV_"+par[1],par[2]);
        }
        if (par[0].equals("sw")){
          levelEnvTable.setEnvRefVar("LOG_SW_"+par[1],par[2]);
        }
        return ObjectExecutor.ABORT_CFG_EXECUTION;
      }        
      // cd is rejected with status 1, because config files must use full paths.
      if (((ExecStatment)component).getModuleName().equals("cd")){
        levelEnvTable.setExitStat(new Integer(1));
        Logger.reportError("ERROR: cd is not allowed in config files. Please use full path instead.");
        return ObjectExecutor.ABORT_STAT_EXECUTION;
      }
      try{	
        // Module names not found in levelFunctionMap are ordinary modules and go back to the
        // executor. Names found there are run here as functions.
        par = ((ExecStatment)component).getAjustedModuleName(levelEnvTable);
        if (levelFunctionMap.get(par[0]) == null ){
          return ObjectExecutor.CONTINUE_EXECUTION;
        }else{
          CommandTreeStorage cts = (CommandTreeStorage)((CommandTreeStorage)levelFunctionMap.get(par[0])).cloneList();
          // A function name starting with "zkill_" turns on the tree's zombie-kill flag for this
          // call.
          if (par[0].indexOf("zkill_") == 0){
            cts.setZobieKillFlag(true);
          }
          // The function name and the resolved arguments are joined, then the leading name is cut
          // off, leaving only the arguments as the function's parameters.
          par = ArrayOps.add(par,((ExecStatment)component).getAjustedParam(levelEnvTable),par.length);
          par = ArrayOps.cut(par,0,1);
          // The caller's "@" is saved and restored in finally, so a nested call or an exception
          // leaves the caller's parameters as they were.
          String [] savedParams = (String [])levelEnvTable.getEnv("@");
          setFunctionParam(par);
          long status;
          try{
            status = cts.executeTree(levelExecutor);
          }finally{
            setFunctionParam(savedParams);
          }
          // A config abort inside the function passes up to the caller; any other result only ends
          // this statement.
          if (status != ObjectExecutor.ABORT_CFG_EXECUTION){
            return ObjectExecutor.ABORT_STAT_EXECUTION ;
          }else{
            return status;
          }
        }
      }catch(Exception e){
        // Any failure in resolving or running a function sets 115, reports the error, and lets the
        // rest of the config go on.
        levelEnvTable.setExitStat(new Integer(115));
        try{	
          levelOutput.printlnToError(e.toString());
        }catch(IOException ioe){}
        Logger.reportError("ERROR: problem with function execution");
        Logger.reportException(e);
        return ObjectExecutor.ABORT_STAT_EXECUTION;
      }
    }
    return ObjectExecutor.CONTINUE_EXECUTION;
  }

  /**
   * Blocks only while the channel is still open; once run has set it to -1 it returns at once.
   * Either way, it removes the sync records of this level and its executor.
   */
  public void waitForComplition(){
    if (levelChannelId != -1){
      ThreadsSync.startWaiting(this);
      levelChannelId = -1;
    }
    ThreadsSync.deleteThreadInfo(this);	  
    ThreadsSync.deleteThreadInfo(levelExecutor);
  }
  public int getExitStatusOrWait(){
    waitForComplition();
    // Reads the status after the wait, so it is the value set by the last exit, wait, post or
    // function failure, or by the executor.
    Integer stat = (Integer)levelEnvTable.getEnv("?");
    return stat.intValue();
  }
  public CommandTreeStorage getLevelCmdTree(){
    return levelCmdTree;
  }
  public ObjectExecutor getLevelObjExec(){
    return levelExecutor;
  }
  public EnvTable getLevelEnv(){
    return levelEnvTable;
  }
  /**
   * Fixed machine and OS entries come first. Then every LOG_ENV_ or LOG_SW_ variable stored by
   * annotate is added with its prefix stripped, flagged true for env entries and false for sw
   * entries, in the same way as type and name.
   */
  public Object getLogDescription(){
    AppDescription logDesc = new AppDescription();
    logDesc.addItem("machine",(String)levelEnvTable.getEnv("canonical.network.name"),true);
    logDesc.addItem("os.name",(String)levelEnvTable.getEnv("os.name"),true);
    logDesc.addItem("os.arch",(String)levelEnvTable.getEnv("os.arch"),true);
    logDesc.addItem("os.version",(String)levelEnvTable.getEnv("os.version"),true);
    logDesc.addItem("type","java",false);
    logDesc.addItem("name","JDK",false);
    java.util.Hashtable ht = levelEnvTable.getPrsTable();
    Enumeration e = ht.keys();
    while (e.hasMoreElements()){
      String key = (String)e.nextElement();
      if (key.indexOf("LOG_ENV_") == 0)
        logDesc.addItem(key.substring("LOG_ENV_".length() ),ht.get(key).toString(),true);
      if (key.indexOf("LOG_SW_") == 0)
        logDesc.addItem(key.substring("LOG_SW_".length() ),ht.get(key).toString(),false);
    }
    return logDesc;
  } 
}
