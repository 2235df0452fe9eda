package blackboard.portal.data;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Files a module in a module category.
 */
@Table( "module_module_category" )
public class ModuleModuleCategory extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( ModuleModuleCategory.class );

  /**
   * One row links one module to one category. Both ids have no constructor default and stay null
   * until set.
   */
  @Column( "module_pk1" )
  @RefersTo( Module.class )
  private Id _moduleId;

  @Column( "module_category_pk1" )
  @RefersTo( ModuleCategory.class )
  private Id _categoryId;

  public Id getModuleId()
  {
    return _moduleId;
  }

  public void setModuleId( Id moduleId )
  {
    _moduleId = moduleId;
  }

  public Id getCategoryId()
  {
    return _categoryId;
  }

  public void setCategoryId( Id categoryId )
  {
    _categoryId = categoryId;
  }
}
