/*
 * Callback for incoming objects, each answered with a boolean, and for integer network control
 * operation codes.
 */
package tonga.net.io.interfaces;

public interface ObjectReceiver {
	public boolean checkObject(Object o);
	public void checkNetCtlOperation(int operation);
}
