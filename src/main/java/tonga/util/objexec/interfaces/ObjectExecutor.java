package tonga.util.objexec.interfaces;

import java.util.HashMap;
import java.util.Set;

import tonga.util.env.EnvTable;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.lcomponent.LangComponent;

public interface ObjectExecutor {
	/**
	 * The result codes are not in order of severity (0, 5, 1, 2, 21, 22). Compare them by
	 * equality, never by range.
	 */
	public static final long CONTINUE_EXECUTION = 0;
	public static final long ABORT_STAT_EXECUTION = 5;
	public static final long ABORT_CFG_EXECUTION = 1;
	public static final long ABORT_R_CFG_EXECUTION = 2;
	public static final long PROCEED_TO_NEXT_EXECUTION_LOOP = 21;
	public static final long ABORT_EXECUTION_LOOP = 22;
	
  
	/**
	 * Commands for the two-argument executorCallBack, numbered 1 to 5. They share numbers with the
	 * long result codes above but are a separate set.
	 */
	public static final int PREPARE_FOR_EXEC = 1;
	public static final int START_EXEC = 2;
	public static final int EXEC_DONE_OK = 3;
	public static final int KILL_EXEC = 4;
	public static final int SET_ZKILL_FLAG = 5;
	
	/**
	 * Results of stopCurrComponentExec. Zero means the kill succeeded.
	 */
	public static final int KILL_SUCCEED = 0;
	public static final int KILL_FAILED = 1;
	
	/**
	 * Function called by the LangComponent object to notify the executor of the changing
	 * of the execution status of the LangComponent and to execute some special operations
	 * by the Executor to respond to any specific events.
	 * 
	 * @param source component whose execution status changed.
	 * 
	 * @return value represnting if execution should continue or not,
	 *		   can be used to the caller to perform some operations depending on result.
	 */
	public long executorCallBack( LangComponent source );
	
	/**
	 * Same notification as the one-argument form, but with one of the PREPARE_FOR_EXEC to
	 * SET_ZKILL_FLAG commands saying what happened.
	 */
	public long executorCallBack( LangComponent source, int command );
	
	/**
	 * Adds a component to the executor object and starts a separate thread to execute
	 * the Component which may execute sequentually to the calling thread.
	 * 
	 * @param comp object to be prepared for execution.
	 * 
	 * @throws Exception generic exception thrown if any error happends during preparation.
	 */
	public long prepareObjExecution( LangComponent comp ) throws Exception;
	
	public long prepareObjExecution( LangComponent comp, ObjectExecutor currExec ) throws Exception;
	
	public void setComponentParam(long compId, int paramId, Object setParam) throws Exception;
	
	/**
	 * Causes the LangComponent referenced with component id :compId to start its Execution.
	 * 
	 * @param compId id of the component to start execution on.
	 * 
	 * @throws Exception general exception if any problem arises during execution start.
	 */
	public long executeComponent(long compId) throws Exception;
	
	/**
	 * this method is used to stop the current running componenet by any means neccessary
	 * @throws Exception
	 */
	public int stopCurrComponentExec() throws Exception;
	
	/**
	 * This methode adds the specified component to the executionQueue hence enabling the current
	 * executor to use to execute the contexts associated with the newly added component.
	 * 
	 * @param newComp component to be added into the current ObjectExecutor execution queue.
	 */
	public void addComponentToExecQueue(LangComponent newComp);
	
	/**
	 * Returns Env object associated to this ObjectExecutor.
	 */
	public EnvTable getEnv();
	
	/**
	 * Returns object executor used to execute conditions
	 * 
	 * @return ObjecExecutor object used to execute conditions in loop constructs.
	 */
	public ObjectExecutor getConditionObjectExecutor();
	
	public ObjectExecutor getLoopObjectExecutor();
	
	public Output getOutput();
	
	public void addCallBackListener( ExecCallBackListener callBackListener );
	
	public void discontinueExecution();
	
	/**
	 * The raw Set and HashMap types leave the element types unchecked by the compiler.
	 */
	public void updateUsedVarSet( Set newSet, String indent );
	
	public HashMap getUsedVarSet();
	
}
