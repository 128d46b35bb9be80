/*
 * Treats its parameters as script text. It resolves them through the environment, joins them into
 * one string, parses that into a command list and runs the list on the caller's loop executor.
 * executeComponent wraps that work and, when output capture is configured, stores the captured
 * lines under execRefVar afterwards. lObjExec is held only while the parsed list runs, so
 * stopComponentExecution can reach it. Each path through __executeComponent clears lObjExec and
 * stops the output and error reader threads.
 */
package tonga.util.parser.lcomponent;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.HashSet;
import java.util.Vector;

import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.EnvParser;
import tonga.util.parser.ltree.CommandTreeStorage;

public class EvalStatment
    extends ExecStatment {

  /**
   * Replaced by a fresh parse on each run; printOutTree shows the most recent one.
   */
  private CommandTreeStorage cmdStorage = null;
  /**
   * Non-null only while the parsed list is executing; stopComponentExecution reports KILL_FAILED
   * otherwise.
   */
  private ObjectExecutor lObjExec = null;

  public EvalStatment() {

  }

  public EvalStatment(String name) {
    super(name);
  }

  public EvalStatment(String name, Vector param) {
    super(name, param);
  }

  /**
   * When nothing has been parsed yet, a new empty storage is returned without being kept, so
   * anything added to it is lost.
   */
  public CommandTreeStorage getList() {
    if(cmdStorage == null) {
      return new CommandTreeStorage();
    }
    return cmdStorage;
  }

  public long executeComponent(ObjectExecutor objExec) throws Exception {
    // The capture is read only after the whole parsed list has finished, so the stored array holds
    // all of its output.
    long exitStat = __executeComponent(objExec);
    if(outputCapture != null) {
      EnvTable env = objExec.getEnv();
      // The capture is signalled through setExecThreadWait before its lines are read.
      outputCapture.setExecThreadWait();
      env.setEnvRefVar(execRefVar, outputCapture.getStringArr());
    }
    return exitStat;

  }

  //================================================================
//======parses the parameters as a script and executes the resulting list
//================================================================
  public long __executeComponent(ObjectExecutor objExec) throws Exception {
    // get the parameters from the param list
    String str = ArrayOps.arrToStr(objExec.getEnv().adjustParamNativ(parameters));
    // Parameters are resolved with environment values before being joined, so variable references
    // become part of the parsed text.
    BufferedReader br = new BufferedReader(new StringReader(str));
    EnvParser parser = new EnvParser(br);
    cmdStorage = parser.parseIt(5);
    // if we need to capture the ouput
    if(cmdStorage != null && (mergeOutObj != null || execRefVar != null))
      cmdStorage.setComponentHandlId(true,componentId);
    // if err stream needs redirection
    if(cmdStorage != null && mergeErrObj != null)
      cmdStorage.setComponentHandlId(false,componentId);

    // Written to the logger stream after parsing, so the dump includes the new command list.
    printOutTree(Logger.getOutStream());
    lObjExec = objExec.getLoopObjectExecutor();

    //execute list
    if(cmdStorage != null) {
      long execId;
      try {
        execId = cmdStorage.executeTree(lObjExec);
      } catch(Exception e) {
        lObjExec = null;
        closeOutStreams();
        throw e;
      }
      // break/continue codes are passed on to the caller
      if(execId == ObjectExecutor.ABORT_CFG_EXECUTION || execId == ObjectExecutor.ABORT_R_CFG_EXECUTION ||
         execId == ObjectExecutor.PROCEED_TO_NEXT_EXECUTION_LOOP ||
         execId == ObjectExecutor.ABORT_EXECUTION_LOOP) {
        lObjExec = null;
        closeOutStreams();
        return execId;
      }
      lObjExec = null;
      closeOutStreams();
      // -1 and 5 are the values of NO_MORE_COMPONENTS and HAVE_NEXT_COMPONENT.
      return (next == null ? -1 : 5);
    }
    // A parse that yields no list counts as success with exit status 0.
    objExec.getEnv().setExitStat(0);
    lObjExec = null;
    closeOutStreams();
    return (next == null ? -1 : 5);

  }

  //=========================================================
//=====Close all redicteted streams
//=========================================================
  private void closeOutStreams() throws Exception {
    if(outThread != null)
      outThread.stopReading();
    if(errThread != null)
      errThread.stopReading();
    Logger.debugMessage("Stoped reading");

  }

  //=========================================================
//=====Stop the execution of the component
//=========================================================
  public int stopComponentExecution() throws Exception {
    if(lObjExec == null)
      return ObjectExecutor.KILL_FAILED;
    return lObjExec.stopCurrComponentExec();
  }

  public LangComponent cloneComponent() {
    // Only the module name and parameters are handed to the copy; the parsed list is rebuilt when
    // the copy runs.
    return new EvalStatment(moduleName, parameters);

  }

  public void printOutTree(PrintStream ps) {
    ps.println("BEGIN_EVAL_STATEMENT----------------------------------------------------------");
    ps.println("Ref var: " + execRefVar + "; componentId: " + componentId);
    if(parameters != null) {
      for(int i = 0; i < parameters.size(); i++)
        ps.println(i + " " + parameters.get(i));
    }
    ps.println("LIST-----------------------------------------------------------");

    if(cmdStorage == null) {
      ps.println("cmdStorage = null");
      return;
    }
    cmdStorage.printOutTree(ps);
    ps.println("END_EVAL_STATEMENT-----------------------------------------------------------");
  }

  public String toString() {
    return "EvalStatment";
  }

  public String toString(Object env) {
    return null;
  }

  public String toString(HashSet refVarsSet, StringBuffer excludeVarName) {
    return null;
  }

}
