/*
 * Implements a grep-like line filter. The static grep entry parses command tokens into option
 * flags, pattern lines and input file names, then builds an instance that holds the compiled
 * patterns and flags. It feeds each file through apply, which tests every line and passes selected
 * lines to toOut. Pattern text from -e arguments, -f files or the first operand is joined into one
 * newline-separated buffer and split back into one pattern per line. The instance flags and
 * filenamematcheslist are shared by apply, toOut and the static driver, which sums per-file counts
 * and returns 0 when a line was selected, 1 when none was, and 2 on usage or I/O errors.
 */
package tonga.lib;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import tonga.lib.regexp.BasicRegularExpression;

/**
 * OUTPUT
 * If the -l qualifier is used, grep shall write the file name for each matching file to standard output.
Otherwise, grep shall write lines from the files specified by file operands that match one or more of the expressions.
If no -e option is specified, and no -f option is specified, the first operand shall be used as the pattern expression.
If any matching lines are found, they shall be written to standard output.
 */
public class grep {
    /**
     * Destination for selected lines; when null, toOut writes to System.out instead.
     */
    PrintWriter stdout = null;
    /**
     * One compiled expression per pattern line; a line is selected when any of them matches, or
     * when none does under -v.
     */
    BasicRegularExpression[] patterns = null;
    boolean suppressout = false;
    boolean printonlycount = false;
    boolean printonlyfilenames = false;
    /**
     * Set by -b; toOut then prints a constant 0 before each line rather than a computed block
     * number.
     */
    boolean printfileblocknumber = false;
    boolean printfilelinenumber = false;
    boolean suppresserrormessages = false;
    boolean ignorecase = false;
    boolean matchcomplement = false;
    boolean matchentirelines = false;
    boolean suppressfilename = false;
    /**
     * Number of input files; toOut adds a file name prefix only when this exceeds 1 and -h is not
     * set.
     */
    int  fileCount = 0;
    /**
     * Names of files with at least one selected line, filled by the static driver for -l and kept
     * unique by an indexOf check before each add.
     */
    ArrayList filenamematcheslist = new ArrayList(1);

    public grep() { }

    public grep(String[] expressions,
            boolean suppressoutArg,
            boolean printonlycountArg,
            boolean printonlyfilenamesArg,
            boolean printfileblocknumberArg,
            boolean ignorecaseArg,
            boolean printfilelinenumberArg,
            boolean suppresserrormessagesArg,
            boolean matchcomplementArg,
            boolean matchentirelinesArg,
            boolean expression_is_wordArg,
            boolean suppressfilenameArg,
            int fileCountArg,
            PrintWriter stdoutArg
            ) throws IllegalArgumentException, NullPointerException, NumberFormatException, IOException {
        patterns = new BasicRegularExpression[expressions.length];
        for(int ii=0; ii<expressions.length; ii++) {
            // With -w each pattern is wrapped in the \< and \> anchors, e.g. foo becomes \<foo\>.
            if (!expression_is_wordArg)
                patterns[ii] = new BasicRegularExpression(expressions[ii]);
            else
                patterns[ii] = new BasicRegularExpression("\\<"+expressions[ii]+"\\>");
        }
        this.stdout = stdoutArg;
        suppressout = suppressoutArg;
        printonlycount = printonlycountArg;
        printonlyfilenames = printonlyfilenamesArg;
        printfileblocknumber = printfileblocknumberArg;
        printfilelinenumber = printfilelinenumberArg;
        suppresserrormessages = suppresserrormessagesArg;
        matchcomplement = matchcomplementArg;
        matchentirelines = matchentirelinesArg;
        this.fileCount = fileCountArg;
        this.ignorecase = ignorecaseArg;
        this.suppressfilename = suppressfilenameArg;
    }

    /**
     * Create program from file and execute
     */
    public static Integer grep(PrintWriter stdout, PrintWriter stderr, String[] cmd) {
        // Parsing takes two passes over cmd. The first only counts -f files, -e expressions and
        // other tokens so the arrays can be sized, and the second fills them. Every token other
        // than -e or -f, option flags included, is counted as a possible input file, so infile may
        // keep spare null slots; icnt is recounted as files are stored.
        String []infile = new String[0];
        String []scriptfile = new String[0];
        String []scriptcmd = new String[1];
        boolean firstfileisscript = false;
        int fcnt = 0, ecnt = 0, icnt = 0;
        int itoken = 0;
        int ntokens = cmd.length;
        boolean eftoken = false;
        while (itoken < ntokens) {
            String tok = cmd[itoken++];
            // -f and -e each consume the next token, and a missing argument returns 2.
            if (tok.equals("-f")) {
                if (itoken >= ntokens)
                    return new Integer(2);
                eftoken = true;
                itoken++;
                ++fcnt;
            } else
                if (tok.equals("-e")) {
                    if (itoken >= ntokens)
                        return new Integer(2);
                    eftoken = true;
                    itoken++;
                    ++ecnt;
                } else
                    ++icnt;
        }
        // Without -e or -f, the first operand is the pattern. For -n foo a.txt b.txt the pass
        // counts four other tokens, and this step moves one of them to the pattern count, leaving
        // infile sized 3.
        if (!eftoken) {
            if (icnt == 0)
                return new Integer(2);
            ++ecnt;
            --icnt;
            firstfileisscript = true;
        }
        boolean suppressout = false;
        boolean printonlycount = false;
        boolean printonlyfilenames = false;
        boolean printfileblocknumber = false;
        boolean ignorecase = false;
        boolean printfilelinenumber = false;
        boolean suppresserrormessages = false;
        boolean matchcomplement = false;
        boolean matchentirelines = false;
        boolean expression_is_word = false;
        boolean suppressfilename = false;
        infile = new String[icnt];
        scriptfile = new String[fcnt];
        scriptcmd = new String[ecnt];
        itoken = 0; icnt = 0; fcnt = 0; ecnt = 0;
        int lcnt = 0;
        StringBuffer sb = new StringBuffer();
        // Leading tokens that start with '-' are option clusters. Each letter is searched anywhere
        // in the token, so -in sets both ignorecase and line numbering. The loop stops at the
        // first operand or at -f/-e, so flags must come first.
        for(;itoken<ntokens; itoken++) {
            String tok = cmd[itoken];
            if (tok.charAt(0) != '-')
                break;
            if (tok.equals("-f") || tok.equals("-e"))
                break;
            if (tok.indexOf('c')!=-1)
                printonlycount=true;
            if (tok.indexOf('l')!=-1)
                printonlyfilenames = true;
            if (tok.indexOf('q')!=-1)
                suppressout = true;
            if (tok.indexOf('b')!=-1)
                printfileblocknumber = true;
            if (tok.indexOf('h')!=-1)
                suppressfilename = true;
            if (tok.indexOf('i')!=-1)
                ignorecase = true;
            if (tok.indexOf('n')!=-1)
                printfilelinenumber = true;
            if (tok.indexOf('s')!=-1)
                suppresserrormessages = true;
            if (tok.indexOf('v')!=-1)
                matchcomplement = true;
            if (tok.indexOf('w')!=-1)
                expression_is_word = true;
            if (tok.indexOf('x')!=-1)
                matchentirelines = true;
        }
        // Collects pattern text in command order: -f files are appended line by line and -e
        // arguments as one line each. lcnt counts the lines so ecmds can be sized exactly, and an
        // unreadable -f file returns 2.
        while (itoken<ntokens) {
            String tok = cmd[itoken];
            if (tok.equals("-f")) {
                ++itoken;
                scriptfile[fcnt] = cmd[itoken];
                try {
                    lcnt += concatenateFileToScript(sb,scriptfile[fcnt]);
                    ++fcnt;
                } catch(Exception e) {
                    return new Integer(2);
                }
            } else
                if (tok.equals("-e")) {
                    ++itoken;
                    scriptcmd[ecnt] = cmd[itoken];
                    sb.append(scriptcmd[ecnt] + "\n");
                    ++ecnt;
                    ++lcnt;
                } else {
                    // A plain operand is taken as the pattern only when there was no -e or -f and
                    // no pattern has been taken yet; otherwise it starts the file list. In the -n
                    // foo a.txt b.txt example, foo is stored here and a.txt ends the loop.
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
        // All remaining tokens are input files.
        while (itoken<ntokens) {
            String tok = cmd[itoken++];
            infile[icnt] = tok;
            ++icnt;
        }
        // Splitting the buffer back on newlines yields one pattern per line, in the order the
        // sources appeared.
        String[] ecmds = new String[lcnt];
        BufferedReader script = new BufferedReader(new StringReader(sb.toString()));
        int x = 0;
        int matchcount = 0;
        String s = null;
        try {
            while((s = script.readLine()) != null) {
                ecmds[x] = s;
                ++x;
            }
            grep grepobj = new grep(ecmds,
                    suppressout,
                    printonlycount,
                    printonlyfilenames,
                    printfileblocknumber,
                    ignorecase,
                    printfilelinenumber,
                    suppresserrormessages,
                    matchcomplement,
                    matchentirelines,
                    expression_is_word,
                    suppressfilename,
                    icnt,
                    stdout);

            // Each file is opened, scanned and closed in turn. A failure to open or read jumps to
            // the outer catch and returns 2 without scanning the later files.
            for (int ifil = 0; ifil < icnt; ++ifil) {
                BufferedReader lnr = new BufferedReader(new FileReader(infile[ifil]));
                int matches;
                try {
                    matches = grepobj.apply(infile[ifil], lnr);
                } finally {
                    lnr.close();
                }
                // Under -l, each file with a selected line is recorded once, even if it is named
                // twice on the command line.
                if (matches > 0 && grepobj.printonlyfilenames &&
                        grepobj.filenamematcheslist.indexOf(infile[ifil]) == -1) {
                    grepobj.filenamematcheslist.add(infile[ifil]);
                }
                matchcount+=matches;
            }
            // -q prints nothing here. -c prints one total summed over all files and takes
            // precedence over -l.
            if (!suppressout) {
                if (grepobj.printonlycount) {
                    if (stdout != null)
                        stdout.println(matchcount);
                    else
                        System.out.println(matchcount);
                } else {
                    if (grepobj.printonlyfilenames) {
                        Object []fs = grepobj.filenamematcheslist.toArray();
                        for(int ii=0; ii<fs.length; ii++) {
                            if (stdout != null)
                                stdout.println((String)fs[ii]);
                            else
                                System.out.println((String)fs[ii]);
                        }
                    }
                }
            }
        } catch(Exception e) {
            return new Integer(2);
        }

        // With -v, matchcount counts non-matching lines, so the status is 0 whenever any line was
        // printed or counted.
        int ret = 1;
        if (matchcount > 0)
            ret = 0;
        return new Integer(ret);
    }

    /**
     * Create program from file and execute
     */
    public static Integer grep(PrintWriter stdout, PrintWriter stderr, String cmd) {
        // Splits the command string on whitespace, so a pattern given this way cannot contain
        // spaces, then delegates to the array form.
        StringTokenizer stok = new StringTokenizer(cmd);
        String[] tokens = new String[stok.countTokens()];
        int itoken = 0;
        while(stok.hasMoreTokens()) {
            tokens[itoken++] = stok.nextToken();
        }
        return grep(stdout, stderr, tokens);
    }

    public static void main(String[] args) {
        PrintWriter pw1 = new PrintWriter(System.out);
        PrintWriter pw2 = new PrintWriter(System.err);
        Integer x = grep(pw1,pw2,args);
        // Closing the writers flushes buffered output before System.exit ends the JVM.
        pw1.close();
        pw2.close();
        System.exit(x.intValue());
    }

    private static int concatenateFileToScript(StringBuffer sb, String filename) throws IOException {
        // Appends each line of the file plus a newline to sb and returns the number of lines
        // added, which the caller adds to lcnt. The reader is closed even when reading fails.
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
/**
 * Reads br line by line, numbering lines from 1, and returns how many lines were selected and
 * passed to toOut.
 */
private int apply(String filename, BufferedReader br) throws IOException {
    String p = br.readLine();
    int matchcount = 0;
    int inputLineNumber = 0;
    while (p != null) {
        boolean ret = false;
        ++inputLineNumber;
        // Patterns are tried in order and the loop stops at the first match. The ignore-case
        // setting is applied to each pattern before every step.
        for(int ii=0; !ret && ii<patterns.length; ii++) {
            patterns[ii].ignoreCase(this.ignorecase);
            ret = patterns[ii].step(p);
            // -x keeps a match only if it spans the whole line. For the line abc, a match from 0
            // to 3 passes, but one from 1 to 3 fails and the next pattern is tried.
            if (ret && matchentirelines) {
                int b = patterns[ii].getMatchBegin();
                int e = patterns[ii].getMatchEnd();
                if (b > 0 || e != p.length())
                    ret = false;
            }
        }
        // -v inverts the selection, so matchcount then counts non-matching lines.
        if (!matchcomplement) {
            if (ret) {
                toOut(filename, inputLineNumber, p);
                ++matchcount;
            }
        } else {
            if (!ret) {
                toOut(filename, inputLineNumber, p);
                ++matchcount;
            }
        }
        p = br.readLine();
    }
    return matchcount;
}

private void toOut(String filename, int linenumber, String p) {
    // -q, -c and -l all suppress per-line output; apply still counts the lines.
    if (!suppressout && !printonlycount && !printonlyfilenames) {
        // The prefix is the file name and a colon with no space. It is followed by the line number
        // and the fixed block number, each with a trailing space, e.g. a.txt:12 foo with -n.
        if (fileCount>1 && filename != null && !suppressfilename) {
            if (stdout != null)
                stdout.print(filename+":");
            else
                System.out.print(filename+":");
        }
        // Both branches print the same format; the second writes to System.out when no writer was
        // given.
        if (stdout != null) {
            if (printfilelinenumber)
                stdout.print(linenumber+" ");
            if (printfileblocknumber)
                stdout.print("0 ");
            stdout.println(p);
        } else {
            if (printfilelinenumber)
                System.out.print(linenumber+" ");
            if (printfileblocknumber)
                System.out.print("0 ");
            System.out.println(p);
        }
    }
}

}
