/*
 * Records the state of a long-running server job for display: start and stop times, title, info,
 * accumulated status, warning and exception text, optional content with its type, and progress
 * counters. Counters use -1 as unset; resetCounter clears them, the update methods set them and
 * closeStep advances nDoc to nStat. When an ObserverStatus is attached in os, getProgressString
 * defers to it and updateKey also forwards to it. Custom objects can be kept in a list and fetched
 * back by the index putDataInCustomDataVector returns.
 */
package it.quarozo.broker;

import java.util.Date;
import java.util.Vector;

public class ServerObserver {

        public ObserverStatus os=null;
        public void setContentType( String contType) { contentType=contType;  }
        public String getContentType(String contType) { return contentType; }
        public String getContent() { return content == null ? null : content.toString();} 
        /**
         * Replaces any earlier content, whereas addContent appends to it.
         */
        public void setContent(String cont) {
          content = new StringBuffer();
          content.append(cont);
        }
        public void addContent(String cont) {
          if (content == null)
            content = new StringBuffer();
          content.append(cont);
        }

	public ServerObserver(Date start, String title)
	{
		this.start = start;
		this.stop = null;
		this.title = title;
		this.info = null;
		interrupted = 0;
	}

        public void end() { stop=new Date(); }

	public java.util.Date start, stop;
	public String title;
        public java.lang.StringBuffer content = null;
        public String contentType = null;

	public Object customData = null;
        private Vector customDataVector = new Vector();
        public Object getDataFromCustomDataVector(int pos) { 
          // Out-of-range positions, negative ones included, yield null rather than an exception.
          if( pos >= 0 && pos < customDataVector.size() )  
            return customDataVector.get(pos);
          else return null;
        }
        public int  putDataInCustomDataVector(Object obj) { 
          customDataVector.add(obj); 
          return customDataVector.size()-1; //returns position
        }

	public StringBuffer jobStatus = null;
	public void storeStatus(String status)
	{
		if(jobStatus == null)
			jobStatus = new StringBuffer();

		jobStatus.append(status);
	}
        /**
         *
         * Gets the progress of the job in
         * some language pleasant to the user
         *
         */
        public String getProgressString()
        { 
         // An attached ObserverStatus takes over entirely, so the local counters below are not
         // used.
         if (os!=null) return os.getProgressString();
	 StringBuffer str = new StringBuffer();

	 // With stop1=10 and stop2=3 this gives " 3/10"; with only stop1 set it gives " stop1=10". The
	 // nDoc and nStat pair below follows the same pattern.
	 if(stop1 != -1 && stop2 != -1)
			str.append(" " + stop2 + "/" + stop1);
	 else
	 {
			if(stop1 != -1)
				str.append(" stop1=" + stop1);
			if(stop2 != -1)
				str.append(" stop2=" + stop2);
	
	 }

	 if(nStat != -1 && nDoc != -1)
			str.append(" " + nDoc + "/" + nStat);
	 else
	 {
			if(nStat != -1)
				str.append(" nStat=" + nStat);
			if(nDoc != -1)
				str.append(" nDoc=" + nDoc);
	
	 }
	
	 return str.toString();
        }

	public StringBuffer exceptions = null;
	public void storeException(Exception e)
	{
		if(exceptions == null)
			exceptions = new StringBuffer();

		exceptions.append(e.toString());
		exceptions.append('\n');
	}

        public int step = -1;
	public void updateStep(int step)
	{
		this.step = step;
	} 

        public int stop1 = -1;
        public int stop2 = -1;
	public void updateStop(int stop1, int stop2)
	{
		this.stop1 = stop1;
		this.stop2 = stop2;
	}


        public int nDoc = -1;
	public void updateDoc(int n)
	{
		nDoc = n;
	}

	public int nKey = -1;
	public void updateKey(int n) {
		nKey = n;
                // Keeps the local counter and also passes the value to the attached
                // ObserverStatus.
                if (os!=null) os.updateKey(n);
        }

        public int nStat = -1;
	public void openStat(int n)
	{
		nStat = n;
	}

	public StringBuffer warnings = null;
	public void storeWarning(String w)
	{
		if(warnings == null)
			warnings = new StringBuffer();

		warnings.append(w);
		warnings.append('\n');
	}

	public void closeStep()
	{
		// Marks the step finished by moving the document count to the announced total, so nDoc 7
		// with nStat 10 reads 10/10 afterwards.
		if(nDoc != -1 && nStat != -1)
			nDoc = nStat;
	}

	/**
	 * Only the progress counters go back to -1; interrupted, the message buffers and the content
	 * are left as they are.
	 */
	public void resetCounter()
	{
		nDoc = -1;
		nKey = -1;
		nStat = -1;
		stop2 = -1;
		stop1 = -1;
		step = -1;
	}

	/**
	 * Get information about observerd job
	 *
	 * @return Short information about job
	 */
	public String getInfo() {
		return info;
	}

	/**
	 * Set information about  observed job
	 *
	 * @param info  Short information about job
	 */
	public void setInfo(String info) {
		this.info = info;
	}

	/**
	 * Get information about interruption
	 *
	 * @return int  the stop1 value recorded at interruption, or 0
	 */
	public int getInterrupted() {
		return interrupted;
	}

	/**
	 * Set interruption to job
	 *
	 * The stop1 value is being set in interrupted
	 */
	public void setInterrupted() {
		// Only the first call with a nonzero stop1 records a value; later calls keep it. If stop1
		// is 0 at a call, interrupted stays 0 and a later call can still set it.
		interrupted = interrupted == 0 ? stop1: interrupted;
	}

	/**
	 * Set Job information
	 *
	 * @param id int Observed process id
	 */
	public void setObserverId(int id) {
		observerId = id;
	}

	/**
	 * Get Observer id
	 *
	 * Allow to retrive a Job number
	 *
	 * @return int     Job number
	 */
	public int getObserverId() {
		return observerId;
	}

	public String toString() {
		StringBuffer ret = new StringBuffer();
		// Progress shows "?" when no ObserverStatus is attached, rather than the local counters.
		ret.append("id: ").append(observerId)
			.append(", title: ").append(title)
			.append(", info: ").append(info)
			.append(", start: ").append(start)
			.append(", stop: ").append(stop)
			.append(", interrupted: ").append(interrupted)
			.append(", progress: ").append((os != null ? os.getProgressString() : "?"));
		return ret.toString();
	}

	private String info;
	private int interrupted;
	private int observerId = -1;
}
