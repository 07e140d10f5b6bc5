package org.evdevia.util.aop.i18n;

import java.util.ResourceBundle;

/**
 * The messages of a resource bundle for one locale.
 */
public class Messages {

	private final ResourceBundle bundle;

	public Messages(final ResourceBundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * @throws java.util.MissingResourceException
	 *             if the bundle has no message for the key
	 */
	public String getMessage(final String key) {
		// A missing key throws instead of giving null, so a caller cannot silently fall back.
		return bundle.getString(key);
	}
}
