package tonga.ctl.flow;
// SKELETON (to be replaced by the start work)
import java.util.Hashtable;
import tonga.ctl.lvl.InitLevelControl;
public abstract class FlowControl {
    protected static InitLevelControl initControl = null;
    protected static boolean tongaHarnessType = false;
    public static boolean getHarnessType() { return tongaHarnessType; }
    public static Hashtable getInitEnvParam() { return null; }
}
