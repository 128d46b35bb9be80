/*
 * Carries a parsed condition component and its reference variable name back from condition parsing
 * to the statement that stores them.
 */
package tonga.util.parser;

import tonga.util.parser.lcomponent.LangComponent;

class RecurResult {
	public LangComponent comp = null;
	public String varName = null;
}
