/*
 * A checked exception that EditorAddress getters throw when the address is of another kind.
 */
package tonga.lib.seddir;

public class AddressTypeException extends Exception {
}
