/*
 * Reads logging messages by key from one resource bundle loaded when the class initializes,
 * optionally filling numbered placeholders through MessageFormat.
 */
package it.zallavo.logging.utility;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * - Utility class for read resources. This utility reads messages from the
 * logging resource bundle.
 * 
 *
 */
public class ResourceManager {

	/**
	 * String resource bundle.
	 */
	private static ResourceBundle resourceBundle;

	/** Load the resource bundle. */
	static {
		// A missing bundle throws here and the class fails to initialize, so every getMessage call
		// then fails.
		resourceBundle = ResourceBundle.getBundle("it.zallavo.logging.resources.LoggingResources");
	}

	/**
	 * - Utility method to get a formatted string from a key, custom keys inside the
	 * string should be passed as array.
	 * 
	 * @param key
	 *            String key.
	 * @param args
	 *            Variable parameter keys.
	 * @return Formatted string.
	 */
	public static String getMessage(String key, Object[] args) {
		// Null args returns the raw text unchanged; otherwise a pattern "No logger: {0}" with
		// {"auditLogger"} gives "No logger: auditLogger".
		if (args == null) {
			return resourceBundle.getString(key);
		} else {
			return MessageFormat.format(resourceBundle.getString(key), args);
		}
	}

	/**
	 * - Utility method to get a message from a key.
	 * 
	 * @param key
	 *            String key.
	 * @return Message string.
	 */
	public static String getMessage(String key) {
		// An unknown key throws MissingResourceException.
		return resourceBundle.getString(key);
	}
}
