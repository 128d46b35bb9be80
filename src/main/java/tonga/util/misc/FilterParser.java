/*
 * Splits a filter expression into tokens: operands, single spaces, parentheses, "!", and the
 * operators "&&" and "||". Doubled operators are first collapsed to one character, so "&" and "&&"
 * both come out as the "&&" token. For example, "a&&(b|!c)" yields "a", "&&", "(", "b", "||", "!",
 * "c", ")".
 */
package tonga.util.misc;

import java.util.Vector;

public class FilterParser {
    /**
     * Each of these characters ends the current operand and also becomes a token of its own.
     */
    private static final char[] separators = {' ', '(', ')', '!', '|', '&'};

    public static String[] process(String filterStr) {
        Vector vec = new Vector();
        StringBuffer sb = new StringBuffer(filterStr);

        // First, collapse doubled operators
        remodeDups(sb);

        StringBuffer retBuff = new StringBuffer();

        for (int i = 0; i < sb.length(); i++ ) {
            char ch = sb.charAt(i);
            if (isSeparator(ch)) {
                // Separators can be adjacent, so an operand is emitted only when characters were
                // collected.
                if (retBuff.length() > 0) {
                    vec.add(retBuff.toString());
                    retBuff = new StringBuffer();
                }
                if (ch == '&' || ch == '|') {
                    // the case of "&&" or "||"
                    vec.add(new String (new char[] {ch, ch}));
                } else {
                    // single-char separators: space, parentheses, not
                    vec.add(new String (new char[] {ch}));
                }
            } else {
                retBuff.append(ch);
            }
        }
        if (retBuff.length() > 0) vec.add(retBuff.toString());
        Object[] objArr = vec.toArray();
        String[] retArr = new String[objArr.length];
        for (int i = 0; i < objArr.length; i++ ) retArr[i] = (String) objArr[i];
        return retArr;
    }

    /**
     * Deletes the second character of each "||" or "&&", so "a||b" becomes "a|b". Each search
     * starts one past the previous match, and the first pass starts at index 1.
     */
    private static void remodeDups(StringBuffer sb) {
        int pos = 0;
        while ((pos = sb.indexOf("|", pos+1)) != -1) {
            if (pos+1 < sb.length() && sb.charAt(pos+1) == '|') {
                sb.deleteCharAt(pos+1);
            }
        }
        pos = 0;
        while ((pos = sb.indexOf("&", pos+1)) != -1) {
            if (pos+1 < sb.length() && sb.charAt(pos+1) == '&') {
                sb.deleteCharAt(pos+1);
            }
        }
    }


    private static boolean isSeparator(char ch) {
        for (int i = 0; i < separators.length; i++ )
            if (ch == separators[i]) return true;
        return false;

    }

    public static void main(String[] argv) {
        String[] arr = process(argv[0]);
        for (int i = 0; i < arr.length; i++) {
            System.out.println("Item "+i+": \""+arr[i]+"\"");
        }
    }
}
