package tonga.util.misc;

/**
* Stands in for a null value stored in a Hashtable.
*/
public class HtNullObject {
}
