package com.bridelin.workflow.jetengine.instances;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The class manages the ContextHolder instances, check that any ContextHolder Java Object isn't used
      outside it's transaction.
  *
  * Notes:
  * - Each ContextHolder can be attached as data member to any other object.
  * - Only one instance of Java object can be saved in one Transaction with it's unique id.
  * - Different transaction can handle independently objects with the same id.
  * - If any of ContextHolder data can be created in the transaction, that keyword must be inside id.
  */
public class ContextHolderManager
{
  /**
   * Lazy singleton; the method is synchronized so concurrent first calls cannot create two
   * managers.
   */
  public static synchronized ContextHolderManager getInstance()
  {
    if( m_instance == null )
      m_instance = new ContextHolderManager();
    return m_instance;
  } // method getInstance

  /** Find instance of ContextHolder by it's ID and class.
    * Returns null if instance isn't found.
    */
  public synchronized ContextHolder findInstance( String p_id, Class p_class, Context p_transaction )
  {
    return m_contextHolderCompound_ContextHolderMap.get( new ContextHolderCompound( p_id, p_class, p_transaction ) );
  } // method findInstance

  /** Registers new instance of ContextHolder.
    * @throws InvalidContextBasedInstanceException If instances similar to the given one already exists.
    */
  public synchronized void registerNewInstance( ContextHolder p_instance ) throws InvalidContextBasedInstanceException
  {
    // One instance per id, class and context; the same id may still be registered under a
    // different context or class.
    if( findInstance( p_instance.getInstanceIdForTransactionSafeness(), p_instance.getClass(), p_instance.getContext() ) != null )
      throw new InvalidContextBasedInstanceException( p_instance );

    ContextHolderCompound l_contextHolderCompound = new ContextHolderCompound( p_instance.getInstanceIdForTransactionSafeness(), p_instance.getClass(), p_instance.getContext() );
    // The timestamp records when the first instance of a context was registered; later
    // registrations keep it.
    if( !m_context_TimestampMap.containsKey( p_instance.getContext() ) )
      m_context_TimestampMap.put( p_instance.getContext(), new Timestamp( System.currentTimeMillis() ) );
    m_contextHolderCompound_ContextHolderMap.put( l_contextHolderCompound, p_instance );
    HashSet<ContextHolderCompound> l_set = m_context_contextHolderCompoundSetMap.get( p_instance.getContext() );
    if( l_set != null )
      l_set.add( l_contextHolderCompound );
    else
    {
      l_set = new HashSet<ContextHolderCompound>();
      l_set.add( l_contextHolderCompound );
      m_context_contextHolderCompoundSetMap.put( p_instance.getContext(), l_set );
    } // if else
  } // method registerNewInstance

  /** Ends registration any instance of ContextHolder data, that belongs to p_context.
    */
  public void endTransaction( Context p_context )
  {
    // Only the map updates are synchronized; the context is notified after the lock is released.
    synchronized( this )
    {
      HashSet<ContextHolderCompound> l_set = m_context_contextHolderCompoundSetMap.get( p_context );
      if( l_set != null )
      {
        for( ContextHolderCompound l_ctxHolderComp : l_set )
        {
          // Each holder is invalidated before removal, so code still holding a reference gets
          // InvalidContextBasedInstanceException from getContext.
          ContextHolder l_ctxHolder = m_contextHolderCompound_ContextHolderMap.get( l_ctxHolderComp );
          if( l_ctxHolder != null )
          {
            l_ctxHolder.invalidateInstance();
            m_contextHolderCompound_ContextHolderMap.remove( l_ctxHolderComp );
          }
        } // for
        m_context_contextHolderCompoundSetMap.remove( p_context );
      } // if
      // Removed even when no set exists, so a context with no holders leaves no stale timestamp.
      m_context_TimestampMap.remove( p_context );
    }
    ((ContextImpl)p_context).notifyContextHolderCountChanged();
  } // method endTransaction

  /** Returns array of active transactions. */
  public synchronized Context[] getRegisteredTransactions()
  {
    Context[] l_registeredTransactions = new Context[0];
    // keySet never returns null for a HashMap, so this branch is always taken.
    if( m_context_contextHolderCompoundSetMap.keySet() != null )
    {
      Set<Context> l_keySet = m_context_contextHolderCompoundSetMap.keySet();
      l_registeredTransactions = new Context[l_keySet.size()];
      l_keySet.toArray( l_registeredTransactions );
    } //if
    return l_registeredTransactions;
  } // method getRegisteredTransactions

  /** Returns the array of active transactions registered before p_milliseconds. */
  public synchronized Context[] getRegisteredTransactionsBefore( long p_milliseconds )
  {
    HashSet<Context> l_contextSet = new HashSet<Context>();
    Set<Map.Entry<Context,Timestamp>> l_set = m_context_TimestampMap.entrySet();
    long l_time = 0;
    for( Map.Entry<Context,Timestamp> l_item : l_set )
    {
      // Strict comparison: a context registered exactly at p_milliseconds is not returned.
      l_time = l_item.getValue().getTime();
      if( l_time < p_milliseconds )
        l_contextSet.add( l_item.getKey() );
    } // for
    Context[] l_result = new Context[l_contextSet.size()];
    l_contextSet.toArray( l_result );
    return l_result;
  } // method getRegisteredTransactionsBefore

  /** Returns the number of ContextHolders bound to p_context. */
  public synchronized int getNumberOfInstanceInsideOfTransaction( Context p_context )
  {
    int l_numberOfInstanceInsideOfTransaction = 0;
    HashSet<ContextHolderCompound> l_set = m_context_contextHolderCompoundSetMap.get( p_context );
    if( l_set == null )
      l_numberOfInstanceInsideOfTransaction = 0;
    else
      l_numberOfInstanceInsideOfTransaction = l_set.size();
    return l_numberOfInstanceInsideOfTransaction;
  } // method getNumberOfInstanceInsideOfTransaction

  /** Get the timestamp that is set in the transaction context when the transaction is registered */
  public synchronized Timestamp getTransactionRegisterTimestamp( Context p_context )
  {
    return m_context_TimestampMap.get( p_context );
  } // method getTransactionRegisterTimestamp
  
  //**************** End Public **********************************************************************

  private ContextHolderManager()
  {
  } // ContextHolderManager

  private static ContextHolderManager m_instance = null;

  /** Compound key for m_contextHolderCompound_ContextHolderMap. */
  private static class ContextHolderCompound
  {
    public ContextHolderCompound( String p_id, Class p_class, Context p_context )
    {
      m_id = p_id;
      m_class = p_class;
      m_context = p_context;
    } // constructor

    /** Compares two compounds: equal id, same class and same context instance */
    @Override
    public boolean equals( Object p_other )
    {
      if( p_other == this ) return true;
      if( !( p_other instanceof ContextHolderCompound ) ) return false;

      ContextHolderCompound l_ctxHolderComp = (ContextHolderCompound) p_other;
      // Contexts and classes are compared by identity, not equals, so two distinct but equal
      // context objects never share a key.
      return m_id.equals( l_ctxHolderComp.m_id ) && m_class == l_ctxHolderComp.m_class && m_context == l_ctxHolderComp.m_context;
    } // method equals

    /** must return the same value for objects that are equal */
    @Override
    public int hashCode()
    {
      // Concatenates the same fields that equals compares, so equal keys hash equally; a null id
      // fails here with NullPointerException.
      return (m_id+m_class.getName()+m_context.toString()).hashCode();
    } // method hashCode

    private String m_id = null;
    private Class m_class = null;
    private Context m_context = null;
  } // class ContextHolderCompound

  /**
   * Per context, the keys of all its registered holders; used by endTransaction to find what to
   * invalidate.
   */
  private HashMap<Context,HashSet<ContextHolderCompound>> m_context_contextHolderCompoundSetMap = new HashMap<Context,HashSet<ContextHolderCompound>>();
  private HashMap<ContextHolderCompound,ContextHolder> m_contextHolderCompound_ContextHolderMap = new HashMap<ContextHolderCompound,ContextHolder>();
  /**
   * Registration time per context, read by getRegisteredTransactionsBefore.
   */
  private HashMap<Context, Timestamp> m_context_TimestampMap = new HashMap<Context, Timestamp>();

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/instances/ContextHolderManager.java#9 $");
  } // static
} // class ContextHolderManager
