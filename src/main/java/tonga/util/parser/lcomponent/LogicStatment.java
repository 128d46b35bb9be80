/*
 * One test command in a chain of tests joined by && and ||. It runs through ExecStatment's
 * _executeComponent, stores the outcome as a Boolean under exitStatRefVar, and records in nextComp
 * which component comes next. getNext returns nextComp once and then falls back to next.
 * logConnection holds the operator that follows this test: true for && and false for ||.
 * Serialization writes the two fields before the superclass state and reads them back in the same
 * order.
 */
package tonga.util.parser.lcomponent;

import java.io.IOException;
import java.util.HashSet;
import java.util.Vector;

import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;

public class LogicStatment extends ExecStatment {

  public static final boolean OR = false;
  public static final boolean AND = true;

  private String exitStatRefVar = null;
  private boolean logConnection = false;

  /**
   * One-shot jump target chosen during execution; getNext consumes it and resets it to null.
   */
  private LangComponent nextComp = null;

  public LogicStatment() {
    super("test");
  }

  public LogicStatment(String cmd) {
    super(cmd);
  }

  public LogicStatment(Vector _param, boolean lconnect, String refVar) {
    super("test", _param);
    logConnection = lconnect;
    exitStatRefVar = refVar;
  }

  public void setLogicConnect(boolean lconnect) {
    logConnection = lconnect;
  }

  public boolean getLogicConnect() {
    return logConnection;
  }

  public void setRefVar(String varName) {
    exitStatRefVar = varName;
  }

  public String getRefVar() {
    return exitStatRefVar;
  }

  public LangComponent cloneComponent() {
    LogicStatment ls = new LogicStatment( parameters == null ? null : (Vector)parameters.clone(), logConnection, exitStatRefVar);
    ls.moduleName = moduleName;
    return ls;
  }

  public long executeComponent(ObjectExecutor objExec) throws Exception {
    // execute logic statement
    int exitStatus = _executeComponent(objExec);
    if(exitStatRefVar == null) {
      // Without a variable the result cannot be stored, so the error is reported and the chain
      // continues through the regular next.
      Logger.reportError("Internal exception: exitStatRefVar is null");
      return (next == null ? -1 : 5);
    }
    boolean currStatus = false;
    // depending on the value go to the appropiate next

    if(!logConnection)
      if(exitStatus == 0) {
        currStatus = true;
        nextComp = null;
      }
      else {
        currStatus = false;
        nextComp = next;
      }
    else // &&
      if(exitStatus == 0) {
        currStatus = true;
        nextComp = next;
      }
      else {
        currStatus = false;
        nextComp = scrollTo(LogicStatment.OR);
      }

    // set the boolean answer to env variable
    objExec.getEnv().setEnvRefVar(exitStatRefVar, new Boolean(currStatus));
    // The exit status is reset to 0 whatever the test returned; the outcome lives only in the
    // Boolean variable.
    objExec.getEnv().setExitStat(0);
    return (nextComp == null ? -1 : 5);
  }

  public void addNext(LangComponent comp) {
    next = comp;
  }

  public LangComponent scrollTo(boolean lgConn) {
    LangComponent runPointer = next;
    while(runPointer != null) {
      // Every component after this one is cast to LogicStatment, so a chain containing another
      // component type throws here.
      if( ( (LogicStatment)runPointer).getLogicConnect() == lgConn) {
        return runPointer.getNext();
      }
      runPointer = runPointer.getNext();
    }
    return null;
  }

  public LangComponent getNext() {
    if(nextComp != null) // return jumping next
    {
      LangComponent tempCom = nextComp;
      nextComp = null;
      return tempCom;
    }
    return next; // return regular next
  }

  public String toString(Object env) {
    return null;
  }

  public String toString(HashSet refVarSet, StringBuffer excludeVarName) {
    return null;
  }

  public String toString() {
    return exitStatRefVar + " = " + super.toString() + " " + (logConnection ? "&&" : "||");
  }

  /**
   * Must read in the same order writeObject writes: variable name, connector, then superclass
   * state.
   */
  public void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    exitStatRefVar = ois.readObjString();
    logConnection = ois.readObjBoolean();
    super.readObject(ois);
  }

  public void writeObject(ObjectOutputStream oos) throws IOException {
    oos.writeObjString(exitStatRefVar);
    oos.writeObjBoolean(logConnection);
    super.writeObject(oos);
  }
}
