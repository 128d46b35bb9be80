/*
 * Checked exception thrown by ThreadsSync when a timed wait outlasts its limit.
 */
package tonga.external.tsync;

public class TimeOutReachedException extends Exception{
    public TimeOutReachedException(String s){
	super(s);
    }
}
