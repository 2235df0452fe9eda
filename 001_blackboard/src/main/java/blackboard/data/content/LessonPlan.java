package blackboard.data.content;

import blackboard.persist.DataType;
import blackboard.platform.plugin.ContentHandlerInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * A lesson plan: a content item made of an ordered list of components.
 */
public class LessonPlan extends Content
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( LessonPlan.class );

  public LessonPlan()
  {
    _bbAttributes.setString( "ContentHandler", ContentHandlerInfo.LessonPlan.getHandle() );
  }

  private List<LessonPlanComponent> _components = new ArrayList<LessonPlanComponent>();

  /**
   * Returns the live list, not a copy, so changes go straight into this plan.
   */
  public List<LessonPlanComponent> getComponents()
  {
    return _components;
  }

  public void setComponents( List<LessonPlanComponent> components )
  {
    // Null becomes an empty list, so getComponents never returns null. A non-null list is kept as
    // given, not copied.
    _components = ( components == null ) ? new ArrayList<LessonPlanComponent>() : components;
  }
}
