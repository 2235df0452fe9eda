package blackboard.data.navigation;

import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A course menu entry of a design template; new courses made from the template get a copy of
 * its entries.
 */
public class DesignTemplateCourseToc extends CourseToc
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( DesignTemplateCourseToc.class );

  public DesignTemplateCourseToc()
  {
    // Starts with an unset template id, so the entry belongs to no template until
    // setDesignTemplateId is called.
    _bbAttributes.setId( "DesignTemplateId", Id.UNSET_ID );
  }

  public Id getDesignTemplateId()
  {
    return _bbAttributes.getSafeId( "DesignTemplateId" );
  }

  public void setDesignTemplateId( Id designTemplateId )
  {
    _bbAttributes.setId( "DesignTemplateId", designTemplateId );
  }
}
