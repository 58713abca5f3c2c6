/*
 * Tests of LoggersManagerFactory as a caller configures it: logger names from system properties
 * through InitialPropertiesContextFactory, and what reaches log4j read by a capturing appender.
 */
package it.zallavo.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import it.zallavo.logging.utility.InitialPropertiesContext;
import it.zallavo.logging.utility.InitialPropertiesContextFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.NDC;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.MDC;

/**
 * Drives LoggersManagerFactory as a caller would and checks what reaches log4j. Before each test,
 * system properties name every category logger through InitialPropertiesContextFactory, the root
 * logger is opened to TRACE with a capturing appender attached, and the factory's static instance
 * field is reset by reflection so newInstance reads the current properties. After each test the
 * appender is detached and the thread MDC cleared. Tests compare captured events, whose MDC is
 * copied at append time, with the thread MDC to tell entries set only during a call from entries
 * that persist.
 */
public class LoggersManagerFactoryTest {

	/** Keeps each event with its MDC as it was when logged. */
	private static class CapturingAppender extends AppenderSkeleton {
		private final List<LoggingEvent> events = new ArrayList<LoggingEvent>();

		@Override
		protected void append(LoggingEvent event) {
			// Copies the thread MDC into the event now; without it getMDC would read the thread
			// MDC at assertion time, after the factory may already have removed the caller
			// entries.
			event.getMDCCopy();
			events.add(event);
		}

		@Override
		public void close() {
		}

		@Override
		public boolean requiresLayout() {
			return false;
		}

		LoggingEvent last() {
			// Throws IndexOutOfBoundsException when nothing has been captured yet.
			return events.get(events.size() - 1);
		}
	}

	/** Counts the contexts it closes; the pause lets concurrent first calls overlap. */
	public static class CountingContextFactory implements InitialContextFactory {
		/**
		 * Static and never reset, so a test reads it first and asserts on the difference.
		 */
		static final AtomicInteger closed = new AtomicInteger();

		@Override
		public Context getInitialContext(Hashtable<?, ?> environment) {
			try {
				// The pause keeps a first newInstance call inside context creation long enough for
				// a second thread to enter it too.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			// Overrides only close, so lookups behave as in InitialPropertiesContext while each
			// close is counted.
			return new InitialPropertiesContext() {
				@Override
				public void close() {
					closed.incrementAndGet();
				}
			};
		}
	}

	private final CapturingAppender appender = new CapturingAppender();

	@Before
	public void configure() throws Exception {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, InitialPropertiesContextFactory.class.getName());
		for (Category c : Category.values()) {
			// The factory looks each name up under java:comp/env/ plus the category's logger name;
			// the test. prefix lets assertions tell the configured name from the lookup key.
			System.setProperty("java:comp/env/" + c.getLoggerName(), "test." + c.getLoggerName());
		}
		// TRACE on the root lets every Level through to the appender.
		org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.TRACE);
		// The category loggers are named test.*, and their events reach this appender through the
		// root.
		org.apache.log4j.Logger.getRootLogger().addAppender(appender);
		// Clearing the static instance makes the next newInstance build afresh; otherwise the
		// first test's factory would serve every later test regardless of its properties.
		Field instance = LoggersManagerFactory.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void clean() {
		org.apache.log4j.Logger.getRootLogger().removeAppender(appender);
		// Drops MDC entries a test left behind so they cannot appear in the next test's events.
		MDC.clear();
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
	}

	@Test
	public void newInstanceBuildsEachCategoryLoggerOnce() {
		LoggersManagerFactory factory = LoggersManagerFactory.newInstance();
		// A second call returns the same object rather than rebuilding the loggers.
		assertSame(factory, LoggersManagerFactory.newInstance());
		for (Category c : Category.values()) {
			assertEquals("test." + c.getLoggerName(), factory.getLogger(c).getName());
		}
	}

	@Test
	public void concurrentFirstCallsShareOneInstance() throws Exception {
		// The slow counting factory holds the first call back while the second starts, yet both
		// threads must receive the same object.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, CountingContextFactory.class.getName());
		ExecutorService pool = Executors.newFixedThreadPool(2);
		try {
			Future<LoggersManagerFactory> first = pool.submit(LoggersManagerFactory::newInstance);
			Future<LoggersManagerFactory> second = pool.submit(LoggersManagerFactory::newInstance);
			assertSame(first.get(), second.get());
		} finally {
			pool.shutdown();
		}
	}

	@Test
	public void newInstanceClosesNamingContextAfterFailureAndSuccess() {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, CountingContextFactory.class.getName());
		// Compared relative to this reading, since other tests also close counted contexts.
		int closed = CountingContextFactory.closed.get();
		// Without the audit property its lookup fails; the count after the throw shows the context
		// is closed on failure as well.
		System.clearProperty("java:comp/env/auditLogger");
		assertThrows(RuntimeException.class, LoggersManagerFactory::newInstance);
		assertEquals(closed + 1, CountingContextFactory.closed.get());
		System.setProperty("java:comp/env/auditLogger", "test.auditLogger");
		// A successful build also closes its context, bringing the count to two above the start.
		LoggersManagerFactory.newInstance();
		assertEquals(closed + 2, CountingContextFactory.closed.get());
	}

	@Test
	public void missingPropertyStopsNewInstance() {
		System.clearProperty("java:comp/env/auditLogger");
		RuntimeException e = assertThrows(RuntimeException.class, LoggersManagerFactory::newInstance);
		// The message names the full lookup key, prefix included.
		assertEquals("No logger is configured for java:comp/env/auditLogger.", e.getMessage());
	}

	@Test
	public void withoutNamingProviderEachLookupWarnsAndGetLoggerThrows() {
		// With no context factory set, newInstance does not throw; it logs a WARN per lookup, and
		// the last captured one names fileLogger without the java:comp/env/ prefix.
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		LoggersManagerFactory factory = LoggersManagerFactory.newInstance();
		assertEquals("No logger is configured for fileLogger.", appender.last().getRenderedMessage());
		assertEquals(org.apache.log4j.Level.WARN, appender.last().getLevel());
		factory.setEnvironmentInfos("srv", "app");
		// The failure surfaces only once a category logger is needed.
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> factory.log(Category.AUDIT, Level.INFO, "Cls", "m", "lost"));
		assertEquals("No logger is configured for auditLogger.", e.getMessage());
		// The failed log leaves no environment entry behind in the thread MDC.
		assertNull(MDC.get("serverName"));
	}

	@Test
	public void unloadableContextFactoryLogsFailureAndGetLoggerThrows() {
		// A class name that cannot be loaded makes context creation fail; newInstance logs that
		// and returns a factory whose getLogger then throws.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "no.such.Factory");
		LoggersManagerFactory factory = LoggersManagerFactory.newInstance();
		assertEquals("Logging initialization failed: the naming context could not be created.",
				appender.last().getRenderedMessage());
		RuntimeException e = assertThrows(RuntimeException.class, () -> factory.getLogger(Category.SYSTEM));
		assertEquals("No logger is configured for systemLogger.", e.getMessage());
	}

	@Test
	public void logOverloadsReachCategoryLoggerAtLevelWithCallerOnlyDuringCall() {
		LoggersManagerFactory factory = LoggersManagerFactory.newInstance();
		Exception failure = new IllegalStateException("boom");
		// Each Level is logged with a throwable and caller; the level check relies on Level names
		// matching log4j level names.
		for (Level level : Level.values()) {
			factory.log(Category.APPLICATION, level, "Cls", "run", "at " + level, failure);
			LoggingEvent event = appender.last();
			assertEquals("test.applicationLogger", event.getLoggerName());
			assertEquals(level.name(), event.getLevel().toString());
			assertEquals("at " + level, event.getRenderedMessage());
			assertSame(failure, event.getThrowableInformation().getThrowable());
			// The event copy holds the caller entries, while the checks after the loop show the
			// thread MDC no longer does.
			assertEquals("Cls", event.getMDC("callerClass"));
			assertEquals("run", event.getMDC("callerMethod"));
		}
		assertNull(MDC.get("callerClass"));
		assertNull(MDC.get("callerMethod"));

		factory.log(Category.AUDIT, Level.INFO, "Cls", "run", "no throwable");
		assertNull(appender.last().getThrowableInformation());
		factory.log(Category.FILE, Level.WARN, "plain", failure);
		assertSame(failure, appender.last().getThrowableInformation().getThrowable());
		// The message-only overload sets no caller entries and attaches no throwable.
		factory.log(Category.SYSTEM, Level.ERROR, "plain");
		LoggingEvent event = appender.last();
		assertEquals("test.systemLogger", event.getLoggerName());
		assertNull(event.getThrowableInformation());
		assertNull(event.getMDC("callerClass"));
		assertNull(event.getMDC("callerMethod"));
	}

	@Test
	public void environmentInfosReachLaterLogsWithUndefinedForNulls() {
		LoggersManagerFactory factory = LoggersManagerFactory.newInstance();
		factory.log(Category.SYSTEM, Level.INFO, "before");
		assertNull(appender.last().getMDC("serverName"));
		// A null argument is recorded as undefined while the other value is kept.
		factory.setEnvironmentInfos("srv", null);
		factory.log(Category.SYSTEM, Level.INFO, "after");
		assertEquals("srv", appender.last().getMDC("serverName"));
		assertEquals("undefined", appender.last().getMDC("applicationName"));
		factory.setEnvironmentInfos(null, "app");
		factory.log(Category.SYSTEM, Level.INFO, "again");
		assertEquals("undefined", appender.last().getMDC("serverName"));
		assertEquals("app", appender.last().getMDC("applicationName"));
	}

	@Test
	public void userInfosFromStringsRequestAndSessionContextUntilRemoved() {
		LoggersManagerFactory factory = LoggersManagerFactory.newInstance();
		factory.setUserInfos("alice", "127.0.0.1");
		factory.log(Category.AUDIT, Level.INFO, "login");
		assertEquals("alice", appender.last().getMDC("user"));
		assertEquals("127.0.0.1", appender.last().getMDC("ip"));
		// The cast picks the String overload; a null user becomes unauthenticated and a null IP
		// undefined.
		factory.setUserInfos((String) null, null);
		assertUser("unauthenticated", "undefined");

		// An unstubbed mock returns null for user and address, giving the same defaults.
		HttpServletRequest request = mock(HttpServletRequest.class);
		factory.setUserInfos(request);
		assertUser("unauthenticated", "undefined");
		when(request.getRemoteUser()).thenReturn("bob");
		when(request.getRemoteAddr()).thenReturn("::1");
		factory.setUserInfos(request);
		assertUser("bob", "::1");

		SessionContext session = mock(SessionContext.class);
		// Principal is stubbed as a lambda for getName; a session context supplies no address, so
		// ip stays undefined.
		when(session.getCallerPrincipal()).thenReturn(() -> "carol");
		factory.setUserInfos(session);
		assertUser("carol", "undefined");
		// A principal whose name is null counts as unauthenticated.
		when(session.getCallerPrincipal()).thenReturn(() -> null);
		factory.setUserInfos(session);
		assertUser("unauthenticated", "undefined");

		// Removing deletes both keys rather than resetting them to defaults.
		factory.removeUserInfos();
		assertUser(null, null);
	}

	/**
	 * Reads the thread MDC directly, since the setUserInfos calls log nothing.
	 */
	private static void assertUser(String user, String ip) {
		assertEquals(user, MDC.get("user"));
		assertEquals(ip, MDC.get("ip"));
	}

	@Test
	public void mdcValueAppearsOnLogsUntilRemoved() {
		LoggersManagerFactory factory = LoggersManagerFactory.newInstance();
		factory.setMDCValue("requestId", "r-1");
		factory.log(Category.APPLICATION, Level.INFO, "with");
		assertEquals("r-1", appender.last().getMDC("requestId"));
		// After removal, later events carry no requestId.
		factory.removeMDCValue("requestId");
		factory.log(Category.APPLICATION, Level.INFO, "without");
		assertNull(appender.last().getMDC("requestId"));
	}

	@Test
	public void releaseContextRemovesThreadNdcEachTime() {
		LoggersManagerFactory factory = LoggersManagerFactory.newInstance();
		// Runs twice to show release also clears an NDC pushed after an earlier release, leaving
		// depth 0 each time.
		for (int i = 0; i < 2; i++) {
			NDC.push("request");
			factory.releaseContext();
			assertEquals(0, NDC.getDepth());
		}
	}

}
