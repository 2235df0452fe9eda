package blackboard.data.course;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A course theme: a style sheet for course pages, with the bundle keys of its name and category
 * and the menu colours read from its style sheet.
 */
@Table("course_theme")
public class CourseTheme extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( CourseTheme.class );

  @Column("name_key")
  private String _nameKey;
  @Column("category_key")
  private String _categoryKey;
  @Column("css_path")
  private String _cssPath;
  /**
   * These have no column mapping and are set on the object. As the class notes, the colours come
   * from the style sheet.
   */
  private String _navColorFg;
  private String _navColorBg;
  private String _previewImgSrc;

  /**
   * The name and category hold bundle keys, not display text.
   */
  public String getNameKey() { return _nameKey; }
  public void setNameKey( String nameKey ) { _nameKey = nameKey; }
  public String getCategoryKey() { return _categoryKey; }
  public void setCategoryKey( String categoryKey ) { _categoryKey = categoryKey; }
  public String getCssPath() { return _cssPath; }
  public void setCssPath( String cssPath ) { _cssPath = cssPath; }
  public String getNavColorFg() { return _navColorFg; }
  public void setNavColorFg( String navColorFg ) { _navColorFg = navColorFg; }
  public String getNavColorBg() { return _navColorBg; }
  public void setNavColorBg( String navColorBg ) { _navColorBg = navColorBg; }
  public String getPreviewImgSrc() { return _previewImgSrc; }
  public void setPreviewImgSrc( String previewImgSrc ) { _previewImgSrc = previewImgSrc; }
}
