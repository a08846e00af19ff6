package nl.evlavel.cheyenne.compiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * List of the import defs of a Java class
 *
 */
public class Imports {
    private Map<String, List<String>> iImports = null;
    
    /**
     * Constructor
     */
    public Imports() {
        iImports = new HashMap<String, List<String>>();
    }
 
    /**
     * add import to class
     * 
     * @param pClassname class to add import to
     * @param pImport import to add
     */
    public void add(String pClassname, String pImport) {
        System.out.println("add " + pImport + " to " + pClassname);
        // Per class, imports keep insertion order without duplicates. The first add for a class
        // creates its list.
        if (iImports.containsKey(pClassname)) {
            List<String>  lImports = iImports.get(pClassname);
            if (!lImports.contains(pImport)) {
                lImports.add(pImport);
            }
        } else {
            List<String> lImport = new ArrayList<String>();
            lImport.add(pImport);
            iImports.put(pClassname, lImport );
        }
    }
    
    /**
     * get the list of imports for given class name
     * 
     * @param pClassname class to find imports for
     * @return the imports for given class
     */
    public List<String> get(String pClassname) {
        // Returns null for a class with no imports. The returned list is the internal one, so
        // changes to it show up here.
        return iImports.get(pClassname);
    }
    
}
