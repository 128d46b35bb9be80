package tonga.util.logger.xml;

import java.io.PrintStream;

class XmlElementAttrib implements XmlPrintItem {

    // Attribute name
    private String attribName = null;

    // Attribute value
    private Object attribObject = null;

    public XmlElementAttrib(String name, Object obj) {
        attribName = name;
        attribObject = obj;
    }

    public void printSelf(PrintStream ps, int offset) {
        // A null object appears as the text null, e.g. name="null".
        ps.print(attribName + "=\"" + XmlElement.escape(attribObject) + "\"");
    }
}
