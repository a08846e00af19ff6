/*
 * Serves a list of dom4j elements as a data set in which each element is one row. Names use the
 * same "xp:"/"xv:" prefixes as XMLDataSet. resolve and contains run the XPath on every row and
 * concatenate the matches in row order, cached by path text, while get runs it only on the chosen
 * row without caching. "xv:" values become one comma-separated string through
 * XMLDataSet.createString.
 */
package nl.evlavel.cheyenne.engine.support;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.zenvaro.util.Dom4jUtil;
import nl.zenvaro.util.GenericsUtil;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XMLQueryResultDataSet extends DataSet
  {
    private static final long     serialVersionUID  = 1L;

    public static final String    SOURCECODE_VERSION = "$Revision: 1.1 $";

    private static Logger         log4j              = Log4jUtil.createLogger();
    
    public XMLQueryResultDataSet(String pIdentifier, List<Element> pElements)
      {
        super(pIdentifier);
        iElements = pElements;
      }
    
    public List<Element> getElements()
      {
      	return iElements;
      }
    
    private List<Element> 		iElements = null;

    private List<Element> query(String pExpression)
      {
     	String			lXPathExpression = pExpression.substring(3);
     	List<Element>	lElements = iResults.get(lXPathExpression);
     	if (lElements != null)
     		return lElements;
     	
     	lElements = new ArrayList<Element>();
     	// Each row is the context node, so path "b" over rows <a><b/></a> and <a><b/><b/></a>
     	// yields three matches, the first row's first.
     	for (Element lElement : iElements)
     	{
     		@SuppressWarnings("unchecked")
			List<Element> lResult = (List<Element>) (List<?>) lElement.selectNodes(lXPathExpression);
     		lElements.addAll(lResult);
     	}
        iResults.put(lXPathExpression, lElements);
		return(lElements);
	  }
    
    Map<String, List<Element>> iResults = GenericsUtil.newHashMap();

	@Override
	public long getCount()
	  {
	  	// Counts rows, not the nodes inside them.
	  	return iElements.size();
	  }
	
	@Override
	@SuppressWarnings("unchecked")
	public boolean contains(String elementName)
      {
		if ((elementName.startsWith("xp:") == false) && (elementName.startsWith("xv:") == false))
			return false;
		List<Element> lElements = query(elementName);
		return lElements.size() > 0;
      }

	@Override
	@SuppressWarnings("unchecked")
	public Object get(int rowIndex, String elementName)
	{
		if ((elementName.startsWith("xp:") == false) && (elementName.startsWith("xv:") == false))
			return false;
		String			lXPathExpression = elementName.substring(3);
     	// Unlike XMLDataSet.get, the row index picks the context element rather than a match, and
     	// "xv:" joins all of that row's matches instead of returning one.
     	List<Element>	lElements = (List<Element>) (List<?>) iElements.get(rowIndex).selectNodes(lXPathExpression); 
		return elementName.startsWith("xv:")? XMLDataSet.createString(lElements) : lElements;
	}

	@Override
	public void writeDatasetLog(PrintWriter pLogger)
		{
		 	Document lDocument = DocumentHelper.createDocument();
		 	// Gives the copies one new root so all rows print as a single document.
		 	lDocument.addElement("[QUERYRESULT]");
		 	for (Element lElement : iElements)
		 	{
		 		// the query results still belong to their own document, so add copies
		    	lDocument.getRootElement().add(lElement.createCopy());
	     	}
			pLogger.append(Dom4jUtil.toString(lDocument));
		}

	@Override
	public Object resolve(String pName)
	{
		if ((pName.startsWith("xp:") == false) && (pName.startsWith("xv:") == false))
			return(null);
		List<Element>	lElements = query(pName);
		return ( pName.startsWith("xv:") ? XMLDataSet.createString(lElements) : lElements);
	}
	
  }
