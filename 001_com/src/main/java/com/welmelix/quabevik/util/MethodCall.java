/*
 * Runnable that looks up a public method by name on the target's class, invokes it with the stored
 * parameters and logs any exception instead of throwing it.
 */
package com.welmelix.quabevik.util;

import com.welmelix.quabevik.Resources;

import java.lang.reflect.Method;

/**
 * Calls a method reflectively.
 */
public class MethodCall implements Runnable {

	protected Object target;
	
	protected String method;
	
	protected Object[] params;

	public MethodCall(Object target, String method, Object[] params) {
		this.target = target;
		this.method = method;
		this.params = params;
	}
	
	public void run() {
		try {
			Class[] types = getTypes(params);
		    Class targetClass = target.getClass();
		    Method targetMethod = targetClass.getMethod(method, types);
		    targetMethod.invoke(target, params);
		} catch (Exception e) {
		    Resources.logStackTrace(e);
		}
	}

	/**
	 * Takes each argument's runtime class, so getMethod matches only exact parameter types; a null
	 * argument throws here, and run logs it.
	 */
	protected Class[] getTypes(Object[] params) {
		Class[] classes = new Class[params.length];
		for (int i=0; i<params.length; i++) {
			classes[i] = params[i].getClass();
		}
		return classes;
	}
	
}
