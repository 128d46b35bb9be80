/*
 * Holds a reference variable name and a list of argument strings, and on execution resolves the
 * arguments through the executor's environment and stores the resulting array under that name.
 * Arguments come from the constructors or addArgument, and the name comes from setRefVar.
 * Execution does nothing until both are present. The string forms render the statement as
 * "name=arg1 arg2", either from the raw strings or from values resolved against an environment
 * table.
 */
package tonga.util.parser.lcomponent;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Vector;

import tonga.util.env.EnvTable;
import tonga.util.env.EnvTableUnresolvedException;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;

public class ArgListStatment extends LangComponent {

  private String refVar = null;
  /**
   * Created only when the first argument arrives. Execution treats null as "nothing to assign",
   * and rendering treats it as an empty right-hand side.
   */
  private Vector data = null;

  public ArgListStatment() {
  }

  public ArgListStatment(Object[] _data) {
    data = new Vector(_data.length);
    for(int i = 0; i < _data.length; i++)
      data.add(_data[i]);
  }

  public ArgListStatment(String _data) {
    // Field initializers have already set data to null, so this test always passes and a fresh
    // vector is created.
    if(data == null)
      data = new Vector();
    data.add(_data);
  }

  public void addArgument(String str) {
    if(data == null)
      data = new Vector();
    data.add(str);
  }

  public long executeComponent(ObjectExecutor objExec) {
    // With no name or no arguments the environment is left untouched and the chain ends here.
    if(refVar == null || data == null)
      return NO_MORE_COMPONENTS;
    // setting values of arguments
    Object[] objArr = null;
    try {
      // If resolution throws, the exception is swallowed and objArr stays null, so the variable is
      // then set to null.
      objArr = objExec.getEnv().convertToEnvValue(data);
    }
    catch(EnvTableUnresolvedException etue) {}
    Logger.debugMessage("Setting var: " + refVar + " to " + objArr + " into " + objExec.getEnv());
    objExec.getEnv().setEnvRefVar(refVar, objArr);

    return NO_MORE_COMPONENTS;
  }

  public void addNext(LangComponent comp) {
    next = comp;
  }

  public String getRefVar() {
    return refVar;
  }

  public void setRefVar(String ref) {
    refVar = ref;
  }

  /**
   * env must be an EnvTable, otherwise the cast throws. Returns null when resolution fails. For
   * refVar "x" with arguments "a" and "b" resolving to themselves, the result is "x=a b".
   */
  public String toString(Object env) {

    String ret = refVar + "=";
    if(data == null)
      return ret;
    try {
      Object[] obj = ( (EnvTable)env).convertToEnvValueNative(data);
      if(obj == null)
        return ret;
      for(int i = 0; i < obj.length; i++)
        ret += ( (i == 0) ? "" : " ") + obj[i].toString();
    }
    catch(EnvTableUnresolvedException etue) {
      return null;
    }
    return ret;
  }

  public String toString() {

    String ret = refVar + "=";
    if(data == null)
      return ret;
    Object[] obj = data.toArray();
    if(obj == null)
      return ret;
    for(int i = 0; i < obj.length; i++)
      ret += ( (i == 0) ? "" : " ") + obj[i].toString();
    return ret;
  }

  /**
   * Both parameters are ignored; the text is built exactly as in toString().
   */
  public String toString(HashSet refVarsVec, StringBuffer excludeVarName) {

    String ret = refVar + "=";
    if(data == null)
      return ret;
    Object[] obj = data.toArray();
    if(obj == null)
      return ret;
    for(int i = 0; i < obj.length; i++)
      ret += ( (i == 0) ? "" : " ") + obj[i].toString();
    return ret;

  }

  public LangComponent cloneComponent() {
    // The arguments are passed as an array into a new vector, so the clone gets its own list, and
    // the constructor gives it a new component id.
    ArgListStatment als = (data == null) ? new ArgListStatment() : new ArgListStatment(data.toArray());
    als.setRefVar(refVar);
    return als;
  }

  public void printOutTree(PrintStream ps) {
    ps.println("BEGIN_ARG_LIST_STATEMENT----------------------------------------------");
    ps.println(toString());
    ps.println("\tRef var name: " + refVar);

    Object[] obj = (data == null) ? new Object[0] : data.toArray();
    if(obj == null)
      return;
    for(int i = 0; i < obj.length; i++)
      ps.println("\tArgument: " + i + "; " + obj[i].toString());
    ps.println("END_ARG_LIST_STATEMENT------------------------------------------------");
  }
}
