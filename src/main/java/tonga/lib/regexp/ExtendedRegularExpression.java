/*
 * Declares a serializable type with no fields or methods of its own.
 */
package tonga.lib.regexp;

import java.io.Serializable;

public class ExtendedRegularExpression implements Serializable {

}
