package blackboard.platform.institutionalhierarchy;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.institutionalhierarchy.service.impl.AssociatedObjectType;

/**
 * Where a node affiliate (a per-node setting of some tool or module) applies: the node, the
 * affiliate group and affiliate, optionally an object type, and the contexts up the hierarchy that
 * override or lock it.
 */
@Table( "mi_node_affiliate_context" )
public class NodeAffiliateContext extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( NodeAffiliateContext.class );

  /**
   * Selects contexts by whether a node higher up locked them.
   */
  public static class LockProfile
  {
    public final boolean nodeLocked;

    public LockProfile( boolean nodeLocked )
    {
      this.nodeLocked = nodeLocked;
    }
  }

  /**
   * The node this context belongs to; NodeAffiliateManagerImpl copies a parent's contexts onto
   * each new child node.
   */
  @Column( "node_pk1" )
  @RefersTo( NodeInternal.class )
  private Id _nodeId;

  @Column( "affiliate_group_id" )
  private String _affiliateGroupId;

  @Column( "affiliate_id" )
  private String _affiliateId;

  @Column( "associated_object_type" )
  private AssociatedObjectType _associatedObjectType;

  /**
   * Both override columns refer to rows of this same table; a child node's copy keeps pointing at
   * the same rows as its parent's context.
   */
  @Column( "context_override_pk1" )
  @RefersTo( NodeAffiliateContext.class )
  private Id _contextOverrideId;

  @Column( "node_lock_override_pk1" )
  @RefersTo( NodeAffiliateContext.class )
  private Id _nodeLockOverrideId;

  /**
   * Copied as is into a new child node's context, so a lock set above still holds there.
   */
  @Column( "node_locked_ind" )
  private boolean _nodeLocked;

  public Id getNodeId()
  {
    return _nodeId;
  }

  public void setNodeId( Id nodeId )
  {
    _nodeId = nodeId;
  }

  public String getAffiliateGroupId()
  {
    return _affiliateGroupId;
  }

  public void setAffiliateGroupId( String affiliateGroupId )
  {
    _affiliateGroupId = affiliateGroupId;
  }

  /**
   * Accessor names differ from the field _affiliateId but read and write the same affiliate_id
   * column.
   */
  public String getAffiliateIdentifier()
  {
    return _affiliateId;
  }

  public void setAffiliateIdentifier( String affiliateIdentifier )
  {
    _affiliateId = affiliateIdentifier;
  }

  /**
   * @return the object type the context applies to, or null for all
   */
  public AssociatedObjectType getAssociatedObjectType()
  {
    return _associatedObjectType;
  }

  public void setAssociatedObjectType( AssociatedObjectType associatedObjectType )
  {
    _associatedObjectType = associatedObjectType;
  }

  /**
   * @return the context whose affiliate applies here instead, or null
   */
  public Id getContextOverrideId()
  {
    return _contextOverrideId;
  }

  public void setContextOverrideId( Id contextOverrideId )
  {
    _contextOverrideId = contextOverrideId;
  }

  /**
   * @return the context that locked this one; equal to the own id when this context holds the lock
   */
  public Id getNodeLockOverrideId()
  {
    return _nodeLockOverrideId;
  }

  public void setNodeLockOverrideId( Id nodeLockOverrideId )
  {
    _nodeLockOverrideId = nodeLockOverrideId;
  }

  public boolean isNodeLocked()
  {
    return _nodeLocked;
  }

  public void setNodeLocked( boolean nodeLocked )
  {
    _nodeLocked = nodeLocked;
  }
}
