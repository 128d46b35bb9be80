/*
 * Checked exception that carries only a message given by the thrower.
 */
package tonga.util.nametable;

public class NoSuchModuleException extends java.lang.Exception {
    public NoSuchModuleException(String message) {
        super(message);
    }
}
