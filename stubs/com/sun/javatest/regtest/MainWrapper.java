/*
 * Stand-in for the outside jtreg main wrapper (not to be had), the class that a jtreg "main" step
 * runs: java ... com.sun.javatest.regtest.MainWrapper <dir>/<Class>.marg.
 * The .marg file holds the class name and its arguments (space-joined), each ended by a NUL.
 * It runs the class's main with them and exits 95 when main returns, 97 when it throws.
 */
package com.sun.javatest.regtest;

import java.io.File;
import java.io.FileInputStream;
import java.util.StringTokenizer;

public class MainWrapper
{
    public static final int PASSED = 95;
    public static final int FAILED = 97;

    public static void main (String[] argv) throws Exception
    {
        String[] fields = readFields (argv[0]);
        StringTokenizer st = new StringTokenizer (fields.length > 1 ? fields[1] : "");
        String[] args = new String[st.countTokens ()];
        for (int i = 0; i < args.length; i++)
            args[i] = st.nextToken ();
        try {
            Class.forName (fields[0]).getMethod ("main", new Class[] {String[].class})
                .invoke (null, new Object[] {args});
        } catch (Throwable e) {
            Throwable t = (e instanceof java.lang.reflect.InvocationTargetException) ? e.getCause () : e;
            System.err.println ("Test failed: " + t);
            t.printStackTrace ();
            System.exit (FAILED);
        }
        System.out.flush ();
        System.exit (PASSED);
    }

    /** The NUL-ended fields of an argument file. */
    static String[] readFields (String fileName) throws Exception
    {
        byte[] buf = new byte[(int) new File (fileName).length ()];
        FileInputStream in = new FileInputStream (fileName);
        int n = 0;
        for (int r; n < buf.length && (r = in.read (buf, n, buf.length - n)) > 0; n += r);
        in.close ();
        return new String (buf, 0, n).split ("\0", -1);
    }
}
