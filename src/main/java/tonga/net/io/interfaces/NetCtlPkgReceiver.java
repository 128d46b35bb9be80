/*
 * Callback for objects that accept network control transfer objects.
 */
package tonga.net.io.interfaces;

import tonga.net.io.NetCtlTransferObj;

public interface NetCtlPkgReceiver{
public void checkNetCtlObject(NetCtlTransferObj tfo);
}
