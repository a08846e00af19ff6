package nl.evlavel.cheyenne.daemon;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import nl.zenvaro.util.CalendarUtil;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.StringUtil;
import nl.zenvaro.util.configuration.Configuration;

import org.apache.fop.apps.FopFactory;
import org.apache.log4j.Logger;

/**
 * Runs the configured tasks once at start-up. Then it either waits for that run and exits, or
 * repeats the tasks on a timer every delay period. Each run covers a time window and sends the
 * mails the tasks return.
 */
public  class Daemon extends TimerTask
{
  private static final long serialVersionUID = 1L;
  static public final String SOURCECODE_VERSION = "$Revision: 1.4 $";

	/* Log4j initialization */
  private static Logger log4j = Log4jUtil.createLogger();

  private final ExecutorService iExecutorService = Executors.newCachedThreadPool();

  public static void main(String[] args)
  {
    Daemon lDaemon = new Daemon();
    lDaemon.go();
  }

  @SuppressWarnings("unchecked")
  private void go()
  {  	  	
    final Properties lTasks = ConfigurationProperties.get().getCollection("Daemon.task");
    
    // Properties iterates in hash order, so the order in iTasks need not follow the configuration
    // file. A class that fails to load, instantiate or cast to Task is logged and left out, and
    // the other tasks still load.
    for(final Object lClassName : lTasks.values()){
    	    	
    	try{
        if(log4j.isInfoEnabled()){
          log4j.info("Creating task: " + lClassName);
        }
        
        final Class lClass = Class.forName(("" + lClassName).trim());
        
        final Task lTask = (Task)lClass.newInstance();
        // The daemon is handed to each task before any other call is made on it.
        lTask.setDaemon(this);
        
        iTasks.add(lTask);
      }
      catch(Throwable ex){
        log4j.error(ExceptionUtil.describe(ex));
        continue;
      }
    }
    
    if(iTasks.size() == 0){
      log4j.warn("There are no reminder moments (please check for any errors), there is no use continuing.");
      return;
    }
  	  	 
    // Determine the first time the timer runs. first time is HH:MM:00, so we set the seconds to zero!
    iStartTime = Calendar.getInstance();
    iStartTime.set(Calendar.SECOND, 0);
    
		final String lDelay = Configuration.get().get("Daemon.delay");
    if(log4j.isDebugEnabled()){
      log4j.debug("Delay: " + lDelay + " seconden");
    }
		if(lDelay != null){
	    // Converts seconds to milliseconds in int arithmetic, e.g. "300" gives 300000. Values
	    // above 2147483 overflow. A non-numeric value throws here and stops start-up.
	    iDelayInMilliseconds = Integer.parseInt(lDelay) * 1000;
	  }
		else{
		  /* Default 10 min, 1 min zijn voor debug mode zie verderop.*/
	    iDelayInMilliseconds = 600000;
	    
	    /* If log4j debug mode is enabled ...*/
	    if(log4j.isDebugEnabled()) { 
	      iDelayInMilliseconds = 60000;
	    }
		} 

		/* First schedule somewhere now + delay minutes.*/
    int lMinute = iStartTime.get(Calendar.MINUTE) + ((int)iDelayInMilliseconds / 60000);

    if(log4j.isDebugEnabled()){
      // In debug mode the first run is always one minute ahead, whatever the delay.
      lMinute = iStartTime.get(Calendar.MINUTE) + 1; 
    }
    int lHour = iStartTime.get(Calendar.HOUR_OF_DAY);
    // Only one wrap is handled: minute 65 at hour 10 becomes 11:05. An hour of 24 is rolled into
    // the next day by the lenient Calendar.
    if(lMinute >= 60){
      lMinute -= 60;
      lHour++;
    }
    iStartTime.set(Calendar.MINUTE, lMinute);
    iStartTime.set(Calendar.HOUR_OF_DAY, lHour);
    
    iQuitImmediately = StringUtil.equalsTrueInSomeForm(ConfigurationProperties.get().get2(this, "quitImmediately"));
    if(iQuitImmediately){
      // Starts with zero permits, so the acquire below blocks until run() releases one.
      iDoNotQuitYetSemaphore = new Semaphore(0);
      iToBeSendEmailCountAtomicInteger = new AtomicInteger();
    }

    if(log4j.isInfoEnabled()){
      log4j.info("All setup, starting initial (catch up) run...");
    }
    
    /* We run the cheyenne daemon once at the start of the application.*/
    run();
    
    if(iQuitImmediately){
      if(log4j.isInfoEnabled()){
        log4j.info("quitImmediately is set to true, waiting for all the emails to be send...");
      }
      
      try{
        // An interruption falls through to cancelling the timer, the same as a normal release.
        iDoNotQuitYetSemaphore.acquire();
      }
      catch(InterruptedException ex){
        //Should never happen!
      }
      if(log4j.isInfoEnabled()){
        log4j.info("quitImmediately is set to true, all emails have been sent, quitting!");
      }
      
      // The timer thread is not a daemon thread and would keep the JVM alive. Cancelling it lets
      // the program end.
      iTaskTimer.cancel();
    }
    else{
      if(log4j.isInfoEnabled()){
        log4j.info("quitImmediately is NOT set to true, scheduling... First scheduled run at " + CalendarUtil.quickFormatCalendar(iStartTime));
      }
      
      /* We start the timer, after setting it up. */
      iTaskTimer.scheduleAtFixedRate(this, iStartTime.getTime(), iDelayInMilliseconds);     
    }
  }
  
  
  /* Deze lijst zal worden gevuld met alle taken die de routine uitvoeren.*/
  private final List<Task> iTasks = new ArrayList<Task>();
  
  /* We gebruiken een timer voor het scannen van de taken*/
  private final Timer iTaskTimer = new Timer("CheyenneTaskTimer", false);

  private boolean iQuitImmediately = false;
  
  private Semaphore iDoNotQuitYetSemaphore = null;
  
  private AtomicInteger iToBeSendEmailCountAtomicInteger = null;

	public long getDelayInMilliseconds() {
		return iDelayInMilliseconds;
	}
  private volatile long iDelayInMilliseconds = 0;
  
	public Calendar getStartTime() {
		return iStartTime;
	}
  /**
   * Tijdstip van de eerste geplande run.
  */
  private volatile Calendar iStartTime = null;
  
  private FopFactory iFopFactory = FopFactory.newInstance();
  
	public FopFactory getFopFactory() {
		return iFopFactory;
	}
  
  
  /**
  * @see java.util.TimerTask#run()
  */
  public void run()
  {
    /* TryLock ensures that only one run per daemon happens at a time */
    if(iPreventSimultaneousRunsLock.tryLock() == false){
      log4j.warn("Cheyenne daemon timer already/still busy, aborting this one");
      return;
    }
   
    try{

    	// TODO Moet deze start datum niet relatief zijn aan de scheduled time? 	
      Calendar lFrom = Calendar.getInstance();
      // The direct call from go() comes before scheduling, and this branch gives it a null start.
      // Its window ends at iStartTime, where the first timed window begins. Example: a timed run
      // at 11:05 with a 10 minute delay scans 11:05 to 11:15.
      if(scheduledExecutionTime() > 0l){
        lFrom.setTimeInMillis(scheduledExecutionTime());
      }
      else{
        lFrom = null;
      }

      Calendar lUntil = Calendar.getInstance();
      if(scheduledExecutionTime() > 0l){
        lUntil.setTimeInMillis(scheduledExecutionTime() + getDelayInMilliseconds());
      }
      else{
        lUntil = getStartTime();
      }
      
      /* Keep track of the total emails we send with this run.*/
      int lTotalEmailCountInThisRun = 0;
      
      if(log4j.isInfoEnabled()){
        log4j.info("Cheyenne daemon timer scanning for time span: " + CalendarUtil.quickFormatCalendar(lFrom) + " - " + CalendarUtil.quickFormatCalendar(lUntil));
      }
      
      for(final Task lTask: iTasks) {
      // we processen de taken in de zelfde volgorde als die waarin de tasks zijn gedefinieerd
        try{
          /* Execute the task; only when it succeeds and returns emails, those are sent */
        	final boolean lExecSuccess = lTask.Execute();
        	if(!lExecSuccess){
        		continue;
        	}

        		if(!lTask.getReturnsEmail())
        		{
        			continue;
        		}

        	if(log4j.isDebugEnabled()){
        		log4j.debug("Task timer scanning: " + lTask.getDescription());
        	}
        
        	// Passes clones so a task cannot move the daemon's bounds. The start stays null for
        	// the initial run.
        	final List<Email> lEmails = lTask.determineEmailsFor(lFrom == null ? null : (Calendar)lFrom.clone(), (Calendar)lUntil.clone());

        	// TODO: verzamelen en pas versturen...

        	Collections.sort(lEmails, new Comparator<Email>(){
        		// Mails go out oldest moment first. A null moment throws, and none of this task's
        		// mails are sent.
        		public int compare(Email o1, Email o2){
        			return o1.getMomentOfEmail().compareTo(o2.getMomentOfEmail());
        		}
        	}
        	);


        	// SendMail catches its own mail errors and marks them on the task. A runtime exception
        	// ends this loop, and then none of the task's mails are removed.
        	for(int i = 0; i < lEmails.size(); i++) {
        		final Email lEmail = lEmails.get(i);
        		lEmail.SendMail();
        	}

        	// Removal starts only after every mail of the task has been through SendMail, and it
        	// runs from last to first.
        	for(int i = lEmails.size()-1; i >= 0; i--) {
        		final Email lEmail = lEmails.get(i);
        		lEmail.RemoveMe();
        	}


        	// TODO Move list to class top level, use it and only after success remove items.
        }
        catch(Throwable t){    
        	// A failing task is only logged, so the following tasks still run.
        	log4j.error(ExceptionUtil.describe(t));

        	// TODO Kan hier een eenvoudige test worden ingebouwd om te zien waar het aan kan liggen als er buiten de begin
        	// en eind tijd wordt gedraaid. Als dit bekend is, is het niet meer vanzelfsprekend dat lFrom == null ...
        }     
      } /* of all tasks */
      
      // The count is never raised in this method. With quitImmediately set, every run therefore
      // releases the waiting go().
      if(iQuitImmediately && lTotalEmailCountInThisRun == 0){
        if(log4j.isDebugEnabled()){
          log4j.debug("There were no emails to send, we may exit now.");
        }
        iDoNotQuitYetSemaphore.release();
      }
    }
    finally{
      /* Make sure we release the lock, our turn has come to an end ...*/
      iPreventSimultaneousRunsLock.unlock();
    }
  }

  /**
  * Deze Lock zorgt ervoor dat er maximaal 1 run tegelijk draait per daemon.
  */
  private final Lock iPreventSimultaneousRunsLock = new ReentrantLock();
  
  private final Timer iSmtpTimer = new Timer("SMTPTimer", true);
}
