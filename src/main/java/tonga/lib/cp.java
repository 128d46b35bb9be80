/*
 * Copies files and directory trees with cp-like rules: the last argument is the destination, and a
 * leading -R lets directory sources be copied recursively. Arguments are validated first. Each
 * source is then copied in turn through 1024-byte buffered streams, and errors are printed while
 * the loop continues. The method returns 0 if every copy worked, or 1 otherwise. When the
 * destination is missing and the last source is a directory, the destination is created and the
 * sources' contents, not the sources themselves, are copied into it.
 */
package tonga.lib;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class cp {
    public static int cp(PrintWriter out, PrintWriter err, String[] argv) { 
        boolean dirOpt = false;
        // -R is recognized only as the first argument and only when another argument follows.
        if (argv.length > 1 && argv[0] != null && argv[0].equals("-R"))
            dirOpt = true;
        // Needs at least one source plus the destination: 2 arguments, or 3 with -R.
        if (argv.length < (!dirOpt ? 2 : 3)) {
            out.println("cp: cp src [src] dest");
            return(1);
        }

        boolean dirCreated = false;
        File destFile = new File(argv[argv.length-1]);
        // When the destination is not an existing directory only one source is allowed; for
        // example, cp a b c with c a plain file counts 2 sources and fails.
        if (!destFile.exists() || !destFile.isDirectory()) //if destination is not a directory
            if (argv.length - (!dirOpt ? 1 : 2) > 1) {
                out.println("Can not copy: " + destFile + " should be a directory");
                return(1);
            }
            else
                if (!destFile.exists())  {
                    // Only argv.length-2 is checked, which is the single source, since more than
                    // one was rejected above.
                    if (new File(argv[argv.length-2]).isDirectory()) {
                        // dirCreated makes the loop copy the source's contents, so cp -R src new
                        // yields new holding src's files, while an already existing new would get
                        // new/src.
                        destFile.mkdir();
                        dirCreated=true;
                    }
                }

        int res = 0;
        // res only ever becomes 0 or 1, so the loop keeps going past failed sources.
        for (int i=(!dirOpt ? 0 : 1); i<argv.length-1 && res < 2; i++) {
            File srcFile = new File(argv[i]);
            if (!srcFile.exists()) {
                err.println("Can not copy file: " + srcFile + " does not exist.");
                res=1;
                continue;
            }
            if (srcFile.isDirectory() && !dirOpt) {
                err.println("Can not copy file: " + srcFile + " is a directory: user -R option");
                res=1;
                continue;
            }
            // Each source lands in the directory under its own name; when dirCreated is set, its
            // children do.
            if (destFile.isDirectory()) {
                try {
                    copyToDirectory(dirCreated ? srcFile.listFiles() : new File[] {srcFile}, destFile);
                }
                catch (IOException ioe) {
                    err.println(ioe.toString());
                    res=1;
                }
            }
            else              
                try {
                    if (srcFile.isDirectory()) {
                        err.println("Can not copy directory: " + srcFile + " over existing file");
                        res = 1;
                    }
                    else
                        copyToFile(srcFile, destFile);
                }
                catch (IOException ioe) {
                    err.println(ioe.toString());
                    res=1;
                }
        }
        return(res);
    } 

    //Copies the srcFile to the destFile. Overwrites the destFile in the process.
    private static void copyToFile(File srcFile, File destFile) throws IOException {
        // Canonical paths catch the same file named two ways, such as a and ./a; this must run
        // before FileOutputStream truncates the target.
        if (srcFile.getCanonicalFile().equals(destFile.getCanonicalFile()))
            throw new IOException("Can not copy file: " + srcFile + " onto itself");
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(srcFile));
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(destFile));
            byte[] buff = new byte[1024];
            int res = -1;
            while ((res = bis.read(buff, 0, 1024)) != -1) 
                bos.write(buff, 0, res);
            // Closing here flushes the buffer and lets a write error propagate; the second close
            // in finally ignores its exception.
            bos.close();
        }
        finally {
            try {bis.close(); }
            catch (IOException ioe) { }
            if (bos != null)
                try {bos.close(); }
                catch (IOException ioe) { } 
        }
    }

    //Recursively creates a copy of the directory structure of the src to the destination directory
    private static void copyToDirectory(File[] fileList, File destFile) throws IOException {
        // listFiles returns null when the source cannot be listed.
        if (fileList == null)
            throw new IOException("Can not list a directory to copy into " + destFile);
        for (int i=0; i<fileList.length; i++) {
            File srcFile = fileList[i];
            if (srcFile.isDirectory()) {
                File[] newFileList=srcFile.listFiles();
                File newDestFile = new File(destFile.getPath() + "/" + srcFile.getName());
                // mkdir returns false without error if the directory already exists, so an
                // existing tree is copied into.
                newDestFile.mkdir();
                copyToDirectory(newFileList, newDestFile);
            }
            else
                copyToFile(srcFile, new File(destFile.getPath() + "/" + srcFile.getName()));
        }
    }

    public static void main(String[] argv) {
       PrintWriter out = new PrintWriter(System.out);
       PrintWriter err = new PrintWriter(System.err);
       // Streams are flushed before System.exit, which would otherwise lose buffered output.
       int status = cp(out, err, argv);
       out.flush();
       err.flush();
       System.exit(status);
    } 
}
