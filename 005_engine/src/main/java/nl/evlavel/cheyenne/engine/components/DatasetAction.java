package nl.evlavel.cheyenne.engine.components;

import nl.evlavel.cheyenne.engine.CheyenneEngineException;
import nl.evlavel.cheyenne.engine.Dialog;
import nl.evlavel.cheyenne.engine.support.DataSet;
import nl.evlavel.cheyenne.engine.support.SQLDataSet;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.ObjectUtil;

import org.apache.log4j.Logger;

/**
 * DatasetAction performs an operation on one or more datasets.
 * A source set is combined with the target set into a new target set.
 * 
 */
public class DatasetAction extends Component {
    /** Generated serialVersionUID. */
    private static final long serialVersionUID = 1L;
    /** Source code version. */
    public static final String SOURCECODE_VERSION = "$Revision: 1.3 $";
    
    /** Define the logger to use. */
    private static Logger log4j = Log4jUtil.createLogger();
    
    /** Constructor. */
    public DatasetAction() {
	construct();
    }
    
    /** Generated constructor. */
    public DatasetAction(Dialog aDialog) {
	super(aDialog);
	construct();
    }
    
    private void construct() {
	setLog4j(log4j);
    }

    public void setAction(String aValue) {
        this.iAction = aValue;
    }

    public String getAction() {
        return iAction;
    }

    private String iAction = ACTION_MERGE;
    
    public static final String ACTION_MERGE = "merge";
    public static final String ACTION_ADD   = "add";
    public static final String ACTION_MATCH = "match";
    public static final String ACTION_CALC  = "calc";

    private String iSource = null;
    
    public void setSource(String aValue) {
        iSource = aValue;
    }
    
    public String getSource() {
        return iSource;
    }

    private String iTarget = null;
    
    public void setTarget(String aValue) {
        iTarget = aValue;
    }
    
    public String getTarget() {
        return iTarget;
    }

    @Override
    public void finish() {
        // A target is always required; the source may be left out only for the calc action.
        if (getTarget() == null) {
            throw new CheyenneEngineException("target is not set");
        }
        
        if ((getSource() == null) && !ObjectUtil.equals(ACTION_CALC, getAction())) {
            throw new CheyenneEngineException("source is not set");
        }
        
        if (ObjectUtil.equals(ACTION_MERGE, getAction())) {
            mergeDataSet();
        }
    }

    /**
     * Merge 2 datasets. The source and target datasets are merged
     * into a new dataset, which replaces both of them and takes over
     * the id and scope of the target.
     */
    private void mergeDataSet() {
	DataSet lSource   = null;
	DataSet lTarget   = null;
        SQLDataSet lNewTarget = null;
        
	// Both ids must resolve to SQLDataSet instances; for any other DataSet type the casts below
	// throw ClassCastException.
	lTarget = getDialog().findDataSetById(iTarget);
        lSource = getDialog().findDataSetById(iSource);

        lNewTarget = new SQLDataSet();
        lNewTarget.merge((SQLDataSet) lSource, (SQLDataSet) lTarget);
        // The merged set takes over the target's id and scope, so later lookups by the target id
        // return the merged data.
        lNewTarget.setId(lTarget.getId());
        lNewTarget.setScope(lTarget.getScope());
	// Both originals are unregistered before the merged set is registered under the target's id.
	getDialog().unregisterDataSet(lSource);
	getDialog().unregisterDataSet(lTarget);
        getDialog().registerDataSet(lNewTarget);
    }
}
