package tonga.util.parser;

/*
 This object class represents Parser exception. This exception is raised,
 if the parser experience non-standard sequence of input file.
 */

public class ParserException extends Exception {
/** Constructs an <code>ParserException</code> with specified detail message.
  * @param	message	the detail message
  */
public ParserException(String message) {
    // Messages from EnvParser quote the offending token in shell style.
    super(message);
}
}
