/*
 * Wraps a Hibernate Session so that code handed this object can use it but cannot end it. The
 * constructor sets the wrapped session to FlushMode.NEVER, so changes reach the database only on
 * flush() or reallyFlush(). close() does nothing and returns null, while reallyClose() closes the
 * wrapped session. Every other Session method forwards its arguments to the wrapped session and
 * returns its result unchanged. Pending changes should therefore be flushed before reallyClose()
 * is called.
 */
package com.bridelin.common.dbConnect;

import com.bridelin.common.api.ClassVersionCache;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.sf.hibernate.Criteria;
import net.sf.hibernate.FlushMode;
import net.sf.hibernate.HibernateException;
import net.sf.hibernate.LockMode;
import net.sf.hibernate.Query;
import net.sf.hibernate.ReplicationMode;
import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;
import net.sf.hibernate.Transaction;
import net.sf.hibernate.type.Type;

/**
 * <p>This class is a decorator of a Hibernate Session. Its close() method does
 * nothing; the wrapped session is closed only by reallyClose().</p>
 *
 * <p>Changes made to database data through this decorator class are not made to the database
 * until the flush() method is called. This will allow any object changes made by Hibernate to
 * participate in the Bridelin transaction.</p>
 */

public class BridelinHibernateSession implements Session {

	/**
	 * The wrapped session, set once by the constructor and used by every method. It is not checked
	 * for null, so passing null fails with a NullPointerException at the setFlushMode call.
	 */
	private Session m_sess;

	static {
		// Registers this class with ClassVersionCache once, when the class is loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/BridelinHibernateSession.java#14 $");
	}

	/**
	 * This constructor sets the flush mode to NEVER so all
	 * Hibernate changes need to be manually flushed.
	 *
	 * @param p_sess the wrapped session
	 */
	public BridelinHibernateSession(Session p_sess){
		m_sess = p_sess;
		// With NEVER, Hibernate does not flush on its own before queries or on commit. Until one
		// of the flush methods runs, find() and other queries can return data that misses changes
		// still held in this session.
		m_sess.setFlushMode(FlushMode.NEVER);
	}
	/**
	 * Truly closes the wrapped session and returns
	 * its connection.
	 */
	public Connection reallyClose() throws IllegalStateException {
		try {
			// Returns whatever Session.close() returns, which may be null. After this call the
			// wrapped session is closed, so any further forwarded call acts on a closed session.
			return m_sess.close();
		}catch (HibernateException l_he) {
			// Turns the checked HibernateException into an unchecked exception, so callers need no
			// throws clause. Only the message is carried over, not the cause.
			throw new IllegalStateException(l_he.getMessage());
		}
	}

	public void reallyFlush()throws IllegalStateException {
		try {
			// Does the same work as flush(), but reports failure as an unchecked
			// IllegalStateException.
			m_sess.flush();
		} catch (HibernateException l_he) {
			throw new IllegalStateException(l_he.getMessage());
		}
	}

	@Override
	public void flush() throws HibernateException{
		// Unlike close(), flush() is forwarded, so code that sees only the Session interface can
		// still write pending changes.
		m_sess.flush();
	}

	/**
	 * Does nothing; the wrapped session is closed by reallyClose().
	 */
	@Override
	public Connection close() throws HibernateException{
		// The wrapped session stays open, so isOpen() still returns true after this call. Callers
		// of this method get null rather than a connection.
		return null;
	}

	@Override
	public Connection disconnect() throws HibernateException {
		// disconnect() and the reconnect() overloads below are forwarded, not blocked as close()
		// is, so callers can still detach the wrapped session from its JDBC connection.
		return m_sess.disconnect();
	}
	@Override
	public void reconnect() throws HibernateException{
		m_sess.reconnect();
	}

	@Override
	public void reconnect(Connection p_connection) throws HibernateException {
		m_sess.reconnect(p_connection);
	}

	@Override
	public void setFlushMode(FlushMode p_flushMode){
		// Forwarded as is, so a caller can replace the NEVER mode set by the constructor and turn
		// automatic flushing back on.
		m_sess.setFlushMode(p_flushMode);
	}

	@Override
	public FlushMode getFlushMode() {
		return m_sess.getFlushMode();
	}

	@Override
	public SessionFactory getSessionFactory() {
		return m_sess.getSessionFactory();
	}

	@Override
	public Connection connection() throws HibernateException{
		return m_sess.connection();
	}

	@Override
	public void cancelQuery() throws HibernateException{
		m_sess.cancelQuery();
	}

	@Override
	public boolean isOpen() {
		return m_sess.isOpen();
	}

	@Override
	public boolean isConnected() {
		return m_sess.isConnected();
	}

	@Override
	public boolean isDirty() throws HibernateException{
		return m_sess.isDirty();
	}

	@Override
	public Serializable getIdentifier(Object p_object) throws HibernateException{
		return m_sess.getIdentifier(p_object);
	}

	@Override
	public boolean contains(Object p_object) {
		return m_sess.contains(p_object);
	}

	@Override
	public void evict(Object p_object) throws HibernateException{
		m_sess.evict(p_object);
	}

	@Override
	public Object load(Class p_theClass, Serializable p_id, LockMode p_lockMode) throws HibernateException{
		return m_sess.load(p_theClass,p_id,p_lockMode);
	}

	@Override
	public Object load(Class p_theClass, Serializable p_id) throws HibernateException{
		return m_sess.load(p_theClass,p_id);
	}
	@Override
	public void load(Object p_object, Serializable p_id) throws HibernateException{
		m_sess.load(p_object,p_id);
	}


	@Override
	public void replicate(Object p_object, ReplicationMode p_replicationMode) throws HibernateException{
		m_sess.replicate(p_object,p_replicationMode);
	}

	@Override
	public Serializable save(Object p_object) throws HibernateException{
		return m_sess.save(p_object);
	}

	@Override
	public void save(Object p_object, Serializable p_id) throws HibernateException{
		m_sess.save(p_object,p_id);
	}

	@Override
	public void saveOrUpdate(Object p_object) throws HibernateException{
		m_sess.saveOrUpdate(p_object);
	}

	@Override
	public void update(Object p_object) throws HibernateException{
		m_sess.update(p_object);
	}
	@Override
	public void update(Object p_object, Serializable p_id) throws HibernateException{
		m_sess.update(p_object, p_id);
	}

	@Override
	public Object saveOrUpdateCopy(Object p_object) throws HibernateException{
		return m_sess.saveOrUpdateCopy(p_object);
	}
	@Override
	public Object saveOrUpdateCopy(Object p_object, Serializable p_id) throws HibernateException {
		return m_sess.saveOrUpdateCopy(p_object, p_id);
	}

	@Override
	public void delete(Object p_object) throws HibernateException{
		m_sess.delete(p_object);
	}

	@Override
	public List find(String p_query) throws HibernateException{
		// Under the NEVER mode these queries run without a flush first, so unsaved changes made in
		// this session are not seen by the query.
		return m_sess.find(p_query);
	}

	@Override
	public List find(String p_query, Object p_value, Type p_type) throws HibernateException{
		return m_sess.find(p_query,p_value,p_type);
	}

	@Override
	public List find(String p_query, Object[] p_values, Type[] p_types) throws HibernateException{
		return m_sess.find(p_query,p_values,p_types);
	}

	@Override
	public Iterator iterate(String p_query) throws HibernateException{
		return m_sess.iterate(p_query);
	}

	@Override
	public Iterator iterate(String p_query, Object p_value, Type p_type) throws HibernateException{
		return m_sess.iterate(p_query, p_value, p_type);
	}

	@Override
	public Iterator iterate(String p_query, Object[] p_values, Type[] p_types) throws HibernateException{
		return m_sess.iterate(p_query, p_values, p_types);
	}

	@Override
	public Collection filter(Object p_collection, String p_filter) throws HibernateException{
		return m_sess.filter(p_collection,p_filter);
	}

	@Override
	public Collection filter(Object p_collection, String p_filter, Object p_value, Type p_type) throws HibernateException{
		return m_sess.filter(p_collection,p_filter,p_value,p_type);
	}

	@Override
	public Collection filter(Object p_collection, String p_filter, Object[] p_values, Type[] p_types) throws HibernateException{
		return m_sess.filter(p_collection,p_filter,p_values,p_types);
	}

	@Override
	public int delete(String p_query) throws HibernateException{
		return m_sess.delete(p_query);
	}

	@Override
	public int delete(String p_query, Object p_value, Type p_type) throws HibernateException{
		return m_sess.delete(p_query,p_value,p_type);
	}

	@Override
	public int delete(String p_query, Object[] p_values, Type[] p_types) throws HibernateException{
		return m_sess.delete(p_query,p_values,p_types);
	}

	@Override
	public void lock(Object p_object, LockMode p_lockMode) throws HibernateException{
		m_sess.lock(p_object, p_lockMode);
	}

	@Override
	public void refresh(Object p_object) throws HibernateException{
		m_sess.refresh(p_object);
	}

	@Override
	public void refresh(Object p_object, LockMode p_lockMode) throws HibernateException{
		m_sess.refresh(p_object, p_lockMode);
	}

	@Override
	public LockMode getCurrentLockMode(Object p_object) throws HibernateException{
		return m_sess.getCurrentLockMode(p_object);
	}

	@Override
	public Transaction beginTransaction() throws HibernateException{
		// Forwarded, not suppressed: a caller can still start and commit a Hibernate transaction
		// on the wrapped session's connection.
		return m_sess.beginTransaction();
	}

	@Override
	public Criteria createCriteria(Class p_persistentClass) {
		return m_sess.createCriteria(p_persistentClass);
	}

	@Override
	public Query createQuery(String p_queryString) throws HibernateException{
		return m_sess.createQuery(p_queryString);
	}

	@Override
	public Query createFilter(Object p_collection, String p_queryString) throws HibernateException{
		return m_sess.createFilter(p_collection, p_queryString);
	}

	@Override
	public Query getNamedQuery(String p_queryName) throws HibernateException{
		return m_sess.getNamedQuery(p_queryName);
	}

	@Override
	public Query createSQLQuery(String p_sql, String p_returnAlias, Class p_returnClass) {
		return m_sess.createSQLQuery(p_sql, p_returnAlias, p_returnClass);
	}

	@Override
	public Query createSQLQuery(String p_sql, String[] p_returnAliases, Class[] p_returnClasses) {
		return m_sess.createSQLQuery(p_sql, p_returnAliases, p_returnClasses);
	}

	@Override
	public void clear() {
		m_sess.clear();
	}

	@Override
	public Object get(Class p_clazz, Serializable p_id) throws HibernateException {
		return m_sess.get(p_clazz, p_id);
	}

	@Override
	public Object get(Class p_clazz, Serializable p_id, LockMode p_lockMode) throws HibernateException {
		// get() returns null when no row matches, while the load() overloads above throw an
		// exception for a missing row.
		return m_sess.get(p_clazz, p_id, p_lockMode);
	}
}
