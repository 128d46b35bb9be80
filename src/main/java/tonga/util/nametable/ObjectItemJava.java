package tonga.util.nametable;

/**
* An ObjectItemJava represents an entry of the module name table:
* an alias bound to a module (a method or a field) of a Java class,
* together with its static flag and the names of its parameter types.
*/
public class ObjectItemJava implements java.io.Serializable {
    
    /**
    * An alias of a method or a field for JavaTonga model
    */
    private String virtualName = null;
    /**
    * A java canonical name of the class that has the [moduleName] method
    * or the [moduleName] instance field
    */
    private String className = null;
    /** 
    * A method name contained in [className] or an instance field's name. 
    * 
    */
    private String moduleName = null;
    /**
    * True if the entry was declared static, false otherwise.
    */
    private boolean staticFlag = false;
    /**
    * A vector of arguments for the method [moduleName]. In case of a
    * field is supposed to be null.
    */
    private java.util.Vector parameters = null;
    
    /**
    * A trivial constructor that sets up the static flag
    *
    */
    ObjectItemJava( boolean sFlag ) {
        super();
        this.staticFlag = sFlag;
    }
    public void setAlias( String name ) {
        this.virtualName = name;
    }
    public void setPath( String path ) {
        this.className = path;
    }
    public void setModuleName( String mName ) {
        this.moduleName = mName;
    }

    public void setParam( java.util.Vector param ) {
        this.parameters = param;
    }

    public String getAlias() { return this.virtualName; }
    public String getClassName() { return this.className; }
    public String getModuleName() { return this.moduleName; }
    public boolean isStatic() { return this.staticFlag; }
    /**
    * Resolves the parameter type names to classes; a name ending in "[]"
    * is resolved as an array of that class.
    */
    public Class[] getParamArr() throws java.lang.ClassNotFoundException {
        // A missing or empty list gives a zero-length array, never null.
        if( parameters==null || parameters.size()==0 ) {
            return new Class[0];
        }
        
        Class[] cl = new Class[parameters.size()];
        getClass().getClassLoader();
        for( int i=0; i<parameters.size(); i++ ) {
            String param = (String) parameters.get(i);
            String className = null;
            // "java.lang.String[]" becomes the descriptor "[Ljava.lang.String;", which
            // Class.forName needs for array types. Only one dimension is handled, and anything
            // after the first "[]" is dropped.
            int arrayIdentOffset = param.indexOf("[]");
            if (arrayIdentOffset == -1) className = param;
            else
                className = "[L" + param.substring(0, arrayIdentOffset) + ";";

            // Throws ClassNotFoundException for the first name that cannot be resolved.
            cl[i] = Class.forName(className);
        }
        return cl;
    }
    /**
    * Just string representation for debugging
    */
    public String toString() {
        String ret = "Java method: " + virtualName + " : " + staticFlag + " : " + className + " : " + moduleName;
        if( parameters != null ) {
            for( int i=0; i<parameters.size(); i++ ) {
               ret += " : " + (String)parameters.get(i);
            }
        }
        return ret;
    }
    /**
     * Field order here must match readObject exactly. Changing either one breaks existing
     * serialized tables.
     */
    private void writeObject( java.io.ObjectOutputStream out )
        throws java.io.IOException {
        
        out.writeObject(virtualName);
        out.writeObject(className);
        out.writeObject(moduleName);
        out.writeBoolean(staticFlag);
        out.writeObject(parameters);
    }
    private void readObject( java.io.ObjectInputStream in )
        throws java.io.IOException, java.lang.ClassNotFoundException {
        
        virtualName = (String)in.readObject();
        className = (String)in.readObject();
        moduleName = (String)in.readObject();
        staticFlag = in.readBoolean();
        parameters = (java.util.Vector)in.readObject();
    }
    
} // end of class
