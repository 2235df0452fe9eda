package blackboard.servlet.data;

/**
 * The content system part of a file picker, supplied by the content system when it is installed;
 * the picker configures it and passes it to its page as "csRenderer".
 */
public interface FilePickerElementRenderer
{
  /**
   * Stands in when the content system is not installed: never enabled, and ignores its settings.
   */
  public static final FilePickerElementRenderer NULL = new FilePickerElementRenderer()
  {
    // Always false, so the picker offers no content system part.
    public boolean isEnabled()
    {
      return false;
    }

    // Every setting is accepted and dropped, so callers can configure it without first checking
    // isEnabled.
    public void setIsFileOnly(boolean isFileOnly)
    {
    }

    public void setPrincipal(String principal)
    {
    }

    public void setFormName(String formName)
    {
    }

    public void setPickerName(String pickerName)
    {
    }

    public void setJavascriptCallback(String javascriptCallback)
    {
    }

    public void setAlwaysMakePublic(boolean alwaysMakePublic)
    {
    }

    public void setHideTextElement(boolean hideTextElement)
    {
    }
  };

  /**
   * @return true when the content system part can be offered
   */
  public boolean isEnabled();

  /** Whether only files (no folders) can be picked. */
  public void setIsFileOnly(boolean isFileOnly);

  /** The principal picked files are shared with. */
  public void setPrincipal(String principal);

  public void setFormName(String formName);

  public void setPickerName(String pickerName);

  /** Script called with the picked file. */
  public void setJavascriptCallback(String javascriptCallback);

  /** Whether picked files are always made public. */
  public void setAlwaysMakePublic(boolean alwaysMakePublic);

  public void setHideTextElement(boolean hideTextElement);
}
