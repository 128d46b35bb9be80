package tonga.util.logger.share;

import com.sun.jsd.jpr.ccr.reslog.ResultData;

import java.util.Hashtable;

/**
 * This class holds information about one application run.
 * Information is holded in hashtable and include such
 * items as applicatino's name, command line, executed host name
 * and other valueable information.
 *
 */
public class RunDescription implements ResultData {

    // Environment hashtable
    private Hashtable env   = null;

    /**
     * Add item into this object
     *
     * @param name - item name
     * @param value - item value
     */
    
    public void addItem(String name, String value) {
        // Hashtable rejects null keys and values, so such items are ignored rather than thrown.
        if (name == null || value == null)
            return;

        if (env == null)
            env = new Hashtable();

        env.put(name, value);
    }

    /**
     * Get item from env hashtable, associated with this object 
     *
     * @return - item value
     */

    public String getItem(String item) {
        if (env == null || item == null)
            return null;
        
        return (String)env.get(item);
    }

    /**
     * Get env hashtable, associated with this object 
     *
     * @return - environment hashtable
     */

    public Hashtable getEnv() {
        return env;
    }

    /**
     * Function removes and returns value of the property by the key
     * @param key of the property
     * @return value of the property
     */
    public Object getProperty(String key) {
        if (key == null)
            return null;

        if (env == null)
            return null;

        // This removes the entry: a second call with the same key returns null, and the key drops
        // out of getPropertyKeys. getItem reads without removing.
        return env.remove(key);
    }

    /**
     * returns keys of object's properties
     * @return array of keys of object's properties
     */
    public Object[] getPropertyKeys() {
        // Returns null rather than an empty array when no item was ever added.
        if (env == null)
            return null;

        return env.keySet().toArray();
    }

    /**
     * returns list of object's properties
     * @return array of object's properties
     */
    public Object[] getPropertes() {
        return null;
    }
}
