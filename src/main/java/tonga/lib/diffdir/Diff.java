package tonga.lib.diffdir;

import java.util.Arrays;
import java.util.List;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;

/**
 * Compares two arrays element by element (equals); java-diff-utils finds the changes, which come
 * back as a list of change hunks.
 */
public class Diff {

  /**
   * One hunk: deleted elements of the first array from line0, inserted elements of the second
   * from line1 (both from 0); link is the next hunk.
   */
  public static class change {
    public change link;
    public int inserted;
    public int deleted;
    public int line0;
    public int line1;

    change(int line0, int line1, int deleted, int inserted, change old) {
      this.line0 = line0;
      this.line1 = line1;
      this.deleted = deleted;
      this.inserted = inserted;
      this.link = old;
    }
  }

  private Object[] a;
  private Object[] b;

  public Diff(Object[] a, Object[] b) {
    this.a = a;
    this.b = b;
  }

  /** The hunks in file order (last first when reverse); null when the arrays are equal. */
  public change diff_2(boolean reverse) {
    List deltas = DiffUtils.diff(Arrays.asList(a), Arrays.asList(b)).getDeltas();
    change script = null;
    for (int i = 0; i < deltas.size(); i++) {
      AbstractDelta d = (AbstractDelta)deltas.get(reverse ? i : deltas.size() - 1 - i);
      script = new change(d.getSource().getPosition(), d.getTarget().getPosition(),
          d.getSource().size(), d.getTarget().size(), script);
    }
    return script;
  }
}
