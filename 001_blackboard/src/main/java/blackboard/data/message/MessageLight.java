package blackboard.data.message;

/**
 * A short summary of a message for lists: its id, file name, subject and folder.
 */
public class MessageLight
{
  private String _id;
  private String _fileName;
  private String _subject;
  /**
   * The folder is held as a plain string, not a MessageFolder; no field is checked or required.
   */
  private String _folder;

  public String getId() { return _id; }
  public void setId( String id ) { _id = id; }
  public String getFileName() { return _fileName; }
  public void setFileName( String fileName ) { _fileName = fileName; }
  public String getSubject() { return _subject; }
  public void setSubject( String subject ) { _subject = subject; }
  public String getFolder() { return _folder; }
  public void setFolder( String folder ) { _folder = folder; }
}
