/*
 * Supplies a new InitialPropertiesContext for each InitialContext created with this factory,
 * ignoring the environment table it receives.
 */
package it.zallavo.logging.utility;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Initial context factory that returns an {@link InitialPropertiesContext}.
 * 
 *
 */
public class InitialPropertiesContextFactory implements InitialContextFactory {

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		return new InitialPropertiesContext();
	}

}
