/*
 * Base type for parsed script statements, which are linked into a singly linked chain through
 * next. Each instance takes an id from IDGenerator when constructed. Subclasses implement
 * execution, printing, rendering and cloning. The other hooks default to doing nothing, returning
 * null, or reporting KILL_FAILED. reconstructVarString turns internal strings containing
 * "(GET_ENV:" markers back into shell-like text, with ${name} references and backslash-escaped
 * special characters.
 */
package tonga.util.parser.lcomponent;

import java.io.PrintStream;
import java.util.HashSet;

import tonga.util.misc.IDGenerator;
import tonga.util.objexec.interfaces.ObjectExecutor;

public abstract class LangComponent {

  public static final boolean WILL_BE_EXECUTED = true;
  public static final boolean WILL_NOT_BE_EXECUTED = false;
  public static final boolean WILL_BE_TRANCFERRED = false;

  /**
   * Results of executeComponent: -1 ends the chain and 5 means a next component follows.
   * Subclasses return these literal values.
   */
  public static final long NO_MORE_COMPONENTS = -1;
  public static final long HAVE_NEXT_COMPONENT = 5;
  /**
     * Next component that have to be executed after the current component
   */
  public LangComponent next = null;

  /**
     * Id of the component
   */
  protected long componentId = 0;

  public LangComponent() {
    // Each constructor call, including those made by cloneComponent, gives the new instance a new
    // id.
    componentId = IDGenerator.generateID();
  }

  /**
     * Execute the current component (and all nested componentes)
   */
  public long executeComponent() throws Exception {
    // Runs the component with no executor.
    return executeComponent(null);
  }

  //preparing status before executing component
  public long prepareToExecuteComponent(ObjectExecutor objExec, boolean execFlag) throws Exception {
    // The default ignores both arguments and only returns the component id.
    return componentId;
  }

  public abstract long executeComponent(ObjectExecutor objExec) throws Exception;
  public abstract void printOutTree(PrintStream ps);

  public abstract String toString();
  public abstract String toString(Object env);
  public abstract String toString(HashSet refVarsSet, StringBuffer excludeVarName);
  public abstract LangComponent cloneComponent();

  public void setRedirection(RedirectComponent rc) {
  }

  public int stopComponentExecution() throws Exception {
    return ObjectExecutor.KILL_FAILED;
  }

  /**
     * adding a next component to be executed after this one
   */
  public void addNext(LangComponent _next) {
    next = _next;
  }

  public LangComponent getNext() {
    return next;
  }

  public void addArgument(String str) {
  }

  public String getRefVar() {
    return null;
  }

  public void setRefVar(String name) {
  }

  public void addCondition(LangComponent comp) {
  }

  public long getComponentId() {
    return componentId;
  }

  public String reconstructVarString(String str) {
    return reconstructVarString(str, null, false);
  }

  public String reconstructVarString(String str, HashSet refVarsSet) {
    return reconstructVarString(str, refVarsSet, false);
  }

  /**
   * After each marker, "(GET_ENV:" plus three more characters are skipped. The name runs up to the
   * next ")", and a marker with no later ")" makes substring throw. For example, "a
   * (GET_ENV:abcHOME.DIR) b" gives "a ", then ${HOME_DIR}, then " b". Because the input contains a
   * space and this is not a set statement, the result is wrapped in double quotes. refVarsSet
   * receives the raw name with its dots.
   */
  public String reconstructVarString(String str, HashSet refVarsSet, boolean forSetStat) {
    String outStr = "";
    if(str == null || str.length() == 0)
      return outStr;

    int index = 0;
    int pastIndex = 0;
    while( (index = str.indexOf("(GET_ENV:", pastIndex)) != -1) {
      if(index > pastIndex)
        outStr += commentSpecSymbols(str.substring(pastIndex, index), forSetStat);
      index += "(GET_ENV:".length() + 3;
      String varName = str.substring(index, str.indexOf(")", index));
      if(refVarsSet != null)
        refVarsSet.add(varName);
      outStr += "${" + varName.replaceAll("\\.", "_") + "}";
      pastIndex = str.indexOf(")", index) + 1;
    }
    if(pastIndex < str.length())
      outStr += commentSpecSymbols(str.substring(pastIndex), forSetStat);

    // strings with spaces are quoted, except for set statements
    if(str.indexOf(' ') != -1 && !forSetStat) {
      outStr = "\"" + outStr + "\"";
    }
    return outStr;
  }

  /**
   * Every character found in the chosen set is preceded by a backslash. Set statements escape only
   * backslash, double quote and dollar. Elsewhere, for example, "a;b" becomes "a\;b".
   */
  private String commentSpecSymbols(String str, boolean setStat) {
    char[] specChArrAll = new char[] {
        '\\',
        '"',
        '\'',
        '$',
        '`',
        ';',
        '*'};
    char[] specChArrSet = new char[] {
        '\\',
        '"',
        '$'};
    char[] specChArr = setStat ? specChArrSet : specChArrAll;
    StringBuffer sb = new StringBuffer(str);
    StringBuffer newSb = new StringBuffer();
    int len = sb.length();
    for(int i = 0; i < len; i++) {
      char ch = sb.charAt(i);
      for(int j = 0; j < specChArr.length; j++) {
        if(ch == specChArr[j]) {
          newSb.append('\\');
          break;
        }
      }
      newSb.append(ch);
    }
    return newSb.toString();
  }
}
