/*
 * Holds one outgoing message that a Task builds: recipients, subject, body, an optional file
 * attachment and an optional HTML stream, plus the SMTP host and port, sender, charset and
 * recipient override, which the constructor reads from configuration. SendMail picks one of three
 * commons-mail message types from the HTML flag and the attachment, sends the message, and reports
 * the outcome to the owning Task under this message's key. RemoveMe asks that same Task to drop
 * the message. setTask must be called before SendMail or RemoveMe, because both call methods on
 * iTask. Daemon calls SendMail on every message of a run first and RemoveMe afterwards.
 */
package nl.evlavel.cheyenne.daemon;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Log4jUtil;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.mail.SimpleEmail;
import org.apache.log4j.Logger;

public class Email {
	 
	 private static final long serialVersionUID = 1L;
	  static public final String SOURCECODE_VERSION = "$Revision: 1.5 $";
	  
		/* Log4j initialization */
		private static Logger log4j = Log4jUtil.createLogger();

        /**
         * Same as the full constructor, with the moment of the email set to the current time.
         */
        public Email(String pKey, String pFrom,  
                        String pTo, String pSubject,
                        String pContent) {
                this(pKey, Calendar.getInstance(), pFrom, pTo, pSubject, pContent);
        }

         
        /**
         * Every instance reads its settings from configuration again, so a changed configuration
         * affects each new message. Integer.parseInt throws NumberFormatException when
         * Daemon.smtpPort is missing or not numeric, and then no Email is created.
         */
        public Email(String pKey, Calendar pMomentOfEmail,
                String pFrom, String pTo, String pSubject,
                        String pContent) {
                this.iKey           = pKey;

                this.iMomentOfEmail = pMomentOfEmail;
                // A null or empty recipient is not added, so the To list can start empty and be
                // filled later through addTo.
                if( pTo != null && !pTo.equals("") ) {
                		this.iTo.add(pTo);
                }
                this.iSubject = pSubject;
                this.iContent = pContent;
                
                // These values replace the field defaults declared further down, so the defaults
                // only apply if a setter changes them back.
                this.iSmtpHost = ConfigurationProperties.get().get("Daemon.smtpHost");
                this.iSmtpPort = Integer.parseInt(ConfigurationProperties.get().get("Daemon.smtpPort"));
                
                if(log4j.isInfoEnabled()){
                  log4j.info("Using mailserver: host=" + this.iSmtpHost + " port=" + this.iSmtpPort);
                }

                // The sender always comes from the configuration
                this.iFrom		= ConfigurationProperties.get().get("Daemon.from");
                if(log4j.isInfoEnabled()){
                  log4j.info("Deamon.from=" + this.iFrom);
                }
                
                this.iEmailCharset = ConfigurationProperties.get().get("Email.Charset");
                if(log4j.isInfoEnabled()){
                  log4j.info("Email.Charset=" + this.iEmailCharset);
                }
                // When this setting is present, getTo, getCC and getBCC redirect all mail to this
                // single address.
                this.iToOverride = ConfigurationProperties.get().get("Email.ToOverride");
                
        }
        
  public String getKey()
  {
    return iKey;  
  }
  private String iKey = null;
  
  public void setMomentOfEmail(Calendar pMomentOfEmail)
  {
    this.iMomentOfEmail = pMomentOfEmail;  
  }
  public Calendar getMomentOfEmail()
  {
    return iMomentOfEmail;  
  }
  /**
   * The constructor always overwrites this value. Daemon sorts a task's emails by this moment
   * before sending them.
   */
  private Calendar iMomentOfEmail = Calendar.getInstance();
  
  /**
   * With an override set, this returns a fresh one-element list. Addresses added through addTo are
   * then kept but never used. Without an override it returns the internal list itself, so callers
   * can change it.
   */
  public List<String> getTo()
  {
    if(iToOverride != null){
      final List<String> lRet = new ArrayList<String>();
      lRet.add(iToOverride);
      return lRet;
    }
    return iTo;
  }
  public void addTo(String pTo)
  {
    iTo.add(pTo);
  }
  private List<String> iTo = new ArrayList<String>();
  
  /**
   * Under an override, CC and BCC come back as new empty lists, so no copies go to the original
   * recipients.
   */
  public List<String> getCC()
  {
    if(iToOverride != null){
      return new ArrayList<String>(); //Niet technisch nodig, maar voor de duidelijkheid we sturen alleen naar iToOverride
    }
    return iCC;  
  }
  public void addCC(String pCC)
  {
    iCC.add(pCC);  
  }
  private List<String> iCC = new ArrayList<String>();
  
  public List<String> getBCC()
  {
    if(iToOverride != null){
      return new ArrayList<String>(); //Niet technisch nodig, maar voor de duidelijkheid we sturen alleen naar iToOverride
    }
    return iBCC;  
  }
  public void addBCC(String pBCC)
  {
    iBCC.add(pBCC);  
  }
  private List<String> iBCC = new ArrayList<String>();
  
  public String getFrom()
  {
    return iFrom;  
  }
  private String iFrom = null;

  public String getFromName()
  {
    return iFromName;  
  }
  public void setFromName(String pFromName)
  {
    this.iFromName = pFromName;  
  }
  private String iFromName = null;

  public String getSubject()
  {
    return iSubject;  
  }
  private String iSubject = null;

  public String getContent()
  {
    return iContent;  
  }
  private String iContent = null;
  
	/**
	 * De taak waar deze mail bij hoort.
	*/
	private Task iTask;
  /**
   * Only setContent changes this flag. When it is true, SendMail takes the HTML branch even if an
   * attachment is set.
   */
  private boolean iHtmlMail = false;
  
  private File iAttachment = null;
  
  private String iMailContent = "";
  
	private boolean iSendNow = true;

  private String iSmtpHost = "192.168.100.60";
  private int iSmtpPort = 25;
  
  private String iBounceAddress; 
  
  public String getBounceAddress() {
    return iBounceAddress;
  }
  public void setBounceAddress(String pBounceAddress) {
    iBounceAddress = pBounceAddress;
  }
  public String getSmtpHost() {
    return iSmtpHost;
  }
  public void setSmtpHost(String pSmtpHost) {
    this.iSmtpHost = pSmtpHost;
  }
  public int getSmtpPort() {
    return iSmtpPort;
  }
  public File getAttachment() {
    return iAttachment;
  }
  public void setAttachment(File pAttachment) {
    this.iAttachment = pAttachment;
  }
  public void setSmtpPort(int pSmtpPort) {
    this.iSmtpPort = pSmtpPort;
  }
  
	public boolean isSendNow() {
		return iSendNow;
	}
	public void setSendNow(boolean sendNow) {
		this.iSendNow = sendNow;
	}
  
  public void setTask(Task value)
  {
    this.iTask = value;  
  }
  
  private String iEmailCharset = null;
  
  /**
   * Als dit veld is gevuld wordt de to: overschreven en worden cc en bcc niet gebruikt.
   */
  private String iToOverride = null;
  
  /**
   * This is the only way to switch to HTML sending. Passing false sends the content as plain text.
   */
  public void setContent(String pContent, boolean pIsHtml) 
  {
    this.iHtmlMail = pIsHtml;
    this.iContent = pContent;
  }
  
  private InputStream iContentStream = null;  
  public InputStream getContentStream(){
    return iContentStream;
  }  
  
  public void setContentStream(InputStream pContentStream)
  {
    this.iContentStream = pContentStream;
  }
  
  /**
   * Verstuurt de mail als HTML, als tekst met bijlage of als platte tekst en meldt het resultaat aan de taak.
   */
  public void SendMail()  {
    						
    // HTML is checked first, then the attachment. For example, iHtmlMail false with an attachment
    // set gives a MultiPartEmail, and iHtmlMail false without one gives a SimpleEmail. The HTML
    // branch attaches the file itself.
    if(iHtmlMail) {
      final HtmlEmail email = new HtmlEmail();

  			if(iEmailCharset != null){
  			  email.setCharset(iEmailCharset);
  			}
  			
        email.setHostName(iSmtpHost);
        email.setSmtpPort(iSmtpPort);
      
      
      try {      	      
        // Addresses are added one by one, so an address that commons-mail rejects is skipped and
        // the others are still added.
        for(final String to : getTo()){
          try{ 
          	email.addTo(to);
          }
          catch(EmailException ex){
          	//Sorry, no better solution found
          }
        }
  
        for(final String cc : getCC()){
          try{
          	email.addCc(cc);
          }
          catch(EmailException ex){
          	//Sorry, no better solution found
          }
        }
  
        for(final String bcc : getBCC()){
          try{
          	email.addBcc(bcc);
          }
          catch(EmailException ex){
          	//Sorry, no better solution found
          }
        }
             
        email.setFrom(getFrom(), getFromName());
        
        email.setBounceAddress(getBounceAddress());
        email.setSubject(getSubject());  	      	
        
        // The stream is read completely into a ByteArrayDataSource and wrapped in its own
        // multipart, which is added before the main content.
        if(getContentStream() != null){
          /* Extra HTML part from the content stream */
          final MimeBodyPart lHtmlPart = new MimeBodyPart();
          lHtmlPart.setDataHandler(new DataHandler(new ByteArrayDataSource(getContentStream(), "text/html;charset=" + iEmailCharset)));
          final MimeMultipart lMimeMultipart = new MimeMultipart(lHtmlPart); 
          email.addPart(lMimeMultipart);
        }
	      
        
        // Without a configured charset the content goes in as the HTML message. With a charset it
        // is added as a separate part labelled with that charset.
        if(iEmailCharset == null){
      	  email.setHtmlMsg(getContent()); 	  
        }
        else{
	      	email.addPart(getContent(), "text/html;charset=" + iEmailCharset);
	      }

		      	if ( iAttachment != null ) {
							EmailAttachment lAttach = new EmailAttachment();
							lAttach.setPath(iAttachment.getAbsolutePath());
							lAttach.setDisposition(EmailAttachment.ATTACHMENT);
							lAttach.setName(iAttachment.getName());
							lAttach.setDescription(iAttachment.getName());
							
							email.attach(lAttach);
		      	}
		      		 	      
        // send returns the message id, which is logged. markMailAsSent runs only when send did not
        // throw, so a failed message never gets marked as sent.
        String lResult = email.send();
        log4j.info(lResult);
        
        iTask.markMailAsSent(iKey);
                        	      	  	
      }
      
      catch(EmailException ex){ // Voor nu de gewone catch
    	  	// Every failure is passed to the task together with the key. MessagingException can
    	  	// come from building the MIME part, and IOException from reading the content stream.
    	  	log4j.error(ex);
  				iTask.markMailAsError(iKey, ex.getLocalizedMessage());
  	  }
      
      catch(MessagingException ex1){ 
  	  	log4j.error(ex1);
				iTask.markMailAsError(iKey, ex1.getLocalizedMessage());
	  	  }     
  	  catch(IOException ex2){ 
  	  	log4j.error(ex2);
				iTask.markMailAsError(iKey, ex2.getLocalizedMessage());
	  	  }
      
      
       	 } //  -- Einde  isHtmlMail
       	 
    	//  -- Begin tekstmail met attachment
			else if ( iAttachment != null ) {
				
	      // This path is reached only for non-HTML mail that has an attachment. The content
	      // becomes the text body and the file is added as a separate attachment part.
	      final MultiPartEmail email = new MultiPartEmail();

	      
				if(iEmailCharset != null){
					email.setCharset(iEmailCharset);
				}
				
	      email.setHostName(iSmtpHost);
	      email.setSmtpPort(iSmtpPort);
	    
	    
	    try {      	      
	      for(final String to : getTo()){
	        try{ 
	        	email.addTo(to);
	        }
	        catch(EmailException ex){
	        	//Sorry, no better solution found
	        }
	      }
	
	      for(final String cc : getCC()){
	        try{
	        	email.addCc(cc);
	        }
	        catch(EmailException ex){
	        	//Sorry, no better solution found
	        }
	      }
	
	      for(final String bcc : getBCC()){
	        try{
	        	email.addBcc(bcc);
	        }
	        catch(EmailException ex){
	        	//Sorry, no better solution found
	        }
	      }
	           
	      email.setFrom(getFrom(), getFromName());

	      email.setBounceAddress(getBounceAddress());
	      email.setSubject(getSubject());        
	      email.setMsg(getContent());
	      
	       			// The file is referenced by its absolute path, and its plain file name serves
	       			// as both the attachment name and its description.
	       			EmailAttachment lAttach = new EmailAttachment();
	       			lAttach.setPath(iAttachment.getAbsolutePath());
	       			lAttach.setDisposition(EmailAttachment.ATTACHMENT);
	       			lAttach.setName(iAttachment.getName());
	       			lAttach.setDescription(iAttachment.getName());
	       			  				 
	       			email.attach(lAttach);
	      				      		 	      
	        String lResult = email.send();
	        log4j.info(lResult);
	        
	        iTask.markMailAsSent(iKey);
	                        	      	  	
	      }
	      
	      catch(EmailException ex){ // Voor nu de gewone catch
	    	  	// This branch builds no MIME parts by hand, so EmailException is the only failure
	    	  	// it reports to the task.
	    	  	log4j.error(ex);
	  				iTask.markMailAsError(iKey, ex.getLocalizedMessage());
	  	  }     
	     
       	 } // -- Einde tekstmail met attachment
    
    else /*Normal Email without attachments.*/{
       	
      // Plain-text mail without an attachment. Recipients and error handling work the same way as
      // in the other two branches.
      final SimpleEmail email = new SimpleEmail();

    		if(iEmailCharset != null){
    			email.setCharset(iEmailCharset);
    		}

    		email.setHostName(iSmtpHost);
        email.setSmtpPort(iSmtpPort);
    
      try {      	      
        for(final String to : getTo()){
          try{
          	email.addTo(to);
          }
          catch(EmailException ex){
          	//Sorry, no better solution found
          }
        }
  
        for(final String cc : getCC()){
          try{
          	email.addCc(cc);
          }
          catch(EmailException ex){
          	//Sorry, no better solution found
          }
        }
  
        for(final String bcc : getBCC()){
          try{
          	email.addBcc(bcc);
          }
          catch(EmailException ex){
          	//Sorry, no better solution found
          }
        }
           
        email.setFrom(getFrom(), getFromName());
        
        email.setBounceAddress(getBounceAddress());
        email.setSubject(getSubject());
                
        email.setMsg(getContent());
      	      	      	
        String lResult = email.send();
        log4j.info(lResult);
        
        iTask.markMailAsSent(iKey);                    	      	  	
      }
      
      catch(EmailException ex){
      	log4j.error(ex);
  			iTask.markMailAsError(iKey, ex.getLocalizedMessage());
  	  }     
    } //  -- einde   else
  	  // Het verwijderen van de mail gebeurt in de for-loop in Daemon.java via RemoveMe()
     } 
       	 	
  /**
   * Daemon calls this for each email of a task after all of them have been sent, going from the
   * last to the first. That order matters if the task removes items from the same list by index.
   */
  public void RemoveMe()
  {
    iTask.RemoveEMail(this);
  }
}
