/*
 * Drives repeated passes of a dialog section over the rows of a DataSet found by id, or in legacy
 * mode over a single assigned value. start resets the iteration state, resolves the "over" id
 * through the dialog and then calls enteringLoop. The caller invokes isTrue before each pass until
 * it returns false, and finish calls leavingLoop. Because all iteration state is reset at every
 * start, one instance can be run again.
 */
package nl.evlavel.cheyenne.engine.components;

import nl.evlavel.cheyenne.engine.CheyenneEngineException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.support.DataSet;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class Loop extends Component {

	private static final long serialVersionUID = 1L;
	public static final String SOURCECODE_VERSION = "$Revision: 1.14 $";
	private static Logger log4j = Log4jUtil.createLogger();

    public Loop()
    {
    	construct();
    }
   
    public Loop( Dialog pDialog )
    {
    	super( pDialog );
    	construct();
    }
    
    private void construct()
    {
    	setLog4j( log4j );
    }
    
    /* 
     * This is related to looping over data (assigns) within a Dialog.
     */
    
    // --------------------
    // Over
    // --------------------

    public void setOver(String pOver) {
        iOver = pOver;
    }

    public String getOver() {
        return iOver;
    }

    private String iOver = null;
    
    
    // --------------------
    // DataSet
    // --------------------

    public void setDataSet(DataSet pDataSet) {
        iDataSet = pDataSet;
    }

    public DataSet getDataSet() {
        return iDataSet;
    }

    private DataSet iDataSet = null;

    
    // --------------------
    // Idx
    // --------------------

    public void setIdx(int pIdx) {
        iIdx = pIdx;
    }

    public int getIdx() {
        return iIdx;
    }

    private int iIdx;

    
    // --------------------
    // BoundToAssign
    // --------------------

    public void setBoundToAssign(boolean pBoundToAssign) {
        iBoundToAssign = pBoundToAssign;
    }

    public boolean getBoundToAssign() {
        return iBoundToAssign;
    }
 
    private boolean iBoundToAssign = false;
  
    
    // --------------------
    // CurrentElement
    // --------------------

    public void setCurrentElement(Element pCurrentElement) {
        iCurrentElement = pCurrentElement;
    }

    public Element getCurrentElement() {
        return iCurrentElement;
    }
 
    private Element iCurrentElement = null;

    public static final String MODE_DATASET = "dataset";
    public static final String MODE_DOM = "domdataset";
    
    
    // --------------------
    // LoopMode
    // --------------------

    private void setLoopMode(String pLoopMode) {
        iLoopMode = pLoopMode;
    }

    public String getLoopMode() {
        return iLoopMode;
    }
 
    private String iLoopMode = MODE_DATASET;

    private boolean iFirstIteration;

    
    // --------------------
    // API
    // --------------------

    public boolean isBound()
    {
        return iDataSet != null;
    }

    @Override
	public void start()
	{
        super.start();
		// Each run begins unbound at index -1, so the first isTrue moves the index to 0 before any
		// check.
		iFirstIteration = true;
		iIdx = -1;
		iDataSet = null;
		iBoundToAssign = false;

        // Only legacy mode may omit over; the loop then starts unbound and depends on setDataSet
        // or setBoundToAssign being called during the first pass.
        if ( !getDialog().getLegacyMode() && getOver() == null ) {
            throw new CheyenneEngineException( "In normal mode the over parameter in loop is mandatory." );
        }

        if ( getOver() != null ) {

            DataSet lDataSet = getDialog().findDataSetById( getOver() );
            if ( log4j.isDebugEnabled() ) {
                log4j.debug("Over is set (" + getOver() + "), determined DataSet=" + lDataSet);
            }

            if ( lDataSet == null ) {
                throw new CheyenneEngineException("Could not find DataSet to loop over " + getOver() );
            }

            setDataSet( lDataSet );
        }

        getDialog().enteringLoop( this );
    }

    public boolean isTrue()
	{
		// The index advances before every check. For a data set of two rows, successive calls see
		// 0 and 1 and return true, then see 2 and return false.
		iIdx++;
		if ( log4j.isDebugEnabled() ) {
			log4j.debug("Loop index=" + iIdx);
		}

        // The boolean firstIteration is there because the loop may have no DataSet bound (typical case for
        // looping over an assigned value within a Dialog)

		boolean lFirstIteration = iFirstIteration;
		iFirstIteration = false;

		// An unbound loop gets one free pass on the first call; if nothing was bound by the second
		// call, the next check throws.
		if ( iDataSet == null && ! iBoundToAssign && lFirstIteration ) {
			if ( log4j.isDebugEnabled() ) {
				log4j.debug("Loop has no DataSet, but this is the first iteration: we allow one iteration in the hope a DataSet will be bound");
			}
			return true;
		}

		if ( ! iBoundToAssign && iDataSet == null ) {
			throw new CheyenneEngineException("No DataSet or Assign bound");
		}
        
		// An empty data set with a count of 0 returns false on the first call, so the body never
		// runs.
		if ( ! iBoundToAssign && iIdx >= iDataSet.getCount() ) {
			if ( log4j.isDebugEnabled() ) {
				log4j.debug("Loop index (" + iIdx + ") has outrun the DataSet (" + iDataSet.getCount() +")");
			}
			return false;
		}

		// When bound to an assign, only index 0 passes, giving exactly one pass whether or not a
		// data set is also set.
		if ( iBoundToAssign && iIdx != 0 ) {
			if ( log4j.isDebugEnabled() ) {
				log4j.debug("Bound to assign, idx is not 0 (" + iIdx + ")");
			}
			return false;
		}

        return true;
	}

    @Override
    public void finish()
    {
        super.finish();
        getDialog().leavingLoop( this );
    }
}
