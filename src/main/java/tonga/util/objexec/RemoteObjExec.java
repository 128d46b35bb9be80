package tonga.util.objexec;

import java.io.IOException;
import java.util.Hashtable;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.lcomponent.EvalStatment;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.tsync.ThreadsSync;

/**
 * RemoteObjExec class <br>
 *
 * This class is implementation of ObjectReceiver for the new remote execution
 */
public class RemoteObjExec extends
                           LocalObjExec implements
                                                       ObjectReceiver{

  protected Hashtable execResponses = new Hashtable();

  /**
   * Non-null only while stopCurrComponentExec is waiting. checkObject uses it to route the reply
   * for that component to the kill waiter.
   */
  private Long killTSyncObj = null;


  /**
   * Constructor in this class
   * 
   * @param _output is reference to the output component parameters
   * @param _env is reference to the EnvTable
   * @param _netCtl is reference to the ChannelOperator 
   */
  public RemoteObjExec(Output _output, EnvTable _env, ChannelOperator
                _netCtl) {
    super(_output, _env, _netCtl);
  }



  /**
   * interface method
   *  <br>
   *
   *
   * @param component parameters of the component
   * @return long int res on component
   *
   * @exception Exception
   */    
  public long prepareObjExecution(LangComponent component)
                throws Exception {
    return  prepareObjExecution(component, this);    
  }



  /**
   * interface method
   *  <br>
   *
   *
   * @param component parameters of the component
   * @param objexec the executor that prepares the component
   * @return long int res on component
   *
   * @exception Exception
   */    
  public long prepareObjExecution(LangComponent component,
                ObjectExecutor objexec) throws Exception {
    Logger.debugMessage("start prepareObjExecution: componentId: "+component.getComponentId());
    long res = 0;
    if (component instanceof ExecStatment) {
      ((ExecStatment)component).setExportedEnv(env.getExportedEnv());
      res = component.prepareToExecuteComponent(objexec, false);
    } else {
      res = component.prepareToExecuteComponent(objexec, true);
    }
    // For results 5, 1, 2, 21 and 22 the component is not queued and the result is returned as is.
    // Any other result queues it and returns its component id.
    if (res != ABORT_STAT_EXECUTION && res != ABORT_CFG_EXECUTION && res != ABORT_R_CFG_EXECUTION && res != PROCEED_TO_NEXT_EXECUTION_LOOP && res != ABORT_EXECUTION_LOOP) {
      objexec.addComponentToExecQueue(component);

      // Only an ExecStatment that is not an EvalStatment is sent to the remote side, with command
      // 1.
      if(component instanceof ExecStatment && !(component instanceof
                    EvalStatment) ) {
        Logger.debugMessage("Sending obj to exec");
        netTransf.writeObject(new
                      ObjExecRequest(component, PREPARE_FOR_EXEC, component.getComponentId(), channelId));
        Logger.debugMessage("Sending obj done");
      }
      return(component.getComponentId());
    }
    Logger.debugMessage(""+component+" ; prep res "+res);
    return(res);
  }



  /**
   * interface method
   *  <br>
   *
   *
   * @param componentId an integer for the component to be executed
   * @return long int execId on component to be executed
   *
   * @exception Exception
   */
  public long executeComponent(long componentId)
                throws Exception {
    return(super.executeComponent(componentId));
  }



  /**
   * interface method
   *  <br>
   *
   *
   * @param component
   * @return long int execId on component
   *
   * @exception Exception
   */
  public long customComponentExecution(LangComponent component)
                throws Exception {
    long execId = 0;
    if (component instanceof ExecStatment) {
      // Sends an empty ExecStatment with command 2 and this component's id, then blocks until a
      // reply carrying the same id arrives.
      netTransf.writeObject(new
                    ObjExecRequest(new ExecStatment(), START_EXEC, component.getComponentId(), channelId));
      ObjExecRequest oer = waitForComplition(component.getComponentId());
      // The result is -1 when no next component exists, otherwise 5. The reply command (3 or not)
      // only changes the log message.
      execId = (component.next == null) ? LangComponent.NO_MORE_COMPONENTS : LangComponent.HAVE_NEXT_COMPONENT;
      if (oer.getCommand() == EXEC_DONE_OK) {
        Logger.debugMessage("Exec done");
      } else {
        Logger.debugMessage("Have proble with execution");
      }
    } else {
      execId = component.executeComponent(this);
    }
    return(execId);
  }

  /**
   * interface method
   *  <br>
   *
   *
   * @return execcmd on component 
   *
   * @exception Exception
   */    
  public int stopCurrComponentExec()throws Exception {
    // With nothing running, returns 1 without contacting the remote side.
    if (currExecComp == null) {
      return(KILL_FAILED);
    }

    long cmpId = currExecComp.getComponentId();
                  
                
    
    // The key is set before the request is written, so checkObject can route even a fast reply to
    // it instead of to this.
    killTSyncObj = new Long(cmpId);
    netTransf.writeObject(new
                  ObjExecRequest(null, KILL_EXEC, cmpId, channelId));
    
    // Blocks until checkObject delivers the reply. The reply's command is returned.
    ObjExecRequest oer = (ObjExecRequest)ThreadsSync.getThRelaitedObjectOrWait(killTSyncObj);
    killTSyncObj = null;
    return(oer.getCommand());
  }


  /**
   * interface method
   *  <br>
   *
   *
   * @return Output
   */    
  public Output getOutput(){
    return(super.getOutput());
  }



  // Waits until the response for the given component id arrives
  private ObjExecRequest waitForComplition(long cId) {
    Object obj;
    do {
      // checkObject only hands ObjExecRequest objects to this key, which keeps the cast valid. The
      // loop waits past replies for other component ids.
      obj = ThreadsSync.getThRelaitedObjectOrWait(this);
    } while (((ObjExecRequest)obj).getComponentId() != cId);
    ThreadsSync.removeThreadInfoObject(this, obj);
    return((ObjExecRequest)obj);
  }




  /**
   * interface method
   *  <br>
   * 
   * @param componentId an integer for the component
   * @param paramFlag an integer for the component to be executed
   * @param value reference to the value of the component
   * @exception Exception if the request cannot be sent
   */    
  public void setComponentParam(long componentId, int paramFlag,
                Object value)
                throws Exception {
    // Only paramFlag 5 is sent to the remote side. Other flags are silently ignored. A send
    // failure is logged and rethrown.
    if (paramFlag == SET_ZKILL_FLAG) {
      try {
        netTransf.writeObject(new
                      ObjExecRequest(value, SET_ZKILL_FLAG, componentId, channelId));
      } catch (IOException e){
        Logger.reportException("Can not set zkill parameter for component with id: "+componentId, e);
        throw e;
      }
    }
  }




  /**
   * interface method
   *  <br>
   *
   *
   * @param code 
   */    
  public void checkNetCtlOperation(int code){
    return;
  }




  /* 
   * ObjectReceiver interface implementation
   */
  public boolean checkObject(Object obj) {
    
    // An ObjExecRequest is consumed here (false). Any other object returns true. The done reply
    // (3) of a killed component goes to the executing thread even while the kill waits.
    if (obj instanceof ObjExecRequest) {
      
      if (killTSyncObj != null && killTSyncObj.longValue() ==
                    ((ObjExecRequest)obj).getComponentId() && ((ObjExecRequest)obj).getCommand() != EXEC_DONE_OK) {
        ThreadsSync.setObjectAndNotifyThread(killTSyncObj, obj);
      } else {
        ThreadsSync.setObjectAndNotifyThread(this, obj);
      }
      return(false);
    }
    
    return(true);
  }

}
