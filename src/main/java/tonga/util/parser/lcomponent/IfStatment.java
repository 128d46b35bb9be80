/*
 * Runs a list of condition components on a condition executor, then reads a Boolean from the
 * environment variable named by refVar and runs the true or the false command list on the loop
 * executor. The conditions must leave that Boolean in the environment, as LogicStatment does under
 * its own variable. A missing value raises an exception, and a non-Boolean one fails the cast.
 * Flow-control codes from the chosen branch are passed back to the caller. Otherwise the result
 * depends on whether a next component is linked.
 */
package tonga.util.parser.lcomponent;

import java.io.PrintStream;
import java.util.HashSet;

import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.ltree.CommandTreeStorage;

public class IfStatment extends LangComponent {

  /**
   * Must be set through addCondition or the full constructor before execution or cloning, since
   * both read it without a null check.
   */
  private CommandTreeStorage conditions = null;
  private CommandTreeStorage trueList = null;
  private CommandTreeStorage falseList = null;
  /**
   * Name of the environment variable whose Boolean value selects the branch after the conditions
   * run.
   */
  private String refVar = null;

  private ObjectExecutor lObjExec = null;

  public IfStatment() {
  }

  //======================================
//=======Statement that is checking false or true
//=======upon refVar references
//======================================
  public IfStatment(String _refVar) {
    refVar = _refVar;
  }

  public IfStatment(CommandTreeStorage tList, CommandTreeStorage fList,
                    CommandTreeStorage condList, String _refVar) {
    refVar = _refVar;
    trueList = tList;
    falseList = fList;
    conditions = condList;
  }

  /**
   * true selects the true branch and false the false branch. The list is created on first request
   * so the parser can fill it.
   */
  public CommandTreeStorage getList(boolean listFlag) {
    if(listFlag) {
      if(trueList == null)
        trueList = new CommandTreeStorage();
      return trueList;
    }

    if(falseList == null)
      falseList = new CommandTreeStorage();
    return falseList;
  }

  public void addCondition(LangComponent comp) {
    if(conditions == null)
      conditions = new CommandTreeStorage();
    conditions.replaceAll(comp);
  }

  public void setRefVar(String var) {
    refVar = var;
  }

  public void addNext(LangComponent comp) {
    next = comp;
  }

  public long executeComponent(ObjectExecutor objExec) throws Exception {

    // Prints only when debug logging is on, because printOutTree returns early otherwise.
    printOutTree(Logger.getOutStream());

    // executing condition list
    ObjectExecutor cObjExec = objExec.getConditionObjectExecutor();

    LangComponent nextCond = conditions.head;
    long execId;
    while(nextCond != null) {
      // When preparation returns an abort code, the condition is not executed and that code
      // becomes execId. The loop still moves on to the next condition unless the code equals
      // NO_MORE_COMPONENTS.
      execId = cObjExec.prepareObjExecution(nextCond);
      if(execId != ObjectExecutor.ABORT_STAT_EXECUTION &&
         execId != ObjectExecutor.ABORT_CFG_EXECUTION &&
         execId != ObjectExecutor.ABORT_R_CFG_EXECUTION) {
        execId = cObjExec.executeComponent(execId);
      }
      // getNext may jump ahead in the chain: LogicStatment returns its chosen jump target here,
      // which skips short-circuited tests.
      nextCond = execId == LangComponent.NO_MORE_COMPONENTS ? null : nextCond.getNext();
    }

    // checking refVar for true after condition list is executed
    Logger.debugMessage("Ref var: " + refVar);
    // The value is read after every condition has run, so the last condition to store a value
    // under refVar decides the branch.
    Object envObj = objExec.getEnv().getEnvRefVar(refVar);
    if(envObj == null) {
      throw new Exception("Internal variable: " + refVar + " is not set");

    }

    CommandTreeStorage cmdStorage = null;
    if(( (Boolean) envObj).booleanValue()) {
      if(trueList != null)
        cmdStorage = trueList;
    }
    else {
      if(falseList != null)
        cmdStorage = falseList;
    }

    // executing appropriate list
    lObjExec = objExec.getLoopObjectExecutor();

    // If the selected branch has no list, nothing runs and the exit status is set to 0.
    if(cmdStorage != null) {
      // execId is reused from the condition loop. If there were no conditions it is first assigned
      // here.
      execId = cmdStorage.executeTree(lObjExec);
      // break/continue codes are passed on to the caller
      if(execId == ObjectExecutor.ABORT_CFG_EXECUTION || execId == ObjectExecutor.ABORT_R_CFG_EXECUTION ||
         execId == ObjectExecutor.PROCEED_TO_NEXT_EXECUTION_LOOP ||
         execId == ObjectExecutor.ABORT_EXECUTION_LOOP) {
        lObjExec = null;
        return execId;
      }

      lObjExec = null;
      return (next == null ? -1 : 5);
    }
    else {
      //setting exit stat
      objExec.getEnv().setExitStat(0);
    }
    lObjExec = null;
    return (next == null ? -1 : 5);
  }

  public int stopComponentExecution() throws Exception {
    if(lObjExec == null)
      return ObjectExecutor.KILL_FAILED;
    return lObjExec.stopCurrComponentExec();
  }

  /**
   * Both branch lists are copied through cloneList when present. The condition list is copied
   * unconditionally, so it must exist.
   */
  public LangComponent cloneComponent() {

    return new IfStatment( (trueList != null ? (CommandTreeStorage)trueList.cloneList() : null),
                          (falseList != null ? (CommandTreeStorage)falseList.cloneList() : null),
                          (CommandTreeStorage)conditions.cloneList(),
                          refVar);

  }

  /**
   * The handling id reaches only the two branch lists, not the conditions list.
   */
  public void setComponentHandlId(boolean type, long id) {
    if(trueList != null)
      trueList.setComponentHandlId(type,id);
    if(falseList != null)
      falseList.setComponentHandlId(type,id);
  }

  public void printOutTree(PrintStream ps)
  {
    if(!Logger.debugOn())
      return;
    ps.println(
        "BEGIN_IF_STATEMENT----------------------------------------------------------");
    ps.println("Ref var: " + refVar);
    if(conditions != null) {
      ps.println("BEGIN_CONDITIONS---------------------------------------------------------");
      conditions.printOutTree(ps);
      ps.println("END_CONDITIONS-----------------------------------------------------------");
    }
    if(trueList != null) {
      ps.println("BEGIN_TRUE_BRANCH--------------------------------------------------------");
      trueList.printOutTree(ps);
      ps.println("END_TRUE_BRANCH----------------------------------------------------------");
    }
    if(falseList != null) {
      ps.println("BEGIN_FALSE_BRANCH-------------------------------------------------------");
      falseList.printOutTree(ps);
      ps.println("END_FALSE_BRANCH---------------------------------------------------------");
    }
    ps.println(
        "END_IF_STATEMENT-------------------------------------------------------------");
  }

  public String toString() {
    return "IfStatment";
  }

  public String toString(Object env) {
    return null;
  }

  public String toString(HashSet refVarsSet, StringBuffer excludeVarName) {
    return null;
  }
}
