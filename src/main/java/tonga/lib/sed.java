/*
 * Runs a sed-style stream editor. The static sed entry parses -n, -e and -f, gathers the script
 * lines into one buffer, builds an EditorCommandList from them and applies it to each input file
 * in order. Parsing counts in a first pass to size the arrays and fills them in a second. It
 * returns 1 on usage, script-file or processing errors and 0 otherwise.
 */
package tonga.lib;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.StringTokenizer;

import tonga.lib.seddir.EditorCommandList;

/**
 * Emulates the unix stream editor
 * 
 */
public class sed {
/**
 * Compiled script used for every input file; each constructor binds its output writer.
 */
EditorCommandList edScript=null;

public sed() { }

public sed(String[] scriptLines, boolean suppressout, PrintWriter stdout) throws IllegalArgumentException, NumberFormatException, IOException {
    edScript = new EditorCommandList(scriptLines,suppressout);
    // Output goes through a BufferedWriter wrapped around the supplied writer.
    edScript.setBufferedWriter(new BufferedWriter(stdout));
}

public sed(String[] scriptLines, boolean suppressout) throws IllegalArgumentException, NumberFormatException, IOException {
    edScript = new EditorCommandList(scriptLines,suppressout);
    edScript.setBufferedWriter(new BufferedWriter(new OutputStreamWriter(System.out)));
}

/**
 * Create program from file and execute
 */
public static Integer sed(PrintWriter stdout, PrintWriter stderr, String[] cmd) {
    String []infile = new String[0];
    String []scriptfile = new String[0];
    String []scriptcmd = new String[1];
    boolean suppressout = false;
    boolean firstfileisscript = false;
    int fcnt = 0, ecnt = 0, icnt = 0;
    int itoken = 0;
    int ntokens = cmd.length;
    boolean eftoken = false;
//Pre-1: Count scripts and files
    if (ntokens > 0 && cmd[0].equals("-n"))
        ++itoken;
    // First pass: -e and -f each consume one argument, and a missing argument returns 1. Any other
    // token counts as an input file.
    while (itoken < ntokens) {
        String tok = cmd[itoken];
        if (tok.equals("-f")) {
            if (itoken + 1 >= ntokens)
                return new Integer(1);
            eftoken = true;
            ++itoken;
            ++fcnt;
        } else
            if (tok.equals("-e")) {
                if (itoken + 1 >= ntokens)
                    return new Integer(1);
                eftoken = true;
                ++itoken;
                ++ecnt;
            } else
                ++icnt;
        ++itoken;
    }
    // With no -e or -f, one counted operand becomes the script. For sed s/a/b/ f.txt this gives
    // ecnt 1 and icnt 1.
    if (!eftoken) {
        if (icnt == 0)
            return new Integer(1);
        ++ecnt;
        --icnt;
        firstfileisscript = true;
    }
    suppressout = false;
    infile = new String[icnt];
    scriptfile = new String[fcnt];
    scriptcmd = new String[ecnt];
    itoken = 0;
    fcnt = 0; ecnt = 0;
//1: Extract scripts
    int lcnt = 0;
    StringBuffer sb = new StringBuffer();
    // cmd is nonempty here because an empty cmd already returned 1 above. -n is recognised only as
    // the first token and is passed to EditorCommandList as suppressout.
    if (cmd[0].equals("-n")) {
        suppressout=true;
        ++itoken;
    }
    while (itoken<ntokens) {
        String tok = cmd[itoken];
        if (tok.equals("-f")) {
            ++itoken;
            scriptfile[fcnt] = cmd[itoken];
            try {
                lcnt += concatenateFileToScript(sb,scriptfile[fcnt]);
                ++fcnt;
            } catch(Exception e) {
                return new Integer(1);
            }
        } else
            if (tok.equals("-e")) {
                ++itoken;
                scriptcmd[ecnt] = cmd[itoken];
                sb.append(scriptcmd[ecnt] + "\n");
                ++ecnt;
                ++lcnt;
            } else {
                // A plain operand becomes the script only when there was no -e or -f and none has
                // been taken yet; otherwise it starts the file list.
                if (!firstfileisscript || scriptcmd[0] != null)
                    break;
                scriptcmd[0] = tok;
                firstfileisscript = false;
                sb.append(scriptcmd[ecnt] + "\n");
                ++ecnt;
                ++lcnt;
            }
        ++itoken;
    }
//2: remaining tokens are files
    icnt = 0;
    while (itoken<ntokens) {
        String tok = cmd[itoken++];
        infile[icnt] = tok;
        ++icnt;
    }
// ecmds contains edit commands
    String[] ecmds = new String[lcnt];
    // Splitting the buffer back on newlines gives ecmds the -f file lines and -e strings in
    // command order, with lcnt matching the line count.
    BufferedReader script = new BufferedReader(new StringReader(sb.toString()));
    int x = 0;
    String s = null;
    try {
        while((s = script.readLine()) != null) {
            ecmds[x] = s;
            ++x;
        }
        sed sedobj = new sed(ecmds,suppressout,stdout);
        // One EditorCommandList is applied to each file in turn, and each reader is closed even if
        // apply throws.
        for (int ifil = 0; ifil < icnt; ++ifil) {
            BufferedReader lnr = new BufferedReader(new FileReader(infile[ifil]));
            try {
                sedobj.edScript.apply(lnr);
            } finally {
                lnr.close();
            }
        }
    } catch(Exception e) {
        // Any failure, including an unopenable input file, prints a stack trace to System.out and
        // returns 1.
        e.printStackTrace(System.out);
        return new Integer(1);
    }
    return new Integer(0);
}

/**
 * Create program from file and execute
 */
public static Integer sed(PrintWriter stdout, PrintWriter stderr, String cmd) {
    // Splits on whitespace, so a script given through this form cannot contain spaces.
    StringTokenizer stok = new StringTokenizer(cmd);
    String[] tokens = new String[stok.countTokens()];
    int itoken = 0;
    while(stok.hasMoreTokens()) {
        tokens[itoken++] = stok.nextToken();
    }
    return sed(stdout,stderr,tokens);
}

private static int concatenateFileToScript(StringBuffer sb, String filename) throws IOException {
    int lcnt = 0;
    BufferedReader lnr = new BufferedReader(new FileReader(filename));
    String s = null;
    try {
        while((s=lnr.readLine())!= null) {
            sb.append(s + "\n");
            ++lcnt;
        }
    } finally {
        lnr.close();
    }
    return lcnt;
}

public static void main(String[] args) {
    PrintWriter pw1 = new PrintWriter(System.out);
    PrintWriter pw2 = new PrintWriter(System.err);
    Integer x = sed(pw1,pw2,args);
    // Closing the writers flushes buffered output before System.exit ends the JVM.
    pw1.close();
    pw2.close();
    System.exit(x.intValue());
}
}
