/*
 * Checked exception that carries only a message describing a parse failure.
 */
package tonga.util.nametable;

public class ModuleTableParseException extends Exception {
    public ModuleTableParseException(String message) {
        super(message);
    }
}
