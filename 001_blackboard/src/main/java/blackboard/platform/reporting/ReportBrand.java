package blackboard.platform.reporting;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A report brand: the header, footer and name that generated reports of an institutional unit (or of
 * the whole system, when it has no unit) are given.
 */
@Table("report_brand")
public class ReportBrand extends AbstractIdentifiable
{
  /**
   * Type tag for ReportBrand ids.
   */
  public static final DataType DATA_TYPE = new DataType( ReportBrand.class );

  /**
   * Each field is stored in the report_brand column named in its annotation; renaming a field
   * leaves the column as is.
   */
  @Column(value = "name", multiByte = true)
  private String _name;
  @Column(value = "description", multiByte = true)
  private String _description;
  /**
   * A brand without a unit applies to the whole system, per the class comment.
   */
  @Column(value = "node_pk1")
  private Id _unitId;
  /**
   * A brand without a work context counts as a system brand, as
   * ReportBrandDbLoader.loadSystemBrands describes.
   */
  @Column(value = "work_ctx_pk1")
  private Id _workCtxId;
  /**
   * Stored in default_ind; read through getDefault, not an is-prefixed getter.
   */
  @Column(value = "default_ind")
  private boolean _default;
  @Column(value = "theme_pk1")
  private Id _themeId;
  /**
   * Header and footer are free text and start as null.
   */
  @Column(value = "header_text", multiByte = true)
  private String _headerText;
  @Column(value = "footer_text", multiByte = true)
  private String _footerText;

  public String getName()
  {
    return _name;
  }

  public void setName( String name )
  {
    _name = name;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription( String description )
  {
    _description = description;
  }

  public Id getUnitId()
  {
    return _unitId;
  }

  public void setUnitId( Id unitId )
  {
    _unitId = unitId;
  }

  public Id getWorkCtxId()
  {
    return _workCtxId;
  }

  public void setWorkCtxId( Id workCtxId )
  {
    _workCtxId = workCtxId;
  }

  public boolean getDefault()
  {
    return _default;
  }

  public void setDefault( boolean isDefault )
  {
    _default = isDefault;
  }

  /**
   * @return the theme reports of the brand are styled with
   */
  public Id getThemeId()
  {
    return _themeId;
  }

  public void setThemeId( Id themeId )
  {
    _themeId = themeId;
  }

  public String getHeaderText()
  {
    return _headerText;
  }

  public void setHeaderText( String headerText )
  {
    _headerText = headerText;
  }

  public String getFooterText()
  {
    return _footerText;
  }

  public void setFooterText( String footerText )
  {
    _footerText = footerText;
  }
}
