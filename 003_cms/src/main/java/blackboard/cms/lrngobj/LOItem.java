package blackboard.cms.lrngobj;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.platform.api.PublicAPI;

/**
 * A learning object catalog entry: the record data of a file entry of the content system, with its
 * category and its review status.
 */
@PublicAPI
@Table("lo_item")
public class LOItem extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(LOItem.class);

  /** Review status of an item; only approved items are found by the record searches. */
  @EnumValueMapping(values = { "P", "A", "R" })
  public enum Status
  {
    PENDING, APPROVED, REJECTED
  }

  @Column(value = "title", def = "Title")
  private String _title;
  @Column(value = "authors", def = "Authors")
  private String _authors;
  @Column(value = "description", def = "Description", lob = true)
  private String _description;
  @Column(value = "keywords", def = "Keywords")
  private String _keywords;
  @Column(value = "learning_objectives", def = "LearningObjectives", lob = true)
  private String _learningObjectives;
  @Column(value = "file_entry_path", def = "FileEntryPath")
  private String _fileEntryPath;
  @Column(value = "category_pk1", def = "CategoryId")
  private Id _categoryId;
  @Column(value = "status", def = "Status")
  private Status _status = Status.PENDING;

  public String getTitle() { return _title; }
  public void setTitle(String title) { _title = title; }
  public String getAuthors() { return _authors; }
  public void setAuthors(String authors) { _authors = authors; }
  public String getDescription() { return _description; }
  public void setDescription(String description) { _description = description; }
  public String getKeywords() { return _keywords; }
  public void setKeywords(String keywords) { _keywords = keywords; }
  public String getLearningObjectives() { return _learningObjectives; }
  public void setLearningObjectives(String learningObjectives) { _learningObjectives = learningObjectives; }
  public String getFileEntryPath() { return _fileEntryPath; }
  public void setFileEntryPath(String fileEntryPath) { _fileEntryPath = fileEntryPath; }
  public Id getCategoryId() { return _categoryId; }
  public void setCategoryId(Id categoryId) { _categoryId = categoryId; }
  public Status getStatus() { return _status; }
  public void setStatus(Status status) { _status = status; }
}
