/*
 * Contract for a run controller: start a run from a parameter table, and register agent launchers.
 */
package tonga.ctl.flow.interfaces;

import external.interfaces.AgentLauncher;

import java.util.Hashtable;

public interface FlowControl {
  public void startRun(Hashtable param) throws Exception;
  public void addAgentLauncher(AgentLauncher al);
} // interface FlowControl
