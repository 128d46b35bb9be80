package tonga.util.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tonga.Run.has;
import static tonga.Run.read;
import static tonga.Run.write;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import tonga.Run;

/** Result reports: DTonga with -cofgen or INSTALL_LOGGERS writes tonga.output/Tonga.xml. */
class XmlReportTest {
    @TempDir
    File dir;

    /** A campaign of suite s1 with a passing test t1 and a failing test t2; returns the parsed Tonga.xml. */
    private Document run(String ini, String... opts) throws Exception {
        write(dir, "run.ini", "TESTBASE=" + new File(dir, "tb").getAbsolutePath() + "\nexport TESTBASE\n" + ini);
        write(dir, "tl", "s1/t1 dtonga\ns1/t2 dtonga\n");
        write(dir, "tb/s1/s1.cfg", "echo suite\n");
        write(dir, "tb/s1/t1/t1.cfg", "annotate TEST owner=bob\nannotate ENV ek=ev\necho \"annotate TEST amp=a<b&c\"\n");
        write(dir, "tb/s1/t2/t2.cfg", "echo \"annotate ENV oenv=1\"\ntest 1 = 2\n");
        String[] args = {"DTonga", "-workdir", "W", "-inifile", "run.ini", "-testlist", "tl", "-port", "0"};
        String[] all = new String[args.length + opts.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(opts, 0, all, args.length, opts.length);
        Run r = Run.java(dir, all);
        assertEquals(0, r.status, r.err);
        has(r.out, "TEST t2 t2 2/2 2/2 FAIL");
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(dir, "W/tonga.output/Tonga.xml"));
    }

    private static String get(Document d, String path) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(path, d);
    }

    @Test
    void cofgenReportsRunTestsAndAnnotations() throws Exception {
        Document d = run("", "-cofgen");
        String t1 = "//test[name='t1']";
        assertEquals("pass", get(d, t1 + "/status/@value"));
        assertEquals("fail", get(d, "//test[name='t2']/status/@value"));
        assertEquals("bob", get(d, t1 + "//attribute[name='owner']/value"));
        assertEquals("a<b&c", get(d, t1 + "//attribute[name='amp']/value"));
        assertEquals("s1", get(d, "//testsuite/name"));
        assertTrue(get(d, "//annotation[name='workdir']/value").endsWith("W"));
        // each test's application points at the environment holding its ENV annotation
        for (String[] t : new String[][] {{"t1", "ek", "ev"}, {"t2", "oenv", "1"}}) {
            String app = get(d, "//test[name='" + t[0] + "']/appuse");
            String env = get(d, "//application[@id='" + app + "']/@environmentid");
            assertEquals(t[2], get(d, "//environment[@id='" + env + "']/" + t[1]), t[0]);
        }
    }

    @Test
    void iniInstallsLoggersAndReportsOneThatDoesNotLoad() throws Exception {
        Document d = run("INSTALL_LOGGERS=\"no.such.Logger tonga.util.logger.xml.XmlLogger\"\n");
        assertEquals("2", get(d, "count(//test)"));
        has(read(dir, "W/tonga.output/Tonga.log.err"), "Can not load logger: no.such.Logger");
    }

    @Test
    void filterParserPrintsTokens() throws Exception {
        Run r = Run.java(dir, "tonga.util.misc.FilterParser", "a&(b||!c)");
        assertEquals(String.join(System.lineSeparator(), "Item 0: \"a\"", "Item 1: \"&&\"", "Item 2: \"(\"",
                "Item 3: \"b\"", "Item 4: \"||\"", "Item 5: \"!\"", "Item 6: \"c\"", "Item 7: \")\"", ""), r.out);
    }
}
