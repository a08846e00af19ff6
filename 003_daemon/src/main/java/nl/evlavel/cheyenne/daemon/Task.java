package nl.evlavel.cheyenne.daemon;

import java.util.Calendar;
import java.util.List;

/**
 * Implementations are created by class name through a public no-argument constructor.
 */
public interface Task {

  public void setDaemon(Daemon daemon);

  /**
   * Description for this task mainly used so an administrator knows what is going on during diagnostics.
   */
  public String getDescription();

  public boolean getReturnsEmail();

  /**
   * Returning false skips this task's mails for this run.
   */
  public boolean Execute();
   
  /**
   * @param from The beginning of the time frame that needs to be scanned for reminders
   * @param until The end of the time frame that needs to be scanned for reminders.
   * @return A list of emails with pre-filled subject and body text ready to be sent.
   */
  public List<Email> determineEmailsFor(Calendar from, Calendar until);
  
  public boolean mailIsAlreadySent(String pKey);
    
  public void markMailAsSent(String pKey);
    
  public void markMailAsError(String pKey, String error);
   
	/**
	 * Haalt een specifiek mailItem uit de pool. 
	 *  
	 * @param pEMail
	 */
	public void RemoveEMail(Email pEMail);
  
}
