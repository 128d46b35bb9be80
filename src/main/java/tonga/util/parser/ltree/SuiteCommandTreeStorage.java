package tonga.util.parser.ltree;
// SKELETON (to be replaced by the parser work)
import tonga.util.objexec.interfaces.ObjectExecutor;
public class SuiteCommandTreeStorage extends CommandTreeStorage {
    public SuiteCommandTreeStorage() { super(SUITELEVEL_CONFIG); }
    public void prepareToRunSuite() throws Exception { }
    public long executeTree(ObjectExecutor ex, long part) throws Exception { return 0; }
    public boolean hadExecution(long part) throws Exception { return false; }
    public CommandTreeStorage getTreePart(long part) { return new CommandTreeStorage(); }
}
