package tonga.util.parser.ltree;

import java.io.IOException;
import java.util.HashSet;
import java.util.Vector;

import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.IfStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.LoopStatment;

/**
 * Executable list of parsed components. It can optionally collect the exit status of exec and loop
 * components as they run.
 */
public class CommandTreeStorage extends LangComponentList
{
// pattern for the CommandTreeStorage storage config file type.
// used for INI configuration file format

     public static final int INI_CONFIG_SERVER       = 1;
     public static final int INI_CONFIG_CLIENT = 2;

// pattern for the TestListStorage storage config file type

     public static final int TESTLISTLEVEL_CONFIG = 3;

// pattern for SuiteStorage storage config file type

     public static final int SUITELEVEL_CONFIG = 4;

// pattern for test level storage config file type

     public static final int TESTLEVEL_CONFIG = 5;

// pattern for AppCommandTreeStorage storage config file type

     public static final int APPLEVEL_CONFIG   = 6;

// pattern for AppFunctionTreeStorage storage config file type

     public static final int FUNCTIONLEVEL_CONFIG = 7;

// stamp type of the config file

     protected int configFileType = TESTLEVEL_CONFIG;

// current is a pointer to the current component to execute in the pointed tree

     protected LangComponent current = null;

// flag used to set up that given tree has been executed

     protected boolean hadExec = false;

// vector storing program exit status responsible for the processed tree

     protected Vector exitValSet = null;

     /**
      * The default type is TESTLEVEL_CONFIG.
      */
     public CommandTreeStorage ()
     {
          configFileType = TESTLEVEL_CONFIG;
     }

     public CommandTreeStorage (int storageType)
     {
          configFileType = storageType;
     }

     /**
      * Shares the component nodes of storage rather than copying them, so relinking nodes in one
      * list changes the other. Exit statuses, the zombie flag and hadExec are not carried over.
      */
     public CommandTreeStorage (CommandTreeStorage storage,
                                int storageType)
     {
          this(storageType);
          head = storage.head;
          last = storage.last;
     }

     public boolean hadExecution()
     {
          return hadExec;
     }

/**
   Execute command tree pointed by the parameter. If the method returns
  a non-zero value (1-Stop/2-Abort/.), it means that the last component was
  not completely executed. The function is based on executeComponent method
  of ObjectExecutor class.
*/

     public long executeTree(ObjectExecutor objExec) throws Exception
     {
          LangComponent runPointer = head;
          while( runPointer != null ) {
               Logger.debugMessage("Executing component: "+runPointer);
               // Set before preparation, so even a tree stopped by its first component reports
               // hadExecution() as true.
               hadExec = true;
// prepare execution
               long execId = objExec.prepareObjExecution(runPointer);
// in case of result id is equal to 1 given component could not
// be executed at time and we can print the message. in case of
// abort we finished the test execution immediately
               if ((execId == ObjectExecutor.ABORT_CFG_EXECUTION) ||
                   (execId == ObjectExecutor.ABORT_R_CFG_EXECUTION)) return execId;
// in case of comment tag we will read the next component
               if (execId == ObjectExecutor.ABORT_STAT_EXECUTION) {
                    saveExitStatus(runPointer,objExec.getEnv().getEnv("?"));
                    runPointer = runPointer.getNext();
                    continue;
               }
               // Loop control results are passed up to the enclosing loop without logging or
               // executing the component.
               if ((execId == ObjectExecutor.PROCEED_TO_NEXT_EXECUTION_LOOP) ||
                   (execId == ObjectExecutor.ABORT_EXECUTION_LOOP)) {
                    return execId;
               }
// print given component to the TLog file
               printComponentToTlog(objExec,runPointer);
               // Applies only to exec statements. The flag is passed as component parameter 5
               // before execution starts.
               if (zombieKillFlag &&
                   (execStatmentClass == null ? (execStatmentClass = classForName("tonga.util.parser.lcomponent.ExecStatment")) : execStatmentClass).isInstance(runPointer)) {
                    objExec.setComponentParam(runPointer.getComponentId(),
                                              ObjectExecutor.SET_ZKILL_FLAG,
                                              new Boolean(true));
               }
// execute component
               execId = objExec.executeComponent(execId);
               // Saved before the result is checked, so a component that stops the tree still
               // leaves its status.
               saveExitStatus(runPointer,objExec.getEnv().getEnv("?"));
// any result other than "next component" stops the tree execution
// and is returned to the caller
               if (execId == ObjectExecutor.ABORT_CFG_EXECUTION) return execId;
               if (execId == LangComponent.HAVE_NEXT_COMPONENT) {
                    runPointer = runPointer.getNext();
                    continue;
               }
               return execId;
          } // while
          // Reached only when the list is empty or every component returned 5.
          return 0;
     }

     /**
      * Counts exec statements at this level only; statements inside loops or ifs are not visited.
      */
     public int countExecStatments()
     {
          LangComponent tmpPnt = head;
          int cntRec = 0;
          while (tmpPnt != null) {
               if ((execStatmentClass == null ? (execStatmentClass = classForName("tonga.util.parser.lcomponent.ExecStatment")) : execStatmentClass).isInstance(tmpPnt)) cntRec++;
               tmpPnt = tmpPnt.getNext();
          }
          return cntRec;
     }
     /**
      * Status saving stays off until this is called. Calling it again keeps the statuses already
      * collected.
      */
     public void configureToSaveStatus()
     {
          if (exitValSet == null) exitValSet = new Vector();
     }

/**
   Save correct exit status object executed in the tree
 */

     public void saveExitStatus(LangComponent comp,Object obj)
     {
          // This is a no-op unless configureToSaveStatus was called.
          if (exitValSet == null) return;
          String modName = null;
          // Only exec and loop components add an entry, so entry positions do not match component
          // positions in the list.
          if ((execStatmentClass == null ? (execStatmentClass = classForName("tonga.util.parser.lcomponent.ExecStatment")) : execStatmentClass).isInstance(comp) || (loopStatmentClass == null ? (loopStatmentClass = classForName("tonga.util.parser.lcomponent.LoopStatment")) : loopStatmentClass).isInstance(comp))
               exitValSet.add(obj);
     }

/**
   Return the saved exit status objects, or null if the storage is not
 configured to save them
 */

     public Object[] getExitValSet()
     {
          // Each call returns a new array, so changing it does not affect the stored statuses.
          if (exitValSet == null) return null;
          return exitValSet.toArray();
     }

     public int getType()
     {
          return configFileType;
     }

     /**
      * type true sets the output handle and false sets the error handle. Loops and ifs pass the id
      * to their own nested components; other components are left alone.
      */
     public void setComponentHandlId(boolean type,long id)
     {
          LangComponent runPointer = head;
          while( runPointer != null ) {
               if ((execStatmentClass == null ? (execStatmentClass = classForName("tonga.util.parser.lcomponent.ExecStatment")) : execStatmentClass).isInstance(runPointer)) {
                    if (type)
                         ((ExecStatment) runPointer).setOutputHandlId(id);
                    else
                         ((ExecStatment) runPointer).setErrorHandlId(id);
               }
               else {
                    if ((loopStatmentClass == null ? (loopStatmentClass = classForName("tonga.util.parser.lcomponent.LoopStatment")) : loopStatmentClass).isInstance(runPointer)) {
                         ((LoopStatment) runPointer).setComponentHandlId(type,
                                                                         id);
                    }
                    else {
                         if ((ifStatmentClass == null ? (ifStatmentClass = classForName("tonga.util.parser.lcomponent.IfStatment")) : ifStatmentClass).isInstance(runPointer)) {
                              ((IfStatment) runPointer).setComponentHandlId(type,
                                                                            id);
                         }
                    }
               }
               runPointer = runPointer.getNext();
          } // while( runPointer != null )
     }

     /**
      * Each component is cloned. Status saving is re-enabled if it was on, but saved statuses, the
      * zombie flag and the storage type are not copied. The clone gets TESTLEVEL_CONFIG.
      */
     public LangComponentList cloneList()
     {
          LangComponentList lcl = new CommandTreeStorage();
          LangComponent runPointer = head;
          while (runPointer != null) {
               lcl.addNext(runPointer.cloneComponent());
               runPointer = runPointer.getNext();
          }
          if (exitValSet != null)
               ((CommandTreeStorage) lcl).configureToSaveStatus();
          return lcl;
     }

     public static void printComponentToTlog(ObjectExecutor objExec,
                                             LangComponent comp)
     {
// returns string for the component and also defined refVarSet
// with variables mentioned for given component
          HashSet refVarSet = new HashSet();
          StringBuffer excludeVarName = new StringBuffer();
          String str = comp.toString(refVarSet,excludeVarName);
// update variables used
          objExec.updateUsedVarSet(refVarSet,excludeVarName.toString());
          // The used variables are updated even when the component prints nothing.
          if (str == null) return;
          try {
               // The TLog gets the component text. The log gets the form resolved against the
               // current environment.
               objExec.getOutput().printlnToTlog(str);
               objExec.getOutput().printlnToLog("# Actual: "+
                                                comp.toString(objExec.getEnv()));
          }
          catch (IOException ioe) {}
     }

     private boolean zombieKillFlag = false;

     /**
      * Must be set before executeTree to affect the next run.
      */
     public void setZobieKillFlag(boolean flag)
     {
          zombieKillFlag = flag;
     }

     /**
      * Wraps the checked exception in an error so the lookup can be used inside expressions.
      */
     static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
 static Class execStatmentClass;
  static Class loopStatmentClass;
  static Class ifStatmentClass;

}
