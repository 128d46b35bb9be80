package tonga.lib.diffdir;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Reads files into lines and prints Diff's hunks.
 */
public class DiffPrint {

  /** The file's lines, without line terminators. */
  public static String[] slurp(String file) throws IOException {
    BufferedReader r = new BufferedReader(new FileReader(file));
    Vector v = new Vector();
    String s;
    try {
      while ((s = r.readLine()) != null) v.addElement(s);
    } finally {
      r.close();
    }
    String[] lines = new String[v.size()];
    v.copyInto(lines);
    return lines;
  }

  /**
   * Prints the normal diff format: "3c3" or "2,4d1" or "0a1,2", then "< " lines of the first file,
   * "---" between both kinds, "> " lines of the second.
   */
  public static class NormalPrint {
    private Object[] a;
    private Object[] b;
    private PrintWriter out;

    public NormalPrint(Object[] a, Object[] b, PrintWriter out) {
      this.a = a;
      this.b = b;
      this.out = out;
    }

    public void print_script(Diff.change script) {
      for (Diff.change c = script; c != null; c = c.link) {
        char op = c.deleted == 0 ? 'a' : c.inserted == 0 ? 'd' : 'c';
        out.println(range(c.line0, c.deleted) + op + range(c.line1, c.inserted));
        for (int i = 0; i < c.deleted; i++) out.println("< " + a[c.line0 + i]);
        if (op == 'c') out.println("---");
        for (int i = 0; i < c.inserted; i++) out.println("> " + b[c.line1 + i]);
      }
      out.flush();
    }

    /** Lines first+1..first+count counted from 1; with no lines, the line before them. */
    private static String range(int first, int count) {
      if (count == 0) return String.valueOf(first);
      return count == 1 ? String.valueOf(first + 1) : (first + 1) + "," + (first + count);
    }
  }
}
