/*
 * Prints the arguments joined by single spaces and ended by a newline, returning 0; with null or
 * no arguments nothing is printed, not even a newline.
 */
package tonga.lib;

import java.io.PrintWriter;

public class echo { 
    public static int echo(PrintWriter out, PrintWriter err, String[] args) {
        if (args == null || args.length == 0)
            return(0);
        for (int i=0; i<args.length-1; i++)
            out.print(args[i] + " ");
        out.println(args[args.length-1]);     
        return(0);
    }									  

    public static void main(String[] args) {
        PrintWriter out = new PrintWriter(System.out);
        int status = echo(out, new PrintWriter(System.err), args);
        out.flush();
        System.exit(status);
    }
}
