/*
 * Contract for report items that print themselves at an indentation offset.
 */
package tonga.util.logger.xml;

import java.io.PrintStream;

interface XmlPrintItem {
	public void printSelf(PrintStream ps, int offset);
}
