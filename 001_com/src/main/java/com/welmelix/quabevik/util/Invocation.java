/*
 * Action listener that, when fired, forwards its stored target, method name and three parameters
 * to AwtUtil.invokeLater and then clears them.
 */
package com.welmelix.quabevik.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Invokes the specified action on the specified target.
 *  
 */
public class Invocation implements ActionListener {

	protected Object target;
	protected String method;
	protected Object param1;
	protected Object param2;
	protected Object param3;
	
	public Invocation(Object target, String method, Object param1,
			Object param2, Object param3) {
		this.target = target;
		this.method = method;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
	}

	public void actionPerformed(ActionEvent e) {
		AwtUtil.invokeLater(target, method, param1, param2, param3);
		// Drops the references after the first event; a later event forwards only nulls.
		dispose();
	}

	protected void dispose() {
		target = null;
		method = null;
		param1 = null;
		param2 = null;
		param3 = null;
	}
	
}
