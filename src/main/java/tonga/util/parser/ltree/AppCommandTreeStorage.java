package tonga.util.parser.ltree;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tonga.util.env.EnvTable;
import tonga.util.env.EnvTableUnresolvedException;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.ParserException;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.SetStatment;

/**
 * Executable command list for an application config. It can also pull a leading run of
 * "app_properties_" set statements out of the list as application arguments.
 */
public class AppCommandTreeStorage extends CommandTreeStorage
{
// default storage config file type.

     public static final int INI_CONFIG       = 1;
     public static final int SUITELEVEL_CONFIG = 2;
     public static final int TESTLEVEL_CONFIG = 3;
     public static final int APPLEVEL_CONFIG   = 4;

// prefix used for applications parameters variables names.

     public static final String APP_PARAM_IDENT = "app_properties_";

// hashtable to store application arguments. Its value
// will be set by initial commands given in the config file

     protected Hashtable appArguments = null;

// stamp type of the config file

     protected int configFileType = APPLEVEL_CONFIG;

// current is a pointer to the current component to execute in the pointed tree

     protected LangComponent current = null;

     public AppCommandTreeStorage ()
     {
          // Inside this class APPLEVEL_CONFIG resolves to this class's own constant (4), so the
          // base class constant CommandTreeStorage.APPLEVEL_CONFIG (6) is named explicitly.
          super(CommandTreeStorage.APPLEVEL_CONFIG);
     }

     public AppCommandTreeStorage (CommandTreeStorage parentStorage)
     {
          super(parentStorage,CommandTreeStorage.APPLEVEL_CONFIG);
     }

/**
   Execute command tree pointed by the parameter. If the method returns
  a non-zero value, it means that the last component was not completely
  executed. The function is based on executeComponent method of
  ObjectExecutor class.
*/

     public long executeTree(ObjectExecutor objExec) throws Exception
     {
          Logger.debugMessage("executeTree");
          LangComponent runPointer = head;
          while( runPointer != null ) {
               Logger.debugMessage("Have LangComponent for exec: "+
                                   runPointer);
               // Set before preparation, so a component that cannot run yet still marks the tree
               // as executed.
               hadExec = true;
// prepare execution
               long execId = objExec.prepareObjExecution(runPointer);
// in case of result id is equal to 1 given component could not
// be executed at time and we can print the message
               if (execId == ObjectExecutor.ABORT_CFG_EXECUTION) return execId;
// in case of comment tag we will read the next component
               if (execId == ObjectExecutor.ABORT_STAT_EXECUTION) {
                    // saveExitStatus records only exec and loop components, so most skipped
                    // components add nothing.
                    saveExitStatus(runPointer,objExec.getEnv().getEnv("?"));
                    runPointer = runPointer.getNext();
                    continue;
               }
               // Loop control results go back to the enclosing loop without the component being
               // logged or executed. Unlike CommandTreeStorage, a prepare result of 2 is not
               // returned early here; it goes on to execution.
               if ((execId == ObjectExecutor.PROCEED_TO_NEXT_EXECUTION_LOOP) ||
                   (execId == ObjectExecutor.ABORT_EXECUTION_LOOP)) {
                    Logger.debugMessage("Return to LoopStatment: "+execId);
                    return execId;
               }
// print given component to the TLog file
               printComponentToTlog(objExec,runPointer);
// execute component
               execId = objExec.executeComponent(execId);
               // Saved before the result is checked, so the status of a component that stops the
               // tree is still recorded.
               saveExitStatus(runPointer,objExec.getEnv().getEnv("?"));
// any result other than "next component" stops the tree execution
// and is returned to the caller
               if (execId == LangComponent.HAVE_NEXT_COMPONENT) {
                    runPointer = runPointer.getNext();
                    continue;
               }
               return execId;
          } // while ( runPointer != null )
          // Reached only when the list is empty or every component returned 5.
          return 0;
     }

/**
  Method is used in case of initial config file to get parameters (arguments)
 of the application. It reads from the list a first series of SetStatment
 types and treats them like arguments for the application.
 */

     public void getAppParametrs() throws ParserException
     {
          // Created once, so repeated calls add to the same table.
          if (appArguments == null) appArguments = new Hashtable();
          LangComponent runPointer = head;
          // Scanning stops at the first component that is not a SetStatment.
          while( runPointer != null &&
                 (setStatmentClass == null ? (setStatmentClass = classForName("tonga.util.parser.lcomponent.SetStatment")) : setStatmentClass).isInstance(runPointer) ) {
               String varName = ((SetStatment) runPointer).getSetVariable();
               Vector vec = ((SetStatment) runPointer).getSetValueVector();
               // A set statement without the prefix at position 0, or without a value vector, ends
               // the argument block.
               if ((varName.indexOf(APP_PARAM_IDENT) != 0) ||
                   (vec == null)) break;
               // The key drops the prefix, e.g. "app_properties_port" is stored as "port".
               appArguments.put(varName.substring(APP_PARAM_IDENT.length(),                                                       varName.length()),
                                vec);
               runPointer = runPointer.getNext();
          } // while
          // The consumed set statements are cut off the front of the list, so executeTree never
          // runs them.
          head = runPointer;
     }

/**
   Method returns hashtable with application arguments with all variables
  resolved using the environment given as the parameter. Arguments which
  cannot be resolved are skipped.
 */

     public Hashtable getApplicationArguments(EnvTable env)
     {
          // Never returns null; callers always get a table they can read.
          if ((appArguments == null) ||
              (appArguments.size() == 0)) return new Hashtable(0);
          Hashtable retHt = new Hashtable();
          Enumeration e = appArguments.keys();
          while (e.hasMoreElements()) {
               String varName = (String) e.nextElement();
               Vector argVec = (Vector) appArguments.get(varName);
               if (argVec == null) continue;
               try {
                    // An argument that cannot be resolved in env is left out, so the result can
                    // have fewer keys than appArguments.
                    retHt.put(varName,env.convertToEnvValueNative(argVec));
               }
               catch (EnvTableUnresolvedException etue) {
               }
          }
          return retHt;
     }

     /**
      * Wraps the checked exception in an error so the lookup can sit inside an expression in
      * methods without a throws clause.
      */
     static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Loaded on first use and then reused.
     */
    static Class setStatmentClass;

}
