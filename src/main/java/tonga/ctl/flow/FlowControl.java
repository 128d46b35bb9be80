package tonga.ctl.flow;

import java.util.Hashtable;

import tonga.ctl.lvl.InitLevelControl;
import tonga.util.env.EnvTable;

/**
 * The flow of one harness run, kept in statics that the levels, schedulers and the service
 * providers read. ServerFlowControl is the server side and extends it.
 */
public abstract class FlowControl implements tonga.ctl.flow.interfaces.FlowControl {

  /** the init level of the run; null until the init file is parsed */
  protected static InitLevelControl initControl = null;

  /** true for the tonga harness type: tonga parsing and TongaScheduler */
  protected static boolean tongaHarnessType = false;

  public FlowControl(){
  }

  public static boolean getHarnessType(){
    return tongaHarnessType;
  }

  /**
   * A copy of the init level's user table (name -> EnvObject), or null before the init run.
   */
  public static Hashtable getInitEnvParam(){
    EnvTable env = (initControl == null) ? null : initControl.getEnvTable();
    if(env == null || env.getUserTable() == null)
      return null;
    return new Hashtable(env.getUserTable());
  }

  public abstract void startRun(Hashtable params, String identStr) throws Exception;

  /**
   * Starts the run named after its harness type: "Tonga" for -harnesstype tonga, else "DTonga".
   */
  public void startRun(Hashtable params) throws Exception{
    startRun(params, "tonga".equals(params.get("-harnesstype")) ? "Tonga" : "DTonga");
  }
}
