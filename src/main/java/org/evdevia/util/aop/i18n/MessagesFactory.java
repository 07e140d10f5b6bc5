package org.evdevia.util.aop.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Makes the {@link Messages} of the resource bundle named after a class.
 */
public abstract class MessagesFactory {

	public static Messages newMessages(final Locale locale, final Class<?> clazz) {
		// The base name is the class's fully qualified name, loaded through that class's own
		// loader.
		return new Messages(ResourceBundle.getBundle(clazz.getName(), locale, clazz.getClassLoader()));
	}
}
