package com.welmelix.quabevik.tools.library;

import com.welmelix.quabevik.Resources;

public class WizardException extends Exception {
	/**
	 * Creates a new WizardException object.
	 *
	 * @param s resource key of the message
	 */
	public WizardException(String s) {
		super(s);
	}

	/**
	 * Looks up the message key in the resources.
	 *
	 * @return
	 */
	public String getMessage() {
		// The stored message is a resource key, so callers receive the localized text.
		return Resources.getInstance().getString( super.getMessage());
	}
}
