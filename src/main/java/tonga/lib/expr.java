/*
 * Evaluates an integer expression given one token per argument, printing the result and returning
 * 1 if it is the text 0, 0 otherwise, or 2 if the expression is invalid. A recursive descent
 * parser walks the shared token array with cursor: expr handles | and &, rexpr comparisons, aexpr
 * + and -, aterm * / and %, and afactor numbers and parentheses. Each level parses one operand,
 * then its r-suffixed method consumes further operators by recursion, folding left to right, and
 * calls backup to return any token meant for an outer level. Values pass between levels as decimal
 * strings and are reparsed with Integer.parseInt.
 */
package tonga.lib;

import java.io.PrintWriter;

public class expr {

    /**
     * The expression's tokens; each argument is one token, so 1+2 given as a single argument is
     * not split and fails as a literal.
     */
    private String[] tokens = null;
    /**
     * Index of the last consumed token: -1 before any, and tokens.length once every token has been
     * read.
     */
    private int cursor = -1;
    /**
     * Result of the last evaluation, or null if it was invalid.
     */
    private String val = null;
    /**
     * Set when an operand is missing or invalid, or a division by zero happens.
     */
    private boolean failed = false;
    
    private static final boolean VERBOSE = false;


    /**
     * Resets all parse state first, so one instance can be reused; because the state lives in
     * fields, calls on one instance must not overlap.
     */
    public int expr(PrintWriter out, String[] args) {
        int ret = 0;
        tokens = args;
        cursor = -1;
        failed = false;
        val = expr();
        // Every token must be consumed: leftovers such as the ) in 8 ) leave cursor at 0 of 2,
        // which makes the result invalid.
        if (cursor != args.length || failed) {
            val = null;
        }
        if (val != null) {
            out.println(val);
            // The check is on the text, so a result of 0 gives exit status 1 while it is still
            // printed.
            if (val.equals("0")) {
                ret = 1;
            }
        } else {
            ret = 2;
        }
        return ret;
    }

    /**
     * Null after an invalid expression, including one with leftover tokens.
     */
    public String getValue() {
        return val;
    }
    
    private String expr() {
        String b1, b2 = null;
        b1 = rexpr();
        if (b1 != null) {
            b2 = lexprr(b1);
            if (b2 == null) {
                b2 = b1;
            }
        }
        return b2;
    }
    
    private String lexprr(String b1) {
        // | keeps a nonzero left value and otherwise takes the right one, so 3 | 5 gives 3 and 0 |
        // 5 gives 5; the right side is parsed either way so its tokens are consumed. & and | share
        // this level and fold left to right, so 1 | 0 & 0 gives 0.
        if (cursor >= tokens.length) return b1;
        String x = nextToken();
        String v = b1;
        String b2 = null;
        if (x != null) {
            if (x.equals("|")) {
                if (b1 != null && !b1.equals("0")) {
                    v = b1;
                    rexpr();
                    if (v != null) {
                        v = lexprr(v);
                    }
                } else {
                    v = rexpr();
                    if (v != null) {
                        v = lexprr(v);
                    }
                }
            } else if(x.equals("&")) {
                if (b1 != null && !b1.equals("0")) {
                    b2 = rexpr();
                    if (b2 != null && !b2.equals("0")) {
                        v = b1;
                    } else {
                        v = "0";
                    }
                    if (v != null) {
                        v = lexprr(v);
                    }
                } else {
                    // With a zero left side the right side is still parsed, only to consume its
                    // tokens.
                    v = "0";
                    b2 = rexpr();
                    v = lexprr(v);
                }
            } else {
                // Any other token, such as a closing parenthesis, belongs to an outer level, so it
                // is put back.
                backup();
            }
        }
        return v;
    }

        
    private String rexpr() {
        String b1, b2 = null;
        b1 = aexpr();
        if (b1 != null) {
            b2 = rexprr(b1);
            if (b2 == null) {
                b2 = b1;
            }
        }
        return b2;
    }

    /**
     * Comparisons chain left to right on their 1 or 0 results: 1 < 2 < 3 is (1 < 2) < 3, which is
     * 1 < 3 and gives 1.
     */
    private String rexprr(String b1) {
        // expr() sometimes ends up with cursor at the end of the array
        if (cursor >= tokens.length) return b1;
        String x = nextToken();
        String b2 = null;
        String v = b1;
        int v1, v2;
        if (x != null) {
            // All six comparisons parse both sides as int and yield the text 1 or 0; a missing
            // right operand leaves the left value unchanged.
            if (x.equals("=")) {
                b2 = aexpr();
                if (b2 != null) {
                    try {
                        v1 = Integer.parseInt(b1);
                        v2 = Integer.parseInt(b2);
                        v = (v1 == v2) ? "1" : "0";
                    } catch(NumberFormatException e){v = null;}
                    if (v != null) {
                        v = rexprr(v);
                    }
                }
            } else if(x.equals("!=")) {
                b2 = aexpr();
                if (b2 != null) {
                    try {
                        v1 = Integer.parseInt(b1);
                        v2 = Integer.parseInt(b2);
                        v = (v1 != v2) ? "1" : "0";
                    } catch(NumberFormatException e){ v = null;}
                    if (v != null) {
                        v = rexprr(v);
                    }
                }
            } else if(x.equals(">=")) {
                b2 = aexpr();
                if (b2 != null) {
                    try {
                        v1 = Integer.parseInt(b1);
                        v2 = Integer.parseInt(b2);
                        v = (v1 >= v2) ? "1" : "0";
                    } catch(NumberFormatException e){v = null;}
                    if (v != null) {
                        v = rexprr(v);
                    }
                }
            } else if(x.equals("<=")) {
                b2 = aexpr();
                if (b2 != null) {
                    try {
                        v1 = Integer.parseInt(b1);
                        v2 = Integer.parseInt(b2);
                        v = (v1 <= v2) ? "1" : "0";
                    } catch(NumberFormatException e){ v = null;}
                    if (v != null) {
                        v = rexprr(v);
                    }
                }
            } else if(x.equals(">")) {
                b2 = aexpr();
                if (b2 != null) {
                    try {
                        v1 = Integer.parseInt(b1);
                        v2 = Integer.parseInt(b2);
                        v = (v1 > v2) ? "1" : "0";
                    } catch(NumberFormatException e){v = null;}
                    if (v != null) {
                        v = rexprr(v);
                    }
                }
            } else if(x.equals("<")) {
                b2 = aexpr();
                if (b2 != null) {
                    try {
                        v1 = Integer.parseInt(b1);
                        v2 = Integer.parseInt(b2);
                        v = (v1 < v2) ? "1" : "0";
                    } catch(NumberFormatException e){ v = null;}
                    if (v != null) {
                        v = rexprr(v);
                    }
                }
            } else {
                backup();
            }
        }
        return v;
    }

    private String aexpr() {
        String b1, b2 = null;
        b1 = aterm();
        if (b1 != null) {
            b2 = aexprr(b1);
            if (b2 == null) {
                b2 = b1;
            }
        }
        return b2;
    }

    private String aexprr(String b1) {
        // Without this guard a further nextToken would move cursor past tokens.length and, finding
        // no token, leave it there; for the lone token 8 the cursor would end at 2 instead of 1,
        // and the valid input would be rejected. atermr, rexprr and lexprr guard the same way.
        if ( cursor >= tokens.length) return b1;
        String b2, ret;
        b2 = null;
        String v = null;
        ret = b1;
        int v1, v2, vr;
        String x = nextToken();
        if (x != null) {
            if (x.equals("+")) {
                b2 = aterm();
                if (b2 != null) {
                    try {
                        v1 = Integer.parseInt(b1);
                        v2 = Integer.parseInt(b2);
                        // int arithmetic wraps on overflow, so 2147483647 + 1 gives -2147483648.
                        vr = v1+v2;
                        v = "" + vr;
                    } catch(NumberFormatException e){v = null;}
                    if (v != null) {
                        v = aexprr(v);
                        if (v != null) {
                            ret = v;
                        }
                    }
                }
            } else if(x.equals("-")) {
                b2 = aterm();
                if (b2 != null) {
                    try {
                        v1 = Integer.parseInt(b1);
                        v2 = Integer.parseInt(b2);
                        // Folding left to right makes 8 - 3 - 2 evaluate as (8 - 3) - 2, giving 3.
                        vr = v1-v2;
                        v = "" + vr;
                    } catch (NumberFormatException e){v = null;}
                    if (v != null) {
                        v = aexprr(v);
                        if (v != null) {
                            ret = v;
                        }
                    }
                }
            } else {
                backup();
            }
        } 
        return ret;
    }

    private String aterm() {
        String b1, b2;
        b2 = null;
        b1 = afactor();
        if (b1 != null) {
            b2 = atermr(b1);
            if (b2 == null) {
                b2 = b1;
            }
        }
        return b2;
    }

    private String atermr(String b1) {
        if (cursor >= tokens.length) return b1;
        String x = nextToken();
        String b2 = null;
        String v = null;
        String ret = b1;
        int v1, v2, vr;
        if (x != null) {
            if(x.equals("*")) {
                b2 = afactor();
                if (b2 != null) {
                    try {
                        v1 = Integer.parseInt(b1);
                        v2 = Integer.parseInt(b2);
                        vr = v1*v2;
                        v = "" + vr;
                    } catch (NumberFormatException e){v = null;}
                    if (v != null) {
                        v = atermr(v);
                        if (v != null) {
                            ret = v;
                        }
                    }
                }
            } else if (x.equals("/")) {
                b2 = afactor();
                if (b2 != null) {
                    try {
                        v1 = Integer.parseInt(b1);
                        v2 = Integer.parseInt(b2);
                        // Integer division truncates toward zero, so 7 / 2 gives 3 and -7 / 2
                        // gives -3; dividing by 0 throws ArithmeticException, which sets failed so
                        // expr returns 2.
                        vr = v1/v2;
                        v = "" + vr;
                    } catch (NumberFormatException | ArithmeticException e){v = null; failed = true;}
                    if (v != null) {
                        v = atermr(v);
                    }
                    if (v != null) {
                        ret = v;
                    }
                }
            } else if(x.equals("%")) {
                b2 = afactor();
                if (b2 != null) {
                    try {
                        v1 = Integer.parseInt(b1);
                        v2 = Integer.parseInt(b2);
                        // The remainder takes the sign of the dividend, so -7 % 2 gives -1; % by 0
                        // fails the same way as /.
                        vr = v1%v2;
                        v = "" + vr;
                        if (v != null) {
                            ret = v;
                        }
                    } catch (NumberFormatException | ArithmeticException e){ v = null; failed = true;}
                    if (v != null) {
                        v = atermr(v);
                        if (v != null) {
                            ret = v;
                        }
                    }
                }
            } else {
                backup();
            }
        }
        return ret;
    }

    /**
     * Reads one operand: an integer literal, or ( followed by a full expression and a required ).
     */
    private String afactor() {
        String v = null;
        // Once cursor has reached tokens.length no further token is read, so cursor stays there; a
        // missing operand, as in 5 +, sets failed.
        String x = (cursor >= tokens.length) ? null : nextToken();
        if (x == null) {
            failed = true;
            return null;
        }
        if (x.equals("(")) {
            String b1 = expr();
            // The tokens ran out before the closing parenthesis, so the operand is missing.
            if (cursor >= tokens.length) {
                return null;
            }
            String y = nextToken();
            // Any other token in place of ) leaves v null below, which sets failed; for example, (
            // 1 2 fails.
            if (")".equals(y)) {
                return b1;
            }
        } else {
            v = x;
            try {
                // The literal is only checked, not normalized, so its text is kept: 007 alone
                // prints 007, while arithmetic reparses it, so 007 + 0 prints 7.
                Integer.parseInt(x);
            } catch (NumberFormatException e){v = null;}
        }
        failed |= (v == null);
        return v;
    }
    
    /**
     * Advances first, so cursor can reach tokens.length, where null is returned.
     */
    private String nextToken() {
        cursor ++;
        if (cursor < tokens.length) {
            return tokens[cursor];
        } else {
            return null;
        }
    }

    /**
     * Never moves below -1, the position before the first token.
     */
    private void backup() {
        cursor --;
        if (cursor < -1) {
            cursor = -1;
        }
    }

    /**
     * Wraps the status of a fresh evaluation in an Integer and writes a fixed notice to err.
     */
    public static Integer expr(PrintWriter out, PrintWriter err, String[] args) {
        Integer intI = new Integer(new expr().expr(out,args));
        err.println("This was svm expr");
        return intI;
    }
    
    public static void main(String[] args) {
        PrintWriter pw = new PrintWriter(System.out);
        // Output is flushed before System.exit so the printed value is not lost.
        int status = new expr().expr(pw,args);
        pw.flush();
        System.exit(status);
   }
}
