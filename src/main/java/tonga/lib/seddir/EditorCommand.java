/*
 * Carries one parsed editor command as plain mutable state. That state holds low and high
 * addresses, a command character, negation, a label, a regular expression with its replacement and
 * occurrence, print, global and copy flags, a file name, two character arrays, text lines and a
 * nested command list. Commands chain through next, and branch links to a second command. Nothing
 * here parses or checks the values; whatever builds a command decides which fields matter for each
 * command character.
 */
package tonga.lib.seddir;

import tonga.lib.regexp.SimpleRegularExpression;

public class EditorCommand {
  
  public EditorCommand() throws IllegalArgumentException, NumberFormatException {
  }
  
  public EditorCommand getBranch() {
    return branch;
  }
  
  public void setBranch(EditorCommand ecn) {
    branch = ecn;
  }
  
  public EditorCommand getNext() {
    return next;
  }
  
  public void setNext(EditorCommand ecn) {
    next = ecn;
  }
  
  public EditorAddress getAddressLo() {
    return addressLo;
  }
  
  public EditorAddress getAddressHi() {
    return addressHi;
  }
  
  public String getLabel() {
    return label;
  }
  
  public boolean isNegative() {
    return !positive;
  }
  
  /**
   * Both conditions must hold: a '{' command whose list was never set is not treated as a list.
   */
  public boolean isCommandList() {
    return command == LEFT_BRACE && commandList != null;
  }
  
  public EditorCommandList getCommandList() {
    return commandList;
  }
  
  public char getCommand() {
    return command;
  }
  
  public SimpleRegularExpression getRE() {
    return sre;
  }
  
  public String getReplacement() {
    return replacement;
  }
  
  public int getOccurrence() {
    return occurrence;
  }
  
  public boolean isGlobal() {
    return global;
  }
  
  public boolean isPrint() {
    return print;
  }
  
  public boolean isCopyInitial() {
    return copyInitial;
  }
  
  public String getFile() {
    return wFile;
  }
  
  public char[] getSourceArray() {
    return sourceArray;
  }
  
  public char[] getTargetArray() {
    return targetArray;
  }
  
  public String[] getText() {
    return text;
  }
  
  public void setAddressLo(EditorAddress adr) {
    addressLo = adr;
  }
  
  public void setAddressHi(EditorAddress adr) {
    addressHi = adr;
  }
  
  public void setLabel(String s) {
    label = s;
  }
  
  /**
   * The flag setters only turn a flag on. Nothing here turns positive, global, print or
   * copyInitial back, so clearing one needs a new command.
   */
  public void setNegative() {
    positive = false;
  }
  
  public void setCommandList(EditorCommandList ch) {
    commandList = ch;
  }
  
  public void setCommand(char c) {
    command = c;
  }
  
  public void setRE(SimpleRegularExpression r) {
    sre = r;
  }
  
  public void setReplacement(String s) {
    replacement = s;
  }
  
  public void setOccurrence(int o) {
    occurrence = o;
  }
  
  public void setGlobal() {
    global = true;
  }
  
  public void setPrint() {
    print = true;
  }
  
  public void setCopyInitial() {
    copyInitial = true;
  }
  
  public void setFile(String w) {
    wFile = w;
  }
  
  public void setSourceArray(char[] s) {
    sourceArray = s;
  }
  
  public void setTargetArray(char[] s) {
    targetArray = s;
  }
  
  public void setText(String[] t) {
    text = t;
  }
  
  /**
   * Unlike the other flags, inRange can be set either way at any time after the command is built.
   */
  public void setInRange(boolean ir) {
    inRange = ir;
  }
  
  public boolean isInRange() {
    return inRange;
  }
  
  private boolean loSet = false;
  /**
   * Defaults: empty label and replacement, occurrence 1, and null addresses, expression, arrays,
   * list and links until they are set.
   */
  private boolean positive = true;
  private boolean inRange = false;
  private EditorAddress addressLo = null;
  private EditorAddress addressHi = null;
  private char command = '\0';
  private String label = "";
  private SimpleRegularExpression sre = null;
  private String replacement = "";
  private int occurrence = 1;
  boolean global = false;
  boolean print = false;
  boolean copyInitial = false;
  String wFile = null;
  private char[] sourceArray = null;
  private char[] targetArray = null;
  private String[] text = null;
  private EditorCommandList commandList = null;
  private EditorCommand next = null;
  private EditorCommand branch = null;
  private static final char LEFT_BRACE = '{';
  private static final char RIGHT_BRACE = '}';

}
