/*
 * Checked exception carrying only a message, thrown when a timed wait runs out.
 */
package tonga.util.tsync;

public class TimeOutReachedException extends Exception {
	public TimeOutReachedException(
		String message
	) {
		super(message);
	};
};
