package nl.evlavel.cheyenne.engine.components;

import nl.evlavel.cheyenne.engine.Dialog;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Holds the result of a conditional test.
 * 
 *
 */
public class If extends Component {

	// ************************* Serializable *************************

	private static final long serialVersionUID = 1L;

	// ************************* Class *************************

	public static final String SOURCECODE_VERSION = "$Revision: 1.4 $";
	
	/** Logging anchor. */
	private static Logger log4j = Log4jUtil.createLogger();
	
	// ************************* Constructor *************************
	
	/** 
	 * Zero argument constructor.
	 */
	public If() {
		
		construct();
		
	} // constructor

	public If(Dialog dialog) {
		
		super(dialog);
		
		construct();
		
	} // constructor
	
	/**
	 * Constructor core.
	 */
	private void construct() {
		
		// Both constructors route here so the base component logs through this class's logger.
		setLog4j(log4j);
		
	} // construct
	
	// ************************* Properties *************************

	/**
	 * Sets the result of the test.
	 * @param value
	 */
	public void setTrue(boolean value) {
		iTrue = value;
	} // setTrue
	
	/**
	 * Gets the result of the test.
	 * @return
	 */
	public boolean isTrue() {
		// This stays false until setTrue is called, so a condition that was never evaluated reads
		// as false.
		return iTrue;
	} // isTrue
	
	/** Result. */
	private boolean iTrue = false;
	
}// If
