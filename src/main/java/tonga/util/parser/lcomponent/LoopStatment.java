/*
 * Runs a loop node of the parsed command tree, either a list ("for") loop over an array held in
 * the environment or a while loop driven by a Boolean environment variable. executeComponent first
 * runs the condition components once through the executor's condition executor, then runs the body
 * storage with the loop executor, turning abort statuses into leaving the loop or the enclosing
 * context. While the body runs, the loop executor is kept in a field so that
 * stopComponentExecution can ask it to stop the current component. The builder methods create the
 * condition and body storages lazily on first use.
 */
package tonga.util.parser.lcomponent;

import java.io.PrintStream;
import java.util.HashSet;

import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.ltree.CommandTreeStorage;

public class LoopStatment extends LangComponent
{
	/**
	 * True selects iteration over an array of objects; false selects the while form.
	 */
	private boolean isListLoop = false; /* 'for' statment */
	/**
	 * Environment variable that receives each array element in a list loop.
	 */
	private String envName = null;
	/**
	 * In a list loop this names the variable holding the Object[]; in a while loop it names the
	 * Boolean variable that is read again before each pass.
	 */
	private String refSymb = null;
	private CommandTreeStorage conditions = null;
	private CommandTreeStorage loopList = null;

	/**
	 * Set only while executeComponent runs the body and reset to null on the normal exit path;
	 * stopComponentExecution reads it.
	 */
	private ObjectExecutor lObjExec = null;

	public LoopStatment(boolean listLoop)
	{
		super();
		isListLoop = listLoop;
	}

	public LoopStatment(boolean listLoop, CommandTreeStorage condList, CommandTreeStorage lList)
	{
		super();
		isListLoop = listLoop;
		conditions = condList;
		loopList = lList;
	}

	/**
	 * Creates the body storage on demand so callers can add to it before any component was added.
	 */
	public CommandTreeStorage getList()
	{
		if (loopList ==null)
			loopList = new CommandTreeStorage();
		return loopList;
	}

	public void setEnvVarName(String _envName)
	{
		this.envName = _envName;
	}

	/* Replaces the whole conditions list with the given component */
	public void addCondition(LangComponent comp)
	{
		if (conditions == null)
			conditions = new CommandTreeStorage();
		conditions.replaceAll(comp);
	}

	public void setRefVar(String _refSymb)
	{
		refSymb = _refSymb;
	}

	/**
	 * Only the body components are tagged with the handle id; the condition components are not.
	 */
	public void setComponentHandlId(boolean type, long id)
	{
		if (loopList != null)
			loopList.setComponentHandlId(type, id);
	}

	public void addLoopComp(LangComponent comp)
	{
		if (loopList == null)
			loopList = new CommandTreeStorage();
		loopList.addNext(comp);
	}

	/**
	 * Requires both conditions and loopList to be set, because cloneList is called on each of them
	 * without a null check.
	 */
	public LangComponent cloneComponent()
	{
		LoopStatment ls = new LoopStatment(isListLoop,
				(CommandTreeStorage)conditions.cloneList(),
				(CommandTreeStorage)loopList.cloneList());
		ls.setRefVar(refSymb);
		ls.setEnvVarName(envName);

		return ls;
	}

	public long executeComponent(ObjectExecutor objExec) throws Exception
	{

		// Prints only when debug output is on, since printOutTree returns early otherwise.
		printOutTree(Logger.getOutStream());

		LangComponent nextCond = null;
		ObjectExecutor cObjExec = objExec.getConditionObjectExecutor();
		long execId;

		// The update step runs after the body has assigned execId, so the walk ends as soon as the
		// executor reports NO_MORE_COMPONENTS and otherwise moves to the next sibling.
		for(nextCond = conditions.head; nextCond != null; nextCond = (execId == NO_MORE_COMPONENTS)? null : nextCond.getNext())
		{
			execId = cObjExec.prepareObjExecution(nextCond);
			execId = cObjExec.executeComponent(execId);
		}

		EnvTable env = objExec.getEnv();

		lObjExec = objExec.getLoopObjectExecutor();

		if (isListLoop)
		{
			Logger.debugMessage(" IT is LIST(FOR) LOOP !!! ");
			// A value that is not an array makes this cast fail with ClassCastException.
			Object[] objArr = (Object[])env.getEnvRefVar(refSymb);
			// A missing or empty list is treated as an error rather than a loop that runs zero
			// times.
			if (objArr == null || objArr.length == 0)
				throw new Exception("Harness problem: loop objArr should no be null or ziro longth");

			for (int objCont = 0; objArr != null && objCont < objArr.length; objCont++)
			{
				// Binds the element before each body run; with a 3-element array the body runs 3
				// times, seeing elements 0, 1 and 2 in that order.
				env.setEnv(envName, objArr[objCont]);
				long execRes = loopList.executeTree(lObjExec);
				Logger.debugMessage(" Loop exec res: " + execRes);
				/* exit statuses leave the loop and the enclosing context */
				if ( execRes == ObjectExecutor.ABORT_CFG_EXECUTION || execRes == ObjectExecutor.ABORT_R_CFG_EXECUTION)
					return ObjectExecutor.ABORT_CFG_EXECUTION;

				/* break */
				if ( execRes == ObjectExecutor.ABORT_EXECUTION_LOOP)
					break;
			}
		}
		else
		{
			Logger.debugMessage(" IT is WHILE LOOP !!! ");

			Boolean condVar = null;
			// The loop ends when the variable is missing or false; a non-Boolean value fails the
			// cast.
			while((condVar = (Boolean)env.getEnvRefVar(refSymb)) != null && condVar.booleanValue())
			{
				long execRes = loopList.executeTree(lObjExec);
				/* exit statuses leave the loop and the enclosing context */
				if ( execRes == ObjectExecutor.ABORT_CFG_EXECUTION || execRes == ObjectExecutor.ABORT_R_CFG_EXECUTION)
					return ObjectExecutor.ABORT_CFG_EXECUTION;

				/* break */
				if ( execRes == ObjectExecutor.ABORT_EXECUTION_LOOP)
					break;

				// Conditions run again after each body pass, so the variable checked at the top of
				// the next pass reflects their latest effect.
				for(nextCond = conditions.head; nextCond != null; nextCond = (execId == NO_MORE_COMPONENTS)? null : nextCond.getNext())
				{
					execId = cObjExec.prepareObjExecution(nextCond);
					execId = cObjExec.executeComponent(execId);
				}
				// Logs the value read at the start of this pass, not the one the conditions just
				// produced.
				Logger.debugMessage("Ref var: " + refSymb + " : " + condVar);
			}

			// Only the while form resets the exit status to 0 after finishing or breaking; the
			// list form leaves it unchanged.
			objExec.getEnv().setExitStat(0);
		}
		lObjExec = null;
		return next == null? NO_MORE_COMPONENTS : HAVE_NEXT_COMPONENT;
	}

	/**
	 * Returns KILL_FAILED when no loop body is running; otherwise stopping is delegated to the
	 * loop executor.
	 */
	public int stopComponentExecution() throws Exception
	{
		if (lObjExec == null)
			return ObjectExecutor.KILL_FAILED;    // the loop is not running, nothing to stop
		return lObjExec.stopCurrComponentExec();
	}

	public void printOutTree(PrintStream ps)
	{
		if (!Logger.debugOn())
			return;
		ps.println("BEGIN_LOOP_STATEMENT: " + (isListLoop?"For":"While") + " -------------------------------------------------------");
		ps.println("Ref var: " + refSymb);
		if (conditions != null)
		{
			ps.println("BEGIN_CONDITIONS---------------------------------------------------------");
			conditions.printOutTree(ps);
			ps.println("END_CONDITIONS-----------------------------------------------------------");
		}

		if (loopList != null)
		{
			ps.println("BEGIN_LOOP_BRANCH---------------------------------------------------------");
			loopList.printOutTree(ps);
			ps.println("END_LOOP_BRANCH-----------------------------------------------------------");
		}
	}

	public String toString(Object o)
	{
		return null;
	}

	public String toString(HashSet refVarSet, StringBuffer excludeVarName)
	{
		return null; //implement it !!!
	}

	public String toString()
	{
		return "";     //implement it !!!
	}
}
