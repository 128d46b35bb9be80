/*
 * Holds one editor address: a line number, the last line, or a regular expression. An int type
 * code records which kind it is and starts as ILLEGAL. The constructors set the kind. The getters
 * check it and throw AddressTypeException when it does not match.
 */
package tonga.lib.seddir;

import tonga.lib.regexp.SimpleRegularExpression;

public class EditorAddress {
  /**
   * The types are:
   * 
   * 0:ILLEGAL, 1:LINE_NUM, 2:LAST_LINE, 3:REGULAR_EXPRESSION
   */
  public EditorAddress() {
  }

  public EditorAddress(String arg) throws NumberFormatException {
    if (arg == null) return;
    String argT = arg.trim();
    int len = argT.length();
    if (len == 0) return;
    if (Character.isDigit(argT.charAt(0))) {
      lineNumber = Integer.parseInt(argT);
      type = LINE_NUM;
    }
    if (argT.charAt(0) == LAST_CHAR) {
      type = LAST_LINE;
    }
  }

  /**
   * The first character of the trimmed argument is passed on as the expression's delimiter. An
   * empty argument is rejected first, so that charAt call cannot fail.
   */
  public EditorAddress(char delim, String arg) throws IllegalArgumentException {
    String argT = arg.trim();
    int len = argT.length();
    if (len == 0) throw new IllegalArgumentException("Zero length argument");
    bre = new SimpleRegularExpression(argT, argT.charAt(0), true);
    type = REGULAR_EXPRESSION;
  }

  public boolean isLineNumber() {
    return type == LINE_NUM;
  }

  public boolean isLastLine() {
    return type == LAST_LINE;
  }

  public boolean isRE() {
    return type == REGULAR_EXPRESSION;
  }

  /**
   * A LAST_LINE address has no value to fetch, so only its kind can be tested.
   */
  public int getLineNumber() throws AddressTypeException {
    if (type != LINE_NUM) throw new AddressTypeException();
    return lineNumber;
  }

  public SimpleRegularExpression getRE() throws AddressTypeException {
    if (type != REGULAR_EXPRESSION) throw new AddressTypeException();
    return bre;
  }

  private int type = ILLEGAL;
  private int lineNumber = 0;
  private SimpleRegularExpression bre = null;

  private static final char LAST_CHAR = '$';

  private static final int ILLEGAL = 0;
  private static final int LINE_NUM = 1;
  private static final int LAST_LINE = 2;
  private static final int REGULAR_EXPRESSION = 3;
}
