/*
 * Pairs an application level control with the thread given for it; only the control is reachable
 * from outside.
 */
package tonga.ctl.lvl;

public class ApplicationData {

  private Thread thInfo = null;
  public ApplicationLevelControl applInfo = null;
  
  public ApplicationData(ApplicationLevelControl _applInfo,Thread _thInfo){
    applInfo = _applInfo;
    thInfo = _thInfo;
  }
}
