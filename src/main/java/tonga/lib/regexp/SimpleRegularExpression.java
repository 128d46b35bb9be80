package tonga.lib.regexp;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A POSIX basic regular expression, translated once into a java.util.regex pattern. step finds
 * the leftmost match anywhere in a string and keeps its offsets, like regexp(5) step with
 * loc1/loc2.
 */
public class SimpleRegularExpression implements Serializable {

  private String javaRE;
  private boolean folding = false;
  private Pattern pattern;
  private int matchBegin = -1;
  private int matchEnd = -1;

  public SimpleRegularExpression(String re) throws NullPointerException, IllegalArgumentException {
    javaRE = translate(re);
    pattern = Pattern.compile(javaRE, Pattern.DOTALL);
  }

  /**
   * The expression between two delim characters as sed passes it, e.g. "/a\/b/"; "\delim" stands
   * for the delimiter itself. The flag is true from every caller and changes nothing.
   */
  public SimpleRegularExpression(String delimited, char delim, boolean sed)
      throws NullPointerException, IllegalArgumentException {
    this(undelimit(delimited, delim));
  }

  /** Case folding for the following steps. */
  public void ignoreCase(boolean fold) {
    if (fold != folding) {
      folding = fold;
      pattern = Pattern.compile(javaRE, Pattern.DOTALL | (fold ? Pattern.CASE_INSENSITIVE : 0));
    }
  }

  /** True when s holds a match; the leftmost one's offsets are then kept for the getters. */
  public boolean step(String s) {
    Matcher m = pattern.matcher(s);
    if (!m.find()) return false;
    matchBegin = m.start();
    matchEnd = m.end();
    return true;
  }

  public int getMatchBegin() {
    return matchBegin;
  }

  /** Index just after the last match. */
  public int getMatchEnd() {
    return matchEnd;
  }

  private static String undelimit(String s, char delim) {
    int end = s.length();
    if (end > 1 && s.charAt(end - 1) == delim) end--;
    StringBuffer sb = new StringBuffer();
    for (int i = 1; i < end; i++) {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < end) {
        char d = s.charAt(++i);
        // an escaped delimiter is plain text; one that means something in an RE stays escaped
        if (d != delim || ".[*^$\\".indexOf(d) >= 0) sb.append(c);
        sb.append(d);
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  private static String literal(char c) {
    return Character.isLetterOrDigit(c) || c == ' ' ? String.valueOf(c) : "\\" + c;
  }

  /** Basic RE syntax to java.util.regex syntax. */
  private static String translate(String re) throws IllegalArgumentException {
    StringBuffer j = new StringBuffer();
    int n = re.length();
    boolean start = true; // where '*' is an ordinary character
    for (int i = 0; i < n; i++) {
      char c = re.charAt(i);
      boolean wasStart = start;
      start = false;
      if (c == '\\') {
        if (++i >= n) throw new IllegalArgumentException("trailing \\ in " + re);
        char d = re.charAt(i);
        if (d == '(') {
          j.append('(');
          start = true;
        } else if (d == ')') {
          j.append(')');
        } else if (d == '{') {
          int k = re.indexOf("\\}", i);
          if (k < 0) throw new IllegalArgumentException("unmatched \\{ in " + re);
          j.append('{').append(re.substring(i + 1, k)).append('}');
          i = k + 1;
        } else if (d == '<') {
          j.append("\\b(?=\\w)");
        } else if (d == '>') {
          j.append("\\b(?<=\\w)");
        } else if (d >= '1' && d <= '9') {
          j.append('\\').append(d);
        } else if (d == 'n') {
          j.append("\\n");
        } else {
          j.append(literal(d));
        }
      } else if (c == '*') {
        j.append(wasStart ? "\\*" : "*");
      } else if (c == '^') {
        j.append(i == 0 ? "^" : "\\^");
        start = wasStart;
      } else if (c == '$') {
        j.append(i == n - 1 || re.startsWith("\\)", i + 1) ? "\\z" : "\\$");
      } else if (c == '.') {
        j.append('.');
      } else if (c == '[') {
        i = bracket(re, i + 1, j);
      } else {
        j.append(literal(c));
      }
    }
    return j.toString();
  }

  /** Copies the bracket expression opening before i; returns the index of its closing ']'. */
  private static int bracket(String re, int i, StringBuffer j) throws IllegalArgumentException {
    int n = re.length();
    j.append('[');
    if (i < n && re.charAt(i) == '^') {
      j.append('^');
      i++;
    }
    if (i < n && re.charAt(i) == ']') {
      j.append("\\]");
      i++;
    }
    for (; i < n; i++) {
      char c = re.charAt(i);
      if (c == ']') {
        j.append(']');
        return i;
      }
      if (c == '[' && re.startsWith("[:", i)) {
        int k = re.indexOf(":]", i + 2);
        if (k < 0) throw new IllegalArgumentException("unmatched [: in " + re);
        String name = re.substring(i + 2, k);
        if (name.equals("xdigit")) name = "XDigit";
        else if (name.length() > 0) name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        j.append("\\p{").append(name).append('}');
        i = k + 1;
      } else if (c == '\\' || c == '[' || c == '&' || c == '^') {
        j.append('\\').append(c);
      } else {
        j.append(c);
      }
    }
    throw new IllegalArgumentException("unmatched [ in " + re);
  }
}
