package tonga.util.objexec;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ExecCallBackListener;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.tsync.ThreadsSync;

/**
 * Executor fed by ObjExecRequest objects from a channel. checkObject hands most requests to the
 * run loop through ThreadsSync, but answers command 4 (stop) at once on the receiving thread.
 */
public class ClientObjExec implements ObjectExecutor, ObjectReceiver, Runnable
{
    protected long channelId = -1;
    
    protected Output      outputProvider = null;
    protected EnvTable    env = null;
    protected ChannelOperator netTransf = null;
    
    private Vector       callBackListeners = null;
    private Hashtable    execComponentQueue = null;
    private boolean      closingExecution = false;
    private LangComponent currExecComp = null;
    
    public ClientObjExec (Output _output, EnvTable _env, ChannelOperator _netCtl)
    {
        outputProvider = _output;
        env = _env;
        netTransf = _netCtl;
    }
    
    public void setChannelId (long id)
    {
        channelId = id;
    }
    
    public void addComponentToExecQueue (LangComponent component)
    {
        if (execComponentQueue == null) execComponentQueue = new Hashtable();
        
        Logger.debugMessage ("Adding component with ID: " + component.getComponentId());
        
        synchronized (execComponentQueue)
        {
            // Components are keyed by id as a Long, so adding the same id again replaces the
            // earlier component.
            execComponentQueue.put (new Long (component.getComponentId()), component);
        }
    }


    public long prepareObjExecution (LangComponent component) throws Exception
    {
        return prepareObjExecution (component, this);
    }
    
    /**
     * The component is prepared against objexec, and objexec, not this, receives it in its queue,
     * so a wrapping executor can route the queueing. On success this returns the component id;
     * otherwise it returns the preparation code.
     */
    public long prepareObjExecution (LangComponent component, ObjectExecutor objexec) throws Exception
    {
        long res = component.prepareToExecuteComponent (objexec, true);
        
        // Preparation failure codes are passed back unchanged
        if (res == ABORT_STAT_EXECUTION)
           return res;

        if (res == ABORT_CFG_EXECUTION)
           return res;
           
        if (res == ABORT_R_CFG_EXECUTION)
           return res;
           
        if (res == PROCEED_TO_NEXT_EXECUTION_LOOP)
           return res;
           
        if (res == ABORT_EXECUTION_LOOP)
           return res;
           
        // Only ExecStatment gets a timeout, parsed as an int from the first element of the
        // APPLICATION_TIMEOUT array. If the value is missing, of the wrong type or not numeric,
        // the problem is logged and the component keeps its default.
        if (ExecStatment.class.isInstance (component))
        {
           try
           {
              Object[] tOutArr = (Object [])env.getEnv ("APPLICATION_TIMEOUT");
           
	      if ((tOutArr != null) && (tOutArr.length > 0))
	      {
                  ((ExecStatment)component).setTimeOut (Integer.parseInt((String)tOutArr[0]));
	      }
           }
           catch (Exception e)
           {
               Logger.reportException ("Got exception while obtaining timeout value(default will be used):", e);
           }
        }
        
        objexec.addComponentToExecQueue (component);
        
        return component.getComponentId();
    }


    /**
     * The component stays queued while it runs, so setComponentParam can still find it. It is
     * removed, and currExecComp cleared, only when execution returns normally; if execution
     * throws, both stay set.
     */
    public long executeComponent (long cID) throws Exception {
        if (execComponentQueue == null)
        {
               throw new ExecException ("No component corresponded to id: " + cID + " ready for exec");
        }
        
        synchronized (execComponentQueue)
        {
            // currExecComp is set before execution starts so that stopCurrComponentExec, called
            // from another thread, can reach the running component.
            if ((currExecComp =
                           (LangComponent)(execComponentQueue.get (new Long (cID)))) == null)
            {
                throw new ExecException ("No component corresponded to id: " + cID + " ready for exec");
            }
        }
        
        long execId = customComponentExecution (currExecComp);
        
        synchronized (execComponentQueue)
        {
            execComponentQueue.remove (new Long (cID));
        }
        
        currExecComp = null;
        
        return execId;
    }
    
    public long customComponentExecution (LangComponent component) throws Exception {
        return component.executeComponent (this);
    }

    
    /**
     * Returns 1 when nothing is running; otherwise returns whatever the component's stop call
     * returns.
     */
    public int stopCurrComponentExec () throws Exception
    {
        if (currExecComp == null) return KILL_FAILED; else return currExecComp.stopComponentExecution();
    }
    
    
    public long executorCallBack (LangComponent current, int execPoint)
    {
        return notifyCallBackListeners (current, execPoint);
    }
    
    /**
     * The one-argument form always reports exec point 1.
     */
    public long executorCallBack (LangComponent current)
    {
        return executorCallBack (current, PREPARE_FOR_EXEC);
    }
    
    public EnvTable getEnv()
    {
        return env;
    }
    
    public Output getOutput()
    {
        return outputProvider;
    }
    
    public ObjectExecutor getConditionObjectExecutor()
    {
       return new ConditionObjectExecutor (this);
    }
    
    public ObjectExecutor getLoopObjectExecutor() {
        return new LoopObjectExecutor(this);
    }
    
    /**
     * Only paramFlag 5 does anything; other flags are ignored. The second zombie-kill argument is
     * true whenever os.type is not "unix". An unknown id is only logged here, not thrown.
     */
    public void setComponentParam (long componentId, int paramFlag, Object value)
    {
        // Only ExecStatment components are processed now
        
        if (paramFlag == SET_ZKILL_FLAG)
        {
              synchronized (execComponentQueue)
              {
                  ExecStatment comp = (ExecStatment)execComponentQueue.get (new Long(componentId));
                  
                  if (comp != null)
                  {
                      comp.setZombieKillFlag (
                                              (Boolean)value,
                                              !((String)env.getEnv ("os.type")).equals ("unix")
                                            );
                  }
                  else
                  {
                     Logger.reportError ("Component with id is not registered: " + componentId);
                  }
              }
          }
      }

    public void checkNetCtlOperation (int code)
    {
    }



    /**
     * Returns true only for objects that are not ObjExecRequest. Requests are consumed here and
     * return false. Command 4 is handled on this thread because the run thread stays inside
     * executeComponent while a component runs.
     */
    public boolean checkObject (Object obj)
    {
        if (ObjExecRequest.class.isInstance (obj))
        {
             if (((ObjExecRequest) obj).getCommand() != KILL_EXEC)
             {
                  ThreadsSync.setObjectAndNotifyThread (this, obj);
                  return false;
             }
             else
             {
                  // If stopping throws, 1 is reported back, the same value as when nothing is
                  // running.
                  int res = KILL_FAILED;
                  
                  try
                  {
                      res = stopCurrComponentExec();
                  }
                  catch (Exception e)
                  {
                  }
                  
                  try
                  {
                     // The reply carries the stop result as its command and echoes the request's
                     // component id.
                     netTransf.writeObject (new ObjExecRequest (null,
                                                                res,
                                                                ((ObjExecRequest) obj).getComponentId(),   
                                                                channelId
                                                               )       
                                           );
                  }
                  catch (Exception e)
                  {
                      Logger.reportException (e);
                  }
                  
                  return false;
             }
        }

        return true;
    }



    /**
     * Handles requests one at a time until discontinueExecution sets closingExecution. Command 1
     * with an ExecStatment queues and prepares it. Command 2 executes and replies with command 3
     * and the exec id. Command 5 sets a component parameter.
     */
    public void run()
    {
         while (!closingExecution)
         {
             ObjExecRequest objReq = null;
             
             try
             {
                  // discontinueExecution wakes this wait with a Boolean. The cast then fails, the
                  // catch skips to the loop test, and the test sees closingExecution.
                  objReq = (ObjExecRequest)ThreadsSync.getThRelaitedObjectOrWait (this);
             }
             catch (ClassCastException cce)
             {
                   // Just to suppress false type of casting exceptions when executor is closing   
                   continue;
             }       
         
             if (ExecStatment.class.isInstance (objReq.getObject()) && (objReq.getCommand() == PREPARE_FOR_EXEC))
             {   
                 // The component is queued before preparation, and preparation queues it again
                 // under the same id. A preparation failure code is not sent back, and the
                 // component stays queued.
                 addComponentToExecQueue ((LangComponent)(objReq.getObject()));
                 
                 try
                 {
                     prepareObjExecution ((LangComponent)(objReq.getObject()));
                 }
                 catch (Exception e)
                 {
                     Logger.reportException (e);
                 }    
                 
                 ThreadsSync.removeThreadInfoObject (this, objReq);
             }
             
             if (objReq.getCommand() == START_EXEC)
             {
                 // If execution fails, a reply still goes out, with exec id 0. An IOException on
                 // that reply is dropped.
                 long execId = 0;
                 
                 try
                 {
                     execId = executeComponent (objReq.getComponentId());
                 }
                 catch (Exception e)
                 {
                     Logger.reportException (e);
                 }
                 
                 try
                 {
                    netTransf.writeObject (new ObjExecRequest (new Long (execId),
                                                               EXEC_DONE_OK,
                                                               objReq.getComponentId(),
                                                               channelId
                                                              )         
                                           );
                 }
                 catch (IOException ioe)
                 {
                 }    
                 
                 ThreadsSync.removeThreadInfoObject (this, objReq);
             }
             
             if (objReq.getCommand() == SET_ZKILL_FLAG)
             {
                 // getCommand() is passed as paramFlag; in this branch it is 5, the only flag
                 // setComponentParam acts on.
                 setComponentParam (objReq.getComponentId(), objReq.getCommand(), objReq.getObject());
                 
                 ThreadsSync.removeThreadInfoObject (this, objReq);
             }
         }
         
         Logger.debugMessage ("(*@)*$@)(@&$^Have EXECUTOR dead..." + this);
    }



    public void addCallBackListener (ExecCallBackListener listener)
    {
        if (callBackListeners == null) callBackListeners = new Vector();
        
        synchronized (callBackListeners)
        {
            callBackListeners.add (listener);
        }
    }
    
    /**
     * closingExecution is set before the wake-up so the woken run loop exits instead of waiting
     * again.
     */
    public void discontinueExecution()
    {
        // Destroy all our resources and objects by the way...
        
        outputProvider.close();
        closingExecution = true;
        ThreadsSync.setObjectAndNotifyThread (this, new Boolean (false));
        ThreadsSync.deleteThreadInfo (this);
        ThreadsSync.deleteThreadInfo (outputProvider);
        ThreadsSync.deleteThreadInfo (env);
    }
    
    /**
     * Listeners are asked in registration order. The first one returning 5, 1 or 2 ends the walk,
     * and its value is returned. Other values are ignored. The result is 0 when there are no
     * listeners or none stops.
     */
    private long notifyCallBackListeners (LangComponent component, int execPoint)
    {
        if (callBackListeners == null) return CONTINUE_EXECUTION;
        
        synchronized (callBackListeners)
        {
            for (int i = 0; i < callBackListeners.size(); i++)
            {
                 long stat = ((ExecCallBackListener)callBackListeners.get (i)).checkExecItem (component, execPoint);
                 
                 if ((stat == ABORT_STAT_EXECUTION) ||
                     (stat == ABORT_CFG_EXECUTION) || 
                     (stat == ABORT_R_CFG_EXECUTION))
                 {
                          return stat;
                 }
            }
            
            return CONTINUE_EXECUTION;
        }
    }
    
        /**
         * This executor does not track used variables; getUsedVarSet always returns null.
         */
        public void updateUsedVarSet (Set refVarSet, String excludeVarName)
        {
        }
    
        public HashMap getUsedVarSet()
        {
           return null;
        }
    
}
