/*
 * Creates each named directory in the manner of Unix mkdir. The public mkdir method takes an
 * optional leading option and calls _mkdir for each remaining name. It returns 1 if any creation
 * failed and 0 otherwise.
 */
package tonga.lib;

import java.io.File;
import java.io.PrintWriter;

/**
 * Equivalent to the unix mkdir command
 * 
 */
public class mkdir {
	public static int mkdir(PrintWriter out, PrintWriter err, String[] args) {
		if (args.length == 0) {
			out.println( "mkdir: usage: mkdir [-p] dirname ..." );
			return 1;
		}
		String param = null;
		// Any leading dash token is kept as param, but only the exact -p switches _mkdir to
		// mkdirs, which also creates parents.
		if (args.length != 0 && args[0].startsWith("-")) {
			if (args.length == 1) {
				out.println( "mkdir: usage: mkdir [-p] dirname ..." );
				return 1;
			}
			param = args[0];	
		}
		int stat = 0;	
		for (int i = (param == null ? 0 : 1); i < args.length; i++) {
			int tempStat = 0;
			if ((tempStat = _mkdir(out, err, param, args[i])) != 0) {
				stat = tempStat;
			}
		}
		return stat;
	}
	
	private static int _mkdir(PrintWriter out, PrintWriter err,	String param, String dirName) {
		boolean res = false;
		try {
			File file = new File(dirName);
			// An existing path counts as success, whether it is a directory or a file.
			if (file.exists()) {
				return 0;
			} else {
				if (param != null && param.equals("-p")) {
					res = file.mkdirs();
				} else {
					res = file.mkdir();
				}
			}
		} catch( Exception e) {
			err.println("Exception in mkdir: " + dirName);
			e.printStackTrace(err);
		}
		return (res ? 0 : 1);
	}

	public static void main(String[] argv) {
		PrintWriter out = new PrintWriter(System.out);
		PrintWriter err = new PrintWriter(System.err);
		int status = mkdir(out, err, argv);
		out.flush();
		err.flush();
		System.exit(status);
	}
}
