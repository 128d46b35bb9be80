/*
 * Declares a one-method check that takes any object and answers true or false.
 */
package tonga.lib.diffdir;

interface UnaryPredicate {

  boolean execute(Object obj);

}
