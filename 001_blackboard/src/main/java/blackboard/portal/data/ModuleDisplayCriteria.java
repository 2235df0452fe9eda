package blackboard.portal.data;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import java.util.Calendar;

/**
 * The date range in which a module is shown; a null end is open.
 */
@Table( "module_display_criteria" )
public class ModuleDisplayCriteria extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( ModuleDisplayCriteria.class );

  /**
   * Kept in module_pk1 and refers to a Module. Unlike the BbObject classes, these fields have no
   * constructor defaults and read null until set.
   */
  @Column( "module_pk1" )
  @RefersTo( Module.class )
  private Id _moduleId;

  @Column( "start_date" )
  private Calendar _startDate;

  @Column( "end_date" )
  private Calendar _endDate;

  public Id getModuleId()
  {
    return _moduleId;
  }

  public void setModuleId( Id moduleId )
  {
    _moduleId = moduleId;
  }

  public Calendar getStartDate()
  {
    return _startDate;
  }

  public void setStartDate( Calendar startDate )
  {
    _startDate = startDate;
  }

  public Calendar getEndDate()
  {
    return _endDate;
  }

  public void setEndDate( Calendar endDate )
  {
    _endDate = endDate;
  }
}
