package tonga.lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Emulates the unix mv command
 * 
 */
public class mv {
	/**
	 * The last argument is the destination, and more than one source needs an existing directory
	 * there. Returns 1 if any source failed.
	 */
	public static int mv(PrintWriter out, PrintWriter err, String[] argv) {
		if (argv.length < 2) {
			out.println("mv: mv src [src] dest");
			return 1;
		} else {
			boolean dirCreated = false;
			File destFl = new File(argv[argv.length - 1]);
			if (!destFl.exists() || !destFl.isDirectory()) {
				if (argv.length - 1 > 1) {
					out.println("Can not move: " + destFl + " should be a directory");
					return 1;
				}
			}
			// When the destination is missing and the last source is a directory, the destination
			// is created. dirCreated then makes each source's contents, not the source itself,
			// land in it.
			if (!destFl.exists()) {
				if (new File(argv[argv.length - 2]).isDirectory()) {
					destFl.mkdir();
					dirCreated = true;
				}
			}
			int res = 0;
			for (int i = 0; i < (argv.length - 1) && res < 2; i++) {
				try {
					File srcFile = new File(argv[i]);
					int st = checkAndCopy(srcFile, destFl, dirCreated, out, err);
					// A source is removed, recursively, only after its copy reported success. The
					// removal result is not checked.
					if (st == 0) {
						removeFile(srcFile, true, out, err);
					}
					res = Math.max(res, st);
				} catch (IOException ioe) {
					err.println("Exception during copying " + argv[i] + " to " + destFl);
					res = 1;
				}
			}
			return res;
		}	
	}

	/**
	 * Removes the given file. True dirOpt may remove a directory and all the
	 * files underneath.
	 * 
	 * @param file
	 *            The file to be removed
	 * @param dirOpt
	 *            Flag indicating intention to delete directory and files
	 *            underneath
	 * @param out
	 *            PringWriter
	 * @param err
	 *            PrintWriter
	 * @return Integer return 0 if the operation was done successfully and 1
	 *         otherwise
	 */
	private static int removeFile(File file, boolean dirOpt, PrintWriter out, PrintWriter err) throws IOException {
		if (file.isDirectory() && !dirOpt) {
			out.println("rm: can not remove directory: " + file + ". Use -r option.");
			return 1;
		} else if (file.isDirectory()) {
			int res = 0;
			File[] list = file.listFiles();
			for (int i = 0; list != null && i < list.length; i++) {
				// res holds only the last entry's result, so an earlier failure can be masked and
				// the directory delete is still attempted.
				res = removeFile(list[i], dirOpt, out, err);
			}
			if (res == 0) { // file is a dir but is empty. Now delete it
				return (file.delete() ? 0 : 1);
			} else {
				return res;
			}
		} else {
			try {
				return (file.delete() ? 0 : 1);
			} catch (Exception e) {
				return 1;
			}
		}
	}

	/**
	 * The checks run in this order: missing source, then directory destination, then file over
	 * file. A directory onto an existing non-directory is refused.
	 */
	protected static int checkAndCopy(File srcFile, File destFile, boolean dirCreated, PrintWriter out, PrintWriter err) throws IOException {
		if (!srcFile.exists()) {
			err.println("Can not copy file: " + srcFile + " does not exist.");
			return 1;
		} else if (destFile.isDirectory()) {
			try {
				copyToDirectory(( (dirCreated) ? srcFile.listFiles() : new File[] {srcFile} ), destFile);
				return 0;
			} catch (IOException ioe) {
				err.println(ioe.toString());
				return 1;	
			}
		} else if (!srcFile.isDirectory()) {
			try {
				copyToFile(srcFile, destFile);
			} catch (IOException ioe) {
				err.println(ioe.toString());
				return 1;
			}
			return 0;
		} else {
			err.println("Can not copy directory: " + srcFile	+ " over existing file");
			return 1;
		}
	}

	/**
	 * Copies in 1024-byte chunks, overwriting destFile. Errors on closing the source are ignored.
	 */
	private static void copyToFile(File srcFile, File destFile) throws IOException {
		if (srcFile.getCanonicalFile().equals(destFile.getCanonicalFile())) {
			throw new IOException("Can not copy file: " + srcFile + " onto itself");
		}
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(srcFile));
		try {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile));
			try {
				byte[] buff = new byte[1024];
				int res = -1;
				while((res = bis.read(buff, 0, 1024)) != -1) {
					bos.write(buff, 0, res);
				}
			} finally {
				bos.close();
			}
		} finally {
			try {
				bis.close();
			} catch (IOException ioe) {}
		}
	}
	
	/**
	 * Recreates subdirectories under destFile and copies into them. Existing files of the same
	 * name are overwritten, and the mkdir result is not checked.
	 */
	private static void copyToDirectory(File[] fileList, File destFile) throws IOException {
		if (fileList == null) {
			throw new IOException("Can not list a directory to copy into " + destFile);
		}
		for (int i = 0; i < fileList.length; i++) {
			File srcFile = fileList[i];
			if (srcFile.isDirectory()) {
				File[] newFileList = srcFile.listFiles();
				File newDestFile = new File(destFile.getPath() + "/" + srcFile.getName());
				newDestFile.mkdir();
				copyToDirectory(newFileList, newDestFile);
			} else {
				copyToFile(srcFile, new File(destFile.getPath() + "/" + srcFile.getName()));
			}
		}
	}

	public static void main(String[] argv) {
		PrintWriter out = new PrintWriter(System.out);
		PrintWriter err = new PrintWriter(System.err);
		int status = mv(out, err, argv);
		out.flush();
		err.flush();
		System.exit(status);
	}
}
