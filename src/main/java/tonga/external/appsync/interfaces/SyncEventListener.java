package tonga.external.appsync.interfaces;

/**
 * Callback for sync events; implementations receive only the event's name.
 */
public interface SyncEventListener {
 /** 
  * Called when a sync event this listener is listening to is received.
  **/
  public void eventReceived(String eventName);
}
