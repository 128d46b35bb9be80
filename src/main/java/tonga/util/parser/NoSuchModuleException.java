package tonga.util.parser;

/** <code>NoSuchModuleException</code>
    is a tonga specific exception, which is raised
    when loading module was not found.
  */

public class NoSuchModuleException extends java.lang.Exception {
/** Constructs an <code>NoSuchModuleException</code> with specified detail message.
  * @param	message	the detail message
  */
public NoSuchModuleException(String message) {
    // Holds a message only; no cause is chained.
    super(message);
}
}
