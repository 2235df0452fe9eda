package blackboard.data.content;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A file attached to any entity, identified by the entity's Id.
 */
public class EntityContentFile extends AbstractContentFile
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( EntityContentFile.class );

  /**
   * EntityId starts unset. Unlike ContentFile, this file is tied to any entity by its Id, not to a
   * content item.
   */
  public EntityContentFile()
  {
    _bbAttributes.setId( "EntityId", Id.UNSET_ID );
  }

  public Id getEntityId()
  {
    return _bbAttributes.getSafeId( "EntityId" );
  }

  public void setEntityId( Id value )
  {
    _bbAttributes.setId( "EntityId", value );
  }

}
