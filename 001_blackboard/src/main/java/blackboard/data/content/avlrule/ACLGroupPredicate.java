package blackboard.data.content.avlrule;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A membership criterion entry: members of the group meet the criterion.
 */
public class ACLGroupPredicate extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( ACLGroupPredicate.class );

  /**
   * Both ids start as UNSET_ID, so a new entry names neither a criterion nor a group.
   */
  public ACLGroupPredicate()
  {
    _bbAttributes.setId( "CriteriaId", Id.UNSET_ID );
    _bbAttributes.setId( "GroupId", Id.UNSET_ID );
  }

  /**
   * The criterion this entry belongs to.
   */
  public Id getCriteriaId()
  {
    return _bbAttributes.getSafeId( "CriteriaId" );
  }

  public void setCriteriaId( Id value )
  {
    _bbAttributes.setId( "CriteriaId", value );
  }

  public Id getGroupId()
  {
    return _bbAttributes.getSafeId( "GroupId" );
  }

  public void setGroupId( Id value )
  {
    _bbAttributes.setId( "GroupId", value );
  }

}
