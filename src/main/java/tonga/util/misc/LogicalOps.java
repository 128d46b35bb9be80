/*
 * Parses a boolean expression of plain names, regexp_ predicates, & or &&, | or ||, ! and
 * parentheses into a tree of Node objects, then evaluates that tree against a model array. The
 * constructor drives a recursive-descent parser: orExpr and andExpr each read one operand and hand
 * it to orExprR or andExprR, which keep consuming operators of their own level, so & binds tighter
 * than |. All parsing methods share cursor into the trimmed text; nextToken advances it and pushes
 * the prior position, and backup pops that position to un-read the last token. check walks the
 * finished tree through each node's check.
 */
package tonga.util.misc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Stack;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import tonga.util.parser.lcomponent.TestListStatment;

/**
* Checking class for satisfying a set of operators 
*  
*/
public class LogicalOps {
    /**
    * Initializes the internal structure
    * by building the logical tree from the
    * given string.
    */
    public LogicalOps( String st ) {
        int i = 0;
        // Trimming makes an all-whitespace string count as empty, so no tree is built and check
        // returns true for every model; it also means nextToken never meets trailing whitespace.
        tokens = st.trim();
        if( tokens.length()!=0 ) 
            ltree = orExpr();

    }
    /**
    * Check the expression with the following syntax:
    * ((A | !B) & C) | D   the operators supported are & && | || ! and parentheses.
    * A plain name is satisfied if it equals one of the model entries; a term
    * regexp_name(pattern) invokes the method "regexp_name" of tls with the compiled pattern.
    * @exception IllegalAccessException
    * @exception IllegalArgumentException
    * @exception InvocationTargetException
    * @exception NoSuchMethodException
    * @exception SecurityException
    * @exception PatternSyntaxException Signals a syntax error
    *         in the regular-expression pattern of a regexp_ term
    */
    public boolean check( String[] model, TestListStatment tls ) 
      throws IllegalAccessException, IllegalArgumentException,
             InvocationTargetException, NoSuchMethodException, 
             SecurityException, PatternSyntaxException {
        // With no tree, every model satisfies the empty expression. None satisfies a malformed one.
        return (ltree != null && !groupError) ? ltree.check(model, tls) : tokens.length() == 0 ;
    }

    /**
     * Returns null only when the first and-level operand is null; otherwise it returns that
     * operand alone or the or-chain that orExprR builds on it.
     */
    private Node orExpr() {
        Node b2 = null, v = andExpr();

        if( v!= null ) {
            b2 = orExprR(v);
            if (b2 == null) b2 = v;
        }
        return b2;
    }
    /**
     * Extends an or-chain whose left operand is b1. It returns null at end of input, or after
     * backing up when the next token is not | or ||, so the caller keeps b1 alone. Chains nest to
     * the right: "A | B | C" becomes Or(A, Or(B, C)), because the recursive call on B returns
     * Or(B, C) first. If no operand follows the operator, null comes back and the operator stays
     * consumed.
     */
    private Node orExprR(Node b1) {
        if (cursor >= tokens.length()) {
            return null;
        }

        Node v = null, b2 = null, b3 = null;
        String x = nextToken();

        if (x == null)
            v = b1;
        else if (x.equals("||") || x.equals("|")) {
            b2 = andExpr();
            if (b2!=null) {
                b3 = orExprR(b2);
                if (b3 != null)
                    v =    new LogicalOrNode(b1, b3);
                else
                    v = new LogicalOrNode(b1, b2);
            }
        }
        else {
            // Un-reads the token, for example a ")" closing a group, so the caller that expects it
            // can read it again.
            backup();
        }
        return v;
    }
    /**
     * Same shape as orExpr one level down, with notExpr results as operands, which is why & groups
     * first: "A | B & C" yields Or(A, And(B, C)), since andExprR on A backs up at "|" and the
     * or-chain then takes the whole And(B, C).
     */
    private Node andExpr( ) {
        Node b2 = null, v = notExpr();

        if(v!=null) {
            b2 = andExprR(v);
            if(b2 == null) b2 = v;
        }
        return b2;
    }
    /**
     * Mirror of orExprR for & and &&, building And nodes nested to the right; a token of any other
     * kind is pushed back with backup and null is returned.
     */
    private Node andExprR(Node b1) {
        if (cursor >= tokens.length()) {
            return null;
        }

        Node v = null, b2 = null, b3 = null;
        String x = nextToken();                
        if (x == null)
            v = b1;
        else if (x.equals("&&") || x.equals("&")) {
            b2 = notExpr();
            if(b2!=null) {
                b3 = andExprR(b2);
                if(b3!=null)
                    v =    new LogicalAndNode(b1, b3);
                else
                    v = new LogicalAndNode(b1, b2);
            }
        } else {        
            backup();
        }
        return v;
    }
    /**
     * A leading ! wraps exactly one leaf, which may be a parenthesised group, in a LogicalNotNode;
     * any other token is un-read so leaf sees it. Null comes back at end of input or when the leaf
     * is missing.
     */
    private Node notExpr( ) {
        String x = nextToken();
        Node v;

        if (x == null) return null;
        if (!x.equals("!")) {
            backup();
            v = leaf();
        } else {
            Node c = leaf();
            v = (c != null) ? new LogicalNotNode(c) : null;
        }
        return v;
    }

    private Node leaf() {
        if (cursor >= tokens.length()) {
            return null;
        }
        Node v = null;
        String x = nextToken();
        if (x.equals (L_PAREN))
        {
            // A parenthesised group restarts at the lowest precedence. Without a matching ")"
            // right after it, the whole group yields null and the expression matches nothing.
            v = orExpr();
            // Reaching the end right after the inner expression, as in "(A | B", counts as a
            // missing ")" just like a wrong token does.
            if ((v==null) || (cursor >= tokens.length())) { groupError = true; return null; }
            String y = nextToken();
            if (y.equals (R_PAREN))
                ;
            else {
                v = null;
                groupError = true;
            }
        } 
        else if ((x.indexOf("regexp_") == 0) && 
                    (x.indexOf("(") >=0 ) &&
                    (x.indexOf("(") < (x.length() - 1)) &&
                    (x.lastIndexOf(")") == (x.length() - 1))) {

            // A token such as "regexp_match(ab.*)" passes the checks above and splits into the
            // name "regexp_match" and the argument "ab.*"; "regexp_x()" gives an empty argument,
            // while "regexp_x" without parentheses becomes an ordinary LeafNode.
            String fnname = x.substring(0, x.indexOf("("));
            String fnargument = x.substring(x.indexOf("(") + 1, x.length() - 1);
            v = new PredicateNode (fnname, fnargument);
        }
        else
            v = new LeafNode(x);
        return v;
    }

    /**
    * Extracts a single token from the string.
    * Examples of valid tokens: the list of operators {&, &&, |, ||, ! },
    * parentheses, regexp_name(pattern) terms or
    * tokens of none whitespace characters.
    */
    private String nextToken() {
        String ret = null;
        int icursor;
        // cursorSave is the position before any skipped whitespace, so backup restores that exact
        // spot. The position is pushed only when a token follows; the early null returns push
        // nothing, which is why callers call backup only after a non-null token.
        int cursorSave = cursor;

        if (cursor >= tokens.length()) return ret;

        while(cursor < tokens.length() && Character.isWhitespace(tokens.charAt(cursor)))
            cursor++;
        
        if (cursor >= tokens.length()) return ret;
        cursorBackup.push(new Integer(cursorSave));
        
        icursor = cursor;

        // Operator pairs are read greedily: "&&" is one token, "&&&" becomes "&&" then "&", and a
        // single & or | is a token as well.
        if (tokens.charAt(cursor)=='&') {
            cursor++;
            if (cursor<tokens.length() && tokens.charAt(cursor)=='&')
                cursor++;
            ret = tokens.substring(icursor,cursor);
            return ret;
            
        } else if (tokens.charAt(cursor)=='|') {
            cursor++;
            if (cursor<tokens.length() && tokens.charAt(cursor)=='|')
                cursor++;
            ret = tokens.substring(icursor,cursor);
            return ret;
        } else if (tokens.charAt(cursor)=='!') {
            cursor++;
            ret = tokens.substring(icursor,cursor);
            return ret;
        } else if (tokens.charAt(cursor)=='(') {
            cursor++;
            ret = tokens.substring(icursor,cursor);
            return ret;
        } else if (tokens.charAt(cursor)==')') {
            cursor++;
            ret = tokens.substring(icursor,cursor);
            return ret;
        }

        // A word starting with regexp_ is read as name, optional whitespace, '(' and everything up
        // to the first ')', whitespace inside the pattern included. Whitespace before '(' is
        // dropped, so "regexp_m (a b)" yields "regexp_m(a b)", and a pattern cannot itself contain
        // ')'.
        if ((tokens.indexOf("regexp_", icursor) == icursor)) {
            StringBuffer sb = new StringBuffer();
            /* we are trying to read the method's name */
            while ((cursor < tokens.length()) && 
                    !Character.isWhitespace(tokens.charAt(cursor)) &&
                    (tokens.charAt(cursor) != '(') &&
                    (tokens.charAt(cursor) != '|') &&
                    (tokens.charAt(cursor) != '&') &&
                    (tokens.charAt(cursor) != '!')
                  ) {
                sb.append(tokens.charAt(cursor));
                cursor++;
            }
            // An operator or the end of text right after the name means there is no argument list,
            // and reading falls through to the plain-word case.
            if ((cursor < tokens.length()) &&
                (tokens.charAt(cursor) != '|') &&
                (tokens.charAt(cursor) != '&') &&
                (tokens.charAt(cursor) != '!')) {

                if (tokens.charAt(cursor) != '(') {
                    while ((cursor < tokens.length()) && 
                            Character.isWhitespace(tokens.charAt(cursor)) &&
                            (tokens.charAt(cursor) != '('))
                        cursor++;
                }
                if (tokens.charAt(cursor)=='(') {
                    sb.append(tokens.charAt(cursor));
                    cursor++;
                    while ((cursor < tokens.length()) &&
                            (tokens.charAt(cursor) != ')'))
                    {
                        sb.append(tokens.charAt(cursor));
                        cursor++;
                    }
                    if ((cursor < tokens.length()) &&
                        (tokens.charAt(cursor) == ')')) {
                        sb.append(tokens.charAt(cursor));
                        cursor++;
                        ret = sb.toString();
                        return ret;
                    }
                }
            }
        }

        // Any incomplete regexp_ form, such as "regexp_m(ab" with no ')', is rescanned from its
        // start as a plain word, which stops at the '('.
        cursor = icursor;

        // neither (, ), !, &&, ||
        // grab the token up to whitespace or an operator
        while (cursor<tokens.length() && (!Character.isWhitespace(tokens.charAt(cursor)) &&
                                          (tokens.charAt(cursor) != '|') &&
                                          (tokens.charAt(cursor) != '&') &&
                                          (tokens.charAt(cursor) != '(') && (tokens.charAt(cursor) != ')') &&
                                          (tokens.charAt(cursor) != '!'))) {
            cursor++;
        }
        // The word ends at whitespace or at any operator or parenthesis, so "A&B" splits into "A",
        // "&", "B" without spaces.
        if (cursor > icursor) {
            ret = tokens.substring(icursor,cursor);
        }
        return ret;
    }

    private void backup() {
        // Pops the position saved by the latest token read; each call must pair with an earlier
        // non-null nextToken, or Stack.pop throws EmptyStackException.
        cursor = ((Integer)cursorBackup.pop()).intValue();
    }
    /**
     * Evaluation contract for tree nodes: each returns whether the model array, plus tls for
     * predicates, satisfies the subexpression it roots.
     */
    interface Node {
        boolean check(String[] s, TestListStatment tls)
          throws IllegalAccessException, IllegalArgumentException,
          InvocationTargetException, NoSuchMethodException, SecurityException, PatternSyntaxException;
    }
    /**
    * LeafNode terminates checking.
    * If val equals an element of the String[] given to check
    * true is returned, false otherwise
    */
    public class LeafNode implements Node {
        private String val;
        LeafNode(String val) { this.val = val; }
        public boolean check(String[] s, TestListStatment tls) 
          throws IllegalAccessException, IllegalArgumentException,
                 InvocationTargetException, NoSuchMethodException,
                 SecurityException, PatternSyntaxException {
            boolean ret = false;
            int i=0;
            // Scans until the first equal entry; an empty model, or one without val, leaves i at
            // s.length and the result false. The match is exact and case-sensitive through
            // String.equals.
            for( ; i<s.length && !val.equals(s[i]) ;i++);
            if( i<s.length ) ret = true;
            return ret;
        }
    }
    public class LogicalNotNode implements Node {
        private Node child;
        LogicalNotNode(Node child) { this.child = child; }

        public boolean check(String[] s, TestListStatment tls) 
          throws IllegalAccessException, IllegalArgumentException,
          InvocationTargetException, NoSuchMethodException, SecurityException, PatternSyntaxException {
            // Negates the child's result, so "!A" holds for any model lacking A, an empty model
            // included.
            boolean ret = !child.check(s, tls);
            return ret;
        }
    }

    public class PredicateNode implements Node {
        PredicateNode (String fnN, String fnA) {
            fnName = fnN;
            fnArgument = fnA;
        }
        public boolean check(String[] s, TestListStatment tls) 
          throws IllegalAccessException, IllegalArgumentException,
                 InvocationTargetException, NoSuchMethodException, 
                 SecurityException, PatternSyntaxException {
            boolean ret = false;

            /* call the named method of tls with the compiled pattern */
            if (tls == null) return false;
            // getMethod finds only a public method, declared or inherited, taking exactly one
            // Pattern; a missing one raises NoSuchMethodException out of check. The result is cast
            // to Boolean, so the method has to return boolean.
            Method meth = tls.getClass().getMethod(fnName, Pattern.class);
            // The pattern is compiled again on every evaluation, with DOTALL so that '.' also
            // matches line terminators; a bad pattern throws PatternSyntaxException only at check
            // time, not while parsing.
            ret = ((Boolean) meth.invoke(tls, Pattern.compile(
                             fnArgument, Pattern.DOTALL))).booleanValue();
            return ret;
        }
        private String fnName = null;
        private String fnArgument = null;
    }

    public class LogicalAndNode implements Node {
        private Node child1;
        private Node child2;
        LogicalAndNode(Node child1, Node child2) {
            this.child1 = child1;
            this.child2 = child2;
        }
        public boolean check(String[] s, TestListStatment tls) 
          throws IllegalAccessException, IllegalArgumentException,
          InvocationTargetException, NoSuchMethodException, SecurityException, PatternSyntaxException {
            // Short-circuit &&: when child1 is false, child2 is not evaluated, so no predicate
            // method on its side is invoked.
            boolean ret = child1.check(s, tls) && child2.check(s, tls);
            return ret;
        }
    }
    public class LogicalOrNode implements Node {
        private Node child1;
        private Node child2;
        LogicalOrNode(Node child1, Node child2) {
            this.child1 = child1;
            this.child2 = child2;
        }
        public boolean check(String[] s, TestListStatment tls) 
          throws IllegalAccessException, IllegalArgumentException,
          InvocationTargetException, NoSuchMethodException, SecurityException, PatternSyntaxException {
            boolean ret = child1.check(s, tls);
            // child2 runs only when child1 is false, the same short-circuit as the and node.
            if (!ret) ret = child2.check(s, tls);
            return ret;
        }
    }
    /**
     * The trimmed expression text; every tokenising step indexes into it through cursor.
     */
    private String tokens = null;
    /**
     * Root of the parsed tree; stays null for an empty expression or when the first operand cannot
     * be parsed.
     */
    private Node ltree = null;
    /**
     * Set by leaf when a group lacks its ")"; once true, check returns false for any model even if
     * the tree is non-null.
     */
    private boolean groupError = false;
    /**
     * Index of the next unread character of tokens, shared by the parser and the tokenizer.
     */
    private int cursor = 0;
    /**
     * Holds the Integer positions saved by nextToken, popped by backup.
     */
    private Stack cursorBackup = new Stack();
    private String val = null;
    private static final boolean VERBOSE = false;
    private static final String L_PAREN = "(";
    private static final String R_PAREN = ")";
}
