/*
 * Names the four logging categories; each pairs the naming key of its logger with the index of
 * that logger's slot in an array.
 */
package it.zallavo.logging;

/**
 * Enum for logging categories.
 * 
 *
 */
public enum Category {
	SYSTEM("systemLogger", 0),
	APPLICATION("applicationLogger", 1),
	AUDIT("auditLogger", 2),
	FILE("fileLogger", 3);
	private String loggerName;
	/**
	 * Must be unique and below the number of constants, because it indexes an array sized by that
	 * count.
	 */
	private int position;
	
	Category(String loggerName, int position) {
		this.loggerName = loggerName;
		this.position = position;
	}

	public String getLoggerName() {
		return loggerName;
	}

	public int getPosition() {
		return position;
	}
	
}
