package tonga.util.testlist;
// SKELETON (to be replaced by the TestList work)
import java.util.Hashtable;
import tonga.util.env.EnvTable;
import tonga.util.output.FileOutputStreamStd;
import tonga.util.testlist.interfaces.TestListAnalyzer;
import tonga.util.testlist.interfaces.TestListItem;
public class TestList {
    public static void initTestList(EnvTable env, String fileName) throws Exception { }
    public static TestListAnalyzer getTestList() throws Exception { return null; }
    public static void resetTL() throws Exception { }
    public static TestListItem getNextTest() { return null; }
    public static int getTotalTestNumber() { return 0; }
    public static String getBaseInfo(int baseIndex) { return null; }
    public static int[] getTestListInfo() throws java.io.IOException { return null; }
    public static void writeSeparatedTestlist(FileOutputStreamStd a, FileOutputStreamStd b, FileOutputStreamStd c) throws Exception { }
    public static void updateTestMaps(Hashtable maps) throws java.io.IOException { }
    public static void updateTestMapFile(String fileName) { }
    static void setSuiteMap(String path, SuiteMap map) { }
}
