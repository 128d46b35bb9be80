package tonga.lib;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Prints each named file's bytes in turn to out; errors go to err.
 */
public class cat { 
    /**
     * Concatenates content of files to the standard output.
     * @param out the standard output
     * @param err the standard error
     * @param args the program arguments: files to concatenate
     * @return an exit code: 0 if no error, 1 otherwise
     */
    public static int cat(PrintWriter out, PrintWriter err, String[] args) {
        // No arguments means nothing to print, and the exit code is 1.
        if (args.length == 0)
            return(1);
        boolean res = true;
        // A file that fails to open or read is reported and skipped; later files are still
        // printed, but the exit code becomes 1.
        for (int i=0; i<args.length; i++)
            try {
                printOutFile(args[i], out, err);
            }
            catch (IOException ioe) {
                err.println(ioe.toString());
                res = false;
            }
        return(res ? 0 : 1);
    } 

    /** 
     * The executable entry point.
     * @param args the program arguments: files to concatenate.
     */
    public static void main(String[] args) {
        PrintWriter out = new PrintWriter(System.out);
        PrintWriter err = new PrintWriter(System.err);
        int exitCode = cat(out, err, args);
        // PrintWriter buffers, and System.exit does not flush it, so both writers are flushed
        // first.
        out.flush();
        err.flush();
        System.exit(exitCode);
    } 

    /** 
     * Prints the content of a file to a given output.
     * @param fileName the name of the file to print.
     * @param out the output stream to print the file to.
     * @param err the error stream to print errors to.
     * @throws IOException if the file cannot be read.
     */
    private static void printOutFile(String fileName, PrintWriter out, PrintWriter err) throws IOException {
        BufferedInputStream bs = new BufferedInputStream(new FileInputStream(fileName));
        InputStreamReader rd = new InputStreamReader(bs);
        char[] buff = new char[1024];
        int res = -1;
        // The bytes are decoded as text with the platform default charset, up to 1024 chars at a time.
        try {
            while ((res = rd.read(buff, 0, 1024)) != -1)
                out.print(new String(buff, 0, res));
        }
        finally {
            try {
              bs.close(); 
            }
            catch (IOException ioe) {};
        }
    }
}
