/*
 * Loads the dialog class named by a cddid through a DialogLoader that is built once over the web
 * application's /WEB-INF/classes directory. load() first makes sure that loader exists and then
 * asks it for the class. The loader's parent comes from getClassLoader, which falls back to the
 * runtime context's shared parent loader.
 */
package nl.evlavel.cheyenne.engine.servlet;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureClassLoader;

import javax.servlet.ServletContext;

import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Loads dialog classes through a class loader on /WEB-INF/classes.
 */
public class DialogLoaderContext
{
	/** LOG4J logger instance */
	private static Logger log4j = Log4jUtil.createLogger();

	private String cddid = null;
	private DialogWrapper dw = null;
	private ServletContext context = null;
	private DialogRuntimeContext rctxt = null;
	protected Class servletClass = null;

	protected SecureClassLoader dialogLoader = null; // this is our custom class loader

	private java.lang.ClassLoader loader;

	DialogLoaderContext(String cddid, javax.servlet.ServletContext context, DialogWrapper dw, DialogRuntimeContext rctxt)
	{
		this.cddid = cddid;
		this.dw = dw;
		this.context = context;
		this.rctxt = rctxt;
	}

	public Class load() throws ClassNotFoundException
	{
		this.getDialogLoader();
		// The cddid is passed as the binary class name, so a cddid of "a.b.MyDialog" loads class
		// a.b.MyDialog.
		servletClass = dialogLoader.loadClass(cddid);
		return servletClass;
	}

	private java.lang.ClassLoader getDialogLoader()
	{
		// The loader is built only on the first call, so later load calls on this instance reuse
		// it along with the classes it has already loaded.
		if ( dialogLoader == null )
		{
			URL lURL = null;
			try
			{
				File lClassesDir = new File(context.getRealPath("/WEB-INF/classes"));

				if ( log4j.isDebugEnabled() ) log4j.debug("Checking for classloader "+lClassesDir.getAbsolutePath());
   	
				if (lClassesDir.exists())
				{
				  lURL = lClassesDir.toURI().toURL();
				  if ( log4j.isDebugEnabled() ) log4j.debug("Adding to classloader " + lURL);
				}
			}
			catch (java.net.MalformedURLException e)
			{
				if ( log4j.isDebugEnabled() ) log4j.debug(lURL+"\n"+ExceptionUtil.describe(e));
			}

			dialogLoader = new DialogLoader(new java.net.URL[] {lURL}, getClassLoader());
		}
		return dialogLoader;
	}

	public java.lang.ClassLoader getClassLoader()
	{
		if ( loader != null )return this.loader;
		// This branch is taken whenever the loader field is null.
		return rctxt.getParentClassLoader();
	}
}
