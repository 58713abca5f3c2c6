/*
 * Holds the server and application names that the logging factory copies into MDC before each log
 * call; either may be null.
 */
package it.zallavo.logging;

/**
 * Environment info.
 * 
 *
 */
public class EnvironmentInfo {

	private String serverName;
	private String applicationName;
	
	public EnvironmentInfo(String serverName, String applicationName) {
		super();
		this.serverName = serverName;
		this.applicationName = applicationName;
	}

	public String getServerName() {
		return serverName;
	}

	public String getApplicationName() {
		return applicationName;
	}

}
