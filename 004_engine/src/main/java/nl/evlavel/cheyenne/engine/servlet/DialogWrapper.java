/*
 * Holds one dialog instance for one cddid and creates it lazily through a DialogLoaderContext.
 * getDialog is synchronized, so concurrent callers share a single load, and once reload is cleared
 * later calls skip loading and return the stored instance.
 */
package nl.evlavel.cheyenne.engine.servlet;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import nl.evlavel.cheyenne.engine.Dialog;

/**
 * Loads and holds the dialog instance for one cddid.
 */
public class DialogWrapper
{
	private String iCddid=null;
	private DialogLoaderContext ctxt=null;
	private boolean reload=true;

	private Class iDiagClass=null;
	private Dialog iDiag=null;

	DialogWrapper(java.lang.String cddid,javax.servlet.ServletContext context,DialogRuntimeContext rctxt) {
		iCddid=cddid;
		ctxt=new DialogLoaderContext(cddid,context,this,rctxt);
	}

	public synchronized Dialog getDialog() throws ClassNotFoundException,javax.servlet.ServletException {
		if(reload)
			{
				// Clears any earlier instance before the class is loaded again and a new instance
				// is made.
				destroy();
				//reinstantiate and reload
				Dialog diag=null;
				iDiagClass=ctxt.load();

				try {
					// This needs an accessible no-argument constructor, and its failures are
					// wrapped as ServletException with reload still set.
					diag=(Dialog)iDiagClass.newInstance();
					} catch (InstantiationException e) {throw new javax.servlet.ServletException(e);
				} catch (IllegalAccessException e) {throw new javax.servlet.ServletException(e);}
				iDiag=diag;
				reload=false;
			}
		return iDiag;
	}

	public void destroy() {
		if(iDiag!=null)
			{
			iDiag=null;
			iDiagClass=null;
			}
	}
}
