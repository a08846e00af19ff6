package nl.evlavel.cheyenne.engine.support;

/**
 * <p>
 * Generic class for name'ed assignments
 * </p>
 */
public class Assign {
	private static final long serialVersionUID = 1L;

	public static final String SOURCECODE_VERSION = "$Revision: 1.4 $"; //$NON-NLS-1$

	
	public Assign(){
		
	}
	
	/**
	 * Pairs a name with any value. Both go through the setters unchecked, so either may be null.
	 */
	public Assign(String id,Object value){
		setId(id);
		setValue(value);
	}
	
	/**
	 * Represents the ID.
	 */
	public void setId(String value) {
		iId = value;
	}
	/**
	 * Represents the ID.
	 */
	public String getId() {
		return iId;
	}
	private String iId = null;

	/**
	 * Represents the value.
	 */
	public void setValue(Object value) {
		iValue = value;
	}
	/**
	 * Represents the value.
	 */
	public Object getValue() {
		return iValue;
	}
	private Object iValue = null;
}
