package tonga.util.objexec;

import java.util.HashMap;
import java.util.Set;

import tonga.util.env.EnvTable;
import tonga.util.objexec.interfaces.ExecCallBackListener;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.lcomponent.LangComponent;

/**
 * Wrapper that forwards every call to the parent executor but puts itself in as the preparing
 * executor, so components are prepared against this wrapper.
 */
public class ConditionObjectExecutor implements ObjectExecutor
{
   private ObjectExecutor parentObjExec = null;

   public ConditionObjectExecutor (ObjectExecutor objExec)
   {
       parentObjExec = objExec;
   }

   public long executorCallBack (LangComponent comp)
   {
        return executorCallBack (comp, PREPARE_FOR_EXEC);
   }

   public long executorCallBack (LangComponent comp, int execPoint)
   {
        return parentObjExec.executorCallBack (comp, execPoint);
   }

   /**
    * With ClientObjExec or LocalObjExec as parent, the parent prepares against this wrapper and
    * then calls addComponentToExecQueue here, which forwards back to the parent's queue.
    */
   public long prepareObjExecution (LangComponent comp) throws Exception
   {
       return parentObjExec.prepareObjExecution (comp, this);
   }

   /**
    * The roles are swapped: the given executor does the preparing and this wrapper becomes the
    * target.
    */
   public long prepareObjExecution (LangComponent comp, ObjectExecutor objexec) throws Exception
   {
       return objexec.prepareObjExecution (comp, this);
   }
   
   public long executeComponent (long cId) throws Exception
   {
       return parentObjExec.executeComponent (cId);
   }

   public int stopCurrComponentExec() throws Exception
   {
        return parentObjExec.stopCurrComponentExec();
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
       return parentObjExec.getEnv(); 
   }
   
   public void addComponentToExecQueue (LangComponent component)
   {
       parentObjExec.addComponentToExecQueue (component);
   }
   
   public Output getOutput()
   {
        return parentObjExec.getOutput();
   }
   
   public void addCallBackListener (ExecCallBackListener ecl)
   {
       if (parentObjExec != null) parentObjExec.addCallBackListener (ecl);
   }
   
   public void discontinueExecution()
   {
       if (parentObjExec != null) parentObjExec.discontinueExecution();
   }

    public void updateUsedVarSet (Set refVarSet, String excludeVarName)
    {
       if (parentObjExec != null) parentObjExec.updateUsedVarSet (refVarSet, excludeVarName);
    }

     /**
      * Not forwarded; always null.
      */
     public HashMap getUsedVarSet()
     {
       return null;
     }

       public void setComponentParam (long componentId, int paramFlag, Object object) throws Exception
       {
           parentObjExec.setComponentParam (componentId, paramFlag, object);
       }
   
}
