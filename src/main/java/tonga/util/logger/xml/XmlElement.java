/*
 * Models one XML element as a name, optional attributes, and either one text value or a list of
 * child elements, printing the tree recursively as indented markup with text passed through
 * escape.
 */
package tonga.util.logger.xml;

import java.io.PrintStream;
import java.util.LinkedList;
import java.util.ListIterator;

class XmlElement implements XmlPrintItem {

    // name of the element
    private String elementName = null;

    // list of the element attributes
    private LinkedList attribLink = null;

    // data holded by the element: can be object or list of objects
    private Object      elemData = null;

    public XmlElement(String name) {
        elementName = name;
    }

    public XmlElement(String name, Object dt) {
        this(name);

        elemData = dt;
    }

    /**
     * Children can be added only while the data is null or already a list; an element built with a
     * text value, such as new XmlElement("name", "x"), throws here.
     */
    public void addElement(XmlElement elem) throws Exception {
        if (elemData == null) {
            elemData = new LinkedList();
        } else if (! (linkedListClass == null ? (linkedListClass = classForName("java.util.LinkedList"))
                : linkedListClass).isInstance(elemData)) {
            throw new Exception("Can not add element: " + elem + " to the xml object: " + this);
        }

        ((LinkedList)elemData).add(elem);
    }

    public void addAttribute(XmlElementAttrib attrib) {
        if (attribLink == null)
            attribLink = new LinkedList();

        attribLink.add(attrib);
    }

    /**
     * A child list prints an opening tag, the children one level deeper, then the closing tag at
     * this indent; a text value prints on one line; null prints a self-closing tag.
     */
    public void printSelf(PrintStream ps, int offset) {
        printOffset(ps, offset);
        ps.print("<" + elementName);
        if (attribLink != null) {
            ListIterator li = attribLink.listIterator();
            while(li.hasNext()) {
                ps.print(" ");
                ((XmlPrintItem)li.next()).printSelf(ps, offset + 1);
            }
        }
        
        if (elemData != null) {
            if ((linkedListClass == null ? (linkedListClass = classForName("java.util.LinkedList"))
                    : linkedListClass).isInstance(elemData)) {
                ps.println(">");

                ListIterator li = ((LinkedList)elemData).listIterator();
                while(li.hasNext()) {
                    ((XmlPrintItem)li.next()).printSelf(ps, offset + 1);
                }

                // The closing tag is indented to line up with the opening tag, because each child
                // ended its output with a newline.
                printOffset(ps, offset);
            } else
                ps.print(">" + escape(elemData));

            ps.println("</" + elementName + ">");
        } else
            ps.println("/>");
    }

    /**
     * Indents four spaces per level, so offset 2 gives eight spaces.
     */
    private void printOffset(PrintStream ps, int offset) {
        for(int j = 0; j < offset; j++)
            ps.print("    ");
    }

    // Text as XML character data: markup characters and non-ASCII (the prolog says us-ascii) become references
    static String escape(Object obj) {
        String s = String.valueOf(obj);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            int c = s.codePointAt(i);
            // A code point above 0xFFFF spans two chars, so the low surrogate is skipped; for
            // example, U+1F600 emits &#128512; only once.
            if (c > 0xFFFF) i++;
            if (c == '<') sb.append("&lt;");
            else if (c == '&') sb.append("&amp;");
            else if (c == '"') sb.append("&quot;");
            else if (c > 126) sb.append("&#" + c + ";");
            else sb.append((char)c);
        }
        return sb.toString();
    }

    // Resolves a class by name, turning a missing class into an error
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // The missing class is rethrown as an unchecked error, so callers need no try block.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // LinkedList class, resolved lazily on first use
    static Class  linkedListClass;
}
