/*
 * Routes log calls for each Category to an SLF4J logger whose name is looked up in a naming
 * context when newInstance first builds the single shared instance. Every log overload ends in
 * execute, which fetches the category logger, puts the server and application names and any caller
 * class and method into MDC, writes at the requested level, then removes only the caller entries.
 * User and client IP entries are put by setUserInfos and stay in the current thread's MDC until
 * removeUserInfos. releaseContext separately clears the log4j NDC of the calling thread when SLF4J
 * is bound to log4j.
 */
package it.zallavo.logging;

import it.zallavo.logging.utility.ResourceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Logging factory class that manages the default loggers and libraries
 * configuration. Wrapper logger to manage {@code MDC} and push the logged
 * execution on the logging backends.
 *
 */
public final class LoggersManagerFactory {

	// MDC Keys.
	private static final String APPLICATION_NAME = "applicationName";
	/**
	 * MDC key for the server name; like APPLICATION_NAME it is refreshed from environmentInfo on
	 * every log call.
	 */
	private static final String SERVER_NAME = "serverName";
	/**
	 * These keys are public, so other code can pass the same keys to setMDCValue or
	 * removeMDCValue.
	 */
	public static final String CALLER_METHOD = "callerMethod";
	public static final String CALLER_CLASS = "callerClass";
	public static final String USER = "user";
	public static final String CLIENT_IP = "ip";

	// LOG4J Release context.
	private static final String LOG4J_SLF4J_IMPL = "org.slf4j.impl.Log4jLoggerFactory";
	private static final String LOG4J_NDC_CLASS = "org.apache.log4j.NDC";
	private static final String LOG4J_NDC_REMOVE = "remove";
	/**
	 * Resolved by the first releaseContext call that finds the log4j binding, then reused; static,
	 * so it is shared process-wide.
	 */
	private static Method ndcRemoveMethod = null;

	// Default logger.
	private Logger defaultLogger;

	// List of configured loggers.
	private Logger[] loggers;

	// Environment infos.
	private EnvironmentInfo environmentInfo;

	// Instance of the class.
	private static LoggersManagerFactory instance = null;

	/**
	 * Creates the default logger and, for each {@link Category}, the logger whose
	 * name is bound in the naming context.
	 */
	private LoggersManagerFactory() {
		// Default logger for internal diagnostics.
		defaultLogger = LoggerFactory.getLogger(ResourceManager.getMessage("DEFAULT_SYSTEM_LOGGER"));

		// One slot per category, indexed by getPosition; a slot stays null when its lookup
		// gives no name, and getLogger then throws for that category.
		loggers = new Logger[Category.values().length];
		// Only the InitialContext constructor can reach the catch below, because lookup handles
		// its own NamingException; in that case every slot stays null.
		InitialContext ctx = null;
		try {
			// Search the default loggers.
			ctx = new InitialContext();
			for (Category c : Category.values()) {
				// The name searched is the LOOKUP_SCOPE message followed by the category key, e.g.
				// that prefix plus "auditLogger" for AUDIT. With an InitialPropertiesContext
				// behind the context, a missing property raises a RuntimeException that is not
				// caught here and leaves the constructor.
				String lName = this.lookup(ctx, c.getLoggerName());
				defaultLogger.debug("Category:" + c + ",loggerName:" + lName);
				if (lName != null) {
					loggers[c.getPosition()] = LoggerFactory.getLogger(lName);
				}
			}
		} catch (NamingException e) {
			defaultLogger.error(ResourceManager.getMessage("INITIALIZATION_FAILURE"), e);
		} finally {
			// The context is released also when a lookup throws.
			if (ctx != null) {
				try {
					ctx.close();
				} catch (NamingException e) {
					defaultLogger.warn(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Helper method to look up the logger name bound for a category key.
	 * 
	 * @param ctx
	 *            Initial context.
	 * @param key
	 *            Key.
	 * @return Logger name, {@code null} otherwise.
	 */
	private String lookup(InitialContext ctx, String key) {
		String res = null;
		try {
			// Search on the context.
			defaultLogger.debug("Lookup resource:" + ResourceManager.getMessage("LOOKUP_SCOPE") + key);
			// The bound value is cast to String, so a binding of another type throws
			// ClassCastException out of this method.
			res = (String) ctx.lookup(ResourceManager.getMessage("LOOKUP_SCOPE") + key);
		} catch (NamingException e) {
			// A missing binding is only warned about and null is returned, so one absent category
			// does not stop the lookups for the others.
			defaultLogger.warn(ResourceManager.getMessage("NO_LOGGER_FOR_CATEGORY", new String[] { key }));
		}
		return res;
	}

	/**
	 * Refresh MDC with {@code SERVER_NAME} and {@code APPLICATION_NAME}.
	 */
	private void manageApplicationInfos() {
		// If setEnvironmentInfos was never called, nothing is put, and any server and application
		// entries already in this thread's MDC stay as they were.
		if (environmentInfo != null) {
			if (environmentInfo.getServerName() != null) {
				MDC.put(SERVER_NAME, environmentInfo.getServerName());
			} else {
				// Custom message for undefined server name.
				MDC.put(SERVER_NAME, ResourceManager.getMessage("UNDEFINED"));
			}

			if (environmentInfo.getApplicationName() != null) {
				MDC.put(APPLICATION_NAME, environmentInfo.getApplicationName());
			} else {
				// Custom message for undefined application name.
				MDC.put(APPLICATION_NAME, ResourceManager.getMessage("UNDEFINED"));
			}
		}
	}

	/**
	 * After each log execution {@code CALLER_CLASS} and {@code CALLER_METHOD}
	 * are removed from MDC, so they are put again for each execution.
	 * 
	 * @param callerClass
	 *            Called class to associate to logs.
	 * @param callerMethod
	 *            Called method in {@code callerClass} to associate to logs.
	 */
	private void manageCallerInfos(String callerClass, String callerMethod) {
		// Add the called class to the MDC metadata.
		if (callerClass != null) {
			// A null caller argument puts nothing, so the key is absent for this call unless it
			// was placed another way, such as through setMDCValue.
			MDC.put(CALLER_CLASS, callerClass);
		}

		// Add the calling method to the MDC metadata.
		if (callerMethod != null) {
			MDC.put(CALLER_METHOD, callerMethod);
		}
	}

	/**
	 * - Method used to remove some values from MDC context.
	 */
	private void removeCallerInfos() {
		// Runs after every log, so the caller details of one call do not appear on the next log
		// from the same thread.
		MDC.remove(CALLER_CLASS);
		MDC.remove(CALLER_METHOD);
	}

	/**
	 * Execute a logging request to the logger.
	 * 
	 * @param category
	 *            Category.
	 * @param level
	 *            Log level.
	 * @param callerClass
	 *            Called class to associate to logs.
	 * @param callerMethod
	 *            Called method in {@code callerClass} to associate to logs.
	 * @param message
	 *            Message.
	 * @param e
	 *            Exception.
	 */
	private void execute(final Category category, final Level level, String callerClass, String callerMethod,
			String message, Throwable e) {
		// Get the logger.
		Logger logger = getLogger(category);
		// Enter APPLICATION_NAME and SERVER_NAME into MDC.
		this.manageApplicationInfos();
		// Enter CALLER_CLASS and CALLER_METHOD into MDC.
		this.manageCallerInfos(callerClass, callerMethod);

		// Log the execution.
		switch (level) {
		// The logger is fetched before MDC is filled, so a category without a logger throws before
		// any entry is put. For each level a null e calls the one-argument form, and a non-null e
		// calls the form that also records the throwable.
		case TRACE:
			if (e == null) {
				logger.trace(message);
			} else {
				logger.trace(message, e);
			}
			break;
		case DEBUG:
			if (e == null) {
				logger.debug(message);
			} else {
				logger.debug(message, e);
			}
			break;
		case INFO:
			if (e == null) {
				logger.info(message);
			} else {
				logger.info(message, e);
			}
			break;
		case WARN:
			if (e == null) {
				logger.warn(message);
			} else {
				logger.warn(message, e);
			}
			break;
		case ERROR:
			if (e == null) {
				logger.error(message);
			} else {
				logger.error(message, e);
			}
			break;
		// A Level value not matched above writes nothing, but its caller entries are still put and
		// then removed.
		default:
			break;
		}

		// Remove CALLER_CLASS and CALLER_METHOD from MDC.
		this.removeCallerInfos();
	}

	/**
	 * Get the {@code LoggersManagerFactory} instance. For each application there is
	 * only one.
	 */
	public static synchronized LoggersManagerFactory newInstance() {
		// Created lazily on the first call, which runs all category lookups; later calls return
		// the same instance without looking up again, and concurrent first calls build it once.
		if (instance == null) {
			instance = new LoggersManagerFactory();
		}
		return instance;
	}

	/**
	 * Set environment infos.
	 * 
	 * @param serverName
	 *            Server name.
	 * @param applicationName
	 *            Application name.
	 */
	public void setEnvironmentInfos(String serverName, String applicationName) {
		// Replaces the info on the shared instance, so it affects every thread; the new names
		// reach MDC only at each thread's next log call.
		this.environmentInfo = new EnvironmentInfo(serverName, applicationName);
	}

	/**
	 * Set user infos.
	 * 
	 * @param user
	 *            User.
	 * @param ip
	 *            IP.
	 */
	public void setUserInfos(String user, String ip) {
		// Nulls become the UNAUTHENTICATED and UNDEFINED messages, so both keys are present after
		// this call until removeUserInfos.
		if (user != null) {
			MDC.put(USER, user);
		} else {
			// Custom message for unauthenticated user.
			MDC.put(USER, ResourceManager.getMessage("UNAUTHENTICATED"));
		}

		if (ip != null) {
			MDC.put(CLIENT_IP, ip);
		} else {
			// Custom message for undefined ip.
			MDC.put(CLIENT_IP, ResourceManager.getMessage("UNDEFINED"));
		}
	}

	/**
	 * Set user infos.
	 * 
	 * @param httpServletReq
	 *            Http servlet request.
	 */
	public void setUserInfos(HttpServletRequest httpServletReq) {
		// The request must not be null. getRemoteUser is null when the request has no
		// authenticated user, which maps to the UNAUTHENTICATED message.
		if (httpServletReq.getRemoteUser() != null) {
			MDC.put(USER, httpServletReq.getRemoteUser());
		} else {
			// Custom message for null object.
			MDC.put(USER, ResourceManager.getMessage("UNAUTHENTICATED"));
		}

		if (httpServletReq.getRemoteAddr() != null) {
			MDC.put(CLIENT_IP, httpServletReq.getRemoteAddr());
		} else {
			// Custom message for undefined ip.
			MDC.put(CLIENT_IP, ResourceManager.getMessage("UNDEFINED"));
		}
	}

	/**
	 * Set user infos.
	 * 
	 * @param ejbCtx
	 *            EJB context.
	 */
	public void setUserInfos(SessionContext ejbCtx) {
		// The caller principal's name is read twice, once for the test and once for the value; a
		// null name maps to the UNAUTHENTICATED message.
		if (ejbCtx.getCallerPrincipal().getName() != null) {
			MDC.put(USER, ejbCtx.getCallerPrincipal().getName());
		} else {
			// Custom message for null object.
			MDC.put(USER, ResourceManager.getMessage("UNAUTHENTICATED"));
		}

		// A SessionContext gives no client address, so the IP entry is set to the UNDEFINED
		// message.
		MDC.put(CLIENT_IP, ResourceManager.getMessage("UNDEFINED"));
	}

	/**
	 * Remove user infos.
	 */
	public void removeUserInfos() {
		// execute does not clear these entries, so without this call they stay in the thread's MDC
		// and appear on later logs from the same thread.
		MDC.remove(USER);
		MDC.remove(CLIENT_IP);
	}

	/**
	 * Get logger.
	 * 
	 * @param category
	 *            Category.
	 * @return Logger.
	 */
	public Logger getLogger(Category category) {
		Logger res = null;
		// A null slot, left by a failed or empty lookup, throws a RuntimeException whose message
		// is NO_LOGGER_FOR_CATEGORY formatted with the category's key.
		if (loggers[category.getPosition()] != null) {
			res = loggers[category.getPosition()];
		} else {
			throw new RuntimeException(ResourceManager.getMessage("NO_LOGGER_FOR_CATEGORY",
					new String[] { category.getLoggerName() }));
		}
		return res;
	}

	/**
	 * Write log.
	 * 
	 * @param category
	 *            Category.
	 * @param level
	 *            Level.
	 * @param message
	 *            Message.
	 */
	public void log(Category category, Level level, String message) {
		// The overloads differ only in which of caller class, caller method and exception they
		// pass to execute as null.
		this.execute(category, level, null, null, message, null);
	}

	/**
	 * Write log.
	 * 
	 * @param category
	 *            Category.
	 * @param level
	 *            Level.
	 * @param message
	 *            Message.
	 * @param e
	 *            Exception.
	 */
	public void log(Category category, Level level, String message, Throwable e) {
		this.execute(category, level, null, null, message, e);
	}

	/**
	 * Write log.
	 * 
	 * @param category
	 *            Category.
	 * @param level
	 *            Level.
	 * @param callerClass
	 *            Called class to associate to logs.
	 * @param callerMethod
	 *            Called method in {@code callerClass} to associate to logs.
	 * @param message
	 *            Message.
	 */
	public void log(Category category, Level level, String callerClass, String callerMethod, String message) {
		this.execute(category, level, callerClass, callerMethod, message, null);
	}

	/**
	 * Write log.
	 * 
	 * @param category
	 *            Category.
	 * @param level
	 *            Level.
	 * @param callerClass
	 *            Called class to associate to logs.
	 * @param callerMethod
	 *            Called method in {@code callerClass} to associate to logs.
	 * @param message
	 *            Message.
	 * @param e
	 *            Exception.
	 */
	public void log(Category category, Level level, String callerClass, String callerMethod, String message,
			Throwable e) {
		this.execute(category, level, callerClass, callerMethod, message, e);
	}

	/**
	 * Set {@code MDC} value.
	 * 
	 * @param key
	 *            Key.
	 * @param value
	 *            Value.
	 */
	public void setMDCValue(String key, String value) {
		// execute does not remove entries put here unless the key is CALLER_CLASS or
		// CALLER_METHOD, so pair this with removeMDCValue.
		MDC.put(key, value);
	}

	/**
	 * Remove {@code MDC} value.
	 * 
	 * @param key
	 *            Key.
	 */
	public void removeMDCValue(String key) {
		MDC.remove(key);
	}

	/**
	 * When SLF4J is bound to log4j, removes the log4j NDC of the current thread
	 * through reflection.
	 */
	public void releaseContext() {
		// NDC class and remove method for release context.
		defaultLogger.debug("LoggerFactory.getILoggerFactory().getClass().getName():"
				+ LoggerFactory.getILoggerFactory().getClass().getName());

		try {
			defaultLogger.debug("LOG4J_SLF4J_IMPL:" + LOG4J_SLF4J_IMPL);
			// Compares the class name of the bound SLF4J factory with the log4j binding's; with
			// any other binding the method does nothing beyond debug output.
			if (LoggerFactory.getILoggerFactory().getClass().getName().equals(LOG4J_SLF4J_IMPL)) {
				// The first matching call resolves NDC.remove by reflection and caches it; both
				// branches then invoke it.
				if (ndcRemoveMethod == null) {
					defaultLogger.debug("LOG4J_NDC_CLASS:" + LOG4J_NDC_CLASS);
					defaultLogger.debug("LOG4J_NDC_REMOVE:" + LOG4J_NDC_REMOVE);
					Class<?> ndcClass = Class.forName(LOG4J_NDC_CLASS);
					ndcRemoveMethod = ndcClass.getMethod(LOG4J_NDC_REMOVE);
					defaultLogger.debug("ndcRemoveMethod:" + ndcRemoveMethod.getName());
					// remove is static, so the invocation target is null.
					ndcRemoveMethod.invoke(null);
				} else {
					ndcRemoveMethod.invoke(null);
				}
			}
		} catch (ClassNotFoundException e) {
			// Each reflective failure is logged at info level and swallowed, so callers get no
			// checked exception from releaseContext.
			defaultLogger.info("ClassNotFoundException:" + e.getMessage());
		} catch (IllegalAccessException e) {
			defaultLogger.info("IllegalAccessException:" + e.getMessage());
		} catch (NoSuchMethodException e) {
			defaultLogger.info("NoSuchMethodException:" + e.getMessage());
		} catch (InvocationTargetException e) {
			defaultLogger.info("InvocationTargetException:" + e.getMessage());
		}

	}

}
