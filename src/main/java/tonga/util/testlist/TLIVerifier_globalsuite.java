/*
 * Builds a test list by walking a directory tree and selecting every file whose first 1024
 * characters contain "@test". Each selected file yields a clone of the default item, set by
 * setDefaultTestItem, whose test paths are reset to the file's path relative to the test base,
 * with forward slashes. Without a default item the result is empty, and directories named SCCS are
 * not entered.
 */
package tonga.util.testlist;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.TestListStatment;
import tonga.util.parser.ltree.LangComponentList;
import tonga.util.testlist.interfaces.TestListItem;

public class TLIVerifier_globalsuite
  implements TestLoader
{
  public static final int BUFFER_SIZE = 1024;
  public static final String TEST_IDENT = "@test";
  private int testBaseOffset = 0;

  private TestListItem defaultItem = null;

  public Vector generateTestList(File dir, String testBase)
  {
    if (defaultItem == null)
      return new Vector();
    char ch = testBase.charAt(testBase.length() - 1);
    // Offset of the relative part, allowing for a missing trailing separator: base "/ws/t" gives
    // 6, as does "/ws/t/", so "/ws/t/a/X.java" becomes "a/X.java". testBase must be non-empty and
    // every scanned absolute path must start with it.
    testBaseOffset = (((ch != '/') && (ch != '\\')) ? testBase.length() + 1 : testBase.length());
    return generateTestList(dir);
  }

  private Vector generateTestList(File dir) {
    if (dir == null)
      return null;
    Vector retVec = new Vector();
    File[] flArr = dir.listFiles();
    // Null when the directory cannot be listed; the recursive caller then adds nothing for it.
    if (flArr == null)
      return null;
    for (int flNum = 0; (flArr != null) && (flNum < flArr.length); ++flNum)
      if (flArr[flNum].exists())
      {
        // Directories other than SCCS are searched recursively; the following else-if then passes
        // only plain files, never an SCCS directory, to confirmTest.
        if ((flArr[flNum].isDirectory()) && (!flArr[flNum].getName().equals("SCCS"))) {
          Vector vec = generateTestList(flArr[flNum]);
          if (vec != null) {
            for (int i = 0; i < vec.size(); ++i)
              retVec.add(vec.get(i));
          }
        }
        else if (((!flArr[flNum].isDirectory()) || (!flArr[flNum].getName().equals("SCCS"))) && 
          (confirmTest(flArr[flNum]))) {
          String test = flArr[flNum].getAbsolutePath().substring(testBaseOffset).replace('\\', '/');
          TestListItem item = defaultItem.cloneItem();
          try {
            // A path the item rejects drops just that file; the scan goes on.
            item.resetTestPaths(test);
            retVec.add(item);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }

    return retVec;
  }

  private boolean confirmTest(String file) {
    return confirmTest(new File(file));
  }

  private boolean confirmTest(File file) {
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(file));
      char[] buff = new char[BUFFER_SIZE];
      int rsize = 0;
      int bytesIn = 0;
      // Fills the buffer until end of file or 1024 characters, so a marker further in is not seen;
      // any read error yields false.
      while ((rsize = br.read(buff, bytesIn, BUFFER_SIZE - bytesIn)) != -1) {
        bytesIn += rsize;
        if (bytesIn >= BUFFER_SIZE) {
          break;
        }
      }
      String str = new String(buff, 0, bytesIn);
      if (str.indexOf("@test") != -1) {
        return true;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    } finally {
      try {
        if (br != null)
          br.close(); 
      } catch (Exception ee) {
      }
    }
    return false;
  }

  public void setDefaultTestItem(TestListItem testListItem)
  {
    defaultItem = testListItem;
  }

  public static void main(String[] argv) throws Exception
  {
    TLIVerifier_globalsuite gs = new TLIVerifier_globalsuite();
    TestListStatment tls = new TestListStatment(new ExecStatment("globalsuite/test", "globalsuite"));
    tls.setTestCommandStorage(new LangComponentList());
    gs.setDefaultTestItem(tls);
    Vector vec = gs.generateTestList(new File(argv[0]), argv[1]);
    if ((vec == null) || (vec.size() == 0)) {
      System.out.println("Empty test list...");
      return;
    }

    for (int i = 0; i < vec.size(); ++i)
      System.out.println(new StringBuffer().append("Selected test: ").append(vec.get(i)).toString());
  }
}
