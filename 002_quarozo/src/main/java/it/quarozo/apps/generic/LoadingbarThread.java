/*
 * Runs one method by reflection on a low-priority background thread and reports its outcome to a
 * ServerObserver. One constructor builds the target object from a class name. The other uses a
 * class and instance it is given. In both cases run swaps the first argument for a clone of the
 * Connessione, attaches the observer through setObserver, and then invokes the named method. On
 * any failure it stores the HTML stack trace and an error response in the observer. Afterwards it
 * always ends the observer and releases the cloned connection.
 */
package it.quarozo.apps.generic;

import it.quarozo.apps.generic.ext.IDecorated;
import it.quarozo.broker.ServerObserver;
import it.quarozo.util.Log;
import it.quarozo.util.LogFactory;
import it.quarozo.util.Text;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

class LoadingbarThread extends Thread {
	ServerObserver observer;
	String className;
	String appName;
	String packageName;
	Class theClass = null;
	String methodName;
	Object[] constructorArgs;
	Object[] methodArgs;
	Object classInstance = null;
	Connessione connessione;
	boolean createClassInstance;
	Response originalResp = null;
	String originalDb4ErrorMsg = null;
	
	private static Log log = LogFactory.getLogger(Loadingbar.class);
	
	
	public LoadingbarThread(ServerObserver observer, String className, String methodName, Object[] constructorArgs, Object[] methodArgs, String appName, String packageName, Response origResp, String origDb) {
		this.observer = observer;
		this.className = className;
		this.methodName = methodName;
		this.constructorArgs = constructorArgs;
		this.methodArgs = methodArgs;
		// The first constructor argument must be a Connessione; run replaces that array slot with
		// a clone before building the instance.
		this.connessione = (Connessione)constructorArgs[0];
		this.createClassInstance = true;
		this.appName = appName;
		this.packageName = packageName;
		this.originalResp = origResp;
		this.originalDb4ErrorMsg = origDb;
	}

	public LoadingbarThread(ServerObserver observer, Class classe, Object instance, String methodName, Object[] methodArgs,
			Response origResp, String origDb) {
		this.observer = observer;
		this.className = null;
		this.theClass = classe;
		this.classInstance = instance;
		this.methodName = methodName;
		this.constructorArgs = null;
		this.methodArgs = methodArgs;
		// Here the first method argument carries the Connessione, and run replaces it with a clone
		// in the same array.
		this.connessione = (Connessione)methodArgs[0];
		this.createClassInstance = false;
		this.originalResp = origResp;
		this.originalDb4ErrorMsg = origDb;
	}
	
	public void run() {
		try {
			Thread.currentThread().setPriority(1);
			Class []constructorArgsClass = null; 
			// From here on the field holds the clone, so the finally block releases the clone's
			// connection rather than the caller's.
			this.connessione = this.connessione.cloneConnessione();
			if(createClassInstance) {
				constructorArgs[0] = connessione;
				constructorArgsClass = new Class[constructorArgs.length];
				// Parameter types come from the arguments' runtime classes, so getConstructor only
				// matches a constructor declared with exactly those classes; a null argument
				// throws NullPointerException here, which the catch below handles.
				for(int i=0; i<constructorArgs.length; i++) constructorArgsClass[i] = constructorArgs[i].getClass();
			} else {
				methodArgs[0] = connessione;
			}
			Class[] methodArgsClass = new Class[methodArgs.length];
			for(int i=0; i<methodArgs.length; i++) methodArgsClass[i] = methodArgs[i].getClass();
			if(createClassInstance) {
				log.debug(" ======> creating an instance of "+className+" <======");
				theClass = Class.forName(className);
				Constructor constructor = theClass.getConstructor(constructorArgsClass);
				classInstance = constructor.newInstance(constructorArgs);
				try {
					// If the instance is not an IDecorated, the cast throws ClassCastException,
					// and the object runs undecorated.
					Response.tryDecorate((IDecorated)classInstance,
										 constructorArgsClass,
										 constructorArgs,
										 this.appName, 
										 this.packageName);
				} catch(ClassCastException cce) {
					log.debug(" ======> not an instance of IDecorated <======");
				}
			}
			Class[] observerParamTypes = {ServerObserver.class};
			// The target class needs a public setObserver(ServerObserver), otherwise
			// NoSuchMethodException skips the call to the method.
			Method setObserver = theClass.getMethod("setObserver", observerParamTypes);
			Object[] observerArgs = {observer};
			setObserver.invoke(classInstance, observerArgs);
			String methodArgsStr = "";
			// Joins type names for the log, e.g. a String and an Integer give "java.lang.String,
			// java.lang.Integer".
			for(int j=0; j<methodArgsClass.length; j++) {
				methodArgsStr += methodArgsClass[j].getName();
				if(j!=methodArgsClass.length-1) methodArgsStr += ", ";
			}
			log.debug("invoking method \"" + this.methodName + "("+methodArgsStr+")\"");
			Method method = theClass.getMethod(this.methodName,methodArgsClass);
			method.invoke(classInstance, methodArgs);
		} catch(Throwable t) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			pw.flush();
			this.storeStatus("\n" + Text.tohtml(sw.toString()).toString());
			// For an exception thrown inside the invoked method, Method.invoke wraps it in
			// InvocationTargetException, so getCause yields that exception; other throwables may
			// have no cause, leaving the message null.
			storeErrorMsg(t.getCause());
			log.error("LoadingbarThread.run(): got exception:",t);
		} finally {
			if(observer != null)
				observer.end();
			// A negative connection id means no connection is held, so nothing is released.
			if(this.connessione.getBroker() != null && this.connessione.getConnection() >= 0) {
				try {
					log.debug("LoadingbarThread.run(): releasing connection...");
					this.connessione.getBroker().releaseConnection(this.connessione.getConnection());
				} catch(Exception e) {
					log.error("LoadingbarThread.run(): got exception:",e);
				}
			}
		}
	}
	
	public void storeStatus(String s) {
		if(observer != null) {
			observer.storeStatus(s);
		}
	}
	
	public void storeErrorMsg(Throwable error) {
		if(observer != null) {
			// An error response is built only when there is both an observer and an original
			// response.
			if(originalResp != null) try {
				String errorMsg = null;
				if(error != null) {
					errorMsg = error.getMessage();
				}
				originalResp.rq.highwayDBTable = "";
				originalResp.rq.highwayXVerb = "";
				originalResp.rq.highwayXXVerb = "";
				if(originalDb4ErrorMsg != null && originalDb4ErrorMsg.length() > 0) {
					originalResp.rq.highwayDb = originalDb4ErrorMsg;
				}
				boolean wasConnected = originalResp.rq.connessione.isConnected();
				// The built error response is handed back through the observer's customData; its
				// handling type comes from the request's errorMsgHandType parameter.
				observer.customData = originalResp.createErrorResp(null, errorMsg, null, null, originalResp.rq.readParameterValue("errorMsgHandType", null));
				// building it connects the original request again if that has been closed meanwhile
				if (!wasConnected)
					originalResp.rq.connessione.disconnect();
			} catch (Exception e) {
				log.error("LoadingbarThread.storeErrorMsg(): got exception trying to store an Errormsg object in the observer's customData:", e);
			}
		}
	}
}
