package tonga.lib.diffdir;
// SKELETON (to be replaced by the grep/sed/diff work)
public class Diff {
    public static class change { }
    public Diff(Object[] a, Object[] b) { }
    public change diff_2(boolean reverse) { return null; }
}
