package tonga.lib.diffdir;
// SKELETON (to be replaced by the grep/sed/diff work)
public class DiffPrint {
    public static String[] slurp(String file) throws Exception { return null; }
    public static class NormalPrint {
        public NormalPrint(Object[] a, Object[] b, java.io.PrintWriter out) { }
        public void print_script(Diff.change script) { }
    }
}
