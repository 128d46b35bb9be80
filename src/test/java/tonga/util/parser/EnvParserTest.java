package tonga.util.parser;

import static org.junit.jupiter.api.Assertions.*;
import static tonga.Run.has;
import static tonga.Run.write;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.Run;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.ltree.CommandTreeStorage;
import tonga.util.parser.ltree.SuiteCommandTreeStorage;

class EnvParserTest {

    @TempDir
    Path dir;

    /** Runs EnvParser's main in a child JVM on the script text and returns what it printed. */
    private String parse(String script, boolean tonga) throws Exception {
        String f = write(dir, "s" + System.nanoTime() + ".cfg", script).getPath();
        Run r = tonga ? Run.java(dir.toFile(), "-DdebugOn=true", "tonga.util.parser.EnvParser", "-tonga", f)
                : Run.java(dir.toFile(), "-DdebugOn=true", "tonga.util.parser.EnvParser", f);
        return r.out + r.err;
    }

    @Test
    void shellSyntax() throws Exception {
        String out = parse("# comment line\n"
                + "MSG=\"hello world\"; OUT=${test.work.dir}/out.txt # trailing comment\n"
                + "echo 'a $b' \"c d\" $MSG *.txt > $OUT 2>&1\n"
                + "N=`expr 1 + 2`\n"
                + "if grep -q x f && [ -s $OUT ]; then echo found; else exit 1; fi\n"
                + "for f in a b; do\n  echo item $f\ndone\n"
                + "countdown() {\n  while [ $N -gt 0 ]; do\n    N=`expr $N - 1`\n  done\n}\n"
                + "eval \"echo done $N\"\n"
                + ". more.cfg\n"
                + "java -cp a:b \\\n  Main\n"
                + "api/net/Sock#c1 jck smoke,io", false);
        has(out, "Var name: MSG\n\tArgument: 0; hello\n\tArgument: 1; world",
                "Argument: 0; (GET_ENV:eu:test.work.dir)/out.txt",
                "Argument: 0; a $b\n\tArgument: 1; c d\n\tArgument: 2; (GET_ENV:eu:MSG)\n\tArgument: 3; (ASTERISK_SUBST).txt",
                "mrgOut: 1>(GET_ENV:eu:OUT)",
                "Module Name: expr\n\tArgument: 0; 1\n\tArgument: 1; +\n\tArgument: 2; 2",
                "Argument: 0; (GET_ENV:ep:TONGA_INTERNAL_VAR_",
                "= grep  -q x f", "= test  -s ${OUT}", "BEGIN_FALSE_BRANCH",
                "BEGIN_LOOP_STATEMENT: For", "Argument: 1; b", "Argument: 1; (GET_ENV:eu:f)",
                "BEGIN_FUNCTION countdown", "BEGIN_LOOP_STATEMENT: While",
                "BEGIN_EVAL_STATEMENT", "0 echo done (GET_ENV:iu:N)",
                "Module Name: .\n\tArgument: 0; more.cfg",
                "Module Name: java\n\tArgument: 0; -cp\n\tArgument: 1; a:b\n\tArgument: 2; Main",
                "Module Name: api/net/Sock#c1\n\tArgument: 0; jck\n\tArgument: 1; smoke,io");
        assertFalse(out.contains("Ref var: null\n"), out);
        assertFalse(out.contains("comment"), out);
    }

    @Test
    void tongaSyntaxAndErrors() throws Exception {
        has(parse("OPTS=-Xmx64m -Dx=1\necho a;b $test.dir\nif [ -f x ]; then\n  echo yes\nfi\n", true),
                "Argument: 0; -Xmx64m\n\tArgument: 1; -Dx=1",
                "Module Name: echo\n\tArgument: 0; a;b\n\tArgument: 1; (GET_ENV:eu:test).dir",
                "BEGIN_TRUE_BRANCH");
        has(parse("echo a\nfi\n", false), "ParserException: syntax error near unexpected token `fi'");
        has(parse("for f in a; do\n echo $f\n", false), "ParserException: Unexpected end of file");
        has(parse("echo \"abc\n", true), "ParserException: Position: 9; Unexpected end of line");
    }

    @Test
    void redirectRightAfterCommandAndErrorToken() throws Exception {
        has(parse("ls>out\n", false), "Module Name: ls", "mrgOut: 1>out");
        has(parse("echo a\ndone\n", false), "ParserException: syntax error near unexpected token `done'\n");
    }

    private static String names(CommandTreeStorage cts) {
        StringBuilder sb = new StringBuilder();
        for (var c = cts.head; c != null; c = c.getNext()) sb.append(c instanceof ExecStatment ? ((ExecStatment) c).getModuleName() : "loop").append(' ');
        return sb.toString().trim();
    }

    @Test
    void suiteCfgParts() throws Exception {
        File f = write(dir, "suite.cfg", "setup\npost_test:\nafter\npre_test:\nbefore1\nwhile true; do break; done\nbefore2\npost_run:\nclean\n");
        SuiteCommandTreeStorage cts = (SuiteCommandTreeStorage) new EnvParser(f).parseIt(4);
        assertEquals("setup post_test: after pre_test: before1 loop before2 post_run: clean", names(cts));
        cts.prepareToRunSuite();
        assertEquals("before1 loop before2", names(cts.getTreePart(22L)));
        assertEquals("after", names(cts.getTreePart(23L)));
        CommandTreeStorage a = cts.getTreePart(22L), b = cts.getTreePart(22L);
        assertNotSame(a.head, b.head);
        assertFalse(cts.hadExecution(21L));

        write(dir, "suite.cfg", "setup\nA=\nmore");
        cts = (SuiteCommandTreeStorage) new EnvParser(f).parseIt(4);
        CommandTreeStorage pre = cts.getTreePart(21L);
        assertEquals("setup", ((ExecStatment) pre.head).getModuleName());
        assertEquals("more", ((ExecStatment) pre.last).getModuleName());
        assertEquals("", names(cts.getTreePart(22L)) + names(cts.getTreePart(23L)) + names(cts.getTreePart(24L)));
    }
}
