package tonga.ctl.srv;

/**
 * The exception signals about overtime for some request
 */
public class ServiceRequestTimeoutException extends Exception {
	/**
	 * This exception will be caused if something goes wrong with requested
	 * resource.
	 */
	public ServiceRequestTimeoutException(String message) {
		// Carries only a message, with no cause attached.
		super(message);
	}
}
