/*
 * Parses the TestStack's tokens by recursive descent and pushes the result back onto that same
 * stack in postfix order. -o binds loosest, then -a, then !. A group is a parenthesised
 * expression, a unary test, a binary comparison or a single word. Each rule saves the token
 * position and restores it when it does not match, so alternatives can be tried in turn. Only the
 * root node parses; leaf nodes hold one token.
 */
package tonga.lib.testdir;

public class TestNode {

  /**
   * A binary operator followed by an operand pushes arg1, arg2, then the operator. A binary
   * operator with nothing after it fails the rule. Any other next token, or none, rewinds to just
   * after arg1 and pushes arg1 alone.
   */
  private boolean NullaryOrBinaryCondition() {
    boolean ret = false;
    String arg1 = testStack.getToken();
    String op = null;
    String arg2 = null;

    if (arg1 == null) {
    }
    else {
      int n = testStack.getPosition();
      TestNode n1 = new TestNode(testStack, arg1);
      op = testStack.getToken();
      if (op == null) {
        testStack.setPosition(n);
        testStack.push(n1);
        ret = true;
      }
      else if (op.equals("=") || op.equals("!=") || op.equals("-eq") || op.equals("-ne")
          || op.equals("-gt") || op.equals("-lt") || op.equals("-ge") || op.equals("-le")) {
        arg2 = testStack.getToken();
        if (arg2 == null) {
          testStack.setPosition(n);
        }
        else {
          TestNode n2 = new TestNode(testStack, op);
          TestNode n3 = new TestNode(testStack, arg2);
          testStack.push(n1);
          testStack.push(n3);
          testStack.push(n2);
          ret = true;
        }
      }
      else {
        testStack.setPosition(n);
        testStack.push(n1);
        ret = true;
      }
    }
    return ret;
  }

  /**
   * A unary operator without an operand rewinds and fails, so a lone "-f" is retried as a single
   * word. Otherwise the operand is pushed below the operator.
   */
  private boolean UnaryCondition() {
    boolean ret = false;
    int n = testStack.getPosition();
    String op = testStack.getToken();
    String arg = null;

    if (op == null) {
    }
    else if (op.equals("-z") || op.equals("-n") || op.equals("-r") || op.equals("-w")
        || op.equals("-x") || op.equals("-f") || op.equals("-d") || op.equals("-s")) {
      String arg2 = testStack.getToken();
      if (arg2 == null) {
        testStack.setPosition(n);
      }
      else {
        TestNode n1 = new TestNode(testStack, op);
        TestNode n2 = new TestNode(testStack, arg2);
        testStack.push(n2);
        testStack.push(n1);
        ret = true;
      }
    }
    else {
      testStack.setPosition(n);
    }
    return ret;
  }

  private boolean CombinedFormGroup() {
    int n = testStack.getPosition();
    String op = testStack.getToken();
    boolean ret = false;
    if (op == null) {
    }
    else if (op.equals("(")) {
      ret = OrCombinedForm();
      if (ret) {
        op = testStack.getToken();
        if (op == null || !op.equals(")")) {
          ret = false;
          // The flag is kept on this root node, so the constructor rejects the whole parse even
          // when an outer rule still succeeds, as in "a -a ( b".
          unclosedGroup = true;
          testStack.setPosition(n);
        }
      }
    }
    else {
      testStack.setPosition(n);
      ret = UnaryCondition();
      if (!ret) {
        testStack.setPosition(n);
        ret = NullaryOrBinaryCondition();
      }
    }
    return ret;
  }

  private boolean NotCombinedForm() {
    boolean ret = false;
    int n = testStack.getPosition();
    String op = testStack.getToken();
    // Each "!" is pushed after the form it negates, so "! ! a" leaves a, !, ! with the outer one
    // on top.
    if (op != null && op.equals("!")) {
      boolean ret1 = NotCombinedForm();
      if (ret1) {
        TestNode n1 = new TestNode(testStack, "!");
        testStack.push(n1);
        ret = true;
      }
      else {
        testStack.setPosition(n);
      }
    }
    else {
      testStack.setPosition(n);
      ret = CombinedFormGroup();
    }
    return ret;
  }

  private void AndCombinedFormR() {
    int n = testStack.getPosition();
    String op = testStack.getToken();
    if (op == null) {
    }
    else if (op.equals("-a")) {
      // Each -a is pushed after its right operand, so "a -a b -a c" leaves a, b, -a, c, -a.
      boolean ret3 = NotCombinedForm();
      if (ret3) {
        TestNode n2 = new TestNode(testStack, op);
        testStack.push(n2);
        AndCombinedFormR();
      }
    }
    else {
      testStack.setPosition(n);
    }
  }

  private boolean AndCombinedForm() {
    boolean ret = NotCombinedForm();
    if (ret) {
      AndCombinedFormR();
    }
    return ret;
  }

  private void OrCombinedFormR() {
    int n = testStack.getPosition();
    String op = testStack.getToken();
    if (op == null) {
    }
    else if (op.equals("-o")) {
      boolean ret3 = AndCombinedForm();
      if (ret3) {
        TestNode n2 = new TestNode(testStack, op);
        testStack.push(n2);
        OrCombinedFormR();
      }
    }
    else {
      testStack.setPosition(n);
    }
  }

  private boolean OrCombinedForm() {
    boolean ret = AndCombinedForm();
    if (ret) OrCombinedFormR();
    return ret;
  }

  TestNode(TestStack tt) {
    testStack = tt;
    boolean ret = OrCombinedForm();
    // Emptying the stack makes evaluation see nothing and return 1.
    if (!ret || unclosedGroup) {
      while (!testStack.empty()) {
        testStack.pop();
      }
      testStack = null;
    }
  }

  private TestNode(TestStack tt, String leaf) {
    testStack = tt;
    value = leaf;
  }

  public String getValue() {
    return value;
  }

  private TestStack testStack = null;
  private String value = null;
  private boolean unclosedGroup = false;
  
}
