/*
 * Example caller: names the four category loggers in system properties, then logs in each category
 * with environment, user, caller and custom entries in MDC, and releases the log4j NDC.
 */
package it.zallavo.logging;

import it.zallavo.logging.utility.InitialPropertiesContextFactory;

import javax.naming.Context;

import org.apache.log4j.NDC;

/**
 * Shows the library as a plain Java caller uses it.
 * 
 *
 */
public class Example {

	/**
	 * Runs the example.
	 * 
	 * @param args
	 *            Not used.
	 */
	public static void main(String[] args) {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, InitialPropertiesContextFactory.class.getName());
		for (Category c : Category.values()) {
			System.setProperty("java:comp/env/" + c.getLoggerName(), "example." + c.getLoggerName());
		}

		LoggersManagerFactory factory = LoggersManagerFactory.newInstance();
		factory.setEnvironmentInfos("server-1", "shop");
		factory.setUserInfos("alice", "127.0.0.1");

		factory.log(Category.SYSTEM, Level.INFO, "System started");
		factory.log(Category.APPLICATION, Level.DEBUG, "Example", "main", "Order received");
		factory.log(Category.FILE, Level.WARN, "Example", "main", "Upload failed", new IllegalStateException("disk full"));

		factory.setMDCValue("requestId", "r-42");
		NDC.push("checkout");
		factory.log(Category.AUDIT, Level.INFO, "Example", "main", "Order paid");
		factory.removeMDCValue("requestId");
		factory.releaseContext();
		factory.log(Category.AUDIT, Level.INFO, "Example", "main", "Context released");

		factory.removeUserInfos();
		factory.log(Category.SYSTEM, Level.ERROR, "User infos removed");
	}

}
