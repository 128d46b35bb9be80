/*
 * Checked exception wrapping any failure the control unit meets while connecting.
 */
package tonga.net.conn;

public class MakingConnectionExeption extends Exception
{
  public MakingConnectionExeption (String str)
  {
    super(str);
  }
}
