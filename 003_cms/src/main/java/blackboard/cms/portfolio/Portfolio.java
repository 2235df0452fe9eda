package blackboard.cms.portfolio;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A portfolio: a titled, described collection of content shared with its viewers.
 */
@Table("portfolio")
public class Portfolio extends AbstractIdentifiable
{
  /**
   * The persistence type of portfolios.
   */
  public static final DataType DATA_TYPE = new DataType(Portfolio.class);

  @Column("title")
  private String _title;
  /**
   * Stored as a large object column, unlike the title.
   */
  @Column(value = "description", lob = true)
  private String _description;

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String title)
  {
    _title = title;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription(String description)
  {
    _description = description;
  }
}
