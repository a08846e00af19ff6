/*
 * Uploads form parts as a multipart POST to the Docstore.Base property with a caller-supplied path
 * appended, and reports whether the server answered with a 2xx status.
 */
package nl.evlavel.cheyenne.daemon.utils;

import java.io.File;
import java.io.IOException;

import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Log4jUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.log4j.Logger;

public class DocStore {
  private static final long serialVersionUID = 1L;

  public final static String SOURCECODE_VERSION = "$Revision: 1.1 $";


  private static Logger            log4j            = Log4jUtil.createLogger();
	/**
	 * Created on the first Store call that finds it null and shared by all instances afterwards.
	 */
	private static HttpClient	    client;
	private String		        iSessionID;


	public DocStore(String sessionId) {
		this.iSessionID = sessionId;
	}

	public boolean Store(File doc, String filename, Part[] postvars, String path) throws IOException {

	  String lDocstoreBase = ConfigurationProperties.get().get("Docstore.Base") + path;
		
	  if (client == null) {
		  client = new HttpClient();
		}

	  PostMethod post = new PostMethod(lDocstoreBase);
	  post.setRequestEntity(
			    new MultipartRequestEntity(postvars, post.getParams()));
	  
	  try {
		  int lStatus = client.executeMethod(post);

		  // True when the store answers with a 2xx status. A failed connection shows up as an
		  // IOException.
		  return lStatus >= 200 && lStatus < 300;
	  } finally {
		  post.releaseConnection();
	  }
	}

}
