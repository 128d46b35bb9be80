package tonga.util.objexec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.objexec.interfaces.ExecCallBackListener;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.svm.SameVMConnector;
import tonga.util.tsync.ThreadsSync;

/**
 * In-process executor with no request loop. It passes the exported environment to ExecStatment
 * components and records the variables that components refer to.
 */
public class LocalObjExec implements ObjectExecutor
{
    protected long channelId = -1;
    
    protected Output      outputProvider = null;
    protected EnvTable    env = null;
    protected ChannelOperator netTransf = null;
    
    private Vector       callBackListeners = null;
    private Hashtable    execComponentQueue = null;
    private SameVMConnector     svmConn = null;
    private boolean      closingExecution = false;
    protected LangComponent    currExecComp = null;
  
    private HashMap      refVariableMap = new HashMap();
    private HashSet      refVariableMapExclude = new HashSet();
  
    public LocalObjExec (Output _output, EnvTable _env, ChannelOperator _netCtl)
    {
        outputProvider = _output;
        env = _env;
        netTransf = _netCtl;
        
        // Any failure in shared-VM setup is ignored, leaving svmConn null.
        try
        {
            initSameVMEng();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reuses the process-wide connector if SameVMConnector already has one. Otherwise it creates
     * one only when SVM_SWITCH is "ON" and SVM_VM_LOCATION is non-empty. A missing SVM_SWITCH
     * throws, and the constructor swallows it.
     */
    public void initSameVMEng() throws Exception
    {
            if ((svmConn = SameVMConnector.getConnector()) != null)
            {
                return;  // Alredy initialized
            }
            
            String vmLocation = (String)env.getEnv("SVM_VM_LOCATION");

            if (((String)env.getEnv("SVM_SWITCH")).equals ("ON"))
            {
                if ((vmLocation != null) && (vmLocation.length() > 0))
                {
                    svmConn = SameVMConnector.initConnector (
                                                             vmLocation, 
                                                             (String)env.getEnv("SVM_VM_CLASSPATH")
                          );
                }
            }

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
            execComponentQueue.put (new Long (component.getComponentId()), component);
        }
    }


    public long prepareObjExecution (LangComponent component) throws Exception
    {
        return prepareObjExecution (component, this);
    }
    
    public long prepareObjExecution (LangComponent component, ObjectExecutor objexec) throws Exception
    {
        // The exported environment is set before preparation, so it is already in place during
        // prepareToExecuteComponent.
        if (ExecStatment.class.isInstance (component))
        {
            ((ExecStatment)component).setExportedEnv (env.getExportedEnv());
        }
        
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
        
        // Only ExecStatment gets a timeout, from the first APPLICATION_TIMEOUT element. On failure
        // the problem is logged and the default is kept.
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
     * The component stays queued while it runs. It is removed, and currExecComp cleared, only when
     * execution returns normally.
     */
    public long executeComponent (long cID) throws Exception {
        if (execComponentQueue == null) {
            throw new ExecException ("No component corresponded to id: " + cID + " ready for exec");
        }

        synchronized (execComponentQueue) {
            if ((currExecComp = (LangComponent)(execComponentQueue.get (new Long (cID)))) == null) {
                throw new ExecException ("No component corresponded to id: " + cID + " ready for exec");
            }
        }

        long execId = -1;            
        execId = customComponentExecution (currExecComp);

        synchronized (execComponentQueue) {
            execComponentQueue.remove (new Long (cID));
        }

        currExecComp = null;

        return execId;
    }
    
    public long customComponentExecution (LangComponent component) throws Exception {
        return component.executeComponent (this);
    }

    /**
     * Only paramFlag 5 does anything. Unlike ClientObjExec, an unknown id throws after being
     * logged.
     */
    public void setComponentParam (long componentId, int paramFlag, Object value) throws Exception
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
                     throw new Exception ("Can not set up for zombie prs killing for component with id: " + componentId);
                  }
              }
          }
      }
    
    public long executorCallBack (LangComponent current, int execPoint)
    {
        return notifyCallBackListeners (current, execPoint);
    }
    
    public long executorCallBack (LangComponent current)
    {
        return executorCallBack (current, PREPARE_FOR_EXEC);
    }
    
    /**
     * Returns 1 when nothing is running; otherwise the component's stop result.
     */
    public int stopCurrComponentExec() throws Exception
    {
        if (currExecComp == null) return KILL_FAILED; else return currExecComp.stopComponentExecution();
    }
    
    public Output getOutput()
    {
        return outputProvider;
    }
 
    public ObjectExecutor getConditionObjectExecutor()
    {
       return new ConditionObjectExecutor (this);
    }
 
    public ObjectExecutor getLoopObjectExecutor()
    {
           return new LoopObjectExecutor (this);
    }
 
    public EnvTable getEnv()
    {
        return env;
    }
    
 
    public void addCallBackListener (ExecCallBackListener listener)
    {
        if (callBackListeners == null) callBackListeners = new Vector();
        
        synchronized (callBackListeners)
        {
            callBackListeners.add (listener);
        }
    }
    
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
     * The first listener returning 5, 1 or 2 ends the walk, and its value is returned. The result
     * is 0 otherwise.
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
     * Each referenced variable is recorded only once, so later calls do not refresh its value. An
     * unset variable maps to an empty string. Other values are wrapped in quotes: env value abc is
     * stored as "abc". Excluded names are never recorded, but an exclusion takes effect only after
     * this call's refVarSet is processed. An empty excludeVarName is ignored.
     */
    public void updateUsedVarSet (Set refVarSet, String excludeVarName)
    {
      if ((refVarSet == null) && (excludeVarName == null)) return;
      
      if (refVarSet != null)
      {
	  Iterator iter = refVarSet.iterator();
	  
	  while (iter.hasNext())
	  {
	      String varName = (String)iter.next();

              if (!refVariableMap.containsKey (varName) && !refVariableMapExclude.contains (varName))
              {
	           Object obj = env.getEnv (varName);
	    
	           if (obj == null)
		   {
                       refVariableMap.put (varName, "");
		   }
	           else
	           {
		       // Primitive arrays are not Object[], so they fall through to the toString branch.
		       if (obj.getClass().isArray() && Object[].class.isInstance(obj))
		       {
		 	      refVariableMap.put (varName, 
		                                  new StringBuffer()
                                                  .append("\"")
                                                  .append(ArrayOps.arrToStr ((Object[])obj))
                                                  .append("\"").toString()
                                         );
                       }
                       else
                       {
		 	      refVariableMap.put (varName, 
		                                  new StringBuffer()
                                                  .append("\"")
                                                  .append(obj.toString())
                                                  .append("\"").toString()
                                         );
                       }
	           }
              }
	  }
      } 
      
      if ((excludeVarName != null) && (excludeVarName.length() != 0))
      {
               refVariableMapExclude.add (excludeVarName);
      }
      
    }


    /**
     * Returns the live map, so later updateUsedVarSet calls show through it.
     */
    public HashMap getUsedVarSet()
    {
       return refVariableMap;
    }
 


}
