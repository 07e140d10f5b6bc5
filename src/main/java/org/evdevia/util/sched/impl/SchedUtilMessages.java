/*
 * Gets the Messages object for a given locale from MessagesFactory, passing this class along with
 * the locale.
 */
package org.evdevia.util.sched.impl;

import java.util.Locale;

import org.evdevia.util.aop.i18n.Messages;
import org.evdevia.util.aop.i18n.MessagesFactory;

/**
 * Abstract with only a static method, so it is used through the class and never instantiated.
 */
public abstract class SchedUtilMessages {

	public static Messages getMessages(final Locale locale) {
		return MessagesFactory.newMessages(locale, SchedUtilMessages.class);
	}
}
