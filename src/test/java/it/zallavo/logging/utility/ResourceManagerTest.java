/*
 * Tests of ResourceManager's message lookup from the logging bundle.
 */
package it.zallavo.logging.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Checks that ResourceManager.getMessage returns bundle texts, both plain and with arguments
 * filled in.
 */
public class ResourceManagerTest {

	@Test
	public void getMessageReadsPlainAndFormattedTexts() {
		assertEquals("undefined", ResourceManager.getMessage("UNDEFINED"));
		// A null argument array gives the same plain text.
		assertEquals("undefined", ResourceManager.getMessage("UNDEFINED", null));
		// The argument fills the text's placeholder.
		assertEquals("No logger is configured for auditLogger.",
				ResourceManager.getMessage("NO_LOGGER_FOR_CATEGORY", new String[] { "auditLogger" }));
	}

}
