/*
 * Checked exception thrown when repeated client connect attempts outlast their timeout.
 */
package tonga.net.conn;

public class ConnectionAttemptTimeoutException extends Exception
{
  public ConnectionAttemptTimeoutException (String str)
  {
    super (str);
  }
}
