package tonga.util.misc;

/** Print debug messages to console */
public class DebugMgr {

        /** Print exception message and stacktrace to console */
	public static void reportException(String str, Exception e) {
		// The caller's text is prefixed directly, with no separator added.
		System.err.println(str + e.getMessage());
		e.printStackTrace();
	}

        /** Print a string message to console */
	public static void debugMessage(String str) {
		System.err.println(str);
	}
}
