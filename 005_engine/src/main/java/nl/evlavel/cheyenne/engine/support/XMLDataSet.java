/*
 * Exposes a dom4j document as a data set whose names are XPath expressions prefixed "xp:" (the
 * matching nodes) or "xv:" (their text). Every lookup goes through query, which strips the prefix
 * and caches each node list by its XPath text for the life of the object. resolve returns all
 * matches, get picks one match by row index, and contains tests for any match.
 */
package nl.evlavel.cheyenne.engine.support;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import nl.zenvaro.util.GenericsUtil;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class XMLDataSet extends DataSet
  {
    private static final long     serialVersionUID  = 1L;

    public static final String    SOURCECODE_VERSION = "$Revision: 1.5 $";

    private static Logger         log4j              = Log4jUtil.createLogger();
    
    public XMLDataSet(String pIdentifier, Document pDocument)
      {
        super(pIdentifier);
        iDocument = pDocument;
      }
    
    public Document getDocument()
      {
      	return iDocument;
      }
    
    private Document iDocument = null;

    private List<Element> query(String pExpression)
      {
     	// Drops the three-character prefix, so "xv:/a/b" and "xp:/a/b" both become "/a/b" and
     	// share one cache entry; callers check the prefix before calling.
     	String			lXPathExpression = pExpression.substring(3);
     	List<Element>	lElements = iResults.get(lXPathExpression);
     	if (lElements != null)
     		return lElements;
     	
        // Evaluated with the root element as context; the double cast only retypes dom4j's raw
        // list, so non-Element matches such as attributes stay in it.
        lElements = (List<Element>) (List<?>) iDocument.getRootElement().selectNodes(lXPathExpression);
        iResults.put(lXPathExpression, lElements);
		return(lElements);
	  }
    
    Map<String, List<Element>> iResults = GenericsUtil.newHashMap();

	@Override
	public long getCount()
	  {
	  	return iDocument.nodeCount();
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
		List<Element> lElements = query(elementName);
		// For "xv:" gives the trimmed text of the rowIndex-th match, otherwise the node itself; an
		// index past the matches throws from List.get.
		return elementName.startsWith("xv:")? lElements.get(rowIndex).getTextTrim() : lElements.get(rowIndex);
      }

	@Override
	public void writeDatasetLog(PrintWriter pLogger)
		{
			pLogger.append(iDocument.asXML());
		}

	@Override
	public Object resolve(String pName)
	{
		if ((pName.startsWith("xp:") == false) && (pName.startsWith("xv:") == false))
			return(null);
		List<Element>	lElements = query(pName);
		return ( pName.startsWith("xv:") ? createString(lElements) : lElements);
	}
	
	@SuppressWarnings("unchecked")
	public static String createString(List pList)
	{
		StringBuilder lStringBuilder = new StringBuilder();
		int	lCnt = 0;
		// Joins with commas and no spaces: elements give trimmed text, attributes raw text, others
		// toString, so matches " 1 " and "2" give "1,2".
		for (Object lObject : pList)
		{
			if (lCnt > 0)
				lStringBuilder.append(",");
			if (lObject instanceof Element)
				lStringBuilder.append(((Element)lObject).getTextTrim());
			else
			if (lObject instanceof Attribute)
				lStringBuilder.append(((Attribute)lObject).getText());
			else
				lStringBuilder.append(lObject.toString());
			lCnt++;
		}
		return lStringBuilder.toString();
	}
	
  }
