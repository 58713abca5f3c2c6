/*
 * Names the levels at which LoggersManagerFactory writes a message; each maps to the SLF4J logger
 * method of the same name.
 */
package it.zallavo.logging;

/**
 * Enum for logging levels.
 * 
 *
 */
public enum Level {
	TRACE,
	DEBUG,
	INFO,
	WARN,
	ERROR;
}
