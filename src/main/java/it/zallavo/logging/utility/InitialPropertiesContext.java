/*
 * Naming context whose only working operation is lookup by String name, which returns the Java
 * system property of that name. InitialPropertiesContextFactory hands it out, so an InitialContext
 * built with that factory resolves the logger-name lookups of LoggersManagerFactory from system
 * properties. Every other operation returns null or does nothing, without throwing.
 */
package it.zallavo.logging.utility;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Naming context that resolves string lookups from Java system properties;
 * all other operations do nothing.
 * 
 *
 */
public class InitialPropertiesContext implements Context {

	/**
	 * The environment is not stored; adding or removing properties has no effect and returns null.
	 */
	@Override
	public Object addToEnvironment(String propName, Object propVal) throws NamingException {
		return null;
	}

	@Override
	public void bind(Name name, Object obj) throws NamingException {
	}

	@Override
	public void bind(String name, Object obj) throws NamingException {
	}

	/**
	 * Holds no resources, so closing has nothing to release.
	 */
	@Override
	public void close() throws NamingException {
	}

	@Override
	public Name composeName(Name name, Name prefix) throws NamingException {
		return null;
	}

	@Override
	public String composeName(String name, String prefix) throws NamingException {
		return null;
	}

	@Override
	public Context createSubcontext(Name name) throws NamingException {
		return null;
	}

	@Override
	public Context createSubcontext(String name) throws NamingException {
		return null;
	}

	@Override
	public void destroySubcontext(Name name) throws NamingException {
	}

	@Override
	public void destroySubcontext(String name) throws NamingException {
	}

	@Override
	public Hashtable<?, ?> getEnvironment() throws NamingException {
		return null;
	}

	@Override
	public String getNameInNamespace() throws NamingException {
		return null;
	}

	@Override
	public NameParser getNameParser(Name name) throws NamingException {
		return null;
	}

	@Override
	public NameParser getNameParser(String name) throws NamingException {
		return null;
	}

	@Override
	public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
		return null;
	}

	@Override
	public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
		return null;
	}

	@Override
	public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
		return null;
	}

	@Override
	public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
		return null;
	}

	/**
	 * Only the String form reads system properties; a Name lookup returns null.
	 */
	@Override
	public Object lookup(Name name) throws NamingException {
		return null;
	}

	@Override
	public String lookup(String name) throws NamingException {
		// A null name makes System.getProperty throw NullPointerException, and an empty name makes
		// it throw IllegalArgumentException.
		String res = System.getProperty(name);
		if (res == null) {
			// A RuntimeException rather than a NamingException, so LoggersManagerFactory.lookup
			// does not catch it and the missing property ends that factory's construction; the
			// message is NO_LOGGER_FOR_CATEGORY with the name as its argument.
			throw new RuntimeException(
					ResourceManager.getMessage("NO_LOGGER_FOR_CATEGORY", new String[] { name }));
		}
		return res;
	}

	@Override
	public Object lookupLink(Name name) throws NamingException {
		return null;
	}

	@Override
	public Object lookupLink(String name) throws NamingException {
		return null;
	}

	/**
	 * Binding, rebinding, renaming and unbinding change nothing, so values can be supplied only as
	 * system properties.
	 */
	@Override
	public void rebind(Name name, Object obj) throws NamingException {
	}

	@Override
	public void rebind(String name, Object obj) throws NamingException {
	}

	@Override
	public Object removeFromEnvironment(String propName) throws NamingException {
		return null;
	}

	@Override
	public void rename(Name oldName, Name newName) throws NamingException {
	}

	@Override
	public void rename(String oldName, String newName) throws NamingException {
	}

	@Override
	public void unbind(Name name) throws NamingException {
	}

	@Override
	public void unbind(String name) throws NamingException {
	}

}
