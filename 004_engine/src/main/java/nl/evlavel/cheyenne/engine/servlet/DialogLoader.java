package nl.evlavel.cheyenne.engine.servlet;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of compiled dialogs: their classes under /WEB-INF/classes, with the web
 * application's class loader as parent.
 */
public class DialogLoader extends URLClassLoader
{
	public DialogLoader(URL[] urls, ClassLoader parent)
	{
		super(urls, parent);
	}
}
