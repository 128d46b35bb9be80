package tonga.util.parser.ltree;

import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;

/**
 * Command tree of a suite config file. The suite runs it in four parts: 21 pre-run (once,
 * before the tests of the suite), 22 before each test, 23 after each test and 24 post-run
 * (once, after the tests). A part begins at a statement made of one of the words of
 * PART_MARKS alone ("pre_test:" etc.); the statements before the first mark, so a file
 * without marks as a whole, are the pre-run part. Until prepareToRunSuite the list holds
 * the whole file (as a "." include runs it); then its components move into the parts.
 */
public class SuiteCommandTreeStorage extends CommandTreeStorage
{
     public static final String[] PART_MARKS = {"pre_run:", "pre_test:", "post_test:", "post_run:"};
     public static final long FIRST_PART = 21L;

     private CommandTreeStorage[] parts = null;

     public SuiteCommandTreeStorage ()
     {
          super(SUITELEVEL_CONFIG);
     }

/**
   Splits the parsed list into its parts, at the part marks.
 */

     public synchronized void prepareToRunSuite()
     {
          if (parts != null) return;
          parts = new CommandTreeStorage[PART_MARKS.length];
          for (int i = 0; i < parts.length; i++)
               parts[i] = new CommandTreeStorage(SUITELEVEL_CONFIG);
          int part = 0;
          LangComponent comp = head;
          while (comp != null) {
               LangComponent next = comp.getNext();
               int mark = getPartMark(comp);
               if (mark < 0)
                    parts[part].addNext(comp);
               else
                    part = mark;
               comp = next;
          }
          head = last = null;
     }

     private static int getPartMark(LangComponent comp)
     {
          if (!(comp instanceof ExecStatment) || ((ExecStatment) comp).getParamVec() != null
              && ((ExecStatment) comp).getParamVec().size() > 0) return -1;
          String name = ((ExecStatment) comp).getModuleName();
          for (int i = 0; i < PART_MARKS.length; i++)
               if (PART_MARKS[i].equals(name)) return i;
          return -1;
     }

     private CommandTreeStorage getPart(long part)
     {
          prepareToRunSuite();
          return parts[(int) (part - FIRST_PART)];
     }

/**
   Executes the given part (21 pre-run, 22 before test, 23 after test, 24 post-run).
 */

     public long executeTree(ObjectExecutor objExec, long part) throws Exception
     {
          return getPart(part).executeTree(objExec);
     }

     public boolean hadExecution(long part)
     {
          return getPart(part).hadExecution();
     }

/**
   Returns a fresh copy of the given part, to be spliced into a test's tree.
 */

     public CommandTreeStorage getTreePart(long part)
     {
          return (CommandTreeStorage) getPart(part).cloneList();
     }
}
