/*
 * Top level of the run. The constructor loads the optional name table, parses the init config into
 * a command tree and function map, puts any -env lines in front of the tree, and resets the
 * results directory. prepareToRun must come next: it takes a channel from the service provider,
 * creates the env table, output and executor in that order, registers this level for executor
 * callbacks and returns the level's thread. run closes the channel and env afterwards, and
 * initLvlShutdown closes the output.
 */
package tonga.ctl.lvl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tonga.ctl.srv.ServiceProvider;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.logger.share.RunDescription;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.FileOps;
import tonga.util.nametable.ObjectNameTable;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.EnvParser;

/**
 * This class produces a channel for services and executes
 * the commands of the initial config file.
 */


public class InitLevelControl extends LevelControl {

  /**
   * Subdirectory of the work dir published as init.output.dir; because it is a mutable static, a
   * change affects every instance created later.
   */
  public static String outputDirName = "tonga.output";

  public InitLevelControl(String _iniFileName,String _iniDir,String _workDir,int _cfgType) throws Exception {
    this(_iniFileName,_iniDir,_workDir,_cfgType,false,null);
  }
  /**
   * The name table is loaded before parsing, and the tree must exist before addInitParam adds to
   * it. A missing config file throws.
   */
  public InitLevelControl(String _iniFileName,String _iniDir,String _workDir,int _cfgType,boolean harnessType, Hashtable param) throws Exception {

    levelName = _iniFileName;
    levelInitDirName = _iniDir;
    levelWorkDirName = _workDir;
    levelConfigFileType = _cfgType;
    // Load the .nametab file if there is one.
    File ntFile = getNTFile(levelName,levelInitDirName);
    if (ntFile != null){
      ObjectNameTable.updateNameTable(ntFile);
    }
    File cfgFile = getCfgFile(levelName,levelInitDirName);
    if (cfgFile == null)
      throw(new Exception("No "+levelName+" was found in " +levelInitDirName+" directory"));
    EnvParser parser = new EnvParser(cfgFile,harnessType);
    levelCmdTree = parser.parseIt(levelConfigFileType);
    levelFunctionMap = parser.getFunctionMap();
    addInitParam(param,harnessType);
    prepareFSToRun(param);
  }

  public Thread prepareToRun(ServiceProvider sp,String fileName,OutputStream out,OutputStream err) throws Exception {
    levelSrvProvider = sp;
    levelChannelId = sp.getNewServiseChannel();
    // The env table must exist before postEnvInit fills it, and both env and output must exist
    // before the executor is created from them.
    levelEnvTable = sp.createAssociatedEnv(null,levelChannelId);
    postEnvInit();
    levelOutput = sp.createAssociatedOutput(out,err,fileName,levelChannelId);
    levelExecutor = sp.createAssociatedObjExecutor(levelEnvTable,levelOutput,levelChannelId);
    levelExecutor.addCallBackListener(this);
    return createLevelThread(this);
  }

  /**
   * Exceptions are logged rather than rethrown, because run cannot throw checked exceptions; the
   * output stays open here.
   */
  public void run(){
    super.run();
    try{
      levelSrvProvider.closeChannel(levelChannelId,true);
      levelEnvTable.close();
    }catch(Exception e){
      Logger.reportException(e);
    }
  }

  public Output getLevelOutput(){
    return levelOutput;
  }

  public EnvTable getLevelEnv(){
    return levelEnvTable;
  }

  public void initLvlShutdown() throws Exception {
    levelOutput.close();
    levelEnvTable.close();
  }

  /**
   * Returns null instead of throwing when the file is absent; the constructor turns that into an
   * exception.
   */
  protected static File getCfgFile(String _levelName,String _levelDirName) throws FileNotFoundException {
    File fl = new File(_levelDirName+"/"+_levelName);
    if (fl.exists())
      return fl;
    return null;
  }

  /**
   * init.work.dir and init.rel.dir (the results dir name) are set only for config type 1. ARCH
   * is derived last, from os.name in the environment.
   */
  protected void postEnvInit() throws Exception {

    if (levelConfigFileType == 1){
      levelEnvTable.setEnvWithAccessCheck("init.work.dir",levelEnvTable.getEnv("client.work.dir") + "/"+ constructWorkDirName(),EnvTable.R_ACCESS);
      levelEnvTable.setEnvWithAccessCheck("init.rel.dir",constructWorkDirName(),EnvTable.R_ACCESS);
    }
    levelEnvTable.setEnvWithAccessCheck("init.ini.dir",levelInitDirName,EnvTable.R_ACCESS);
    // For example, work dir "/w" gives init.output.dir "/w/tonga.output".
    levelEnvTable.setEnvWithAccessCheck("init.output.dir",levelWorkDirName+"/"+outputDirName,EnvTable.R_ACCESS);

    setGlobalVariables((String)levelEnvTable.getEnv("os.name"));

  }

  /**
   * Only config type 1 has a results directory, and "-resdel no" keeps the old one. Otherwise,
   * with work dir "/w" and constructWorkDirName "r", "/w/r" is deleted and created again. mkdir
   * creates only the last level, so "/w" must already exist.
   */
  protected void prepareFSToRun(Hashtable param) throws IOException {
    if (levelConfigFileType != 1)
      return;
    if(param != null && param.get("-resdel") != null && ((String)param.get("-resdel")).equals("no"))
      return;
    File resDir = new File(levelWorkDirName+"/"+constructWorkDirName());
	Logger.printlnToOut("Deleting results directory: "+levelWorkDirName+"/"+constructWorkDirName());
    if( resDir.exists() && !FileOps.deleteDir(resDir) )
      throw( new IOException("Can not delete old result directory: "+resDir.getName()) );
    if( !resDir.mkdir() )
      throw( new IOException("Can not create result directory: "+resDir.getName()) );
  }


  public Object getLogDescription(){
    RunDescription rd = new RunDescription();
    rd.addItem("operator",(String)levelEnvTable.getEnv("user.name"));
    rd.addItem("testbase",ArrayOps.arrToStr((Object [])levelEnvTable.getEnv("TESTBASE")));
    rd.addItem("result_dir_name",constructWorkDirName());
    rd.addItem("workdir",(String)levelEnvTable.getEnv("client.work.dir"));
    return (Object)rd;
  }

  /**
   * -env holds a Vector of config lines. They are joined with newlines, parsed as a config of the
   * same type, and added to the top of the tree. A null or empty table, or a missing or empty
   * -env, changes nothing.
   */
  private void addInitParam(Hashtable param, boolean harnessType)throws Exception{
    Vector vec = null;
    if (param == null || param.size() == 0)
      return;
    if ((vec = (Vector)param.get("-env")) == null)
      return;
    if (vec.size() == 0)
      return;
    Enumeration e = vec.elements();
    String buff = new String();
    while (e.hasMoreElements()){
      buff = buff + e.nextElement().toString() + "\n";
    }
    BufferedReader br = new BufferedReader(new StringReader(buff));
    EnvParser parser = new EnvParser(br, harnessType);
    levelCmdTree.addToTop(parser.parseIt(levelConfigFileType));
  }
  protected void setGlobalVariables(String _osName){
	    // Spaces become underscores and names are compared in lower case, so "Mac OS X" matches as
	    // "mac_os_x".
	    String osName = _osName.replace(' ','_');
	    
	    if (osName.toLowerCase().equals("windows_98") || osName.toLowerCase().equals("win95") || osName.toLowerCase().equals("windows_me") || osName.toLowerCase().equals("windows_xp")){
			levelEnvTable.setEnv("ARCH",new String[]{"wintel"});
	    } else if(osName.toLowerCase().equals("nt") || osName.toLowerCase().indexOf("windows")==0 || osName.toLowerCase().indexOf("2000") != -1 || osName.toLowerCase().indexOf("2003") != -1) {
			levelEnvTable.setEnv("ARCH",new String[]{"wintel"});
	    } else if (osName.toLowerCase().indexOf("linux") != -1){
			levelEnvTable.setEnv("ARCH",new String[]{"linux"});		  	
    	} else if (osName.toLowerCase().indexOf("mac_os_x") != -1){
			levelEnvTable.setEnv("ARCH",new String[]{"mac_os_x"});		  	
	    } else if (osName.toLowerCase().indexOf("hp-ux") != -1){
			levelEnvTable.setEnv("ARCH",new String[]{"hp-ux"});		  	
	    } else if (((String)levelEnvTable.getEnv("os.arch")).equals("sparc")){
			levelEnvTable.setEnv("ARCH",new String[]{"sparc"});
	    } else if (((String)levelEnvTable.getEnv("os.arch")).equals("ppc")){
			levelEnvTable.setEnv("ARCH",new String[]{"ppc"});		  	
	    } else if (((String)levelEnvTable.getEnv("os.arch")).equals("x86")){
			levelEnvTable.setEnv("ARCH",new String[]{"intel"});
	    }
  }

  // Runs "isainfo -n" and sets ARCH to sparcv9 if it reports a 64-bit SPARC.
  private boolean setSparcV9(){
    try{
      String[] cmd = {"isainfo","-n"};
      Process proc = Runtime.getRuntime().exec(cmd);
      BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      StringBuffer sb = new StringBuffer();
      char[] arr = new char[256];
      int read = 0;
      while ((read = br.read(arr,0,arr.length)) != -1){
        sb.append(arr,0,read);
      }
      try{
        // All of the output is read before waitFor, so the process can't block on a full pipe. The
        // finally block still checks the output if the wait is interrupted, and any failure, such
        // as isainfo being absent, gives false.
        proc.waitFor();
      }catch(InterruptedException ie){
      }finally {
        if (sb.toString().indexOf("sparcv9") != -1){
          levelEnvTable.setEnv("ARCH","sparcv9");
          return true;
        }
      }
      return false;
    }catch(Throwable t){
      return false;
    }
  }
}
