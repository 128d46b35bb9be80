package tonga.ctl.srv;

import tonga.ctl.srv.interfaces.Defs;

/**
 * Very simple class holding the current side mode. It is used by other
 * classes to determine what is running right now - client or server.
 */
public class ServiceSideControl {

	/**
	 * Starts at 4, one of the two modes ServiceProviderLocal treats as server. Not synchronized,
	 * and every check reads it again, so changing it affects providers that already exist.
	 */
	private static int sideMode = Defs.SERVER_INIT_MODE;

	/**
	 * This function is used to identify current mode during execution. Setting
	 * it properly other client objects will work in right way.
	 * 
	 * @param _mode
	 *            New side mode for setting
	 */
	public static void setSideMode(int _mode) {
		sideMode = _mode;
	}

	/**
	 * @return Actual side mode, which is set for current execution
	 */
	public static int getSideMode() {
		return sideMode;
	}

	
}
