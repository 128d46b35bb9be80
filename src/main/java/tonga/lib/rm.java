package tonga.lib;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Equivalent to the unix rm command
 * 
 */
public class rm {
	public static int rm(PrintWriter out, PrintWriter err, String[] argv) {	
		boolean dirOpt = false;
		// && binds tighter than ||, so a lone "-r" is taken as a file name. "-rf" or "-fr" is an
		// option even with nothing after it.
		if (argv.length > 1 && argv[0] != null && argv[0].equals("-r") || 
		argv.length > 0 && (argv[0].equals("-rf") || argv[0].equals("-fr"))) {
			dirOpt = true;
		}
		// With the option, at least one operand must follow it, so "-rf" alone prints usage.
		if (argv.length < ((!dirOpt ? 1 : 2))) {	
			out.println("rm: rm [-r] file ...");
			return 1;
		} else {
			int res = 0;
			// The largest status over all operands is returned, so any failure is reported.
			for (int i = (!dirOpt ? 0 : 1); i < argv.length; i++) {
				try {
					res = Math.max(res, removeFile(new File(argv[i]), dirOpt, out, err));
				} catch (Exception ioe) {
					err.println("Exception during deleting " + argv[i] + ": " + ioe);
					ioe.printStackTrace();
					res = 1;
				}
			}
			return res;
		}
	}
	
	/**
	 * Removes the given file. True dirOpt may remove a directory and all 
	 * the files underneath.
	 * @param file The file to be removed
	 * @param dirOpt Flag indicating intention to delete directory and
	 *  files underneath
	 * @param out PringWriter
	 * @param err PrintWriter
	 * @return Integer return 0 if the operation was done successfully 
	 *  and 1 otherwise
	 */
	private static int removeFile(File file,boolean dirOpt,PrintWriter out,PrintWriter err) throws IOException {
		if( file.isDirectory() && !dirOpt ) {
			out.println("rm: can not remove directory: "+file+". Use -r option.");
			return 1;
		} else if( file.isDirectory()) {
			int res = 0;
			File[] list = file.listFiles();
			for(int i=0; list != null && i<list.length; i++) {
				// Failures are summed, so the result can exceed 1. The directory is deleted only
				// when every entry was removed.
				res+=removeFile(list[i],dirOpt,out,err);
			}
			if( res == 0 ) { //file is a dir but is empty. Now delete it
				return (file.delete() ? 0 : 1);
			} else {
				return res;
			}
		} else {
			try {
				if( file.delete() ) {
					return 0;
				} else {
					err.println("rm: can not remove: " + file + 
					". Reason: unknown");
					return 1;
				}
			} catch ( Exception e ) {
				err.println("rm: can not remove: " + file + ". Reason: " + e);
				return 1;
			}
		}
	}
	
	public static void main(String[] argv) {
		PrintWriter out = new PrintWriter(System.out);
		PrintWriter err = new PrintWriter(System.err);
		int status = rm(out, err, argv);
		out.flush();
		err.flush();
		System.exit(status);
	}
}
