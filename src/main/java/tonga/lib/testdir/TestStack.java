package tonga.lib.testdir;

import java.util.Stack;

/**
 * Holds the input tokens with a read cursor as well as the parsed nodes. Constructing one runs the
 * parser.
 */
public class TestStack extends Stack {
  /**
   * @param args the test expression to be evaluated
   */
  public TestStack(String[] args) {
    // args must not be null, because every token read checks tokens.length.
    tokens = args;
    // Force TestNode to be instantiated which builds
    // this stack;
    new TestNode(this);
  }

  int getPosition() {
    return currentToken;
  }

  void setPosition(int p) {
    currentToken = p;
  }

  boolean haveMoreTokens() {
    return currentToken < tokens.length;
  }

  /**
   * Returns null once the tokens run out, and the cursor never moves past the end.
   */
  String getToken() {
    String ret = null;
    if (currentToken < tokens.length) {
      ret = tokens[currentToken];
      currentToken++;
    }
    return ret;
  }

  private int currentToken = 0;

  private String[] tokens = null;
}
