/*
 * Reads an HTML test description file and turns the rows of one table into a table of named
 * parameters. The constructor splits the given name into a file path and an optional case name.
 * parseConfig loads the file with the Swing HTML kit and walks its element tree with fillTree.
 * That walk stores each table row's first-cell text as a key and its second-cell values as the
 * value. With a case name, tables are passed over until a leaf inside an anchor with that name
 * turns goFlag on. updateTestType then replaces the keywords value with a bit mask, and
 * getDescription reads the results.
 */
package tonga.ctl.lvl.tlc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTMLEditorKit;

import tonga.util.misc.ArrayOps;

public class JckTestDescription {

   // Field modes
   public static final byte JCK_COMPILE         = 0x01;
   /**
    * Distinct bits, so updateTestType can OR several into the one byte it stores under "keywords"
    * and callers can test each with &.
    */
   public static final byte JCK_EXECUTE         = 0x02;
   public static final byte JCK_SERIAL          = 0x04;
   public static final byte JCK_JNI             = 0x08;
   public static final byte JCK_POSITIVE        = 0x40;
   public static final byte JCK_UNKNOWN         = (byte)(0x80);

   protected String confFileName = null;
   protected String caseName = null;
   /**
    * While true, the next table reached is parsed. The constructor clears it when a case name is
    * given, and fillTree sets it again once the matching anchor is found.
    */
   protected boolean goFlag = true;
   /**
    * Stays null until a row with a non-null header is stored; parseConfig throws if it is still
    * null.
    */
   protected Hashtable testParams = null;

   /**
    *
    * Constructor which MUST specify a string describing a JCK parameter file
    * to be parsed and used as a test description
    */
   public JckTestDescription(String testName) throws Exception {
      int pos = -1;
      // Splits at the first '#', so "dir/t.html#Case1" gives file "dir/t.html" and case "Case1";
      // any later '#' stays in the case name.
      if ((pos = testName.indexOf("#")) != -1) {
         goFlag = false;
         caseName = testName.substring(pos + 1);
         confFileName = testName.substring(0,pos);
      } else {
         confFileName = testName;
      }
   }

   /**
    *
    * Method which returns the value of a particular Test Description parameter.
    * For example, if the method parameter is 'keywords' then for test imp26007
    * the method will return an array of strings which lists all test keywords.
    *
    * @param  desc parameter name
    * @return value of the parameter
    */
   public Object getDescription(String desc) throws Exception {
      // Returns null before parseConfig has filled the table. Also null for a name no row used.
      if (testParams == null)
          return null;
      return testParams.get(desc);
   }

   public void parseConfig() throws Exception {

      EditorKit kit = new HTMLEditorKit();
      Document doc = kit.createDefaultDocument();
      // Stops a META charset tag in the file from making the HTML reader throw
      // ChangedCharSetException.
      doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
      BufferedReader rd = null;
      rd = new BufferedReader(new FileReader(confFileName));
      kit.read(rd, doc, 0);
      try {
         rd.close();
      } catch( IOException ioe ) { }

      Element root = doc.getDefaultRootElement();
      fillTree(root, doc);
      // Must follow fillTree, because it rewrites the raw keywords value that fillTree stored.
      updateTestType();
      if (testParams == null)
         throw new Exception("No parameters found for test in " +
                             confFileName);

   }

   // fill the whole HTML tree
   private boolean fillTree(Element elem, Document document) throws Exception {
       // Depth-first search that stops at the first TestDescription table found while goFlag is
       // true. The true result unwinds the recursion at once.
       if (!elem.isLeaf()) {
           // Any table reached while goFlag is true clears testParams. A table of another class is
           // skipped without visiting its children, and the search goes on with its siblings.
           if (elem.getName().equals("table") && goFlag) {
               testParams = null;
               String testClassTable = getTestClass(elem.getAttributes());
               if (testClassTable != null &&
                   testClassTable.equals("TestDescription")) {
                   for (int i = 0; i < elem.getElementCount(); i++ )
                       fillInRowContext(elem.getElement(i), document);
                   return true;
               } else {
                   return false;
               }
          } else {
             for (int i = 0; i < elem.getElementCount(); i++ ) {
                  if (fillTree(elem.getElement(i),document))
                      return true;
             }
          }
       } else if (caseName != null && !goFlag) {
          String testCaseName = getTestName(elem.getAttributes());
          goFlag = (testCaseName == null ? false : testCaseName.equals(caseName));
       return false;
       }
       return false;
   }

    // fill the test description information
    private void fillInRowContext(Element elem, Document document) throws Exception {
        // A row needs at least two cells, and cells past the second are ignored.
        int num = elem.getElementCount();
        if (num < 2)
              return;
        String elemHeader = getLeafName(elem.getElement(0), document);
        addNewParam(elemHeader, getLeafNames(elem.getElement(1), document));
    }


    private String getLeafName(Element elem,
                               Document document) throws Exception {
         if (elem == null)
             return null;
         if (elem.isLeaf()) {
             // Leaf text covers its offset range in the document; a single whitespace character,
             // such as a newline leaf, counts as empty.
             int textStarts = elem.getStartOffset();
             String str = document.getText(textStarts, elem.getEndOffset() -
                                                       textStarts);
             if ((str.length() == 1) && (Character.isWhitespace(str.charAt(0)))) {
                 return null;
             } else {
                   return str;
             }
         } else {
               // Follows only the first child, so a header cell yields the text of its first leaf.
               return getLeafName(elem.getElement(0), document);
         }
    }

    // collect the leaf values of the element; a branch yields a flattened
    // array of all its non-empty leaf values
    private Object getLeafNames(Element elem, Document document) throws Exception {
       if (elem == null)
            return null;
        if (elem.isLeaf())
            return getLeafName(elem, document);
        else {
            // Flattens nested results and drops empty leaves: a cell with leaves "a", "\n", "b"
            // gives {"a", "b"}. A branch always yields an array, even with zero or one element.
            Vector vec = new Vector();
            for (int i = 0; i < elem.getElementCount(); i++ ) {
                Object obj = getLeafNames(elem.getElement(i), document);
                if (obj == null)
                    continue;
                if (obj.getClass().isArray()) {
                    for (int j = 0; j < ((Object[])obj).length; j++)
                         vec.add(((Object[])obj)[j]);
                } else
                    vec.add(obj);
            }
            return vec.toArray();
        }
    }

   // get test class of the description
   private String getTestClass(AttributeSet as) {
       // Matches attribute keys by their string form, so the HTML class attribute key is found
       // under "class".
       Enumeration asEnum = as.getAttributeNames();
       String x = null;
       while (asEnum.hasMoreElements()) {
              Object o = asEnum.nextElement();
              if (o.toString().equals("class")) {
                  x = (String)as.getAttribute(o);
                  break;
              }
       }
       return x;
   }

   // get the test case name from an anchor's name attribute
   private String getTestName(AttributeSet as) {
       // A text leaf carries its enclosing anchor as a nested attribute set under the key "a". Its
       // name or NAME value is trimmed, and a nested set value is passed over.
       Enumeration asEnum = as.getAttributeNames();
       SimpleAttributeSet sas = null;
       String x = null;
       while (asEnum.hasMoreElements()) {
              Object o = asEnum.nextElement();
              if (o.toString().equals("a")) {
                  sas = (SimpleAttributeSet)as.getAttribute(o);
                  Enumeration sasEnum = sas.getAttributeNames();
                  while (sasEnum.hasMoreElements()) {
                         Object so = sasEnum.nextElement();
                         if (so.toString().equals("name") ||
                             so.toString().equals("NAME")) {
                             Object sx = sas.getAttribute(so);
                             if (!(sx instanceof AttributeSet)) {
                                 x = sx.toString().trim();
                                 break;
                             }
                         }
                  }
              }
       }
       return x;
   }

   /**
    * A null header drops the row; a repeated header overwrites the earlier row's value.
    */
   private void addNewParam(Object key, Object arg) {
       if (key == null)
           return;
       if (testParams == null)
            testParams = new Hashtable();
       testParams.put(key,arg);
   }

   private void updateTestType() {
       if (testParams == null)
           return;
      // The stored value may be one string or a nested array; either way it is split into
      // whitespace-separated tokens.
      String [] keywordsArr = getStringArray(testParams.get("keywords"));
      if (keywordsArr == null)
          return;
      byte res = 0;
      // For example, "compiler positive" gives 0x01 | 0x40 = 0x41. "negative" adds no bit, and an
      // unknown word is printed to stderr and skipped.
      for (int i = 0; i < keywordsArr.length; i++) {
           if (keywordsArr[i].equals("compiler"))
              res = (byte)(res | JCK_COMPILE);
           else if (keywordsArr[i].equals("runtime"))
              res = (byte)(res | JCK_EXECUTE);
           else if (keywordsArr[i].equals("positive"))
              res = (byte)(res | JCK_POSITIVE);
           else if (keywordsArr[i].equals("negative"));
           else if (keywordsArr[i].equals("serial"))
              res = (byte)(res | JCK_SERIAL);
           else if (keywordsArr[i].equals("jniinvocationapi"))
              res = (byte)(res | JCK_JNI);
           else
              System.err.println("Unknown keyword: " + keywordsArr[i]);
        }
        // After this, "keywords" holds a Byte rather than strings.
        testParams.put("keywords",new Byte(res));
    }

    public static String[] getStringArray(Object obj) {
       if (obj == null)
           return null;
       String [] mainArr = null;
       // Each element is flattened recursively and the pieces are joined with ArrayOps.add. An
       // array whose elements give no result returns null.
       if (obj.getClass().isArray()) {
              for (int i = 0; i < ((Object[])obj).length; i++) {
                   String [] retArr = getStringArray (((Object[])obj)[i]);
                   if (retArr != null)
                       mainArr = ArrayOps.add(mainArr,retArr);
              }
              return mainArr;
       }
       // object exists, and not an array
       StringTokenizer st = new StringTokenizer(obj.toString());
       mainArr = new String[st.countTokens()];
       for (int i = 0; i < mainArr.length && st.hasMoreTokens(); i++)
            mainArr[i] = st.nextToken();
       return mainArr;
    }

    public String toString() {
        if (testParams == null)
            return "No params";
        String str = "";
        // Hashtable key order is not defined, so line order in the output can vary.
        Enumeration e = testParams.keys();

        while (e.hasMoreElements()) {
               String nm = (String)e.nextElement();
               Object obj = testParams.get(nm);
               String addon = "";
               // Array elements are each prefixed with a space, so an array value prints as " a b"
               // inside the quotes.
               if (obj.getClass().isArray()) {
                   Object [] arr = (Object[])testParams.get(nm);
                   for (int i = 0; i < arr.length; i++)
                       addon = addon + " " + arr[i].toString();
               } else
                   addon = obj.toString();
               str = str + nm + " = \"" + addon + "\"\n";
        }
        return str;
    }

   // for testing
   public static void main(String [] argv) {
      try {
         // argv[0] takes the same "file#case" form as the constructor. With no argument, the
         // exception is caught and printed below.
         JckTestDescription jtd =
             new JckTestDescription(argv[0]);
         jtd.parseConfig();
         System.out.println(jtd);
      } catch (Exception e) {
        e.printStackTrace();
      }
      System.out.println("Out of main!!!");
   }

}
