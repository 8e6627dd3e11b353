package it.quarozo.apps.generic.queues;

import it.quarozo.apps.generic.XmlReplacer;
import it.quarozo.apps.generic.mail.EMail;
import it.quarozo.apps.generic.mail.SMTPAuthenticator;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.util.Properties;
import java.util.UUID;

import javax.mail.Session;

public class FailedEmailQueue {

	//the logger:
	protected final Log log = LogFactory.getLogger(FailedEmailQueue.class);
	//log for thread's messages (otherwise verbose stuff goes to the same logger as main thread messages, messing the output):
	protected final Log tLog = LogFactory.getLogger(FailedEmailQueue.class, "failedEmailThreadLogger");

	/** FEQ "enable" property name */
	public static final String enableQueuePropertyName = "failedEmailQueue.enable";
	/** FEQ "enable" property default value */
	public static final String enableQueuePropertyDefVal = "no";

	/** work directory's path property name property name */
	public static final String queueWorkDirPropertyName = "failedEmailQueue.workDir";
	/** work directory's path property default value */
	public static final String queueWorkDirPropertyDefVal = "email_queue";
	/** relative path of the "failed" emails dir */
	private final String failedDirName = "email_failed";

	/** failed emails thread - failed attempts duration (in hours) property name */
	public static final String attemptsDurationPropertyName = "failedEmailQueue.attemptsDuration";
	/** failed emails thread - failed attempts duration (in hours) property default value */
	public static final String attemptsDurationPropertyDefVal = "72";
	private String attemptsDuration;

	/** work directory's absolute path */
	private File wDir, failedDir;
	/** email queue activated flag */
	private boolean queueIsActive;
	/** array of failed emails */
	private File[] emailsList = null;
	/** number of next failed email to be sent */
	private int nexEmail = 0;
	/** SMTP session */
	private Session smtpSession;
	/** flag to enable/disable email sending (if ddisabled emails are stored but not sent) */
	private boolean sendingEmailEnabled;

	/** FEQ thread sleep delay (in seconds) property name */
	public static final String sleepDelayPropertyName = "failedEmailQueueThread.sleepDelay";
	/** FEQ thread sleep delay (in seconds) property default value */
	public static final String sleepDelayPropertyDefVal = "30";
	/** FEQ thread's sleep delay (in seconds) */
	private String feqThreadSleepDelay;

	/** These javax.mail exception messages represent unrecoverable errors, so emails are moved on a separate sub-directory */
	String[] fatalErrors = {"User unknown", "Unknown SMTP host"};

	/** thread's reference */
	private FailedEmailQueueThread activeThread = null;
	/** singleton instance of the FEQ */
	private static FailedEmailQueue feq = null;
	/** unique id, used for debugging purposes */
	private String objectUniqueId;

	/** it returnes the current queue's instance (<code>null</code> if not yet created). */
	public static FailedEmailQueue getInstance(){
		// Unsynchronized read: callers may see null until the synchronized getInstance has run.
		return feq;
	}

	/** returns the singleton instance of the queue (builds it if necessary) */
	public static synchronized FailedEmailQueue getInstance(String enableQueueProperty,
															String queueDir,
															String smtpServer,
															String smtpPort,
															String smtpProtocol,
															String _attemptsDuration,
															boolean _sendingEmailEnabled,
															String _feqThreadSleepDelay){

		// Arguments of later calls are ignored once the instance exists: only the first call
		// configures the queue.
		if (feq == null){
			feq = new FailedEmailQueue(enableQueueProperty, queueDir, smtpServer, smtpPort, smtpProtocol,
									   _attemptsDuration, _sendingEmailEnabled, _feqThreadSleepDelay);
		}
		return feq;
	}

	/** private constructor: use getInstance() method instead */
	private FailedEmailQueue(String enableQueueProperty,
			  				 String queueDir,
			  				 String smtpServer,
			  				 String smtpPort,
			  				 String smtpProtocol,
			  				 String _attemptsDuration,
			  				 boolean _sendingEmailEnabled,
			  				 String _feqThreadSleepDelay){
		//some log to see actual object's properties:
		log.info("FailedEmailQueue(): enableQueueProperty: " + enableQueueProperty);
		log.info("FailedEmailQueue(): queueDir: " + queueDir);
		log.info("FailedEmailQueue(): smtpServer: " + smtpServer);
		log.info("FailedEmailQueue(): smtpPort: " + smtpPort);
		log.info("FailedEmailQueue(): smtpProtocol: " + smtpProtocol);
		log.info("FailedEmailQueue(): _attemptsDuration: " + _attemptsDuration);
		log.info("FailedEmailQueue(): _sendingEmailEnabled: " + _sendingEmailEnabled);
		log.info("FailedEmailQueue(): _feqThreadSleepDelay: " + _feqThreadSleepDelay);
		//assigning unique id to the FEQ:
		objectUniqueId = UUID.randomUUID().toString();
		log.info("FailedEmailQueue(): FailedEmailQueue's object id is: " + objectUniqueId);

		//smtp section:
		Properties props = new Properties(System.getProperties());
		//getting smtp protocol:
		if (smtpProtocol == null || (!smtpProtocol.equals("smtp") && !smtpProtocol.equals("smtps"))){
			log.warn("FailedEmailQueue(): unknown smtp protocol (\"" + smtpProtocol + "\"). Using default (\"smtp\")");
			smtpProtocol = "smtp";
		}
		props.put("mail.transport.protocol", smtpProtocol);
		//setting smtp host/port properties:
		props.put("mail." + smtpProtocol + ".host", smtpServer);
		// With no port given, the key stays unset and the JavaMail default port for the protocol
		// applies.
		if (smtpPort != null && smtpPort.length() > 0){
			props.put("mail." + smtpProtocol + ".port", smtpPort);
		}
		//getting smtp auth mechanism:
		SMTPAuthenticator authenticator = EMail.getSMTPAuthenticator();
		//setting smtp authentication:
		if (authenticator != null){
			// The auth flag follows whether an authenticator exists, so the session and the flag
			// always agree.
			props.put("mail." + smtpProtocol + ".auth", "true");
		}else{
			props.put("mail." + smtpProtocol + ".auth", "false");
		}
		//timeouts (in milliseconds):
		props.put("mail.smtp.connectiontimeout", "60000");
		props.put("mail.smtp.timeout", "60000");
		//getting session instance:
		smtpSession = Session.getInstance(props, authenticator);

		//number of hours during which email send is attempted:
		attemptsDuration = _attemptsDuration;

		//is queue enabled?
		queueIsActive = enableQueueProperty.equalsIgnoreCase("si");
		//is email sending enabled?
		sendingEmailEnabled = _sendingEmailEnabled;
		//FEQ thread's sleep delay:
		feqThreadSleepDelay = _feqThreadSleepDelay;

		//which directory?
		if (queueIsActive){
			try{
				//looking for queue directory two levels above the class loader's root:
				URL u = getClass().getClassLoader().getResource("../../" + queueDir);
				if ( u == null ){
					// If the parent lookup also returns null, the next line throws, and the catch
					// below disables the queue.
					u = getClass().getClassLoader().getResource("../../");
					String urlStr = u.toExternalForm();
					//blanks must be encoded as %20 to build a valid URI:
					urlStr = XmlReplacer.replaceString(urlStr, " ", "%20");
					wDir = new File(new URI( urlStr + queueDir));
					log.info("FailedEmailQueue(): creating directory: " + wDir.getAbsolutePath());
					// mkdir creates only the last path level, so the parent found above must
					// already exist.
					if ( !wDir.mkdir() ){
						log.error("FailedEmailQueue(): not able to create the directory --> queue disabled");
						queueIsActive = false;
					}
				}else{
					String urlStr = u.toExternalForm();
					//blanks must be encoded as %20 to build a valid URI:
					urlStr = XmlReplacer.replaceString(urlStr, " ", "%20");
					wDir = new File(new URI( urlStr ));
				}
				// Catches a path that exists but is a plain file.
				if (queueIsActive && !wDir.isDirectory()){
					log.error("FailedEmailQueue(): \"" + wDir.getAbsolutePath() + "\" is not a directory" +
							  " --> queue disabled");
					queueIsActive = false;
				}
				//looking/creating directory for moved "failed" emails:
				if (queueIsActive){
					// The failed folder sits inside the work dir, but refreshQueue lists only the
					// top level, so files moved here are never picked up again.
					failedDir = new File(wDir.getAbsolutePath() + "/" + failedDirName);
					if (!failedDir.exists()){
						log.info("FailedEmailQueue(): creating directory: " + failedDir.getAbsolutePath());
						if (! failedDir.mkdir() ){
							log.error("FailedEmailQueue(): not able to create the directory --> queue disabled");
							queueIsActive = false;
						}
					}
					if (queueIsActive && !failedDir.isDirectory()){
						log.error("FailedEmailQueue(): \"" + failedDir.getAbsolutePath() + "\" is not a directory" +
								  " --> queue disabled");
						queueIsActive = false;
					}
				}
			}catch(Exception ex){
				log.error("FailedEmailQueue(): got exception looking for queue's folder --> queue disabled", ex);
				queueIsActive = false;
			}
		}else{
			log.warn("FailedEmailQueue(): queue is disabled --> exiting...");
		}
	}

	/** returns the actual value of emails sending enable flag */
	public synchronized boolean isSendingEmailEnabled() {
		return sendingEmailEnabled;
	}
	/** sets the queue's email sending enable flag (possibly launching the sender thread)*/
	public synchronized void setSendingEmailEnabled(boolean _sendingEmailEnabled) {
		log.info("FailedEmailQueue.setSendingEmailEnabled(): _sendingEmailEnabled: " + _sendingEmailEnabled);
		sendingEmailEnabled = _sendingEmailEnabled;
		// Disabling only clears the flag: a running thread is not stopped here.
		if (sendingEmailEnabled){
			log.info("FailedEmailQueue.setSendingEmailEnabled(): email sending enabled --> trying to launch sender thread...");
			launchSenderThread();
		}
	}

	/** refreshes emails queue (by re-reading emails list) */
	protected synchronized void refreshQueue(){
		if (queueIsActive){
			tLog.debug("FailedEmailQueue.refreshQueue(): refreshing emails' list...");
			//looking for email files inside the queue's folder:
			emailsList = wDir.listFiles(new FileDetector("xml"));
			// The cursor restarts with every new list, so getNextEmail walks the fresh list from
			// its first file.
			nexEmail = 0;
			//messages:
			if (emailsList != null){
				tLog.debug("FailedEmailQueue.refreshQueue(): found " + emailsList.length + " emails");
			}else{
				tLog.error("FailedEmailQueue.refreshQueue(): error reading directory: " + wDir.getAbsolutePath());
			}
		}else{
			tLog.warn("FailedEmailQueue.refreshQueue(): queue is disabled --> exiting...");
		}
	}

	/** gets next email from the list (it returns <code>null</code> if queue is empty) */
	protected FailedEmailObj getNextEmail(){
		if (queueIsActive){
			if (emailsList.length > 0){
				//queue not empty:

				boolean cicla = true;
				FailedEmailObj res = null;

				// Each pass advances the cursor whatever happens, so a file that cannot be read is
				// skipped until the next refresh instead of blocking the loop.
				while (cicla && nexEmail < emailsList.length){
					//maybe another thread has moved the email during list creation and "nextEmail" call: check:
					if ( emailsList[nexEmail].length() > 0){
						//email file not empty: creating object:
						try{
							tLog.info("FailedEmailQueue.getNextEmail(): loading file: " + emailsList[nexEmail].getAbsolutePath());
							// FileNotFoundException leaves the file in place, since another thread
							// may have moved it; any other load error sends it to the failed
							// folder as ".err".
							res = new FailedEmailObj(emailsList[nexEmail], tLog, smtpSession);
							cicla = false;
						}catch (FileNotFoundException fe){
							//maybe another thread has moved the email: a message is given out (cicla = true):
							tLog.error("FailedEmailQueue.getNextEmail(): error loading file", fe);
						}catch (Exception ex){
							//error reading the file: move it as broken & try next one:
							tLog.error("FailedEmailQueue.getNextEmail(): error loading file", ex);
							moveFailed(emailsList[nexEmail], "err");
						}
					}else{
						// A zero-byte file cannot hold an email, so it is deleted rather than
						// parsed; the delete result is only logged.
						tLog.info("FailedEmailQueue.getNextEmail(): found 0 bytes file \"" + emailsList[nexEmail].getAbsolutePath() + "\"");
						tLog.info("FailedEmailQueue.getNextEmail(): deleting file \""
									+ emailsList[nexEmail].getAbsolutePath() + "\"..."
									+ (emailsList[nexEmail].delete() ? "done" : "failed"));
					}
					//updating "nextEmail" pointer:
					nexEmail++;
				}

				//returning object or "queue empty" signal:
				return res;
			}else{
				//queue is empty:
				tLog.info("FailedEmailQueue.getNextEmail(): queue is empty");
				return null;
			}
		}else{
			tLog.warn("FailedEmailQueue.getNextEmail(): queue is disabled --> exiting...");
			return null;
		}
	}

	/**
	 * Moves the email file into the daily "failed" subfolder (creating it if necessary), replacing its ".xml"
	 * extension with the specified one.<BR>
	 * This method is used only for files that cannot be loaded.*/
	private boolean moveFailed(File emailFile, String failedFileExt){
		if (queueIsActive){
			try {
				//adding "." to failed extension if missing:
				if (!failedFileExt.startsWith(".")){
					failedFileExt = "." + failedFileExt;
				}
				//get's the daily subdirectory under pending failedDir (creating it if necessary):
				File currentFailedDir = getCurrentFailedDir(null);
				if (currentFailedDir == null){
					return false;
				}

				//first try: moving into the daily failed directory with the new extension:
				File failedEmailFile = new File(currentFailedDir.getAbsolutePath() + "/" + emailFile.getName().replaceAll("\\.xml", failedFileExt));

				//tries to move file:
				tLog.info("FailedEmailQueue.moveFailed(): moving " + emailFile.getAbsolutePath() + " --> " + failedEmailFile.getAbsolutePath());
				if (emailFile.renameTo(failedEmailFile)){
					//succeeded:
					return true;
				}
				//first try failed: just changing the extension in place:
				tLog.error("FailedEmailQueue.moveFailed(): error moving file. Trying to change its extension...");
				// The fallback keeps the file in the work dir but drops the ".xml" suffix, which
				// alone keeps FileDetector from listing it again.
				failedEmailFile = new File(emailFile.getParentFile(), emailFile.getName().replaceAll("\\.xml", failedFileExt));
				tLog.info("FailedEmailQueue.moveFailed(): renaming " + emailFile.getAbsolutePath() + " --> " + failedEmailFile.getAbsolutePath());
				if (emailFile.renameTo(failedEmailFile)){
					//succeeded:
					return true;
				}

				//second try failed too:
				tLog.error("FailedEmailQueue.moveFailed(): error renaming file --> giving up...");
				return false;
			} catch (Exception e) {
				tLog.error("FailedEmailQueue.moveFailed(): got exception", e);
				return false;
			}
		}else{
			tLog.warn("FailedEmailQueue.moveFailed(): queue is disabled --> exiting...");
			return false;
		}
	}

	/** moves the specified email into the queue's "failed" subfolder (creating it if necessary)) */
	protected boolean setFailed(FailedEmailObj email, String failureReason){
		if (queueIsActive){
			try{
				//get's the daily subdirectory under pending failedDir (creating it if necessary):
				File currentFailedDir = getCurrentFailedDir(email);
				if (currentFailedDir == null){
					return false;
				}

				//emailFile: failedDir + filename:
				File failedEmailFile = new File(	currentFailedDir.getAbsolutePath() + "/" + email.getEmailFileName() );
				tLog.info("FailedEmailQueue.setFailed(): writing file: " + failedEmailFile.getAbsolutePath());

				//writing out emailObj to XML file:
				email.setStorageTime(null);       									//clearing storage time (not needed in emails storage folders)
				email.setFailure(failureReason);    								//adding failure reason
				DataOutputStream dos = new DataOutputStream( new FileOutputStream(failedEmailFile));
				dos.write( email.asXML().getBytes(email.getEncoding()) );
				dos.flush();
				dos.close();

				//deleting "orginal" email file from pending folder:
				if ( email.deleteEmailFile() ){
					return true;
				}
				// Here both the failed copy and the pending file remain.
				tLog.error("FailedEmailQueue.setFailed(): error deleting: " + email.getEmailFilePath());
				return false;
			} catch (Exception e) {
				tLog.error("FailedEmailQueue.setFailed(): got exception", e);
				return false;
			}
		}else{
			tLog.warn("FailedEmailQueue.setFailed(): queue is disabled --> exiting...");
			return false;
		}
	}

	/**
	 * Stores the email in the queue. This method is synchronized to enforce unique file names and to avoid conflits in threads creation
	 * (i.e. if the queue is enabled AFTER 1 or more email storing operations).<BR>
	 * If optional <code>e</code> argument is passed, FEQ automatically determines if related error is fatal (i.e. the email will never be sent).
	 * If so, email is stored directly in the daily failed directory
	 */
	public synchronized boolean storeEmail(String subject, String body, String sourceAddr, String destAddr, Exception e) throws Exception{
		if (queueIsActive){
			//creting email's object / file name:
			FailedEmailObj emailObj = new FailedEmailObj(attemptsDuration, System.currentTimeMillis(), sourceAddr, destAddr, subject, body, tLog);

			File dir;
			//deciding file's storage directory (root or failed):
			if (e != null && isFatalError(e, log)){
				//fatal error: storing email in the daily failed directory:
				log.info("FailedEmailQueue.storeEmail(): fatal error detected --> setting email as failed...");
				tLog.info("FailedEmailQueue.storeEmail(): fatal error detected --> setting email as failed...");
				dir = getCurrentFailedDir(emailObj);
				if (dir == null){
					log.error("FailedEmailQueue.storeEmail(): not able to create daily failed directory");
					tLog.error("FailedEmailQueue.storeEmail(): not able to create daily failed directory");
					return false;
				}
			}else{
				//temp/recoverable error: moving email to "pending" queue:
				dir = wDir;
			}

			//generate a unique file name:
			File emailFile = null;
			// A random UUID name; a clash is checked up to 10 times before giving up.
			for (int j = 0; j < 10; j++){
				//generating new random name:
				emailFile = new File( dir.getAbsolutePath() + "/email_" + UUID.randomUUID().toString() + ".xml" );
				if (!emailFile.exists())
					break;
				else
					emailFile = null;	//just to be sure: we will check if (emailFile != null)
			}
			// emailFile is null only when all 10 generated names already existed.
			if (emailFile == null){
				//for loop exausted without generating a good name (almost impossible!):
				log.error("FailedEmailQueue.storeEmail(): not able to create unique file name (10 attempts done) --> throwing exception");
				tLog.error("FailedEmailQueue.storeEmail(): not able to create unique file name (10 attempts done) --> throwing exception");
				throw new Exception ("Not able to create unique file name (10 attempts done)!");
			}

			log.info("FailedEmailQueue.storeEmail(): writing file: " + emailFile.getAbsolutePath());
			tLog.info("FailedEmailQueue.storeEmail(): writing file: " + emailFile.getAbsolutePath());

			//writing out object (maybe it will be not permanently stored here if thread is currently active):
			String emailContent = emailObj.asXML();
			log.debug("FailedEmailQueue.storeEmail(): email content:\r\n\n" + emailContent + "\n");
			tLog.debug("FailedEmailQueue.storeEmail(): email content:\r\n\n" + emailContent + "\n");
			// The write runs inside the synchronized method, so launching the thread below cannot
			// race with another store.
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(emailFile));
			dos.write( emailContent.getBytes(emailObj.getEncoding()) );
			dos.flush();
			dos.close();


			//"polling" checking if need to launch the thread:
			launchSenderThread();

			//the email has been stored:
			return true;

		}else{
			log.warn("FailedEmailQueue.storeEmail(): queue is disabled --> exiting...");
			tLog.warn("FailedEmailQueue.storeEmail(): queue is disabled --> exiting...");
			return false;
		}
	}

	/** Launches FEQThread if it's not already running */
	public synchronized void launchSenderThread() {
		//launching sender thread if not already running && email sending enabled && queue active:
		if (queueIsActive){
			if (sendingEmailEnabled){
				// activeThread is never reset in the code shown, so only one thread is ever
				// started per instance.
				if (activeThread == null){
					log.info("FailedEmailQueue.launchSenderThread(): launching queue's thread");
					tLog.info("FailedEmailQueue.launchSenderThread(): launching queue's thread"
								+ " [FailedEmailQueue's obj id: " + objectUniqueId + "]");
					// The thread is built with "72" as given here, not with attemptsDuration.
					activeThread = new FailedEmailQueueThread(this, tLog, "72", feqThreadSleepDelay);
					activeThread.start();
					log.info("FailedEmailQueue.launchSenderThread(): queue's thread launched");
					tLog.info("FailedEmailQueue.launchSenderThread(): queue's thread launched"
								+ " [FailedEmailQueue's obj id: " + objectUniqueId + "]");
				}else{
					log.info("FailedEmailQueue.launchSenderThread(): queue's thread is already running");
					tLog.info("FailedEmailQueue.launchSenderThread(): queue's thread is already running"
								+ " [FailedEmailQueue's obj id: " + objectUniqueId + "]");
				}
			}else{
				log.info("FailedEmailQueue.launchSenderThread(): emails disabled --> sender thread not needed");
				tLog.info("FailedEmailQueue.launchSenderThread(): emails disabled --> sender thread not needed"
							+" [FailedEmailQueue's obj id: " + objectUniqueId + "]");
			}
		}else{
			log.warn("FailedEmailQueue.launchSenderThread(): queue is disabled --> exiting");
			tLog.warn("FailedEmailQueue.launchSenderThread(): queue is disabled --> exiting"
								+" [FailedEmailQueue's obj id: " + objectUniqueId + "]");
		}
	}

	/** Shuts FEQThread down (if running). */
	public synchronized void stopSenderThread(){
		if (activeThread != null){
			log.info("FailedEmailQueue.stopSenderThread(): stopping queue's thread...");
			tLog.info("FailedEmailQueue.stopSenderThread(): stopping queue's thread...");
			// The reference is kept after shutDown, so launchSenderThread will not start a new
			// thread afterwards.
			activeThread.shutDown();
		}else{
			log.info("FailedEmailQueue.stopSenderThread(): queue's thread is not running");
			tLog.info("FailedEmailQueue.stopSenderThread(): queue's thread is not running");
		}
	}

	public boolean isActive(){
		return queueIsActive;
	}

	/** detects if the exception corresponds to a fatal error (i.e. email will NEVER be sent if resent in the future) and returns true */
	public boolean isFatalError(Exception e, Log l){
		// The full stack trace is matched, so messages of nested causes count too; matching
		// ignores case.
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		//getting exception msg / cause and its printStackTrace string:
		String error = sw.toString().toLowerCase();
		//looking for any "fatalErrors" string:
		for (int j = 0; j < fatalErrors.length; j++){
			//found a fatal error:
			if (error.indexOf(fatalErrors[j].toLowerCase()) != -1){
				return true;
			}
		}
		//no fatal error found:
		return false;
	}

	/**
	 * Returns the right subdirectory where to set email as failed.<BR>
	 * If email param  is not null, relative subdir is that of email creation date, else the current time's one is used
	 */
	private File getCurrentFailedDir(FailedEmailObj email){
		File currentFailedDir = new File (	failedDir.getAbsolutePath() + "/" 
											+ (email != null
												? email.getRelativeFailedDir()
												: FailedEmailObj.getRelativeFailedDir(System.currentTimeMillis())));
		if ( ! currentFailedDir.exists() ){
			tLog.info("FailedEmailQueue.getCurrentFailedDir(): creating daily failed directory: " + currentFailedDir.getAbsolutePath());
			// mkdirs creates any missing date levels; null tells every caller to give up.
			if (! currentFailedDir.mkdirs() ){
				tLog.error("FailedEmailQueue.getCurrentFailedDir(): not able to create daily failed directory: " + currentFailedDir.getAbsolutePath());
				return null;
			}
		}
		return currentFailedDir;
	}

	/** returns the FEQ's unique id */
	protected String getObjectUniqueId(){
		return objectUniqueId;
	}

	//*******************************************************************************************************************
	//*************************** INNER CLASS FileDetector (used for file list decoring)*********************************
	//*******************************************************************************************************************

	/**
	 * File list decorator that causes only certain files to be displayed
	 * Useful with method java.io.File.listFiles(FilenameFilter filter)
	 */
	class FileDetector implements FilenameFilter{
		private String fileExtension;
	
		public FileDetector(String extension){
			fileExtension = extension;
		}

		public boolean accept(File dir, String name) {
			// Case-sensitive suffix match: with "xml", "a.xml" passes while "a.XML" and "a.err" do
			// not.
			if (name.endsWith("." + fileExtension)){
				return true;
			}else{
				return false;
			}
		}
	}

}
