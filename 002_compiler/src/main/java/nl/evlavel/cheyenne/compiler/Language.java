/*
 * Reads an XML translations file into per-key rows of Java source text, then writes a
 * language-name array and a translation table as Java field declarations. parseLanguage must run
 * first: it fixes the language columns from the first item and fills the key-to-row map. initDiag
 * and then registerDiagKey decide which keys the table holds and in what order. printCTranslations
 * writes them by registration position and falls back to the key itself when a key has no parsed
 * row.
 */
package nl.evlavel.cheyenne.compiler;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import nl.evlavel.cheyenne.compiler.utils.XMLEncoder;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Parse Language file
 */
public class Language 
	{
	String iLanguageDef;
	
	/**
	 * Maps an item id to its finished row literal, e.g. {"hello","","Hi"}; a repeated id replaces
	 * the earlier row.
	 */
	private final Map<String,String> iLanguageMap	= new HashMap<String,String>();
	/**
	 * Language name to column index, numbered from 1 in the order the first item lists them;
	 * column 0 is never a language.
	 */
	private final Map<String,Integer> iLanguages	= new HashMap<String,Integer>();
	
	// maps each registered diagnostic key to its output position
	private Map<String,Integer> iDiagKeys;
	/**
	 * Both the count of registered keys and the position the next new key receives.
	 */
	private int iDiagKeyCount;
	
	/**
	 * After parsing, one more than the number of languages because index 0 is reserved; with nl
	 * and en it is 3.
	 */
	private Integer iLangCount = 0;
	
	File iLanguageFile;
	
	private static Logger log4j = Log4jUtil.createLogger();
	
	public Language()
		{
		}
	
	public Language(String pLanguageDef)
		{
		iLanguageFile = new File(pLanguageDef);
		}
	
	public Language(File pLanguageFile)
		{
		}
	
	public String parseLanguage()
		{
		if( ! iLanguageFile.exists())
			{
			log4j.warn("Language: file "+iLanguageFile.getAbsolutePath()+" does not exists!!!");
			return "Language: file "+iLanguageFile.getAbsolutePath()+" does not exists!!!";
			}
		
		try
			{
			if(log4j.isInfoEnabled()) log4j.info("Language: start parsing");
			SAXReader reader = new SAXReader();
			reader.setStripWhitespaceText(true);
			// do not resolve external entities
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document lDoc = reader.read(iLanguageFile);
			
			Element lRootNode = lDoc.getRootElement();
			
			if("translations".equals(lRootNode.getName()))
				{
				// Set to 1 after the first item, so languages are detected from that item only; a
				// language that appears only in later items is warned about and dropped.
				int i=0;
				
				String lKey;
				int lLangNr=0;
				
				Iterator lItem = lRootNode.elementIterator();
				
				while(lItem.hasNext())
					{
					Element eItem = (Element)lItem.next();
					
	    			lKey = eItem.attributeValue("id");
	    			
	    			if(i==0)
						{
						// detect languages
						iLangCount++;
						
						if(log4j.isInfoEnabled()) log4j.info("Language: detect languages");

						Iterator lLang = eItem.elementIterator("translation");
						while(lLang.hasNext())
							{
							Element eTrans = (Element)lLang.next();
							
							String lLangName = eTrans.attributeValue("language");
							iLanguages.put(lLangName, iLangCount);
							if(log4j.isInfoEnabled()) log4j.info("Language: detected language "+iLangCount.toString()+" = "+lLangName);
							iLangCount++;
							}

						i = 1;
						}
	    			// end detect languages
	    			
	    			// process translations
					String[] lLangStrings = new String[iLangCount];
					// The id goes into the row unencoded, while translations pass through
					// XMLEncoder.
					String lLangString = "{\""+lKey+"\"";

					// Every language column starts as an empty string, so a language the item
					// lacks still yields an empty quoted entry.
					for(lLangNr=1; lLangNr<iLangCount; lLangNr++) lLangStrings[lLangNr] = "";
	    			
	    			Iterator lLang = eItem.elementIterator("translation");
					while(lLang.hasNext())
						{
						Element eTrans = (Element)lLang.next();
						
						String lLangName = eTrans.attributeValue("language");
						if(iLanguages.containsKey(lLangName))
							{
							lLangNr = iLanguages.get(lLangName);
							lLangStrings[lLangNr] = eTrans.getText().trim();
							log4j.debug("Language: key="+lKey+", lang: "+lLangName+", val:"+eTrans.getText().trim());
							}
						else
							{
							log4j.warn("Language: key="+lKey+", lang: "+lLangName+", no translation");
							}
						}
					
					for(lLangNr=1; lLangNr<iLangCount; lLangNr++)
						{
						lLangString += ",\""+XMLEncoder.encode(lLangStrings[lLangNr])+"\"";
						}
					
					lLangString += "}";
					// end process translations
	    			
	    			// add to list
					iLanguageMap.put(lKey, lLangString);
    				if(log4j.isDebugEnabled()) log4j.debug("Language: key="+lKey);

					}
				}
			else 
				{
				log4j.error("Language ERROR: root Element is not translations!");
				}

			}
		catch (DocumentException e)
			{
			log4j.error(e);
			}
		catch (SAXException e)
			{
			log4j.error(e);
			}
		
		if(log4j.isInfoEnabled()) log4j.info("Language: end parsing");
		
		// Null also follows a parse error or a wrong root, which are only logged; only a missing
		// file returns a message.
		return null;
		}
	
	public String printCLanguages()
		{
		// Index 0 is written as null to match the reserved column.
		String lRetVal = "\tfinal static private String[] cLanguages = {null";
		
		String[] lLangNames = new String[iLangCount];
		Iterator i = iLanguages.keySet().iterator();
		while(i.hasNext())
			{
			String lLangName = (String)i.next();
			// Inverts the name-to-index map so the names print in column order.
			lLangNames[iLanguages.get(lLangName)] = lLangName;
			}

		for(int i1=1; i1<iLangCount; i1++)
			{
			lRetVal += ",\""+lLangNames[i1]+"\"";
			}
		
		lRetVal += "};";
		return lRetVal;
		}
	
	public String printCTranslations()
		{
		String lRetVal = "\tfinal static private String[][] cTranslations = {\n";
		boolean lFirst = true;
		String[] lOutString = new String[iDiagKeyCount];
		Integer lOutPos;
		
		Iterator i = iDiagKeys.keySet().iterator();
		while(i.hasNext())
			{
			String lKey = (String)i.next();
			lOutPos = iDiagKeys.get(lKey);
			
			// Only the key at position 0 gets no leading comma.
			lFirst = lOutPos == 0;
			
			lOutString[lOutPos] = "\t"+(lFirst ? "" : ",")+"\t";
			
			// A key with no parsed row repeats the key as its text for every language, e.g. with
			// two languages {"x","x","x"}.
			if( ! iLanguageMap.containsKey(lKey))
				{
				lOutString[lOutPos] += "{\""+lKey+"\"";
				for(int x=1; x<iLangCount; x++)
					{
					lOutString[lOutPos] += ",\""+lKey+"\"";
					}
				lOutString[lOutPos] += "}";
				}
			else
				{
				lOutString[lOutPos] += iLanguageMap.get(lKey);
				}
			
			lOutString[lOutPos] += "\n";
			if(lFirst) lFirst = false;
			}
		
		for(int i1=0; i1<lOutString.length; i1++)
			{
			lRetVal += lOutString[i1];
			}
		
		lRetVal += "\t};\n";
		
		return lRetVal;
		}

	public void initDiag()
		{
		// Must run before registerDiagKey or printCTranslations, which both use this map; calling
		// it again discards earlier registrations.
		iDiagKeys = new HashMap<String,Integer>();
		iDiagKeyCount = 0;
		}

	public Integer registerDiagKey(String pKey)
		{
		Integer lRetVal = iDiagKeyCount;
		
		// A duplicate key keeps its first position and does not raise the count: registering a, b,
		// a returns 0, 1, 0.
		if(iDiagKeys.containsKey(pKey))
			{
			lRetVal = iDiagKeys.get(pKey);
			}
		else
			{
			iDiagKeys.put(pKey, lRetVal);
			iDiagKeyCount++;
			}
		
		return lRetVal;
		}
	}
