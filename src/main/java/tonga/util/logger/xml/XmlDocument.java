/*
 * Builds an XML document around one root element named at construction, forwarding added children
 * and attributes to it, and prints a us-ascii prolog followed by the root tree at indent zero.
 */
package tonga.util.logger.xml;

import java.io.PrintStream;

class XmlDocument {

    // document main element
    private XmlElement documentHeader = null;

    public XmlDocument(String docName) {
        documentHeader = new XmlElement(docName);
    }

    public void addElement(XmlElement elem) throws Exception {
        documentHeader.addElement(elem);
    }

    public void addAttribute(XmlElementAttrib attrib) {
        documentHeader.addAttribute(attrib);
    }

    public void printDocument(PrintStream ps) {
        ps.println("<?xml version='1.0' encoding='us-ascii'?>");

        documentHeader.printSelf(ps, 0);
    }
}
