/*
 * Loads module name table text into two static collections shared by every caller: a vector of
 * class locations and a hashtable of ObjectItemJava entries keyed by alias. Each updateNameTable
 * overload funnels into the InputStream one, since a file name becomes a File and parseObjectFile
 * opens a File as a stream; that overload reads lines through parseObjectReader and hands each to
 * parseLine. A line starting with CLASSPATH= adds locations, and any other line becomes one entry,
 * so later loads add to, or replace by alias, what earlier loads stored. isPublishedJavaModule and
 * getPublishedJavaModule then look entries up by alias.
 */
package tonga.util.nametable;

import java.io.BufferedReader;

import tonga.util.logger.Logger;

/**
* An Object name table loader. It parses a name file
* and loads its methods and fields in the internal tables:<BR>
*  1) CLASSPATH<BR>
*  2) Java                    
*/
public class ObjectNameTable {
    /**
    * Keyword for marking CLASSPATH
    *
    */
    public static final String LOCATION_PATH = "CLASSPATH";
    /**
    * A vector containing CLASSPATH location
    *
    */
    private static java.util.Vector locations = 
        new java.util.Vector();
    /**
    * Published modules keyed by their alias
    */
    private static java.util.Hashtable objectItems = 
        new java.util.Hashtable();

    public ObjectNameTable() {
        super();
    }
    public static void updateNameTable( String fileName )
        throws java.io.FileNotFoundException, ModuleTableParseException {
        
        parseObjectFile(new java.io.File(fileName));
    }
    public static void updateNameTable( java.io.File file )
        throws java.io.FileNotFoundException, ModuleTableParseException {
        
        // A null file leaves both tables unchanged.
        if( file==null ) return;

        parseObjectFile(file);
    }
    public static void updateNameTable( java.io.InputStream is )
        throws java.io.FileNotFoundException, ModuleTableParseException {

        // A null stream, as getResourceAsStream returns for a missing resource, is ignored.
        if( is==null ) return;

        // The finally block closes the stream even when parseLine throws, and a failure to close
        // is swallowed so it cannot replace that exception.
        try {
            parseObjectReader(new java.io.BufferedReader(new java.io.InputStreamReader(is)));
        } finally {
            try {
                is.close();
            } catch( java.io.IOException ioe ) {
                // nothing more to release
            }
        }
    }
    /**
    * Adds "User" classpath
    */
    public static void addClassLocation( String initLocation ) {
        // Adds the location exactly as given, without the ':' splitting applied to a CLASSPATH=
        // line.
        if( locations==null ) return;
        
        locations.add(initLocation);
    }
    /**
    * Returns true is the current name table contains
    * a specified method name.
    * 
    * @param name A name of JT method trying to translate
    * @return true if some method names are found
    */
    public static boolean isPublishedJavaModule( String name ) {
        ObjectItemJava oi = null;
        
        if( objectItems==null ) return false;
            
        if( (oi=(ObjectItemJava)objectItems.get(name))!=null ) {
            return true;
        }
        return false;
    }
    /**
     * Returns the entry stored under name, or null when no parsed line declared that alias.
     */
    public static ObjectItemJava getPublishedJavaModule( String name ) {
        return (ObjectItemJava)objectItems.get(name);
    }
    private static void parseObjectFile( java.io.File file ) 
        throws ModuleTableParseException, java.io.FileNotFoundException {
        // A FileNotFoundException from opening the file propagates; closing the stream is left to
        // the InputStream overload.
        updateNameTable(new java.io.FileInputStream(file));
    }

    /**
     * @param br BufferedReader
     * @throws ModuleTableParseException
     */
    private static void parseObjectReader(BufferedReader br)
      throws ModuleTableParseException {
        String line = null;
        try {
            while((line = br.readLine())!=null) {
                // Blank lines and lines whose first character is '#' are skipped; leading
                // whitespace is not stripped, so " # x" is parsed as an entry and fails.
                if( line.length() == 0 ) continue;
                if( line.charAt(0)=='#' ) continue;

                // A ModuleTableParseException stops the whole load, and entries from earlier lines
                // stay in the tables.
                parseLine(line);
            } // while
        } catch( java.io.IOException ioe ) {
            // a read error just ends the parsing
        }
    }
    /**
     * Expects "<flag> <alias> <class>::<method>(<types>)". For "static foo
     * java.lang.Math::abs(int)" the first space (index 6) ends the flag, the second (index1 10)
     * ends the alias "foo", the "::" at 25 splits the class "java.lang.Math" from the method
     * "abs", and "int" between the parentheses becomes the only parameter.
     */
    private static void parseLine( String line ) throws ModuleTableParseException {
        int index = -1;
        int index1 = -1;
        
        // Only a line beginning exactly with "CLASSPATH=" is a location line.
        if( (index=line.indexOf(LOCATION_PATH+"=")) == 0 ) {
            String paths = line.substring(LOCATION_PATH.length()+1);
            index = 0;
            int pastIndex = 0;
            // Splits on ':', so "CLASSPATH=/a:/b" adds "/a" and "/b". Two adjacent colons add an
            // empty string, while a trailing colon adds nothing because pastIndex then reaches the
            // end.
            while( index<paths.length() && pastIndex < paths.length() ) {
                index = paths.indexOf(':', pastIndex);
                index = ( index==-1 ) ? paths.length() : index;
                locations.add(paths.substring(pastIndex, index));
                pastIndex = index+1;
            }
            return;
        }
        if( (index=line.indexOf(' '))==-1 ) 
            throw new ModuleTableParseException("Error while parsing line: '"+line+
                                                "`: Can't find SPACE symbol starting from: "+0);
            
        String staticFlag = line.substring(0,index);
        if( staticFlag.equals("native") ) {
            throw new ModuleTableParseException("Type \"native\" is not supported.");
        } else {    
            if( !staticFlag.equals("static") &&
                !staticFlag.equals("nonestatic") &&
                !staticFlag.equals("native") ) 
                throw new ModuleTableParseException("Error while parsing line: '"+line+
                                                "`: Second field should have `static\' or "+
                                                "`nonestatic\' value: "+staticFlag);
        }
        // Only "static" sets the flag; "nonestatic" gives a non-static entry.
        ObjectItemJava oItem = new ObjectItemJava(staticFlag.equals("static"));
        if( (index1=line.indexOf(' ',index+1)) == -1 )
            throw new ModuleTableParseException("Error while parsing line: '"+line+
                                                "`: Can't find SPACE symbol starting from: "+(index+1));
            
        oItem.setAlias(line.substring(index+1,index1));
        // The first ':' after the alias must open a "::", so the class part cannot hold a ':' of
        // its own. index++ inside the setPath call leaves index on the second colon, which is why
        // the method name starts at index+1.
        if( ((index=line.indexOf(':',index1+1))!=-1) && line.startsWith("::", index) ) {
            // Found double COLUMN, split it to 2 parts
            oItem.setPath(line.substring(index1+1,index++));
            if( staticFlag.equals("native") ) { 
                // No arguments are allowed 
                oItem.setModuleName(line.substring(index+1,line.length()));
            } else {
                // The method name runs from after "::" up to the first '('; a missing '(' or ')'
                // is a parse error.
                if( (index1=line.indexOf('(',index+1)) == -1 ) 
                    throw new ModuleTableParseException("Error while parsing line: '"+line+
                                                        "`: Can't find `(\' symbol starting from: "+(index+1));
                
                oItem.setModuleName(line.substring(index+1,index1));
                
                index1=index1+1;
                if( (index=line.indexOf(')',index1)) == -1 )
                    throw new ModuleTableParseException("Error while parsing line: '"+line+
                                                        "`: Can't find `)\' symbol starting from: "+(index1));
                
                String arg = line.substring(index1,index);
                // Empty parentheses leave parameters null, which getParamArr treats as no
                // arguments.
                if( arg.length()>0 ) {
                    java.util.Vector param = new java.util.Vector();
                    // Extract to parameters
                    index1=0; index=0;
                    // Splits on commas without trimming: "int, java.lang.String" yields "int" and
                    // " java.lang.String" with its leading space.
                    while( index<arg.length() && index1<arg.length() ) {
                        index = arg.indexOf(',', index1);
                        index = (index!=-1) ? index : arg.length();
                        param.add(arg.substring(index1, index));
                        index1 = index+1;
                    }
                    oItem.setParam(param);
                }
            }
        } else {
            throw new ModuleTableParseException("Error while parsing line: '"+line+
                                                "`: Can't find double COLUMN symbol starting from: "+(index1+1));
        }
        // Keyed by alias, so a later line with the same alias replaces the earlier entry.
        objectItems.put(oItem.getAlias(), oItem);
    }
    public static void printPublishedMethods() {
        String ret="";
        for( int i=0; i<locations.size(); i++ ) 
            ret+=" "+locations.get(i);
        Logger.debugMessage("Locations: "+ret);

        // Hashtable enumeration order is unspecified, so entries are logged in no fixed order.
        java.util.Enumeration e=objectItems.keys();
        while(e.hasMoreElements()) {
            String aKey=(String)e.nextElement();
            Logger.debugMessage(((ObjectItemJava)objectItems.get(aKey)).toString());
        }
    }
    public static void main(String[] argv) {
        try {
            if( argv.length == 0 ) {
                // Without an argument, the table stored as resource tonga/lib/lib.nt on the system
                // class path is loaded; if it is absent the stream is null and nothing is loaded.
                updateNameTable(ClassLoader.getSystemClassLoader().getResourceAsStream("tonga/lib/lib.nt"));                    
            } else updateNameTable(argv[0]);
            printPublishedMethods();
        } catch( Exception e ) {
            // Any exception, a parse error included, is reported through Logger instead of
            // propagating out of main.
            Logger.reportException(e);
        }
    }

} // end of the class
