/*
 * A serializable regular expression type that passes its string straight to
 * SimpleRegularExpression's constructor.
 */
package tonga.lib.regexp;

import java.io.Serializable;

public class BasicRegularExpression extends SimpleRegularExpression implements Serializable {

  public BasicRegularExpression(String str) throws NullPointerException, IllegalArgumentException {
    super(str);
  }

}
