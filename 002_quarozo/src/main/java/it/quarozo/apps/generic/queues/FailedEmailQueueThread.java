/*
 * Retries sending stored emails that failed earlier, on a background thread. It first waits four
 * sleep periods. Then each pass refreshes the queue and takes emails while sending is enabled.
 * Each email is sent through its own SMTP session and its stored file deleted, or it is marked
 * failed when its retry window has run out, when its message cannot be built, or when the queue
 * judges the send error fatal. Between passes the thread sleeps sleepDelay ms. shutDown clears a
 * flag that is checked before each email and before each sleep.
 */
package it.quarozo.apps.generic.queues;

import it.quarozo.util.Log;

import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

class FailedEmailQueueThread extends Thread
{
    private Log tLog;
    private FailedEmailQueue queue;
    private final int sleepDelayDefVal = 30;
    private int sleepDelay;
    private long attemptsDurationDefVal = 72;
    private boolean threadActive = true;
    
    /**
     * attemptsDef is in hours and _sleepDelay in seconds. An empty delay gives 30000 ms, and a
     * non-numeric or null one is caught and gives the 30 s default. For example, "45" gives 45000
     * ms here and a 180000 ms initial wait in run.
     */
    protected FailedEmailQueueThread(FailedEmailQueue failedEmailQueue, Log log, String attemptsDef, String _sleepDelay)
    {
    	queue = failedEmailQueue;
    	tLog = log;
    	tLog.info("FailedEmailQueueThread(): FailedEmailQueue's object id is: " + queue.getObjectUniqueId());
    	try{
    		attemptsDurationDefVal = Long.parseLong(attemptsDef);
    	}catch(Exception ex) {
    		tLog.error("FailedEmailQueueThread(): attempts\' duration def. val. \"" + attemptsDef + "\" is not a number --> using default (72h)");
    	}
    	try{
	        // A null _sleepDelay throws NullPointerException here, which the catch below turns
	        // into the default.
	        if(_sleepDelay.length() > 0) sleepDelay = Integer.parseInt(_sleepDelay) * 1000;
	        else sleepDelay = 30000;
    	}catch(Exception e){
    		tLog.error("FailedEmailQueueThread(): sleep delay \"" + _sleepDelay + "\" is not a number --> using default");
    		sleepDelay = sleepDelayDefVal * 1000;
    	}
    	tLog.info("FailedEmailQueueThread(): instance created");
    }

    public void run()
    {
    	//Initial delay before entering the main loop
    	try{
    		tLog.info("FailedEmailQueueThread.run(): sleeping for " + String.valueOf(4 * sleepDelay) + " ms before starting...");
    		// An interrupt during this wait is only logged, and the main loop starts anyway.
    		Thread.sleep(4 * sleepDelay);
    	}catch(InterruptedException ex){
    		tLog.error("FailedEmailQueueThread.run(): got exception", ex);
    	}
        tLog.info("FailedEmailQueueThread.run(): starting main loop");
        while(threadActive){
        	tLog.info("FailedEmailQueueThread.run(): using queue object: " + queue.getObjectUniqueId());
        	queue.refreshQueue();
        	FailedEmailObj email;
	        while(threadActive && queue.isSendingEmailEnabled() && (email = queue.getNextEmail()) != null){
	        	boolean emailXmlChanged = false;      	
	        	long currentTime = System.currentTimeMillis();
	        	long storageTime = email.getStorageTime();
	            // -1 means no storage time was stored, so the retry window starts from the first
	            // time this thread sees the email.
	            if(storageTime == -1L){
	            	//No stored storage time: use the current time
	            	storageTime = currentTime;
	            	email.setStorageTime(String.valueOf(storageTime));
	            	// Marks that the new timing values must be written back if this send fails
	            	// without a fatal error.
	            	emailXmlChanged = true;
	            }
	            long attemptsDuration = email.getAttemptsDuration();
	            if(attemptsDuration == -1L){
	            	//No stored attempts' duration: use the default (hours)
	            	attemptsDuration = attemptsDurationDefVal;
	            	// The stored value stays in hours, while the local copy is converted to ms for
	            	// the window check below.
	            	email.setAttemptsDuration(String.valueOf(attemptsDuration));
	            	//h to ms conversion
	            	attemptsDuration *= 3600L * 1000L;
	            	emailXmlChanged = true;
	            }
				tLog.debug("FailedEmailQueueThread.run(): currentTime=" + String.valueOf(currentTime));
	        	tLog.debug("FailedEmailQueueThread.run(): storageTime=" + String.valueOf(storageTime));
	        	tLog.debug("FailedEmailQueueThread.run(): attemptsDuration=" + String.valueOf(attemptsDuration));
	        	//Emails whose attempts' duration has expired are set as failed
	            if(currentTime <= storageTime + attemptsDuration){
					try{
						MimeMessage msg = email.getMimeMsg();
						try{
							tLog.info("FailedEmailQueueThread.run(): sending message from " + email.getFrom()
	        						+ " to " + email.getTo());
	        				tLog.info("FailedEmailQueueThread.run(): subject: " + email.getSubject());
	        				tLog.info("FailedEmailQueueThread.run(): body:\r\n\n" + email.getBody() + "\n");
	        				tLog.debug("FailedEmailQueueThread.run(): msg session's properties: " + email.getSmtpSession().getProperties());
						    Transport transport = email.getSmtpSession().getTransport();
						    try{
						        transport.connect();
						        transport.sendMessage(msg, msg.getAllRecipients());
						    }catch(Throwable t){
						        try{
						            transport.close();
						        }catch(Exception closeEx){
						            tLog.error("FailedEmailQueueThread.run(): error closing transport", closeEx);
						        }
						        throw t;
						    }
						    transport.close();
	        				tLog.info("FailedEmailQueueThread.run(): message sent");
	        				// Runs only after a successful send, so the email is dropped from
	        				// storage only once it has gone out.
	        				email.deleteEmailFile();
	      	    	    }catch(Throwable e){
	      	    	        tLog.error("FailedEmailQueueThread.run(): error sending message", e);
	      	    			// A non-fatal error leaves the email stored, so a later pass tries it
	      	    			// again.
	      	    			if(queue.isFatalError((Exception)e, tLog)){
	      	    		        tLog.info("FailedEmailQueueThread.run(): fatal error detected --> setting email as failed...");
	      	    				queue.setFailed(email, e.getMessage());
	      	    			}else{
		      	    			//Persist the stored email's xml if its timing info was just set
		      	    			if(emailXmlChanged){
		      	    				try{
		      	    					email.updateStoredEmailXml();
		      	    				}catch(Exception ex)
				                	{
		      	                		queue.setFailed(email, "Error updating email's xml [reason: " + ex.getMessage() + "]");
				                	}
		      	    			}
	      	    			}
						}
					}catch(Exception ex){
	              		// Any failure to build the MimeMessage marks the email failed right away,
	              		// without a send attempt.
	              		queue.setFailed(email, "Error creating mime message [reason: " + ex.getMessage() + "]");
	              		continue;
					}
	            }else{
					tLog.info("FailedEmailQueueThread.run(): attempts\' duration expired. Setting email as failed...");
					queue.setFailed(email,"Attempts\' duration expired");
	            }
	        }
            // The sleep is skipped once shutDown has been called, so the thread exits promptly
            // after the current pass.
            if(threadActive){
	        	try{
			        tLog.info("FailedEmailQueueThread.run(): email sending is " + (queue.isSendingEmailEnabled() ? "enabled" : "disabled"));
    				tLog.info("FailedEmailQueueThread.run(): sleeping for " + String.valueOf(sleepDelay) + " ms");
    				// An interrupt only cuts this sleep short and is logged. Only shutDown ends
    				// the loop.
    				Thread.sleep(sleepDelay);
    	        }catch(InterruptedException ex){
    				tLog.error("FailedEmailQueueThread.run(): got exception", ex);
    	        }
            }
        }
		tLog.info("FailedEmailQueueThread.run(): current thread is shutting down...");
    }
	
	/**
	 * Takes effect at the next loop check, so an email already being sent is finished first.
	 */
	public void shutDown()
    {
		threadActive = false;
    }
}
