/*
 * Keeps a registry of DialogWrapper instances keyed by cddid, along with the class loader that
 * becomes the parent of every dialog's loader. That parent is captured once, when the constructing
 * thread creates this object.
 */
package nl.evlavel.cheyenne.engine.servlet;

import java.security.SecureClassLoader;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

/**
 * Keeps the dialog wrappers per cddid and the parent class loader for dialogs.
 */
public class DialogRuntimeContext
{
	private ServletContext context;
	private SecureClassLoader parentClassLoader;

	public DialogRuntimeContext(ServletContext pContext)
	{
		context = pContext;
		parentClassLoader = (SecureClassLoader) Thread.currentThread().getContextClassLoader();

		// Falls back to the loader of this class when the constructing thread has no context class
		// loader.
		if ( parentClassLoader == null )
		{
			parentClassLoader = (SecureClassLoader) getClass().getClassLoader();
		}
	}

	Map<String,DialogWrapper> iCddids = new ConcurrentHashMap<String,DialogWrapper>();

	public void addWrapper(String cddid, DialogWrapper dw)
	{
		iCddids.put(cddid, dw);
	}

	public DialogWrapper getWrapper(String cddid)
	{
		return iCddids.get(cddid);
	}

	public void removeWrapper(String cddid)
	{
		iCddids.remove(cddid);
	}

	public void destroy()
	{
		// Only each wrapper's dialog is dropped, and the entries stay in the map.
		for (Iterator<DialogWrapper> diags=iCddids.values().iterator();diags.hasNext();)
			diags.next().destroy();
	}

	public SecureClassLoader getParentClassLoader()
	{
		return parentClassLoader;
	}
}
