package com.bridelin.workflow.jetengine.instances;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.workflow.jetengine.JetEngineException;

/** Base class for Jet Engine instances.
  *
  * This mechanism allows Java process to use several transactions.
  *
  */
public abstract class ContextHolder
{
  /** Constuctor
    * p_context can't be null.
    * @param p_id Id of the object must be unique in scope of p_context.
    * @param p_context Context this object is bound to. Must be not null.
    * @throws InvalidContextBasedInstanceException Instance with this ID is already existing in the Context.
    */
  public ContextHolder( String p_id, Context p_context ) throws InvalidContextBasedInstanceException
  {
    // Fields are set before registering because the manager reads the id and context back through
    // getInstanceIdForTransactionSafeness and getContext to build the key.
    m_context = p_context;
    m_id = p_id;
    // Registration throws if another instance of the same class with the same id is already bound
    // to this context, so the constructor fails and the context count is not notified.
    ContextHolderManager.getInstance().registerNewInstance( this );
    ((ContextImpl)p_context).notifyContextHolderCountChanged();
  }

  /** Returns internal wfs context.
    * The context is used by JET Engine internally to work with wfs transactions.
    * @throws InvalidContextBasedInstanceException Instance isn't valid - the context is already closed.  Use isInstanceValid method to determine if instance is valid.
    */
  public Context getContext() throws InvalidContextBasedInstanceException
  {
    if( m_contextValid )
      return m_context;
    else throw new InvalidContextBasedInstanceException( this );
  } // method getContext

  /** Determine if the object is valid */
  public boolean isInstanceValid()
  {
    return m_contextValid;
  } // method isInstanceValid

  /** Mark the object as invalid */
  void invalidateInstance()
  {
    m_contextValid = false;
  } // method invalidateInstance

  /** Returns the instance id  which was used for this object during it's creation. */
  protected String getInstanceIdForTransactionSafeness()
  {
    return m_id;
  } // getInstanceIdForTransactionSafeness

  /** Returns true if information in object is up to date and locked. */
  public final boolean isLocked()
  {
    return m_isLocked;
  } // method isLocked

  /** Locks and refreshes current object if it wasn't locked before.
    * Method - template for using for object locking and refreshing.
    * @throws InvalidContextBasedInstanceException
    * @throws JetEngineException Can't refresh object.
    */
  public void ensureLockedAndRefreshed() throws JetEngineException
  {
    // Called only for its check: it throws InvalidContextBasedInstanceException once
    // endTransaction has invalidated this instance, before any refresh is attempted.
    getContext(); // throws InvalidContextBasedInstanceException
    if( !isLocked() )
    {
      // The lock flag is set only after refreshInstance returns, so a refresh that throws leaves
      // the object unlocked and a later call retries.
      refreshInstance( true );
      m_isLocked = true;
    } // if
  } // method ensureLockedAndRefreshed

  /** Refresh data in the object. */
  public void refreshData() throws JetEngineException
  {
    // A locked object already holds current data, so refreshing it again is skipped.
    if( !isLocked() )
      refreshInstance( false );
  }

  /**
   * p_lock is true when the refresh should also lock the underlying data.
   */
  protected abstract void refreshInstance( boolean p_lock ) throws JetEngineException;

  /**
   * Lets subclasses mark the object locked after locking it by their own means, so
   * ensureLockedAndRefreshed will not refresh it again.
   */
  protected final void setLocked()
  {
    m_isLocked = true;
  }

  private Context m_context;
  private String m_id;
  private boolean m_isLocked = false;
  private boolean m_contextValid = true;

  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/instances/ContextHolder.java#10 $");
  } // static
} // class ContextHolder
