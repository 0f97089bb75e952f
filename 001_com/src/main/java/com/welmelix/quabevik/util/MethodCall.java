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
		    Method targetMethod = getMethod(targetClass, types);
		    targetMethod.invoke(target, params);
		} catch (Exception e) {
		    Resources.logStackTrace(e);
		}
	}

	protected Method getMethod(Class targetClass, Class[] types) throws NoSuchMethodException {
		Method[] methods = targetClass.getMethods();
		for (int i=0; i<methods.length; i++) {
			Class[] p = methods[i].getParameterTypes();
			boolean match = methods[i].getName().equals(method) && p.length == types.length;
			for (int j=0; match && j<p.length; j++) {
				match = p[j].isAssignableFrom(types[j]);
			}
			if (match) return methods[i];
		}
		return targetClass.getMethod(method, types);
	}

	protected Class[] getTypes(Object[] params) {
		Class[] classes = new Class[params.length];
		for (int i=0; i<params.length; i++) {
			classes[i] = params[i].getClass();
		}
		return classes;
	}
	
}
