/*
 * Checks that SchedUtilMessages gives a non-null Messages for the Japanese locale.
 */
package org.evdevia.util.sched.impl;

import static org.junit.Assert.assertNotNull;

import java.util.Locale;

import org.junit.Test;

public class SchedUtilMessagesTest {

	@Test
	public void givesThePackageMessagesForALocale() {
		assertNotNull(SchedUtilMessages.getMessages(Locale.JAPAN));
	}
}
