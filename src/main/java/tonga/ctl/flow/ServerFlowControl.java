/*
 * Runs the server side of a harness session. startRun reads the command-line table, prepares the
 * work and output directories, and starts the service provider control unit. It can wait for
 * clients, then runs the initialization level on its own thread, loads a test scheduler, runs it,
 * and writes a summary before shutting services and loggers down. Registered agent launchers are
 * tried by requestToLaunchForService. getServiceProvider pairs each launch with a wait on the
 * singleton instance, which haveNewServiceProvider wakes through ThreadsSync whenever a provider
 * connects. sCtrlUnit and clientStartUpArgs are only assigned inside startRun, so provider
 * requests depend on it having reached that point.
 */
package tonga.ctl.flow;

import external.RequestData;
import external.interfaces.AgentLauncher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

import tonga.ctl.lvl.InitLevelControl;
import tonga.ctl.scd.TestScheduler;
import tonga.ctl.srv.ServiceProvider;
import tonga.ctl.srv.ServiceRequestTimeoutException;
import tonga.ctl.srv.SrvProvControlUnit;
import tonga.ctl.srv.interfaces.Defs;
import tonga.ctl.srv.interfaces.NewServiceProviderListener;
import tonga.net.conn.interfaces.ConnectionMaker;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.FileOps;
import tonga.util.nametable.ObjectNameTable;
import tonga.util.output.interfaces.Output;
import tonga.util.svm.SameVMConnector;
import tonga.util.testlist.TestList;
import tonga.util.tsync.ThreadsSync;
import tonga.util.tsync.TimeOutReachedException;

public class ServerFlowControl extends FlowControl implements NewServiceProviderListener{

  /**
   * Printed in the identification banner and stored in the environment as part of version.ident.
   */
  public final static String TONGA_MAIN_VERSION = "06/18/04 15:38:13";

  
  /**
   * Upper bound on launch-and-request rounds in getServiceProvider before it gives up with
   * ServiceRequestTimeoutException.
   */
  public final static int MAX_SRV_PROV_OBTAIN_LOOPS = 10;

  /**
   * Incremented once per haveNewServiceProvider call and compared against the expected count in
   * waitForClients.
   */
  protected static int connectedClientNumber = 0;


  /**
   * Set by startRun to true when NONE_SEQUENTIAL_DEPLOYMENT is absent from the environment. When
   * true, getServiceProvider passes -1 to requestForService instead of its running counter.
   */
  protected static boolean sequentialExec = false;


  /**
   * Singleton set by the constructor. It is also the monitor object that the ThreadsSync waits and
   * wake-ups in this class use.
   */
  protected static ServerFlowControl flowCtrl = null;

  /**
   * Created on the first addAgentLauncher call and locked on itself for adds and reads. While it
   * is null, requestToLaunchForService reports 1 without trying anything.
   */
  protected static Vector agentLaunchers = null;

  
  protected static SrvProvControlUnit sCtrlUnit = null;


  /**
   * Last launcher that answered 0. The first pass of requestToLaunchForService skips it, and it is
   * retried only after every other launcher has been tried.
   */
  private static AgentLauncher latestLauncher = null;

  
  /**
   * Built by initClientArgHt and handed unchanged to every launcher as its client parameters.
   */
  private static Hashtable clientStartUpArgs = null;

  /**
   * Each construction replaces the singleton, so the latest instance is the one that waits are
   * made on.
   */
  public ServerFlowControl(){
    super();
    flowCtrl = this;
  }

  public static ServerFlowControl getServerFlowControl(){
    if(flowCtrl == null)
      new ServerFlowControl();
    return flowCtrl;
  }

  private static void initClientArgHt(){
    clientStartUpArgs = new Hashtable();
    // The canonical name of this machine tells launched clients which host to connect back to.
    clientStartUpArgs.put("-host", getLocalHostName());
    clientStartUpArgs.put("-client", "");                        
  }

  private static String getLocalHostName(){
    try{
      return InetAddress.getLocalHost().getCanonicalHostName();
    }
    catch(UnknownHostException uhe){
      return null;
    }
  }

  /**
   * Returns the local provider directly when provider.type is exactly the single value "local".
   * Otherwise each round asks a launcher to start an agent, waits for it to connect, and then asks
   * the control unit for a matching provider. The first non-null provider is returned. After
   * MAX_SRV_PROV_OBTAIN_LOOPS rounds without one, a timeout exception is thrown.
   */
  public static ServiceProvider getServiceProvider
    (Hashtable param, EnvTable env) throws ServiceRequestTimeoutException{
    Logger.debugMessage("getServiceProvider with "+param);
    int connVal = 0;

    ServiceProvider sp = null;

    String[] providerTypes = (String[])param.get("provider.type");
    if(providerTypes != null && providerTypes.length == 1 &&
       providerTypes[0].equals("local")){
      return sCtrlUnit.getLocalServiceProvider();
    }

    int loopNum = 0;

    // The pre-increment makes the body run exactly MAX_SRV_PROV_OBTAIN_LOOPS times.
    while(++loopNum <= MAX_SRV_PROV_OBTAIN_LOOPS){
      connVal++;

      try{

        // -1: launch failed, 0: agent launched, wait for it to connect
        switch(requestToLaunchForService(param, clientStartUpArgs)){
        // A -1 launch result skips both the wait and the request for this round. The if is always
        // true because connVal was just set to a non-zero value. A result of 1 matches no case, so
        // the round goes straight to the control unit without waiting.
        case -1: connVal = MAX_SRV_PROV_OBTAIN_LOOPS;
          if(connVal != 0) continue;
        case 0:
          try{
            // Blocks on the singleton until haveNewServiceProvider interrupts the wait or 30000 ms
            // pass. A timeout is ignored and the request is still made.
            ThreadsSync.startWaiting(
                                      ServerFlowControl.getServerFlowControl(),
                                      30000);
          }
          catch(TimeOutReachedException tore){ }
        }

        // Example: after a successful launch in the first round, connVal goes 0 to 1 at the top
        // and to 2 here, and 2 is what the control unit receives.
        connVal++;

        if(sequentialExec){
          // Sequential execution passes -1 instead of the counter.
          sp = sCtrlUnit.requestForService(param, env, -1);
        }
        else{
          sp = sCtrlUnit.requestForService(param, env, connVal);
        }
  
        if(sp == null){
          continue;
        }

        return sp;
      }
      catch(Exception e){
        // Any exception from launching or from the request is swallowed, and the loop carries on
        // with its next round.
        connVal = MAX_SRV_PROV_OBTAIN_LOOPS;
      }
    }

    throw new ServiceRequestTimeoutException("No Suitable Providers were found during "+loopNum+" loops.");
  }

  /**
   * Keeps launching agents with no service parameters for as long as a launcher answers 0, waiting
   * up to 30 seconds after each launch for the agent to connect. It stops on -1 or 1, or on an
   * exception, which is logged.
   */
  public static void launchAllServiceProviders(){
    boolean spin = true;

    while(spin){
      try{
        int launchCode = 0;
        
        // Code 1 means no launcher exists or none started an agent; -1 is a launcher's own failure
        // answer. Either one ends the loop.
        if( ((launchCode = requestToLaunchForService(null, clientStartUpArgs)) == 
             -1)  ||
            launchCode == 1 ){
          spin = false;
          continue;
        }

        try{
          ThreadsSync.startWaiting(
                                    ServerFlowControl.getServerFlowControl(),
                                    30000);
        }
        catch(TimeOutReachedException tore){ }
      }
      catch(Exception e){
        Logger.reportException(e);
        spin = false;        
      }
    }
  }
  
  /**
   * Called by the control unit for each newly connected provider. It counts and announces the
   * client, then wakes any thread waiting on this object in getServiceProvider,
   * launchAllServiceProviders or waitForClients.
   */
  public int haveNewServiceProvider(ServiceProvider sp){
    connectedClientNumber++;
    Logger.printlnToOut("Client "+connectedClientNumber+" connected.");
    try{
      ThreadsSync.threadWaitInterrupt(this);
    }
    catch(InterruptedException ie){
      Logger.reportException("Bad exception: ", ie);
    }
    // The constant 2 is returned to the control unit for every provider.
    return 2;
  }

  public void addAgentLauncher(AgentLauncher tl){
    if(agentLaunchers == null)
      agentLaunchers = new Vector(3);

    // Adds are made under the list's own lock, the same lock requestToLaunchForService uses for
    // its reads.
    synchronized(agentLaunchers){
      agentLaunchers.add(tl);
    }
  }

  /**
   * Empty hook that performs nothing on this side.
   */
  public void readyForTestExec(){
  }

  /**
   * Tries launchers in registration order, skipping latestLauncher. The first one that answers 0
   * becomes latestLauncher and 0 is returned. If none does, latestLauncher, when set, is tried
   * once more and its answer is returned; otherwise the last answer of the pass is returned. A
   * launcher exception counts as 1. Example: with launchers A and B, where A was latest, B is
   * tried first. If B answers -1, A is retried and its code is the result.
   */
  public static int requestToLaunchForService(Hashtable lParam, 
                                              Hashtable cltParam) throws Exception {
    Logger.debugMessage("requestToLaunchForService with "+lParam);
    
    int size = 0;
    int launchCode = 1;

    if(agentLaunchers == null){
      return 1;
    }

    boolean havaLaunch;
    int i;
    // The size is read once, so launchers added during this call are not tried.
    synchronized(agentLaunchers){
      size = agentLaunchers.size();
      havaLaunch = false;
    }

    for(i = 0; i < size && !havaLaunch; i++){
      AgentLauncher al = null;
      synchronized(agentLaunchers){
        al = (AgentLauncher)agentLaunchers.get(i);
      }
      if(al != latestLauncher){
        try{
          // Each attempt receives a fresh RequestData built from lParam, or from an empty table
          // when lParam is null.
          Hashtable ht = new RequestData( (lParam != null) ? lParam : new Hashtable());
          launchCode = al.launchTheAgent(ht, cltParam);
        }
        catch(Exception e){
          Logger.reportException(e);
          launchCode = 1;
        }
        Logger.debugMessage(al+"; Returned Status: "+launchCode);
        if(launchCode == 0){
          havaLaunch = true;
          latestLauncher = al;
          return launchCode;
        }
      }
    }
    if(latestLauncher != null){
      Hashtable ht = new RequestData( (lParam != null) ? lParam : new Hashtable() );
      try{
        launchCode = latestLauncher.launchTheAgent(ht, cltParam);  // one more attemp
      }
      catch(Exception e){
        Logger.reportException(e);
        launchCode = 1;
      }
    }
    Logger.debugMessage(latestLauncher+"; Returned Status2: "+launchCode);
    return launchCode;
  }

  /**
   * Prints an optional error line, then the usage for both entry points.
   */
  public static void help(String errorMessage){
    if(errorMessage != null)
      Logger.printlnToOut(errorMessage);
    Logger.printlnToOut
      ("Usage:\n\t java -cp <tonga cp> DTonga -workdir <wd> -inifile <if>\n"+
       "[-testlist <tl> -rundir <dir> -client -host <host> -port <port> -waitclient <num[|timeout]> -harnesstype <type> -forceexit -env <VAR=VAL>]\n");
    Logger.printlnToOut
      ("\t java -cp <tonga cp> Tonga [-workdir <wd> -inifile <if>\n"+
       "-testlist <tl> -rundir <dir> -port <port> -waitforserver <seconds> -forceexit -env <VAR=VAL>]");
  }
    
  /**
   * Null passes through as null. A value that is not a String prints usage with the error message
   * and ends the JVM with status 1. The String class is looked up once and cached in stringClass.
   */
  public static String checkIfString(Object obj, String errorMessage){
    if(obj == null)
      return null;
    if(! ((stringClass == null) ? (stringClass = classForName("java.lang.String")): stringClass).isInstance (obj)){
      help( (errorMessage != null) ? ("\nERROR: "+errorMessage) : null);
      System.exit(1);
    }
    return (String) obj;
  }

  /**
   * The order of steps matters here. Backup and directories come first, then log redirection, then
   * the control unit and its listener, then waiting for clients, then initialization on a joined
   * thread, then loggers and environment, and finally the scheduler and summary. Cleanup runs even
   * when a step fails, and the failure is rethrown afterwards.
   */
  public void startRun(Hashtable params, String identStr) throws Exception{
    String identMsg = identStr+" Subrelease: "+TONGA_MAIN_VERSION+"\nBuilt: "+getBuildDate();
    Logger.printlnToOut(identMsg+"\nTonga Harness interest alias: harness-team@mail.example.\n"+
                        "Tonga Bugtraq category: java_tools/tonga (file against Tonga version 2.0)\n");
    
    // -version only prints the banner above.
    if(params.get("-version") != null)
      return;

    String workDir =  checkIfString(params.get("-workdir"), 
                                    "parameter -workdir should have a value");
    String initFile = checkIfString(params.get("-inifile"), 
                                    "parameter -inifile should have a value");

    String portNum =  checkIfString(params.get("-port"), 
                                    "parameter -port should have a value");

    String doBackup =  checkIfString(params.get("-dobackup"), 
                                     "parameter -dobackup should have a value");

    String waitClientStr =  checkIfString(params.get("-waitclient"), 
                                          "parameter -waitclient should have a value");

    // True only when -harnesstype is given and equals "tonga".
    tongaHarnessType = (params.get("-harnesstype") != null &&
                        checkIfString(params.get("-harnesstype"),
                                      "parameter -harnesstype should have a value").equals("tonga") );

    boolean forcedExit = (params.get("-forceexit") != null || params.get("-fe") != null);

    if(params.get("-rundir") != null)
      InitLevelControl.setWorkDir(checkIfString(params.get("-rundir"), 
                                                "parameter -rundir should have a value"));

    // The forceExit system property can also request a forced exit when neither -forceexit nor -fe
    // was given.
    if(!forcedExit)
      forcedExit = Boolean.getBoolean("forceExit");
    int srvPort = ConnectionMaker.DEFAULT_PORT;

    // A non-numeric -port value raises NumberFormatException from here, before any directory is
    // touched.
    if(portNum != null)
      srvPort = Integer.parseInt(portNum);

    if(workDir != null && initFile != null){

      // Runs before the directories are created, so the previous run's output is moved aside
      // first.
      if(doBackup != null && doBackup.equals("true"))
        doBackupFun(workDir);

      File wDir = new File(workDir);
      if(!wDir.exists())
        wDir.mkdir();

      String fileName = workDir+ "/"+InitLevelControl.outputDirName+ "/"+ "Tonga.log";

      wDir = new File(workDir+ "/"+InitLevelControl.outputDirName);
      if(!wDir.exists()){
        if(!wDir.mkdir())
          throw new Exception("Can not create output directory: "+wDir.getName());
      }

      // Without -console, output and errors go to Tonga.log.out and Tonga.log.err in the output
      // directory. They are switched back to the standard streams after shutdown.
      if(params.get("-console") == null){
        Logger.initOutStream(fileName+".out");
        Logger.initErrStream(fileName+".err");
      }

      ServiceProvider.setClientWorkDir(workDir);
      Exception startUpExcept = null;

      try{

        sCtrlUnit = SrvProvControlUnit.getSrvProvControlUnit(Defs.SERVER_INIT_MODE,srvPort);
        // Registering the singleton as listener is what lets connections wake the waits elsewhere
        // in this class.
        sCtrlUnit.addServiceProviderListener((NewServiceProviderListener)getServerFlowControl());

        // Splits the init file path at its last '/'. For example, "conf/run.ini" gives initDir
        // "conf" and file "run.ini", while a bare "run.ini" gives initDir ".".
        int  index = -1;
        String initDir = ((index = initFile.lastIndexOf('/')) != -1) ?
          initFile.substring(0, index) :
          ".";
        initFile = (index != -1) ? initFile.substring(index+1) : initFile;

        try{
          Logger.printToOut("Loading harness modules... ");
          // A failure to load the module name table is only logged, and startup continues.
          ObjectNameTable.updateNameTable
            (getClass().getClassLoader().
             getResourceAsStream("tonga/lib/lib.nt"));
          Logger.printlnToOut("Done");
        }
        catch(Exception e){
          Logger.reportException(e);
          Logger.printlnToOut("Filed.");
        }

        // Built before waitForClients and before any launch request can read it.
        initClientArgHt();

        // May throw when the wait times out with the "exit" command, which aborts the run before
        // initialization.
        waitForClients(waitClientStr);

        Logger.printlnToOut("Initializing harness with file: "+initFile);
        initControl = new InitLevelControl(initFile, initDir, workDir,
                                           1,
                                           tongaHarnessType,
                                           params);
        Thread th = null;
        if(params.get("-console") == null){
          th = initControl.prepareToRun(sCtrlUnit.getLocalServiceProvider(),
                                        fileName, Logger.getOutStream(), Logger.getErrorStream());
        }
        else{
          th = initControl.prepareToRun(sCtrlUnit.getLocalServiceProvider(),
                                        fileName, null, null);
        }

        // Set before the init thread starts, so that run sees the XML logger setting.
        if(params.get("-cofgen") != null){
          EnvTable env = initControl.getEnvTable();
          env.setEnv("INSTALL_LOGGERS", new String[]{"tonga.util.logger.xml.XmlLogger"});
        }
        
        // The thread is joined so that initialization has finished before its environment and exit
        // status are read below.
        th.start();

        th.join();

        sCtrlUnit.updateLocalProviderParameters();

        EnvTable env = initControl.getEnvTable();

        env.setEnv("output.dir", workDir+ "/"+InitLevelControl.outputDirName);

        Logger.loadLoggers(env);

        Logger.logData(initControl.getLogDescription());
      
        env.setEnv("version.ident", identStr+
                   " Subrelease: "+TONGA_MAIN_VERSION+
                   " Built: "+getBuildDate());

        env.setEnvRefVar("ARGV", params);

        // Only a zero initialization status leads on to scheduling and the summary.
        if(((Integer)env.getEnv("?")).intValue() == 0){

          SrvProvControlUnit.setSideMode(Defs.SERVER_SIDE_MODE);
          Output initOutput = initControl.getLevelOutput();
        
          String fileName2 = "Summary";
          // The Summary.report stream must be added here because makeSummary writes to that name.
          initOutput.addStream(fileName2+".report");
          initOutput.printlnToStream(fileName2+".report", identMsg+"\n");
        
          sequentialExec = (env.getEnv("NONE_SEQUENTIAL_DEPLOYMENT") == null);

          TestScheduler tSched = instantiateScheduler(env, params);

          tSched.runScheduler(this, initControl, sCtrlUnit);

          // An IOException while writing or closing the summary is ignored.
          try{
            makeSummary(initOutput);
            initOutput.closeStream(fileName2+".report");
          }
          catch(IOException io){}
        }
      }
      catch(Exception e){
        // The exception is held so that the cleanup below still runs. It is rethrown after the
        // standard streams are restored.
        startUpExcept = e;
      }

      // Closing the in-VM connector and the services comes before the init level shutdown and the
      // logger shutdown.
      try{
        SameVMConnector.close();
        sCtrlUnit.closeServices();
      }
      catch(Exception e){
        Logger.reportException(e);
      }

      try{
        initControl.initLvlShutdown();
      }
      catch(Exception e){
        Logger.reportException(e);     
      }

      Logger.shutdownLoggers();

      if(params.get("-console") == null){
        Logger.switchToStandardStreams();
      }

      if(startUpExcept != null){
        throw startUpExcept;
      }

      // Reached only without a startup exception. It waits 10 seconds, lists the current thread
      // group's threads, and then exits with status 0.
      if(forcedExit){
        Thread.sleep(10000);
        ThreadGroup tg = Thread.currentThread().getThreadGroup();
        if(tg != null){
          tg.list();
        }
        System.exit(0);
      }
    }
    else{
      throw new Exception("One of the parameters is not defined: -workdir, -inifile: ("+
                          workDir+" : "+initFile+")");
    }
  }

  /**
   * The scheduler class comes from TEST_SCHEDULER joined into one string. When that is empty, a
   * default is chosen by harness type. The class is loaded through this class's loader and created
   * with its no-argument constructor. A failure prints the class name and rethrows the exception.
   */
  protected TestScheduler instantiateScheduler(EnvTable env, Hashtable params) throws Exception{
    boolean tongaHarnessType = (params.get("-harnesstype") != null &&
                                checkIfString(params.get("-harnesstype"),
                                              "parameters -harnesstype should have a value").equals("tonga") );
    
    String scheduler = ArrayOps.arrToStr((Object[])env.getEnv("TEST_SCHEDULER"));
    try{
      if(scheduler == null || scheduler.length() == 0){
        if(tongaHarnessType){
          scheduler = "tonga.ctl.scd.tonga.TongaScheduler";
        }
        else{
          scheduler = "tonga.ctl.scd.tonga.DTongaScheduler";
        }
      }

      Class slc = getClass().getClassLoader().
        loadClass(scheduler);
  
      return (TestScheduler)
        slc.newInstance();

    }
    catch(Exception e){
      Logger.printlnToOut("Got exception while loading class: "+scheduler);
      throw e;
    }
  }

  /**
   * Deletes any old .bak copies, then renames the output directory and the run directory to .bak
   * names. A failed rename throws IOException, which stops startRun.
   */
  private void doBackupFun(String workDir) throws IOException{
    Logger.printToOut("Backing up previous run directory... ");
    File outDirBak = new File(workDir+"/"+InitLevelControl.outputDirName+".bak");
    if(outDirBak.exists())
      FileOps.deleteDir(outDirBak);
    File outDir =  new File(workDir+"/"+InitLevelControl.outputDirName);
    if(outDir.exists()){
      if(!outDir.renameTo(outDirBak))
        throw new IOException("Can not create back copy from old tonga output in directory: "+workDir+
                              ". Use -dobackup=false to by pass.");
    }

    outDirBak = new File(workDir+"/"+InitLevelControl.constructWorkDirName()+".bak");
    if(outDirBak.exists())
      FileOps.deleteDir(outDirBak);
    
    Logger.printlnToOut(" Done");
    outDir =  new File(workDir+"/"+InitLevelControl.constructWorkDirName());
    if(outDir.exists()){
      if(!outDir.renameTo(outDirBak))
        throw new IOException("Can not create back copy from old run in directory: "+workDir+
                              ". Use -dobackup=false to by pass.");
    }
  }

  /**
   * Prints totals to the console and to Summary.report. The run total adds passed, failed,
   * incomplete and not run, while the test list total also adds skipped. Percentages use integer
   * division. For example, 7 passed out of 9 gives 700/9 = 77%. A zero total skips the rate lines,
   * which avoids division by zero.
   */
  public void makeSummary(Output initOutput) throws IOException{
    initOutput.printlnToStream("Summary.report","---------------------------------------------------------");

    // indexes: 0 passed, 1 failed, 2 incomplete, 3 not run, 4 skipped
    int testsInfo[] = TestList.getTestListInfo();
    int totalTests;

    totalTests = testsInfo[0] +
      testsInfo[1] +
      testsInfo[2] +
      testsInfo[3];

    Logger.printlnToOut("\nTOTAL TESTS IN RUN: "+totalTests);
    if(totalTests != 0){
      Logger.printlnToOut("TEST PASS: "+testsInfo[0]+"; "+
                          (testsInfo[0]*100)/totalTests+"% rate");
      Logger.printlnToOut("TEST FAIL: "+testsInfo[1]+"; "+
                          (testsInfo[1]*100)/totalTests+"% rate");
      Logger.printlnToOut("TEST INCOMPLETE: "+testsInfo[2]+"; "+
                          (testsInfo[2]*100)/totalTests+"% rate");
      Logger.printlnToOut("TESTS NOT RUN: "+testsInfo[3]+"\n");
    }
    Logger.printlnToOut("TOTAL TEST IN TESTLIST: "+(totalTests+testsInfo[4]));

    initOutput.printlnToStream("Summary.report","---------------------------------------------------------");
    initOutput.printlnToStream("Summary.report","TOTAL TESTS IN RUN: "+totalTests);
    if(totalTests != 0){
      initOutput.printlnToStream("Summary.report", "TEST PASS: "+testsInfo[0]+"; "+
                                 (testsInfo[0]*100)/totalTests+"% rate");
      initOutput.printlnToStream("Summary.report", "TEST FAIL: "+testsInfo[1]+"; "+
                                 (testsInfo[1]*100)/totalTests+"% rate");
      initOutput.printlnToStream("Summary.report", "TEST INCOMPLETE: "+testsInfo[2]+"; "+
                                 (testsInfo[2]*100)/totalTests+"% rate");
      initOutput.printlnToStream("Summary.report", "TESTS NOT RUN: "+testsInfo[3]+"\n");
    }
    initOutput.printlnToStream("Summary.report","TOTAL TEST IN TESTLIST: "+(totalTests+testsInfo[4]));
    
    initOutput.printlnToStream("Summary.report","---------------------------------------------------------");
  }

  /**
   * waitStr < num|seconds|cmd >
   */
  private void waitForClients(String waitStr) throws Exception{
    // No -waitclient value means startup does not wait for clients.
    if(waitStr == null)
      return;

    // Expects num|seconds|cmd. For example, "3|60|exit" means 3 clients, 60 seconds, and exit on
    // timeout. "|30" leaves the count at -1, so only the timeout ends the wait.
    int clnNum  = getWaitClientNumbers(waitStr, true);
    int clnSec  = getWaitClientNumbers(waitStr, false);
    boolean exitOnTimeOut = false;

    String waitCmd = getWaitClientCmd(waitStr);
    if(waitCmd != null && waitCmd.equals("exit"))
      exitOnTimeOut = true;
    
    Logger.printToOut("Expecting"+((clnNum == -1) ? "" : " "+clnNum)+" client(s) to connect.");
    
    if(clnSec != 0){
      Logger.printlnToOut( (( clnSec != 0) ? (" Timeout: "+clnSec+" seconds.") : "")+
                           ( exitOnTimeOut ? " Exit" : " Continue")+" upon timeout.");
    }
    else{
      Logger.printlnToOut("");
    }

    // Start time used to work out the remaining wait on each pass.
    long timeStop = System.currentTimeMillis();

    do{
      // Returns as soon as enough clients are counted. A count of -1 never returns early.
      if(connectedClientNumber >= clnNum && clnNum != -1)
        return;
      try{
        if(clnSec != 0){
          // Remaining time is start + seconds*1000 - now. Each connection wakes the wait early so
          // the count can be checked again.
          ThreadsSync.startWaiting(ServerFlowControl.getServerFlowControl(),
                                   (int)(timeStop - System.currentTimeMillis())+ clnSec*1000);
        }
        else{
          ThreadsSync.startWaiting(ServerFlowControl.getServerFlowControl());
        }
      }
      catch(TimeOutReachedException tore){
      }

    }while(clnSec != 0 ? ((timeStop + clnSec*1000) >= System.currentTimeMillis()) : true);

    // Without "exit", a timeout just lets startup continue.
    if(exitOnTimeOut)
      throw new Exception("Client connection expectation timeout.");
  }

  /**
   * With beforeSep true, it parses the text before the first '|', or the whole string when there
   * is none. With beforeSep false, it parses the text between the first and second '|', and gives
   * 0 when there is no separator or nothing after it. An empty part yields -1, and non-numeric
   * text throws NumberFormatException. Example: "2" gives 2 clients and 0 seconds; "|10|" gives -1
   * clients and 10 seconds.
   */
  private int getWaitClientNumbers(String waitStr, boolean beforeSep) throws Exception{

    if(waitStr == null)
      throw new Exception("Incorrect formated param for -waitclient");

    int pos = -1;
    String procStr = waitStr;

    if( (pos = waitStr.indexOf('|')) != -1){
      if(!beforeSep){
        if( pos + 1 >= waitStr.length())
          return 0;
        int lastPos = -1;
        if( (lastPos = waitStr.indexOf('|', pos+1)) == -1){
          procStr = waitStr.substring(pos+1);
        }
        else{
          procStr = waitStr.substring(pos+1, lastPos);
        }
      }
      else{
        procStr = waitStr.substring(0, pos);
      }
    }
    else{
      if(!beforeSep){
        return 0;
      }
    }

    if(procStr.equals(""))
      return -1;

    return Integer.parseInt(procStr);
  }

  /**
   * Returns the text after the second '|', or null when there is no second separator or nothing
   * follows it.
   */
  private String getWaitClientCmd(String waitStr) throws Exception{

    if(waitStr == null)
      throw new Exception("Incorrect formated param for -waitclient");

    int pos = -1;

    if( (pos = waitStr.indexOf('|')) == -1)
      return null;

    if( (pos = waitStr.indexOf('|', pos+1)) != -1 && 
        pos+1 < waitStr.length()){
      return waitStr.substring(pos+1);
    }
    else{
      return null;
    }
  }

  /**
   * Reads release.ver from the context class loader in 64-byte chunks and drops one trailing
   * newline. Any exception while reading is logged, and the method falls back to "not available".
   */
  public String getBuildDate(){
    InputStream is = null;
    try{
      is = Thread.currentThread().getContextClassLoader().
        getResourceAsStream("release.ver");
      String content = "";
      byte[] buff = new byte[256];
      int res = 0;
      while((res = is.read(buff, 0, 64)) != -1){
        content += new String(buff, 0, res);
      }
      if(content != null && content.charAt(content.length()-1) == '\n')
        return content.substring(0, content.length()-1);
      else
        return content;
    }
    catch(Exception e){
      Logger.reportException(e);
    }
    finally{
      // Closes the stream on both the success path and the failure path.
      if(is != null){
        try{
          is.close();
        }
        catch(IOException ioe){ }
      }
    }
    return "not available";
  }

  /**
   * Cache filled on first use by checkIfString.
   */
  static Class stringClass;

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError so callers need no throws
   * clause.
   */
  static Class classForName (String className) {

    try {

      return (Class.forName(className));

    } catch(ClassNotFoundException e) {
      
      throw new NoClassDefFoundError(e.getMessage());

    }
  }
}
