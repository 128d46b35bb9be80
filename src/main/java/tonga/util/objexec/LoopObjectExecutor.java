package tonga.util.objexec;

import java.util.HashMap;
import java.util.Set;

import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ExecCallBackListener;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;

/**
 * LoopObjectExecutor class <br>
 *
 *    This class is used for execution of loop components and all of their childeren(except of condition components)
 */

public class LoopObjectExecutor implements ObjectExecutor {
    /**
     * Every method except addCallBackListener, discontinueExecution and updateUsedVarSet calls
     * this parent without a null check, so those need a non-null parent.
     */
    private ObjectExecutor parentObjExec = null;


    /**
     * Constructor in this class
     *  <br>
     * 
     * @param objExec is reference to the ObjectExecutor
     */
    public LoopObjectExecutor(ObjectExecutor objExec){
        parentObjExec = objExec;
    }


    /**
     * interface method
     *  <br>
     * 
     * @param comp is reference to the component parameters
     * @return parameters of the component
     */
    public long executorCallBack(LangComponent comp){
	    // The one-argument form uses execution point 1, the only point at which continue and break
	    // are intercepted.
	    return executorCallBack(comp, PREPARE_FOR_EXEC);
    }




    /**
    * interface method
     *  <br>
     *
    * 
    * @param comp is reference to the component parameters
    * @param execPoint the execution point of the callback
    * @return parameters of the component
    */
    public long executorCallBack(LangComponent comp, int execPoint){
        Logger.debugMessage("ExecCallBack in LoopObjectExecutor: "+comp);
        // Only an ExecStatment at execution point 1 is handled here. Anything else goes to the
        // parent, so outer executors still see it.
        if(comp instanceof ExecStatment && execPoint == PREPARE_FOR_EXEC  ){
            String mName = ((ExecStatment)comp).getModuleName();
            Logger.debugMessage("ExecCallBack in LoopObjectExecutor: "+mName);
            // For continue (21) and break (22) the parent is not called. The loop signal stops at
            // the nearest loop executor and does not reach outer ones.
            if(mName.equals("continue") ) {
                Logger.debugMessage("PROCEED_TO_NEXT_EXECUTION_LOOP");
                return PROCEED_TO_NEXT_EXECUTION_LOOP;
            } else if(mName.equals("break") ){
                return ABORT_EXECUTION_LOOP;
            }
	    }
        return parentObjExec.executorCallBack(comp, execPoint);
    }



    /**
     * interface method
     *  <br>
     * 
     * @param component is reference to the component parameters
     * @return parameters of the component
     * @exception Exception
     *
     */
   public long prepareObjExecution(LangComponent component)throws Exception{
        Logger.debugMessage("Preparing in LoopObjectExecutor: "+component);
        // Passes this loop executor as the preparing executor, so callbacks from the component
        // come back here first and continue or break can be caught.
        return parentObjExec.prepareObjExecution(component, this);
    }


    /**
     * interface method
     *  <br>
     * 
     * @param component is reference to the component parameters
     * @param objexec is reference to the ObjectExecutor
     * @return parameters of the ObjectExecutor
     */
    public long prepareObjExecution(LangComponent component, ObjectExecutor objexec)throws Exception{
        Logger.debugMessage("Preparing in LoopObjectExecutor: "+component);
        // The parent does the preparation, and the given executor is the one passed on to it.
        return parentObjExec.prepareObjExecution(component, objexec);
    }


    /**
     * interface method
     *  <br>
     * 
     * @param cId reference to the component parameters 
     */
    public long executeComponent(long cId)throws Exception{
        return parentObjExec.executeComponent(cId);
    }

    /**
     * interface method
     *  <br>
     * 
     */    
    public int stopCurrComponentExec()throws Exception{
        return parentObjExec.stopCurrComponentExec();
    }

    /**
     * interface method
     *  <br>
     * 
     * @return object of ConditionObjectExecutor
     */
    public ObjectExecutor getConditionObjectExecutor(){
        // The condition executor is chained to this loop executor, so its callbacks still pass
        // through the loop interception.
        return new ConditionObjectExecutor(this);
    }


    /**
     * interface method
     *  <br>
     * 
     * @return object of LoopObjectExecutor
     */
    public ObjectExecutor getLoopObjectExecutor(){
        // A nested loop chains to this one. A continue or break is taken by the innermost loop
        // first.
        return new LoopObjectExecutor(this);
    }


    /**
     * interface method
     *  <br>
     * 
     * @return object of EnvTable
     */
    public EnvTable getEnv(){
        return parentObjExec.getEnv();
    }


    /**
     * interface method
     *  <br>
     * 
     * @param component is reference to the component parameters 
     */
    public void addComponentToExecQueue(LangComponent component){
        parentObjExec.addComponentToExecQueue(component);
    }

    /**
     * interface method
     *  <br>
     * 
     * @return object of Output
     */
    public Output getOutput(){
        return parentObjExec.getOutput();
    }


    /**
     * interface method
     *  <br>
     * 
     * @param ecl is reference to the CallBackListener
     */
    public void addCallBackListener(ExecCallBackListener ecl){
        if(parentObjExec != null) {
            parentObjExec.addCallBackListener(ecl);
        }    
    }


    /**
     * interface method
     *  <br>
     * 
     */
    public void discontinueExecution(){
        if(parentObjExec != null) {
	        parentObjExec.discontinueExecution();
        }
    }


    /**
     * interface method
     *  <br>
     * 
     * @param refVarSet is reference to the VarSet
     * @param excludeVarName is reference to the exclude VarName
     */
    public void updateUsedVarSet(Set refVarSet, String excludeVarName){
        if(parentObjExec != null) {
            parentObjExec.updateUsedVarSet(refVarSet, excludeVarName);
        }
    }


    /**
     * interface method
     *  <br>
     * 
     * @return object of HashMap
     */
    public HashMap getUsedVarSet(){
        return null;
    }


    /**
     * interface method
     *  <br>
     * 
     * @param componentId an integer 
     * @param object object to set
     * @param paramFlag an integer
     * @exception Exception
     *
     */
    public void setComponentParam(long componentId, int paramFlag, Object object) throws Exception{
        parentObjExec.setComponentParam(componentId, paramFlag, object);
    }

}
