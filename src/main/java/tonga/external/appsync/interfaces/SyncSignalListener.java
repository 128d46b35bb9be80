package tonga.external.appsync.interfaces;

/**
 * Callback for sync signals; implementations receive only the signal's name.
 */
public interface SyncSignalListener {
 /** 
  * Called when a sync signal this listener is listening to is received.
  **/
  public void signalReseived(String signalName);
}
