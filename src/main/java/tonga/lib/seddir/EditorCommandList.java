/*
 * Interprets a sed-style script. The constructors parse an array of script arguments into a chain
 * of EditorCommand nodes, and each brace block gets its own nested EditorCommandList. The public
 * apply then streams input lines through that chain. Parsing walks each argument with the shared
 * cursor sPos, reading up to two addresses and then one command; at the top level it finishes by
 * rejecting duplicate labels and binding every b and t to its ':' target. During apply each input
 * line is loaded into a pattern space, and the private apply runs the selected commands on it
 * together with a hold space and an append buffer; the outer loop then auto-prints and reads on
 * according to lastCommand and dSignal. Output goes to System.out or to the writer given to
 * setBufferedWriter, while w targets live in a static table shared by every instance, opened
 * during parsing and closed at the end of each public apply.
 */
package tonga.lib.seddir;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tonga.lib.regexp.SimpleRegularExpression;

/**
 * Creates a list of editor commands according to the rules of UNIX sed command
 * language. The list is created from a list of command line arguments conforming
 * to UNIX sed. The output of the apply method varies according to the contents of the
 * command list and the input passed to it.  In all cases output is written to
 * System.out or to the java.io.BufferedWriter instance provided by the optional
 * setBufferedWriter method.
 */
public class EditorCommandList {
    /**
     * Creates an editor command list from the input parameter commandArgs. If
     * a parse error occurs java.lang.IllegalArgumentException is thrown. On IO
     * error java.io.IOException is thrown usually on w and r commands.
     *
     * @param commandArgs is a java.lang.String[] array of command line arguments.
     * The elements of commandArgs must match to valid command line arguments
     * for UNIX sed command.
     */
    public EditorCommandList(String[] commandArgs)
        throws IllegalArgumentException, NumberFormatException, IOException {

        // Delegates with output enabled, so p, =, i, l and auto-print lines are written.
        this(commandArgs, false);
    }

    /**
     * Creates an editor command list from the input parameter commandArgs. If
     * a parse error occurs java.lang.IllegalArgumentException is thrown. On IO
     * error java.io.IOException is thrown usually on w and r commands.
     *
     * @param commandArgs is a java.lang.String[] array of command line arguments.
     * The elements of commandArgs must match to valid command line arguments
     * for UNIX sed command.
     *
     * @param suppressOut if true no output is written.
     */
    public EditorCommandList(String[] commandArgs, boolean suppressOut)
        throws IllegalArgumentException, NumberFormatException, IOException {

        // Starts the recursive parse at argument 0, character 0 and nesting depth 0. Depth 0 is
        // what makes the private constructor finish with the duplicate-label check and branch
        // resolution over the whole command tree.
        this(0, 0, 0, commandArgs, suppressOut);
    }

    /**
     * Applies the command list to the input source which is read from the
     * BufferedReader object passed as parameter br. On IO error
     * java.io.IOException is thrown usually on w and r commands.
     *
     * @param br is a java.io.BufferedReader instance for the input source.
     */
    public void apply(BufferedReader br)
        throws IOException {

        // Execution starts at the first parsed node. Vector.firstElement throws
        // NoSuchElementException when the script produced no nodes, for example when it held only
        // comments.
        EditorCommand ecn = (EditorCommand)vnodes.firstElement();
        // The first line is read before the loop, so an empty input skips the loop entirely and
        // only the w writers get closed.
        String p = br.readLine();
        StringBuffer appendText = new StringBuffer();
        StringBuffer patternSpace = null;
        // The hold space lives for the whole run, so h or H on one line is visible to g, G or x on
        // later lines. It starts empty.
        StringBuffer holdSpace = new StringBuffer();
        if( p != null )
        {
            patternSpace = new StringBuffer(p);
            // inputLineNumber is an instance field and is not reset here. It feeds = and numeric
            // addresses, and a second apply on the same list continues counting from where the
            // first stopped.
            ++inputLineNumber;
        }

        while( p != null )
        {
            // dSignal is cleared before every cycle because d, c, D and n set it to suppress
            // auto-print for the current line only.
            dSignal = false;
            // The return value only reports a branch to a missing label and is not needed here,
            // since lastCommand and dSignal carry what this loop uses.
            apply(ecn, patternSpace, holdSpace, appendText, br);
            // When N finds no next line the loop stops at once, so neither the pattern space nor
            // the pending append text is written for that last cycle.
            if( lastCommand == '%' ) // N-command no next line break out
            {
                break;
            }
            else if( !dSignal && patternSpace.length() > 0 )
            {
                // A nonempty pattern space is printed unless dSignal is set. An empty one is printed
                // only when d, c, D or n did not set dSignal, so blank input lines still come out.
                toOut(patternSpace.toString());
            }
            else if( !dSignal )
            {
                toOut(patternSpace.toString());
            }

            // Append text from a and r is written after the pattern space as one string whose
            // entries are joined by the line separator, so the single println yields one output
            // line per entry.
            if( appendText.length() > 0 )
            {
                toOut(appendText.toString());
            }

            // A new buffer per cycle keeps text appended for one line from leaking into the next.
            appendText = new StringBuffer();
            dSignal = false;
            // After q the line has already been auto-printed above, so it is written before the
            // run stops. When D left an embedded line, lastCommand stays 'D' and the script reruns
            // on that text without reading. When D found none it changed lastCommand to 'd', so
            // input advances.
            if( lastCommand == 'q' )
            {
                break;
            }
            else if( lastCommand != 'D' ) // no next line read for D-command
            {
                p = br.readLine();
                // Once input is exhausted the pattern space keeps its old content, but the loop
                // condition on p ends the run before that content is used again.
                if( p != null )
                {
                    patternSpace = new StringBuffer(p);
                    ++inputLineNumber;
                }
            }
        }

        // Every writer in the static table is closed, including ones registered by other command
        // lists in the same JVM, because wStore is shared.
        Enumeration e = wStore.keys();
        while( e.hasMoreElements() )
        {
            String k = (String)e.nextElement();
            PrintWriter bw = (PrintWriter)wStore.get(k);
            bw.close();
        }
        // Clearing the table means a later apply reopens each w file through wWriter in append
        // mode instead of truncating it again.
        wStore.clear();
    }

    /**
     * The java.io.BufferedWriter instance bw is used for sending output. By default
     * System.out is used for output.
     *
     * @param bw  java.io.BufferedWriter instance
     */
    public void setBufferedWriter(BufferedWriter bw)
        throws IOException {
        // Setting a new writer closes the previous one, so the old writer must not be used
        // afterwards; the first call finds null and closes nothing. Nested brace lists copy this
        // writer when their block runs.
        if( bufferedWriter != null )
        {
            bufferedWriter.close();
        }
        bufferedWriter = bw;
    }

    /**
     * Runs the command chain from ecn for one input line and edits the shared pattern, hold and
     * append buffers in place. It returns false only when b or t jumped to a null branch, meaning
     * no matching label. The '{' case uses that result to end the enclosing chain as well.
     */
    private boolean apply(EditorCommand ecn, StringBuffer patternSpace,
        StringBuffer holdSpace, StringBuffer appendText,
        BufferedReader br)
        throws IOException {

        int nl = 0;
        String[] text = null;
        String wfile = null;
        boolean ret = true;
        // Embedded lines inside the pattern and hold spaces are joined with the platform line
        // separator. On a system using \r\n, D and P therefore search for that two-character
        // sequence.
        String lSep = System.getProperty("line.separator");
        String tmp = null;
        String p = null;
        boolean inRange = false;
        boolean tst = false;

        // A list with no nodes changes nothing and reports normal completion.
        if( vnodes.isEmpty() ) return ret;

        // check if the last input line
        boolean lastLine = false;
        try
        {
            br.mark(1);
            lastLine = (br.read() == -1);
            if( lastLine == false ) br.reset();
        }
        catch( IOException e )
        {
        }

        // The chain ends when a node has no next node, when d, c, D, q or an N at end of input
        // sets ecn to null, or when a branch finds no target.
        while( ecn != null )
        {
            EditorAddress elo = null;
            EditorAddress ehi = null;

            elo = ecn.getAddressLo();
            // A command without an address applies to every line.
            if( elo == null )
            {
                inRange = true;
            }
            else
            {
                ehi = ecn.getAddressHi();
                // A range opened on an earlier line stays selected without re-testing its start
                // address. The flag is stored on the EditorCommand, so it persists across lines.
                if( ehi != null &&
                    ecn.isInRange() )
                {
                    inRange = true;
                }
                else
                {
                    // The start address result, with ! applied to a single address, is stored so
                    // later lines know the range is open.
                    inRange = checkAddress(ehi == null && ecn.isNegative(), elo, br, patternSpace);

                    // For a single address the flag is stored as well, but it is only read when a
                    // high address exists, so it has no effect on later lines.
                    ecn.setInRange(inRange);
                }
                // A negated range is tracked like a plain one, and ! then selects the lines
                // outside it.
                if( ehi != null && ecn.isNegative() )
                {
                    if( inRange )
                    {
                        ecn.setInRange(!checkAddress(false, ehi, br, patternSpace));
                    }
                    inRange = !inRange;
                }
            }

            if( inRange )
            {
                char c = ecn.getCommand();
                // lastCommand holds the last command actually executed on this line. The outer
                // loop reads it for q, D, d and the N sentinel, and an enclosing block copies it
                // from its nested list.
                lastCommand = c;

                if( ehi != null && !ecn.isNegative() )
                {
                    // set the inRange flag on if we are entering range
                    // or off if we are already inside range
                    ecn.setInRange
                    (
                        !checkAddress(ecn.isNegative(), ehi, br, patternSpace)
                    );
                }

                // Each case must leave ecn at the next node to run or at null; a case that left
                // ecn unchanged would run the same node again.
                switch( c ) {
                    case '=':
                        // Prints the count of input lines read so far, which n and N also advance.
                        toOut(Integer.toString(inputLineNumber));
                        ecn = ecn.getNext();
                        break;

                    case 'a':
                        text = ecn.getText();
                        if( text.length > 0 )
                        {
                            // Text from several a commands on the same line accumulates, separated
                            // by the line separator. Example: a with x followed by a with y makes
                            // the buffer x, separator, y.
                            if( appendText.length() > 0 ) // add newline to buffer
                            {
                                appendText.append(lSep + text[0]);
                            }
                            else
                            {
                                appendText.append(text[0]);
                            }
                        }

                        for( int i = 1; i < text.length; i++ )
                        {
                            appendText.append(lSep + text[i]);
                        }
                        text = null;
                        ecn = ecn.getNext();
                        break;

                    case 'b':
                        // The target was resolved once at parse time. A null target ends this
                        // line's script and returns false, so enclosing blocks stop as well.
                        ecn = ecn.getBranch();
                        if( ecn == null )
                        {
                            ret = false;
                        }
                        break;

                    case 'c':
                        patternSpace.setLength(0);
                        dSignal = true; // no auto-print
                        // The pattern space is dropped and auto-print suppressed. The text is
                        // written for each selected line, but for a range only at its end.
                        if( ehi == null || ecn.isNegative() || !ecn.isInRange() )
                        {
                            String cptext[] = ecn.getText();
                            for( int i = 0; i < cptext.length; i++ )
                            {
                                toOut(cptext[i]);
                            }
                        }

                        // Ending the chain means no later command runs on this line. dSignal
                        // suppresses auto-print, and the outer loop reads the next line.
                        ecn = null;
                        break;

                    case 'd':
                        // Deleting empties the pattern space and ends the script for this line.
                        // Since lastCommand is 'd', the outer loop reads the next line.
                        patternSpace.setLength(0);
                        dSignal = true; // no auto-print
                        ecn = null;
                        break;

                    case 'D':
                        tmp = patternSpace.toString();
                        // Only the first embedded line is removed. Example with separator \n:
                        // a\nb\nc becomes b\nc, and the script restarts on it without reading
                        // input.
                        nl = tmp.indexOf(lSep);
                        if( nl != -1 )
                        {
                            tmp = tmp.substring(nl+lSep.length());
                        }
                        else
                        {
                            tmp = new String();
                            lastCommand = 'd'; // no embedded line, read the next line as d does
                        }

                        patternSpace.setLength(0);
                        patternSpace.append(tmp);
                        dSignal = true; // no auto-print
                        ecn = null;
                        break;

                    case ':':
                        // a noop
                        ecn = ecn.getNext();
                        break;

                    case '{':
                        // A block node holds its commands in a separate EditorCommandList built
                        // during parsing.
                        EditorCommandList ecl = ecn.getCommandList();
                        // The nested list works on the same pattern, hold and append buffers, line
                        // count and writer, so its changes are visible after the block.
                        ecl.inputLineNumber = inputLineNumber;
                        ecl.bufferedWriter = bufferedWriter;
                        ret =
                            ecl.apply
                            (
                                (EditorCommand)(ecl.vnodes.firstElement()),
                                patternSpace, holdSpace, appendText, br
                            );
                        // The line count is copied back because n or N inside the block may have
                        // read more input.
                        inputLineNumber = ecl.inputLineNumber;
                        // The child's flag moves to this list and is cleared, so the block starts
                        // the next line without a stale suppression.
                        if( ecl.dSignal )
                        {
                            dSignal = true;
                            ecl.dSignal = false;
                        }

                        // A successful s inside the block makes a later t outside it branch, but
                        // an unsuccessful inner s does not clear a flag that is already true here.
                        if( subs == false )
                        {
                            subs = ecl.subs;
                        }

                        // The block's last command becomes this list's, so q, d, D or c inside the
                        // block ends the outer chain and reaches the outer loop. A false return,
                        // from a branch with no target, also ends it.
                        lastCommand = ecl.lastCommand;
                        if( lastCommand == 'c' )
                        {
                            ecn = null;
                        }
                        else if( lastCommand == 'q' )
                        {
                            ecn = null;
                        }
                        else if( lastCommand == 'd' )
                        {
                            ecn = null;
                        }
                        else if( lastCommand == 'D' )
                        {
                            ecn = null;
                        }
                        else if( ret )
                        {
                            ecn = ecn.getNext();
                        }
                        else
                        {
                            ecn = null;
                        }
                        break;

                    case '}':
                        // A closing-brace node only marks the end of a block's chain and does
                        // nothing when run.
                        ecn = ecn.getNext();
                        break;

                    case 'g':
                        patternSpace.setLength(0);
                        // g replaces the pattern space with a copy of the hold space.
                        patternSpace.append(holdSpace.toString());
                        ecn = ecn.getNext();
                        break;

                    case 'G':
                        // G adds a separator before the hold space even when the hold space is
                        // empty. Example: pattern a with an empty hold gives a followed by a bare
                        // separator, printed as a and then an empty line.
                        patternSpace.append(lSep).append(holdSpace.toString());
                        ecn = ecn.getNext();
                        break;

                    case 'h':
                        holdSpace.setLength(0);
                        // The hold space receives a copy, so later edits to the pattern space do
                        // not affect it.
                        holdSpace.append(patternSpace.toString());
                        ecn = ecn.getNext();
                        break;

                    case 'H':
                        // H adds a separator first, so the first H into an empty hold leaves it
                        // starting with an empty line.
                        holdSpace.append(lSep).append(patternSpace.toString());
                        ecn = ecn.getNext();
                        break;

                    case 'i':
                        text = ecn.getText();
                        // Inserted text is written immediately, before this line's pattern space
                        // is auto-printed.
                        for( int i = 0; i < text.length; i++ )
                        {
                            toOut(text[i]);
                        }
                        ecn = ecn.getNext();
                        break;

                    case 'l':
                        // l writes an escaped, wrapped rendering and leaves the pattern space
                        // unchanged.
                        listPatternSpace(patternSpace);
                        ecn = ecn.getNext();
                        break;

                    case 'n':
                        tmp = patternSpace.toString();
                        // The current pattern space is written before being replaced. At end of
                        // input it stays empty and is not auto-printed, lastLine is set, and the
                        // following commands still run.
                        toOut(tmp);
                        patternSpace.setLength(0);
                        // Unlike N, n replaces the pattern space with the new line, so the next
                        // command sees only that line.
                        p = br.readLine();
                        if( p != null )
                        {
                            patternSpace.append(p);
                            ++inputLineNumber;
                        }
                        else
                        {
                            lastLine = true;
                            dSignal = true; // already written, no auto-print
                        }
                        ecn = ecn.getNext();
                        break;

                    case 'N':
                        // Pending append text is written before the join, so it appears before the
                        // joined lines, as it would have at the end of the current cycle.
                        if( appendText.length() > 0 ) // output and clear append buffer
                        {
                            toOut(appendText.toString());
                            appendText.setLength(0);
                        }

                        p = br.readLine();
                        if( p != null )
                        {
                            // The new line is joined with the line separator. Example: pattern a
                            // and next line b give a, separator, b, and the line count grows by
                            // one.
                            tmp = (new StringBuffer()).append(patternSpace.toString()).append(lSep).append(p).toString();
                            patternSpace.setLength(0);
                            patternSpace.append(tmp);
                            ++inputLineNumber;
                            ecn = ecn.getNext();
                        }
                        else
                        {
                            lastCommand = '%'; // set last command flag to break outermost loop
                            ecn = null;
                        }
                        break;

                    case 'p':
                        // p writes now in addition to auto-print, so a selected line appears twice
                        // when nothing else in the script suppresses it.
                        tmp = patternSpace.toString();
                        toOut(tmp);
                        ecn = ecn.getNext();
                        break;

                    case 'P':
                        tmp = patternSpace.toString();
                        // P writes only up to the first embedded separator, or the whole pattern
                        // space when there is none.
                        nl = tmp.indexOf(lSep);
                        if( nl != -1 )
                        {
                            toOut(tmp.substring(0, nl));
                        }
                        else
                        {
                            toOut(tmp);
                        }
                        ecn = ecn.getNext();
                        break;

                    case 'q':
                        // q ends the script for this line. The outer loop then auto-prints the
                        // pattern space and the append text before stopping.
                        ecn = null;
                        break;

                    case 'r':
                        // The whole file is queued line by line into the append buffer and written
                        // after this line's pattern space. A missing file makes FileReader throw
                        // FileNotFoundException, which leaves apply as an IOException. An empty
                        // name, from r with no file name, is not null and also reaches FileReader.
                        if( ecn.getFile() != null)
                        {
                            BufferedReader bx = new BufferedReader( new FileReader( ecn.getFile()) );
                            String s = null;
                            while( (s = bx.readLine()) != null)
                            {
                                if( appendText.length() > 0 )
                                {
                                    appendText.append(lSep + s);
                                }
                                else
                                {
                                    appendText.append(s);
                                }
                            }
                            bx.close();
                            bx = null;
                            s = null;
                        }
                        ecn = ecn.getNext();
                        break;

                    case 's':
                        tmp = patternSpace.toString();
                        patternSpace.setLength(0);
                        // The result flag is overwritten rather than combined, so t sees the
                        // outcome of the most recent s executed, even on an earlier line, unless a
                        // t has reset the flag since.
                        subs = substitute
                            (
                                tmp,
                                ecn.getRE(),
                                ecn.getReplacement(),
                                ecn.getOccurrence(),
                                ecn.isGlobal(),
                                patternSpace
                            );

                        // The p and w flags act only when a replacement happened.
                        if( subs )
                        {
                            if( ecn.isPrint() )
                            {
                                toOut(patternSpace.toString());
                            }

                            wfile = ecn.getFile();
                            if( wfile != null )
                            {
                                // An empty file name, from a w flag with nothing after it, sends
                                // the line to normal output instead.
                                if( wfile.length() > 0 )
                                {
                                    // The writer is opened at parse time, or again after an apply
                                    // closed it, and is looked up by file name, so every w naming
                                    // the same file shares one stream.
                                    PrintWriter bw = wWriter(wfile);
                                    bw.println(patternSpace.toString());
                                }
                                else
                                {
                                    toOut(patternSpace.toString());
                                }
                            }
                        }
                        // The P flag writes the first embedded line of the result whether or not
                        // anything was replaced.
                        if( ecn.isCopyInitial() )
                        {
                            tmp = patternSpace.toString();
                            nl = tmp.indexOf(lSep);
                            if( nl != -1 )
                            {
                                toOut(tmp.substring(0, nl));
                            }
                            else
                            {
                                toOut(tmp);
                            }
                        }
                        ecn = ecn.getNext();
                        break;

                    case 't':
                        // t branches when an s succeeded since the flag was last reset, and it
                        // resets the flag on both paths so the same success is not used twice.
                        if( subs )
                        {
                            ecn = ecn.getBranch();
                            if( ecn == null )
                            {
                                ret = false;
                            }
                        }
                        else
                        {
                            ecn = ecn.getNext();
                        }
                        subs = false; // reset subs flag
                        break;

                    case 'w':
                        wfile = ecn.getFile();
                        // A named file gets the pattern space through its shared PrintWriter,
                        // where the text may stay buffered until apply closes the writers. An
                        // empty name writes to normal output.
                        if( wfile != null && wfile.length() > 0 )
                        {
                            PrintWriter bw = wWriter(wfile);
                            bw.println(patternSpace.toString());
                        }
                        else
                        {
                            toOut(patternSpace.toString());
                        }
                        ecn = ecn.getNext();
                        break;

                    case 'x':
                        // Swaps the two spaces through a temporary string, because both buffers
                        // are edited in place.
                        tmp = patternSpace.toString();
                        patternSpace.setLength(0);
                        patternSpace.append(holdSpace.toString());
                        holdSpace.setLength(0);
                        holdSpace.append(tmp);
                        ecn = ecn.getNext();
                        break;

                    case 'y':
                        // Each character is mapped in place; the two arrays were checked at parse
                        // time to have the same length.
                        transform(ecn.getSourceArray(), ecn.getTargetArray(), patternSpace);
                        ecn = ecn.getNext();
                        break;

                    default: /* do nothing */;
                }
            }
            else // not in range
            {
                // A command whose address did not select this line is skipped.
                ecn = ecn.getNext();
            }
        }
        return ret;
    }

    private boolean checkAddress
    (
        boolean neg,
        EditorAddress eaddress,
        BufferedReader br,
        StringBuffer patternSpace
    ) {

        // Tests one address against the current line and returns the result, inverted when neg is
        // true. A line number is compared with inputLineNumber, $ peeks the reader for end of
        // input, and a regular expression is matched against the whole pattern space, embedded
        // separators included.
        boolean inRange = false;

        if( eaddress.isLineNumber() )
        {
            try
            {
                // AddressTypeException from an accessor counts as no match.
                inRange = (inputLineNumber == eaddress.getLineNumber());
            }
            catch( AddressTypeException e )
            {
                inRange = false;
            }
        }
        else if( eaddress.isLastLine() )
        {
            inRange = false;
            try
            {
                // $ is decided by reading one character ahead and resetting when something was
                // read. This needs mark support, which BufferedReader provides, and it reflects
                // the reader position after any n or N.
                br.mark(1);
                inRange = (br.read() == -1);
                if( inRange == false ) br.reset();
            }
            catch( IOException e )
            {
            }
        }
        else if( eaddress.isRE() )
        {
            try
            {
                inRange = eaddress.getRE().step(patternSpace.toString());
            }
            catch( AddressTypeException e )
            {
                inRange = false;
            }
        }

        if( neg ) inRange = !inRange;

        return inRange;
    }

    /**
     * Replaces matches of sre in si and writes the result into subBuf, returning true when at
     * least one replacement was made. It consumes si from left to right, copying unmatched text
     * and then either the match itself or r. With g every match is replaced; otherwise only the
     * n-th is. r is inserted verbatim, and nothing here expands & or group references.
     */
    private boolean substitute
    (
        String si,
        SimpleRegularExpression sre,
        String r,
        int n,
        boolean g,
        StringBuffer subBuf
    ) {
        String so = new String();
        subBuf.setLength(0);
        boolean m = true;
        boolean substituted = false;
        int occurrence = 0;
        int b = 0;
        int e = 0;

        boolean after = false;
        m = sre.step(si);  // do the regular expression matching here
        while( m )
        {
            // An empty match where the last one ended is passed over one character on, so the loop
            // moves; at the end of si it stops.
            if( after && sre.getMatchEnd() == 0 )
            {
                if( si.length() == 0 ) break;
                so = so + si.charAt(0);
                si = si.substring(1);
                after = false;
                m = sre.step(si);
                continue;
            }
            after = true;
            // Only matches that are not skipped as empty repeats are counted as occurrences.
            occurrence++;
            e = sre.getMatchEnd();
            // Example with si aXbXc, pattern X, r Y, n 2 and no g: the first match copies aX
            // unchanged, the second copies b and then Y, the loop stops, and the tail c is added,
            // giving aXbYc.
            if( g || occurrence == n )
            {
                b = sre.getMatchBegin();
                so = so + si.substring(0, b) + r;
                substituted = true;
            }
            else
            {
                b = sre.getMatchBegin();
                so = so + si.substring(0, e);
            }

            // si is cut after the match so the next step starts searching there; match offsets are
            // relative to the shortened string.
            si = si.substring(e);

            // determine if we are done
            // if flag g is on = m
            // if flag g is off and occurrence = n = !m
            // if flag g is off and occurrence != n = m
            if( !g && occurrence == n )
            {
                m = false;
            }
            else
            {
                m = sre.step(si);
            }
        }
        // Whatever follows the last handled match is kept unchanged.
        so = so + si;

        subBuf.append(so);

        return substituted;
    }

    /**
     * Maps each character of sb through in and out by position, with a linear search per
     * character. Example with in abc and out xyz: cab becomes zxy. When a source character
     * repeats, its first position decides the target, and characters not in in are left alone.
     */
    private void transform(char in[], char out[], StringBuffer sb)
    {
        char c = '\0';

        for( int i = 0, k = 0; i < sb.length(); i++)
        {
            c = sb.charAt(i);
            for( k = 0; k < in.length && c != in[k]; k++)
            {
            }

            if( k < in.length )
            {
                sb.setCharAt(i, out[k]);
            }
        }
    }

    /**
     * Sends String to out. Output is sent to java.io.BufferedWriter if one
     * has been provided through a call to setBufferedWriter
     */
    private void toOut(String s)
        throws IOException {

        // With suppressOut set nothing reaches standard output or the writer, but w files are
        // still written and r files still read. Each line is flushed as soon as it is written.
        if( suppressOut == false )
        {
            if( bufferedWriter != null )
            {
                bufferedWriter.write(s, 0, s.length());
                bufferedWriter.newLine();
                bufferedWriter.flush();
            }
            else
            {
                System.out.println(s);
            }
        }
    }

    /**
     * Returns the writer for wfile, reopening it for appending if an earlier apply closed it.
     */
    private PrintWriter wWriter(String wfile)
        throws IOException {
        // Writers are keyed by the exact file name string, so two spellings of the same path get
        // separate writers.
        PrintWriter bw = (PrintWriter)wStore.get(wfile);
        if( bw == null )
        {
            // Append mode keeps what an earlier apply wrote before it closed the writer; only
            // parsing deletes and recreates a w file.
            bw = new PrintWriter(new BufferedWriter(new FileWriter(wfile, true)));
            wStore.put(wfile, bw);
        }
        return bw;
    }

    /**
     * Parses commandArgs from argument startIndex and character pos at the given nesting depth.
     * Depth 0 is the whole script, and each '{' recurses with depth plus one. A nested call
     * returns when it meets '}', leaving scriptLineNumber at that argument's index and sPos just
     * past the brace for the parent to read.
     */
    private EditorCommandList
    (
        int startIndex,
        int pos,
        int depth,
        String[] commandArgs,
        boolean suppressOut
    ) throws IllegalArgumentException, NumberFormatException, IOException {

        this.suppressOut = suppressOut;

        // textInput is true after a, c or i, while the following arguments are taken as that
        // command's text lines.
        boolean textInput = false;
        EditorCommand ecn = null;
        EditorCommand ecnLast = null;
        Vector vtext = new Vector();
        int nAddr = 0;

        LOOP1:
        for( int i = startIndex; i < commandArgs.length; i++ )
        {
            String s = commandArgs[i];
            // Null arguments are ignored.
            if( s == null ) continue;
            if( textInput == false )
            {
                char c = '\0';
                // Only the first argument of a nested list starts mid-string, where the parent's
                // '{' ended; every later argument starts at its first character.
                if( i == startIndex )
                {
                    sPos = pos;
                }
                else
                {
                    sPos = 0;
                }

                LOOP2:
                while( sPos < s.length() )
                {

                    // Semicolons and spaces separate commands, so runs of them are skipped before
                    // each address.
                    while( sPos < s.length() )
                    {
                        c = s.charAt(sPos); // running char from current string
                        if( c == ';' || c == ' ')
                        {
                            sPos++;
                            continue;
                        }
                        else
                        {
                            break;
                        }
                    }
                    // An argument made only of separators adds nothing.
                    if( sPos == s.length() )
                    {
                        break LOOP2;
                    }

                    // A closing brace ends this list and reports where it was found. Parsing then
                    // resumes at the argument after that one.
                    if( s.charAt(sPos) == RIGHT_BRACE ) // command list end
                    {
                        sPos++;
                        scriptLineNumber = i;
                        return;
                    }

                    ecn = new EditorCommand();
                    // createAddresses and createCommand both advance sPos, so they must run in
                    // this order on the same argument.
                    nAddr = createAddresses(s, ecn); // one or two addresses or none

                    while( sPos < s.length() && s.charAt(sPos) == ' ')
                    {
                        sPos++;
                    }

                    c = createCommand(depth, s, ecn);
                    // '\0' means the addresses used up the argument, leaving an address with no
                    // command.
                    if( nAddr > 0 &&
                        (c == '\0' || c == '#') )
                    {
                        throw new IllegalArgumentException("No addresses allowed: " + s);
                    }

                    // a, i, q and = commands accept only one address,
                    // the c command may have two addresses
                    if( nAddr > 1 &&
                        ( (c == 'a') ||
                            (c == 'i') ||
                            (c == 'q') ||
                            (c == '=')
                        )
                    ) {
                        throw new IllegalArgumentException("Only one address allowed" + s);
                    }

                    // discards comments
                    if( c == '#' )
                    {
                        continue;
                    }

                    // Nodes are chained in parse order, and the first node added is vnodes' first
                    // element, where apply starts.
                    if( ecnLast != null)
                    {
                        ecnLast.setNext(ecn);
                    }
                    ecnLast = ecn;
                    vnodes.add(ecn);

                    // A '{' node gets its own nested list, parsed from just after the brace in the
                    // same argument.
                    if( c == LEFT_BRACE ) //command list
                    {
                        // A backslash right after '{' stops reading this argument, and no nested
                        // list is built for the node.
                        if( sPos < s.length() && s.charAt(sPos) == '\\' ) //sed command cannot follow
                        {
                            break LOOP2;
                        }

                        // The nested list keeps its own sPos, so its end position is copied back
                        // explicitly.
                        EditorCommandList eC = new EditorCommandList(i, sPos, depth + 1, commandArgs, suppressOut);
                        ecn.setCommandList(eC);
                        i = eC.scriptLineNumber;
                        sPos = eC.sPos;
                        // Leaving LOOP2 drops anything after the closing brace in that argument,
                        // and the for loop moves on to the next argument.
                        break LOOP2;
                    }

                    if( c == 'a' ||
                        c == 'c' ||
                        c == 'i' )
                    {
                        // The rest of this argument is still parsed as commands; the text itself
                        // must come in the following arguments.
                        textInput = true;
                    }
                }
            }
            else
            {
                // A backslash marks a continued text line and is dropped along with everything
                // after it. Example: the arguments a\, one\ and two give the text lines one and
                // two.
                int j = s.lastIndexOf('\\');
                if( j == -1 ) // last text line
                {
                    textInput = false;
                    vtext.add(s);
                    String[] textArray = new String[vtext.size()];
                    vtext.copyInto(textArray);
                    // ecn is the a, c or i node that switched text mode on, because no node is
                    // created while textInput is true.
                    ecn.setText(textArray);
                    vtext = new Vector();
                }
                else
                {
                    vtext.add(s.substring(0, j));
                }
            }
        }
        // Only the outermost call checks labels and binds branches, walking every nested list
        // itself, so a branch can reach labels in any block.
        if( depth == 0 )
        {
            if( duplicateLabel(this) == true )
            {
                throw new IllegalArgumentException("Duplicate label");
            }
            resolveBranches(this);
        }
    }

    // escape backslash with double backslash
    // octal \\ooo
    // escape \a with \\a
    // escape \f with \\f
    private void listPatternSpace(StringBuffer si)
        throws IOException {

        // Escaped output builds up in so, and lCommandAdd writes it out whenever the next piece
        // would exceed LLENGTH.
        StringBuffer so = new StringBuffer();
        String oHi = null;
        String oHiPad = null;

        for( int i = 0; i < si.length(); i++ )
        {
            char c = si.charAt(i);
            switch( c )
            {
                case 0x5C: // escape backslash
                    lCommandAdd(so, "\\\\");
                    break;

                case 0x07: // escape a
                    lCommandAdd(so, "\\a");
                    break;

                case 0x08: // escape b
                    lCommandAdd(so, "\\b");
                    break;

                case 0x0C: // escape f
                    lCommandAdd(so, "\\f");
                    break;

                case 0x0D: // escape \r
                    lCommandAdd(so, "\\r");
                    break;

                case 0x09: // escape \t
                    lCommandAdd(so, "\\t");
                    break;

                case 0x0B: // escape \v
                    lCommandAdd(so, "\\v");
                    break;

                default: // if control char escape with octal
                    // Other ISO control characters, 0x00 to 0x1F and 0x7F to 0x9F, are written as
                    // three-digit octal. Example: the escape character 0x1B becomes \033, and a
                    // newline 0x0A becomes \012.
                    if( Character.isISOControl(c) )
                    {
                        int ii = c;
                        if( ii > 256 )
                        {
                            oHi = Integer.toOctalString(ii/256);
                            if( oHi.length() == 3 )
                            {
                                oHiPad = oHi;
                            }
                            else if( oHi.length() == 2 )
                            {
                                oHiPad = "0" + oHi;
                            }
                            else if( oHi.length() == 1 )
                            {
                                oHiPad = "00" + oHi;
                            }
                            lCommandAdd(so, "\\" + oHiPad);
                            ii = ii / 256;
                        }
                        // Octal strings are zero-padded to three digits. Example: 0x01 gives 1,
                        // which is written as \001.
                        String oLo = Integer.toOctalString(ii);
                        if( oLo.length() == 3 )
                        {
                            oHiPad = oLo;
                        }
                        else if( oLo.length() == 2 )
                        {
                            oHiPad = "0" + oLo;
                        }
                        else if( oLo.length() == 1 )
                        {
                            oHiPad = "00" + oLo;
                        }
                        lCommandAdd(so, "\\" + oHiPad);
                    }
                    else
                    {
                        // Printable characters are added one at a time, so wrapping can fall
                        // between any two characters.
                        lCommandAdd(so, c);
                    }
                    break;
            }
        }

        // An empty pattern space produces no output line.
        if( so.length() > 0 )
        {
            toOut(so.toString());
        }
    }

    private void lCommandAdd(StringBuffer so, String s)
    throws IOException {
        // When the piece would push the line past LLENGTH, the current text is ended with a
        // backslash and written first. Example: 70 characters followed by \t, which is two
        // characters, would make 72, so the 70 are written with a trailing backslash and \t starts
        // the next line. An escape sequence is never split across lines.
        if( so.length() + s.length() > LLENGTH )
        {
            so.append("\\");
            toOut(so.toString());
            so.setLength(0);
        }
        so.append(s);
    }

    private void lCommandAdd(StringBuffer so, char c)
    throws IOException {
        // Same wrapping rule for a single character.
        if( so.length() + 1 > LLENGTH )
        {
            so.append("\\");
            toOut(so.toString());
            so.setLength(0);
        }
        so.append(c);
    }
    /*
     * Recursively search vnodes, his sub command lists to resolve
     * branches
     */
    private void resolveBranches(EditorCommandList root)
    {
        String l;
        char c;
        // Walks this list and every nested list, looking each b and t label up from root, so a
        // branch may target a label inside or outside any block. An unmatched label leaves a null
        // branch, which apply treats as the end of the script.
        for( Enumeration enumeration = vnodes.elements(); enumeration.hasMoreElements(); )
        {
            EditorCommand ecn = (EditorCommand)enumeration.nextElement();
            if( ecn.isCommandList() == true )
            {
                ecn.getCommandList().resolveBranches(root);
            }
            else
            {
                c = ecn.getCommand();
                if( c == 'b' ||
                    c == 't'
                ) {
                    l = ecn.getLabel();
                    ecn.setBranch(root.findLabel(l));
                }
            }
        }
    }

    /*
     * Recursively search vnodes, his sub command lists to
     * search duplicate reference to a label
     */
    private boolean duplicateLabel(EditorCommandList root)
    {
        String l;
        char c;
        boolean ret = false;

        // Each ':' label is counted over the whole tree from root, and a count above one reports a
        // duplicate. Nested lists are checked first, and the search stops at the first duplicate.
        for( Enumeration enumeration = vnodes.elements(); enumeration.hasMoreElements(); )
        {
            EditorCommand ecn = (EditorCommand)enumeration.nextElement();
            if( ecn.isCommandList() == true )
            {
                ret = ecn.getCommandList().duplicateLabel(root);
                if( ret ) break;
            }

            if( ret == false )
            {
                c = ecn.getCommand();
                if( c == ':' )
                {
                    l = ecn.getLabel();
                    if( l != null )
                    {
                        if( root.countLabel(l) > 1 )
                        {
                            ret = true;
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Searches depth first in parse order and returns the first ':' node whose label matches.
     * Labels are compared on their first eight characters only. Example: a branch to loopcount1
     * finds a label loopcount2, since both start with loopcoun.
     */
    private EditorCommand findLabel(String s)
    {
        EditorCommand ret = null;

        for( Enumeration enumeration = vnodes.elements(); enumeration.hasMoreElements(); )
        {
            EditorCommand ecn = (EditorCommand)enumeration.nextElement();
            if( ecn.isCommandList() == true )
            {
                ret = ecn.getCommandList().findLabel(s);
                if( ret != null ) break;
            }

            if( ret == null )
            {
                char c = ecn.getCommand();
                if( c == ':' )
                {
                    String s1 = s;
                    String s2 = ecn.getLabel();
                    if( s1.length() > 8 ) s1 = s1.substring(0, 8);
                    if( s2.length() > 8 ) s2 = s2.substring(0, 8);
                    if( s1.equals(s2) )
                    {
                        ret = ecn;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Counts the ':' nodes in this list and every nested list whose label matches s on the first
     * eight characters, skipping empty labels. Because the truncation is the same as in findLabel,
     * labels that differ only after eight characters count as duplicates.
     */
    private int countLabel(String s)
    {
        int ret = 0;

        for( Enumeration enumeration = vnodes.elements(); enumeration.hasMoreElements(); )
        {
            EditorCommand ecn = (EditorCommand)enumeration.nextElement();
            if( ecn.isCommandList() == true )
            {
                ret += ecn.getCommandList().countLabel(s);
            }

            char c = ecn.getCommand();
            if( c == ':' )
            {
                String s1 = s;
                String s2 = ecn.getLabel();
                if( s1.length() > 8 ) s1 = s1.substring(0, 8);
                if( s2.length() > 0 )
                {
                    if( s2.length() > 8 ) s2 = s2.substring(0, 8);

                    if( s1.equals(s2) ) ret++;
                }
            }
        }
        return ret;
    }

    private int createAddresses(String s, EditorCommand ecn)
    throws IllegalArgumentException, NumberFormatException {

        char c;
        int ret = 0;
        boolean setAddr = false;

        // check for starting address
        c = s.charAt(sPos); // starting character from a line that must not be semicolon or whitespace
        if( Character.isDigit(c) ) // line number
        {
            ecn.setAddressLo(createNumericAddress(s));
            setAddr = true;
            ret++;
        }
        else if( c == '$' ) // dollar
        {
            ecn.setAddressLo(createDollarAddress(s));
            setAddr = true;
            ret++;
        }
        else if( c == '/' ) // slash
        {
            ecn.setAddressLo(createREAddress(s));
            setAddr = true;
            ret++;
        }
        else if( c == '\\' ) // escape sequence
        {
            // A backslash introduces a regular expression with a custom delimiter, so it is
            // skipped and the next character becomes the delimiter.
            sPos++;
            ecn.setAddressLo(createREAddress(s));
            setAddr = true;
            ret++;
        }

        // Either a comma or a semicolon right after the first address introduces the second one.
        if( setAddr &&
            sPos < s.length() &&
            (s.charAt(sPos) == ',' || s.charAt(sPos) == ';') ) // range
        {
            sPos++;

            // A separator at the end of the argument, with no second address, is rejected.
            if( sPos >= s.length() )
            {
                throw new IllegalArgumentException("command garbled: " + s);
            }

            c = s.charAt(sPos);
            if( Character.isDigit(c) ) // line number
            {
                ecn.setAddressHi(createNumericAddress(s));
                ret++;
            }
            else if( c == '$' ) // dollar
            {
                ecn.setAddressHi(createDollarAddress(s));
                ret++;
            }
            else if( c == '/' ) // slash
            {
                ecn.setAddressHi(createREAddress(s));
                ret++;
            }
            else if( c == '\\' )
            {
                sPos++;
                ecn.setAddressHi(createREAddress(s));
                ret++;
            }
        }

        return ret;
    }

    private EditorAddress createNumericAddress(String s)
    throws NumberFormatException {
        // Consumes the run of digits at sPos, whose first character is already known to be a
        // digit. Example: 12p yields the text 12 and leaves sPos on p.
        int i = sPos;
        sPos++;
        while( sPos < s.length() && Character.isDigit(s.charAt(sPos)) )
        {
            sPos++;
        }
        return new EditorAddress(s.substring(i, sPos));
    }

    private EditorAddress createDollarAddress(String s)
    throws NumberFormatException {
        // Only the '$' itself is consumed.
        sPos++;
        return new EditorAddress("$");
    }

    private EditorAddress createREAddress(String s)
    throws IllegalArgumentException {
        // Scans from the delimiter to the next unescaped copy of it, where a backslash skips the
        // character after it. The address text keeps both delimiters. Example: /a\/b/p gives
        // /a\/b/ and leaves sPos on p. A missing closing delimiter is reported as garbled.
        int i = sPos;
        char delim = s.charAt(sPos);
        int j = sPos+1;
        while( j < s.length() )
        {
            if( s.charAt(j) == delim )
            {
                break;
            }
            else if( s.charAt(j) == '\\' )
            {
                j++;
            }
            j++;
        }
        if( j < s.length() && s.charAt(j) == delim )
        {
            j++;
            sPos = j;
            return new EditorAddress
            (
                delim,
                s.substring(i, j)
            );
        }
        else
        {
            throw new IllegalArgumentException("command garbled: " + s);
        }
    }

    /**
     * Takes a String argument and creates a parsed representation i.e.
     * an EditorCommand instance with input parameter ecn. The method
     * gets the command character and branches to handlers for the handling
     * of each command.
     */
    private char createCommand(int depth, String s, EditorCommand ecn)
        throws IllegalArgumentException, NumberFormatException, NullPointerException, IOException {

        // Reads one command at sPos, stores it on ecn and returns its character, or '\0' when
        // nothing follows the addresses.
        char command = '\0';
        int i = 0;

        if( sPos >= s.length() )
        {
            return command;
        }

        // check for !
        if( s.charAt(sPos) == '!' )
        {
            // '!' negates the addresses and must be followed by a command character.
            sPos++;
            if( sPos >= s.length() )
            {
                throw new IllegalArgumentException("command garbled: " + s);
            }
            ecn.setNegative();
        }

        command = s.charAt(sPos);
        switch( command ) {

            case '#':
                // A '#' comments out the rest of its element.
                sPos = s.length();
                break;

            case '=':
            case 'D':
            case 'G':
            case 'H':
            case 'N':
            case 'P':
            case 'd':
            case 'h':
            case 'l':
            case 'n':
            case 'p':
            case 'q':
            case 'x':
                // These commands take no argument, so only the command character is consumed.
                sPos++;
                ecn.setCommand(command);
                break;

            case ':':
            case 'b':
            case 't':
                // Labels for ':', b and t follow optional spaces and run to the next space or
                // semicolon. Example: b end;p gives the label end and leaves sPos on the
                // semicolon.
                sPos++;

                ecn.setCommand(command);

                while( sPos < s.length() && s.charAt(sPos) == ' ')
                {
                    sPos++;
                }

                if( sPos < s.length() && s.charAt(sPos) != ';' )
                {
                    for( i = sPos + 1; i < s.length(); i++)
                    {
                        char ch = s.charAt(i);
                        if( ch == ' ' || ch == ';') break;
                    }
                    ecn.setLabel(s.substring(sPos, i));
                    sPos = i;
                }
                else if( sPos < s.length() )
                {
                    // With no label, a following semicolon is consumed and the label is left
                    // unset.
                    sPos++;
                }
                break;

            case 'a':
            case 'c':
            case 'i':
                sPos++;

                // a, c and i must be followed directly by a backslash; their text is read from
                // later arguments.
                if( sPos < s.length() && s.charAt(sPos) == '\\' )
                {
                    sPos++;
                    ecn.setCommand(command);
                }
                else
                {
                    throw new IllegalArgumentException("command garbled: " + s);
                }
                break;

            case 'r': // whitespace + anything
            case 'w':
                // r and w need exactly one space before the file name, which is the rest of the
                // argument, spaces included. Example: w out.txt names out.txt, while two spaces
                // before the name are rejected. An argument that ends right after r or w, or after
                // the single space, yields an empty name.
                int j = sPos+1;
                if( j < s.length() && s.charAt(j) != ' ' )
                {
                    throw new IllegalArgumentException("command garbled: " + s);
                }

                j++;
                if( j < s.length() && s.charAt(j) == ' ' )
                {
                    throw new IllegalArgumentException("command garbled: " + s);
                }

                sPos = s.length();
                ecn.setCommand(command);

                String wfile = "";
                if( j < s.length() ) wfile = s.substring(j);

                ecn.setFile(wfile);

                // A w file is deleted and recreated at parse time, once per name, even if the
                // command never runs. Later w commands and s///w flags naming the same file share
                // that writer.
                if( command == 'w' && wfile.length() > 0 )
                {
                    PrintWriter bw = null;
                    if( wStore.containsKey(wfile) == false )
                    {
                        File f = new File(wfile);
                        if( f.exists() ) f.delete();
                        bw =
                            new PrintWriter
                            (
                                (new BufferedWriter
                                    (
                                        new FileWriter(f)
                                    )
                                )
                            );
                        wStore.put(wfile, bw);
                    }
                }
                break;

            case 's':
                createSCommand(s, ecn);
                break;

            case 'y':
                createYCommand(s, ecn);
                break;

            case '{':
                sPos++;
                ecn.setCommand('{');
                break;

            case '}':
                sPos++;
                ecn.setCommand('}');
                break;

            default:
                throw new IllegalArgumentException("Unrecognized command: " + s);
        }

        // Inside a block, any command other than a brace must end its argument. For example p;} is
        // rejected there, so each command in a block needs its own argument.
        if( depth > 0 )  // command lists
        {
            if( command != LEFT_BRACE &&
                    command != RIGHT_BRACE &&
                    sPos < s.length() )
            {
                throw new IllegalArgumentException("command garbled: " + s);
            }
            // skip spaces after brace commands
            if( command == LEFT_BRACE ||
                command == RIGHT_BRACE )
            {
                for( i = sPos; i < s.length() && s.charAt(i) == ' '; i++)
                {
                }
                sPos = i;
            }
        }
        else if( depth == 0 )
        {
            // At the top level trailing spaces are skipped, and any other characters remain for
            // the next command in the same argument.
            for( i = sPos; i < s.length() && s.charAt(i) == ' '; i++)
            {
            }
            sPos = i;
        }

        return command;
    }

    private void createSCommand(String s, EditorCommand ecn)
        throws IllegalArgumentException, NumberFormatException, IOException {

        char delim = '\0';
        char command = 's';
        String wfile = null;
        int i = 0;

        // Skips the s; the next character, whatever it is, becomes the delimiter.
        sPos++;

        if( sPos >= s.length() )
        {
            throw new IllegalArgumentException("command garbled: " + s);
        }
        delim = s.charAt(sPos);

        // get the regular expression and the replacement
        // find the delimiters
        for( i = sPos+1; i < s.length(); i++)
        {
            // Backslash-escaped characters, including an escaped delimiter, are skipped while
            // looking for the end of the pattern.
            if( s.charAt(i) == '\\' )
            {
                i++;
            }
            else if( s.charAt(i) == delim )
            {
                break;
            }
        }

        if( i >= s.length() )
        {
            throw new IllegalArgumentException("command garbled: " + s);
        }
        // The pattern is passed with both delimiters attached, for example /a.b/ for s/a.b/x/.
        ecn.setRE
        (
            new SimpleRegularExpression
            (
                s.substring(sPos, i+1),
                delim,
                true
            )
        );

        sPos = i+1;

        for( i = sPos; i < s.length(); i++)
        {
            if( s.charAt(i) == '\\' )
            {
                i++;
            }
            else if( s.charAt(i) == delim )
            {
                break;
            }
        }

        if( i >= s.length() )
        {
            throw new IllegalArgumentException("command garbled: " + s);
        }

        // Backslashes in the replacement are removed and the character after each is kept.
        // Example: s/a/x\/y/ gives the replacement x/y, and \& becomes a plain &.
        StringBuffer rstr = new StringBuffer();
        for( int o = sPos; o < i; o++)
        {
            if( s.charAt(o) == '\\' )
            {
                o++;
                rstr.append(s.charAt(o));
            }
            else
            {
                rstr.append(s.charAt(o));
            }
        }
        ecn.setReplacement(rstr.toString());

        sPos = i+1;

        // get the rest of the s command flags
        char c = ' ';
        // Flags are read until a semicolon or an unknown character. Digits set the occurrence
        // count, g sets global, p sets print, P prints the first line, and w takes the rest of the
        // argument as a file name.
        for( i = sPos; i < s.length(); i++)
        {
            if( (c = s.charAt(i)) == ';' )
            {
                break;
            }

            if( Character.isDigit(c) )
            {
                StringBuffer sb = new StringBuffer();
                sb.append(c);
                i++;
                while( i < s.length() &&
                    Character.isDigit(s.charAt(i))
                ) {
                    sb.append(s.charAt(i));
                    i++;
                }
                ecn.setOccurrence(Integer.parseInt(sb.toString()));
                // Steps back one so the loop's increment lands on the first non-digit. Example: in
                // 2p the count is 2 and p is read next.
                i--;
            }
            else if( c == 'g')
            {
                ecn.setGlobal();
            }
            else if( c == 'p' )
            {
                ecn.setPrint();
            }
            else if( c == 'P' )
            {
                ecn.setCopyInitial();
            }
            else if( c == 'w' )
            {
                // The w flag needs one space before its file name, as the w command does.
                i++;
                // mandatory 1 whitespace + anything
                if( i < s.length() && s.charAt(i) != ' ')
                {
                    throw new IllegalArgumentException("command garbled: " + s);
                }

                i++;

                wfile = "";
                if( i < s.length() ) wfile = s.substring(i);

                ecn.setFile(wfile);

                if( wfile.length() > 0 )
                {
                    PrintWriter bw = null;
                    if( wStore.containsKey(wfile) == false )
                    {
                        File f = new File(wfile);
                        if( f.exists() ) f.delete();
                        bw =
                            new PrintWriter
                            (
                                (new BufferedWriter
                                    (
                                        new FileWriter(f)
                                    )
                                )
                            );
                        wStore.put(wfile, bw);
                    }
                }
                // rest is assumed to be a filename
                i = s.length() - 1;
                continue;
            }
            else
            {
                break;
            }
        }
        // sPos is left at the stopping character, or at the end of the argument after a w flag.
        sPos = i;
        ecn.setCommand(command);
    }

    private void createYCommand(String s, EditorCommand ecn)
        throws IllegalArgumentException, NumberFormatException {

        char delim = '\0';
        char command = 'y';
        int i = 0;

        // Only / is accepted as the y delimiter. Within each half a backslash before / stands for
        // a literal /, and any other backslash is kept as it is.
        sPos++;
        // get the source and the target strings
        // find the delimiters
        if( sPos < s.length() && s.charAt(sPos) == '/' )
        {
            delim = s.charAt(sPos);

            StringBuffer b1 = new StringBuffer();
            StringBuffer b2 = new StringBuffer();

            for( i = sPos+1; i < s.length(); i++)
            {
                char c1 = s.charAt(i);
                if( c1 == '\\' && i+1 < s.length() && s.charAt(i+1) == delim )
                {
                    b1.append(delim);
                    i++;
                }
                else if( c1 == delim )
                {
                    break;
                }
                else
                {
                    b1.append(c1);
                }
            }

            if( i < s.length() && s.charAt(i) == delim )
            {
                for( i=i+1; i < s.length(); i++)
                {
                    char c1 = s.charAt(i);
                    if( c1 == '\\' && i+1 < s.length() && s.charAt(i+1) == delim )
                    {
                        b2.append(delim);
                        i++;
                    }
                    else if( c1 == delim )
                    {
                        break;
                    }
                    else
                    {
                        b2.append(c1);
                    }
                }
            }
            else
            {
                throw new IllegalArgumentException("command garbled: " + s);
            }

            // Both halves must be closed and have the same length. Example: y/abc/xyz/ maps a to
            // x, b to y and c to z, while y/ab/x/ is garbled.
            if( i < s.length() && s.charAt(i) == delim && b1.length() == b2.length() )
            {
                // transliterate
                i++;
                char[] sourceArray = new char[b1.length()];
                int ii = 0;
                for( ii = 0; ii < b1.length(); ii++ )
                {
                    sourceArray[ii] = b1.charAt(ii);
                }
                ecn.setSourceArray(sourceArray);

                char[] targetArray = new char[b2.length()];
                for( ii = 0; ii < b2.length(); ii++ )
                {
                    targetArray[ii] = b2.charAt(ii);
                }
                ecn.setTargetArray(targetArray);

                sPos = i;
                ecn.setCommand(command);
            }
            else
            {
                throw new IllegalArgumentException("command garbled: " + s);
            }
        }
        else
        {
            throw new IllegalArgumentException("command garbled: " + s);
        }
    }

    /**
     * Set by d, c, D, and by n at end of input, to suppress the outer loop's auto-print for the
     * current line.
     */
    private boolean dSignal = false;
    /**
     * Parse cursor into the current argument. Every parse helper reads and advances it, and a
     * nested list's final value is copied to its parent.
     */
    private int sPos = 0;
    /**
     * Count of input lines read, shared with nested lists by copying it in and out around each
     * block.
     */
    private int inputLineNumber = 0;
    /**
     * Index of the argument where a nested list found its closing brace.
     */
    private int scriptLineNumber = 0;
    /**
     * Nodes of this list in parse order; commands inside a block live in that block's own list.
     */
    private Vector vnodes = new Vector();

    private static final char LEFT_BRACE = '{';
    private static final char RIGHT_BRACE = '}';
    /**
     * Maps each w file name to its PrintWriter. It is static, so every command list in the JVM
     * shares it, and apply closes and clears it.
     */
    private static Hashtable wStore = new Hashtable();

    private boolean commandq = false;
    /**
     * Last executed command, or '%' when N reached end of input.
     */
    private char lastCommand = '\0';
    /**
     * Substitution success flag that t reads and resets; it persists across lines until reset.
     */
    private boolean subs = false;

    /**
     * Output writer; null means System.out.
     */
    private BufferedWriter bufferedWriter = null;
    /**
     * When true, toOut writes nothing.
     */
    private boolean suppressOut = false;

    /**
     * Maximum length of an l output line before the continuation backslash is added.
     */
    private static final int LLENGTH = 71;

}
