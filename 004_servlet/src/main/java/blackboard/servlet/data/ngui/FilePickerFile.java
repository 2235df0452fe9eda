package blackboard.servlet.data.ngui;

/**
 * A file already attached to a file picker: how the picker lists and links it.
 */
public class FilePickerFile
{

  /**
   * Plain mutable properties with no checks; every reference reads null until set.
   */
  private String _id;
  private String _name;
  private String _linkTitle;
  private String _url;
  private String _fileType;
  /**
   * A long, so values past the int range fit; reads 0 until set.
   */
  private long _size;
  private String _specialAction;
  /**
   * Null until set; a file gets no embed options by default.
   */
  private EmbedOptions _embedOptions;

  public String getId()
  {
    return _id;
  }

  public void setId(String id)
  {
    _id = id;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getLinkTitle()
  {
    return _linkTitle;
  }

  public void setLinkTitle(String linkTitle)
  {
    _linkTitle = linkTitle;
  }

  public String getUrl()
  {
    return _url;
  }

  public void setUrl(String url)
  {
    _url = url;
  }

  public String getFileType()
  {
    return _fileType;
  }

  public void setFileType(String fileType)
  {
    _fileType = fileType;
  }

  public long getSize()
  {
    return _size;
  }

  public void setSize(long size)
  {
    _size = size;
  }

  public String getSpecialAction()
  {
    return _specialAction;
  }

  public void setSpecialAction(String specialAction)
  {
    _specialAction = specialAction;
  }

  public EmbedOptions getEmbedOptions()
  {
    return _embedOptions;
  }

  public void setEmbedOptions(EmbedOptions embedOptions)
  {
    _embedOptions = embedOptions;
  }
}
