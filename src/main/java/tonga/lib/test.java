/*
 * Evaluates a shell-style test expression and returns an exit status: 0 for true, 1 for false.
 * Building a TestStack parses the arguments into nodes stacked in postfix order, with each
 * operator above its operands. Evaluation pops the top node, recurses for its operands, and ends
 * in overloads that compare strings or integers or check files. An empty stack, including one
 * emptied by a failed parse, gives 1.
 */
package tonga.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import tonga.lib.testdir.TestNode;
import tonga.lib.testdir.TestStack;
import tonga.util.logger.Logger;

public class test {
  
  /**
   * 'n' is true for a non-empty string and 'z' for null or empty. Other letters treat the
   * parameter as a path, and an unknown letter falls through to 1.
   */
  protected static int test(char ch, String param) {
    switch (ch) {
    case 'n':
      if (param != null && param.length()!=0) return 0;
      break;
    case 'z':
      if (param == null || param.length()==0) return 0;
      break;
    default:
      File testFile = new File(param);
      switch (ch) {
      // This is true only when the file exists and a first byte can be read, that is, when it is
      // non-empty. An IOException is logged and counts as false.
      case 's':
        try {
          if (testFile.exists()) {
            FileInputStream fis = new FileInputStream(testFile);
            try {
              if (fis.read() != -1) return 0;
            }
            finally {
              fis.close();
            }
          }
        }
        catch (IOException ioe) {
          Logger.reportException(ioe);
        }
        break;
      case 'f':
        if (testFile.isFile()) {
          Logger.debugMessage("File exists: " + testFile + " : " + ch);
          return 0;
        }
        break;
      case 'd':
        if (testFile.exists() && testFile.isDirectory()) return 0;
        break;
      case 'r':
        if (testFile.exists() && testFile.canRead()) return 0;
        break;
      case 'w':
        if (testFile.exists() && testFile.canWrite()) return 0;
        break;
      case 'x':
        if (testFile.exists() && testFile.canExecute()) return 0;
        break;
      default:
        break;
      }
      break;
    }
    return 1;
  }
  
  protected static int test(String param) {
    if (param == null || param.equals("")) {
      return 1;
    }
    else {
      return 0;
    }
  }

  /**
   * String operators compare before any parsing, so "01" = "1" is false, and for "!=" exactly one
   * null counts as different. Numeric operators parse both sides as int, and a non-number or an
   * unknown operator gives 1. For example, "10" -gt "9" gives 0 but "ten" -gt "9" gives 1.
   */
  protected static int test(String param1, String sep, String param2) {
    if (sep.equals("=") || sep.equals("==")) {
      if (param1!=null && param2!=null) {
        if (param1.equals(param2)) {
          return 0;
        }
        else {
          return 1;
        }
      }
      else {
        return 1;
      }
    }
    if (sep.equals("!=")) {
      if (param1 == null && param2 == null) return 1;
      if (param1 != null && param2 == null) return 0;
      if (param1 == null && param2 != null) return 0;
      if (param1.equals(param2)) {
        return 1;
      }
      else {
        return 0;
      }
    }
    int lparam = 0, rparam = 0;

    try {
      lparam = Integer.parseInt(param1);
      rparam = Integer.parseInt(param2);
    }
    catch (NumberFormatException nfe) {
      return 1;
    }

    if (sep.equals("-eq")) {
      return (lparam == rparam) ? 0 : 1;
    }
    if (sep.equals("-ne")) {
      return (lparam != rparam) ? 0 : 1;
    }
    if (sep.equals("-gt")) {
      return (lparam > rparam) ? 0 : 1;
    }
    if (sep.equals("-ge")) {
      return (lparam >= rparam) ? 0 : 1;
    }
    if (sep.equals("-lt")) {
      return (lparam < rparam) ? 0 : 1;
    }
    if (sep.equals("-le")) {
      return (lparam <= rparam) ? 0 : 1;
    }
    return 1;
  }

  protected static int test(TestStack ts) {
    int ret = 1;
    if (ts.empty()) {
      return 1;
    }
    TestNode tn = (TestNode) ts.pop();
    String nodeValue = tn.getValue();
    int r1 = 0, r2 = 0;
    // Both operands of -o and -a are always evaluated. Each recursive call must pop its whole
    // subtree so that the next operand is left on top.
    if (nodeValue.equals("-o")) {
      r1 = test(ts);
      r2 = test(ts);
      if (r1 == 0 || r2 == 0) ret = 0;
      return ret;
    }
    if (nodeValue.equals("-a")) {
      r1 = test(ts);
      r2 = test(ts);
      if (r1 == 0 && r2 == 0) ret = 0;
      return ret;
    }
    if (nodeValue.equals("!")) {
      r1 = test(ts);
      ret = (r1 != 0) ? 0 : 1;
      return ret;
    }
    if (nodeValue.equals("=") || nodeValue.equals("!=") || nodeValue.equals("-eq") || nodeValue.equals("-ne")
        || nodeValue.equals("-gt") || nodeValue.equals("-lt") || nodeValue.equals("-ge") || nodeValue.equals("-le")) {
      // Operands come off in reverse. For "5 -lt 7" the stack holds 5, 7, -lt, so a1 is 7 and a2
      // is 5, and test(a2, op, a1) restores the written order to give 0.
      String a1 = null, a2 = null;
      if (!ts.empty()) {
        a1 = ((TestNode) ts.pop()).getValue();
        if (!ts.empty()) {
          a2 = ((TestNode) ts.pop()).getValue();
        }
        else {
          return 1;
        }
        return test(a2, nodeValue, a1);
      }
      else {
        // An operator with nothing beneath it is judged as a plain word, and it is true because it
        // is non-empty.
        return test(nodeValue);
      }
    }
    else if (nodeValue.equals("-z") || nodeValue.equals("-n") || nodeValue.equals("-r") || nodeValue.equals("-w")
        || nodeValue.equals("-x") || nodeValue.equals("-f") || nodeValue.equals("-d") || nodeValue.equals("-s")) {
      if (!ts.empty()) {
        // charAt(1) takes the letter after the dash, so "-f" becomes 'f'.
        return test(nodeValue.charAt(1), ((TestNode) ts.pop()).getValue());
      }
      else {
        return test(nodeValue);
      }
    }
    else {
      return test(nodeValue);
    }
  }
  
  /**
   * @param out the stdout
   * @param err the stderr
   * @param argv the arguments
   * @return the exit status
   */
  public static Integer test(PrintWriter out, PrintWriter err, String[] argv) {
    if (argv == null) return new Integer(1);
    // The parser knows only "=", so a three-word "a == b" is rewritten in the caller's array to
    // parse as a comparison.
    if(argv.length==3 && argv[1].equals("==")) {
      argv[1] = "=";
    }
    return new Integer(test(new TestStack(argv)));
  }

  public static void main(String[] argv) {
    System.exit(test(new PrintWriter(System.out), new PrintWriter(System.err), argv));
    System.exit(test(new PrintWriter(System.out), new PrintWriter(System.err), argv));
  }
}
