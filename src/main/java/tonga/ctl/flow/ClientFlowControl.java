package tonga.ctl.flow;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import tonga.ctl.lvl.InitLevelControl;
import tonga.ctl.srv.ServiceProvider;
import tonga.ctl.srv.SrvProvControlUnit;
import tonga.ctl.srv.interfaces.ChannelListener;
import tonga.ctl.srv.interfaces.Defs;
import tonga.ctl.srv.interfaces.NewServiceProviderListener;
import tonga.net.conn.ConnectionControlUnit;
import tonga.net.conn.interfaces.ConnectionMaker;
import tonga.net.io.NetCtlTransferObj;
import tonga.net.io.NetIOControl;
import tonga.net.io.interfaces.NetCtlPkgReceiver;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.objexec.ClientObjExec;
import tonga.util.output.interfaces.Output;
import tonga.util.tsync.ThreadsSync;

/**
 * The client (agent) side of a run: DTonga -client -host <host> [-port <port> -workdir <wd>
 * -inifile <if>]. It runs its own init file in CLIENT_INIT_MODE, so that the init variables
 * become provider parameters, joins the server in CLIENT_SIDE_MODE and serves each channel the
 * server opens with a client environment, output and executor. It ends when the server closes
 * the connection.
 */
public class ClientFlowControl implements ChannelListener, NewServiceProviderListener, NetCtlPkgReceiver{

  /** channel id -> the ClientObjExec serving that channel */
  private Hashtable executors = new Hashtable();

  private ServiceProvider server = null;

  private boolean connectionClosed = false;

  public void startRun(Hashtable params, String identStr) throws Exception{
    String host = ServerFlowControl.checkIfString(params.get("-host"),
                                                  "parameter -host should have a value");
    String portNum = ServerFlowControl.checkIfString(params.get("-port"),
                                                     "parameter -port should have a value");
    String workDir = ServerFlowControl.checkIfString(params.get("-workdir"),
                                                     "parameter -workdir should have a value");
    String initFile = ServerFlowControl.checkIfString(params.get("-inifile"),
                                                      "parameter -inifile should have a value");
    if(host == null)
      throw new Exception("The parameter is not defined: -host");
    int port = (portNum != null) ? Integer.parseInt(portNum) : ConnectionMaker.DEFAULT_PORT;
    if(workDir == null)
      workDir = ".";

    Logger.printlnToOut(identStr+" client of "+host+":"+port);
    ServiceProvider.setClientWorkDir(workDir);
    SrvProvControlUnit sCtrlUnit = SrvProvControlUnit.getSrvProvControlUnit(Defs.CLIENT_INIT_MODE);
    if(initFile != null)
      runInit(sCtrlUnit, initFile, workDir, params);

    SrvProvControlUnit.setSideMode(Defs.CLIENT_SIDE_MODE);
    sCtrlUnit.addServiceProviderListener(this);
    ConnectionControlUnit ccu = ConnectionControlUnit.getConnectionControlUnit();
    ccu.addNewConnectionListener(sCtrlUnit);
    ccu.makeActiveConnection(host, port);
    if(server == null)
      throw new Exception("Can not join the server "+host+":"+port);
    Logger.printlnToOut("Connected to server "+host+":"+port);

    synchronized(this){
      while(!connectionClosed)
        ThreadsSync.startWaiting(this);
    }
    Logger.printlnToOut("Server closed the connection");
  }

  /**
   * Runs the client's init file on the local provider; its variables then become the parameters
   * of the providers this client offers.
   */
  private void runInit(SrvProvControlUnit sCtrlUnit, String initFile, String workDir,
                       Hashtable params) throws Exception{
    int index = initFile.lastIndexOf('/');
    String initDir = (index != -1) ? initFile.substring(0, index) : ".";
    File outDir = new File(workDir+"/"+InitLevelControl.outputDirName);
    outDir.mkdirs();
    FlowControl.initControl = new InitLevelControl(initFile.substring(index+1), initDir, workDir, 2,
                                                   FlowControl.tongaHarnessType, params);
    Thread th = FlowControl.initControl.prepareToRun(sCtrlUnit.getLocalServiceProvider(),
                                                     outDir.getPath()+"/Tonga.log", null, null);
    th.start();
    th.join();
    sCtrlUnit.updateLocalProviderParameters();
    FlowControl.initControl.initLvlShutdown();
  }

  /**
   * Called on the connecting thread before the connection's reader starts.
   */
  public int haveNewServiceProvider(ServiceProvider sp){
    server = sp;
    sp.addChannelListener(this);
    sp.getNetControl().addNetCtlPkgReceiver(this);
    return 2;
  }

  /**
   * Called on the reader thread, so a new channel's receivers exist before its first object is
   * read. A closing channel is let go on a thread of its own, because it waits for its output.
   */
  public void notifyChannelListener(final ServiceProvider sp, final long channel, int eventId){
    if(eventId == CHANNEL_ADDED){
      try{
        EnvTable env = sp.createAssociatedEnv(null, channel);
        Output out = sp.createAssociatedOutput("", channel);
        ClientObjExec exec = (ClientObjExec)sp.createAssociatedObjExecutor(env, out, channel);
        executors.put(new Long(channel), exec);
        new Thread(exec).start();
      }
      catch(IOException ioe){
        Logger.reportException(ioe);
      }
    }
    if(eventId == CHANNEL_DELETED){
      final ClientObjExec exec = (ClientObjExec)executors.remove(new Long(channel));
      new Thread(){
        public void run(){
          if(exec != null)
            exec.discontinueExecution();
          sp.closeChannel(channel, false);
        }
      }.start();
    }
  }

  /**
   * The provider has already answered CLOSE_CONNECTION by closing its side; startRun may end.
   */
  public void checkNetCtlObject(NetCtlTransferObj obj){
    if(obj.operationCode == NetIOControl.CLOSE_CONNECTION){
      connectionClosed = true;
      try{
        ThreadsSync.threadWaitInterrupt(this);
      }
      catch(InterruptedException ie){
      }
    }
  }
}
