/*
 * Holds two XML elements together: a suite and its test list.
 */
package tonga.util.logger.xml;

class SuitePair {
    public XmlElement suite = null;
    public XmlElement testlist = null;
}
