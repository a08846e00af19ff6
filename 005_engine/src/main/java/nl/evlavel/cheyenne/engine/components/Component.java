package nl.evlavel.cheyenne.engine.components;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * The Component is a glue class for all components that act on the applicationflow.
 * These must at least respond to the start(), iterate() and finish() messages. 
 * 
 */
public abstract class Component {
    /** Generated serialVersionUID. */
    private static final long serialVersionUID = 1L;
    /** Source code version. */
    public static final String SOURCECODE_VERSION = "$Revision: 1.5 $";

    /** Constructor. */
    public Component() {
	construct();
    }
    
    /** Generated constructor. */
    public Component(Dialog aDialog) {
	setDialog(aDialog);
	construct();
    }
    
    private void construct() {
    }

    /**
     * Set the Id to a "unique" ID. 
     */
    public void setId(String newId) {
        iId = newId;
    }
    
    /** 
     * Retrieve the "unique" ID for this component.
     */
    public String getId() {
        return iId;
    }

    private String iId = null;

    /**
     * The no-argument constructor leaves the dialog null; it must be set before any start(),
     * iterate() or finish() that uses it.
     */
    public void setDialog(Dialog aDialog) {
        this.iDialog = aDialog;
    }    

    public Dialog getDialog() {
        return iDialog;
    }

    private Dialog iDialog = null;

    public void setLog4j(Logger aValue) {
        this.iLog4j = aValue;
    }

    public Logger getLog4j() {
        return iLog4j;
    }

    /**
     * This is a per-instance default logger; subclasses replace it with their class logger in
     * construct().
     */
    private Logger iLog4j = Log4jUtil.createLogger();

    /**
     * Called before the component runs; prepares the component to do its thing.
     * 
     * In this state it should prepare itself to respond to iterate() and finish()
     */
    public void start() {}
    
    /**
     * Performs an iteration of the component. Returns false by default.
     */
    public boolean iterate() {
	// By default a component makes no iteration; subclasses that loop return true while another
	// pass is wanted.
	return false;
    }

    /**
     * Called at the end of the component to do its work and clean up.
     */
    public void finish() {}
    
    /**
     * Convenience function to call start() and finish() immediately after
     * another.
     */
    public void startAndfinish() {
	// Nothing runs between the two calls, so iterate() is never invoked on this path.
	start();
	finish();
    }
}
