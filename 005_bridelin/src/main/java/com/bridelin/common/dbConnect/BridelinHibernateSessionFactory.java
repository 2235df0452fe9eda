/*
 * Hands out Hibernate sessions from a wrapped SessionFactory and ties the no-argument open to the
 * calling thread's ContextImpl. When a context exists, the first openSession call stores a
 * BridelinHibernateSession on that context. That session wraps one opened with a
 * DeleteInterceptor, and later calls on the context return the same object, so code on one thread
 * shares one session. Without a context, a plain session is returned each time. The
 * connection-taking overloads skip the context and return unwrapped sessions, and every other
 * method forwards straight to the wrapped factory.
 */
package com.bridelin.common.dbConnect;

import com.oakgrovesystems.reactor.services.processObject.DeleteInterceptor;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.ThreadContext;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.Reference;

import net.sf.hibernate.Databinder;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Interceptor;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.exception.SQLExceptionConverter;
import net.sf.hibernate.metadata.ClassMetadata;
import net.sf.hibernate.metadata.CollectionMetadata;

import org.apache.log4j.Logger;

/**
 * Composition wrapper around a Hibernate session factory to intercept requests for a hibernate session
 * and override them as required
 * @version $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/BridelinHibernateSessionFactory.java#14 $
 */
public class BridelinHibernateSessionFactory implements SessionFactory
{

	/**
	 * The factory passed in receives every delegated call for the life of this wrapper.
	 */
	public BridelinHibernateSessionFactory(SessionFactory p_sf)
	{
		m_sf = p_sf;
	}
	
	/**
	 * Bypasses the thread context: each call yields a new unwrapped session on the given JDBC
	 * connection, without the DeleteInterceptor.
	 */
	public Session openSession(Connection p_arg)
	{
		if (m_log.isDebugEnabled()) m_log.debug("Warning:  returning unwrapped hibernate session");
		
		return m_sf.openSession(p_arg);
	}
	
	/**
	 * The supplied interceptor is discarded and the call behaves exactly like openSession(), so a
	 * context-bound session gets the DeleteInterceptor instead.
	 */
	public Session openSession(Interceptor p_interceptor) throws HibernateException
	{
		return this.openSession();
	}
	
	public Session openSession(Connection p_connection, Interceptor p_interceptor)
	{
		if (m_log.isDebugEnabled()) m_log.debug("Warning:  returning unwrapped hibernate session");
		
		return m_sf.openSession(p_connection, p_interceptor);
	}
	
	public Session openSession() throws HibernateException
	{
		// The cast throws ClassCastException if the thread context is some other implementation.
		ContextImpl l_context = (ContextImpl) ThreadContext.getThreadContext();
		
		Session l_session = null;
		
		if (l_context == null)
		{
			/* no context is set up - the session is not wrapped in a BridelinHibernateSession
			 */

			if (m_log.isDebugEnabled()) m_log.debug("openSession using no context - returning unwrapped hibernate session");
			
			l_session = m_sf.openSession();
		}
		else
		{
			//got a context to deal with
			if (m_log.isDebugEnabled()) m_log.debug("openSession using context " + l_context);
			
			// Assigns and tests in one step; a non-null value is the session stored by an earlier
			// call on this context and is returned unchanged.
			if ((l_session = l_context.getHibernateSession()) == null)
			{
				if (m_log.isDebugEnabled()) m_log.debug("associating new session with " + l_context);
				
				//no hibernate session associated - open one with a DeleteInterceptor and wrap it
				
				l_context.setHibernateSession(new BridelinHibernateSession(m_sf.openSession(new DeleteInterceptor())));
				
				// Returns the session as read back from the context after storing it, so this call
				// and later calls hand out the same object.
				l_session = l_context.getHibernateSession();
			}
			else
			{
				if (m_log.isDebugEnabled()) m_log.debug("Using existing hibernate session on " + l_context);
			}
		}
		
		return l_session;
	}
	
	/**
	 * @return a new Databinder
	 */
	public Databinder openDatabinder() throws HibernateException
	{
		return m_sf.openDatabinder();
	}
	
	public ClassMetadata getClassMetadata(Class p_persistentClass) throws HibernateException
	{
		return m_sf.getClassMetadata(p_persistentClass);
	}
	
	public CollectionMetadata getCollectionMetadata(String p_roleName) throws HibernateException
	{
		return m_sf.getCollectionMetadata(p_roleName);
	}
	
	public Map getAllClassMetadata() throws HibernateException
	{
		return m_sf.getAllClassMetadata();
	}
	
	public Map getAllCollectionMetadata() throws HibernateException
	{
		return m_sf.getAllCollectionMetadata();
	}
	
	public void close() throws HibernateException
	{
		m_sf.close();
	}
	
	public void evict(Class p_class) throws HibernateException
	{
		m_sf.evict(p_class);
	}
	
	public void evict(Class p_persistentClass, Serializable p_id) throws HibernateException
	{
		m_sf.evict(p_persistentClass, p_id);
	}
	
	public void evictCollection(String p_roleName) throws HibernateException
	{
		m_sf.evictCollection(p_roleName);
	}
	
	public void evictCollection(String p_roleName, Serializable p_id) throws HibernateException
	{
		m_sf.evictCollection(p_roleName, p_id);
	}
	
	public void evictQueries() throws HibernateException
	{
		m_sf.evictQueries();
	}
	
	public void evictQueries(String p_cacheRegion) throws HibernateException
	{
		m_sf.evictQueries(p_cacheRegion);
	}
	
	public SQLExceptionConverter getSQLExceptionConverter()
	{
		return m_sf.getSQLExceptionConverter();
	}
	
	public Reference getReference() throws NamingException 
	{
		return m_sf.getReference();
	}

	/**
	 * Target of all delegation, set once in the constructor.
	 */
	private SessionFactory m_sf = null;
	
	private static Logger m_log = Logger.getLogger(BridelinHibernateSessionFactory.class);

	/**
	 * Registers this class's version string with ClassVersionCache when the class loads.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/BridelinHibernateSessionFactory.java#14 $");
	}
}
