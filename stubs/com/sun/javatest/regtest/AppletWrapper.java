/*
 * Stand-in for the outside jtreg applet wrapper (not to be had), the class that a jtreg "applet"
 * step runs: java ... com.sun.javatest.regtest.AppletWrapper <dir>/<Class>.aarg.
 * The .aarg fields (NUL-ended) are: class, source dir, classes dir, class path, manual mode,
 * HTML body, params, attributes. This plain stand-in opens no window: it makes an instance of
 * the class and calls its init, start, stop and destroy, if it has them; it exits 95 when all
 * return, 97 when one throws.
 */
package com.sun.javatest.regtest;

public class AppletWrapper
{
    public static void main (String[] argv) throws Exception
    {
        String[] fields = MainWrapper.readFields (argv[0]);
        try {
            Class cls = Class.forName (fields[0]);
            Object applet = cls.getDeclaredConstructor ().newInstance ();
            String[] steps = {"init", "start", "stop", "destroy"};
            for (int i = 0; i < steps.length; i++) {
                java.lang.reflect.Method m;
                try {
                    m = cls.getMethod (steps[i], new Class[0]);
                } catch (NoSuchMethodException e) {
                    continue;
                }
                m.invoke (applet, new Object[0]);
            }
        } catch (Throwable e) {
            Throwable t = (e instanceof java.lang.reflect.InvocationTargetException) ? e.getCause () : e;
            System.err.println ("Applet failed: " + t);
            System.exit (MainWrapper.FAILED);
        }
        System.exit (MainWrapper.PASSED);
    }
}
