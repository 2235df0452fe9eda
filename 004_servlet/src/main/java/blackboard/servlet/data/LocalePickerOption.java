/*
 * Carries one entry of a locale picker: whether it is selected, its display name and its locale
 * string, plus a flag marking the last option. The constructor sets the first three; the
 * last-option flag starts false until setLastOption changes it.
 */
package blackboard.servlet.data;

public class LocalePickerOption
{
  private boolean _selected;
  private String _localeName;
  private String _localeLocale;
  private boolean _isLastOption;
  
  public LocalePickerOption(boolean selected, String localeName, String localeLocale)
  {
    _selected = selected;
    _localeName = localeName;
    _localeLocale = localeLocale;
  }
  
  public boolean getSelected()
  {
    return _selected;
  }
  
  public void setSelected(boolean isSelected)
  {
    _selected = isSelected;
  }
  
  public String getLocaleName()
  {
    return _localeName;
  }
  
  public void setLocaleName(String localeName)
  {
    _localeName = localeName;
  }
  
  public String getLocaleLocale()
  {
    return _localeLocale;
  }
  
  public void setLocaleLocale(String localeLocale)
  {
    _localeLocale = localeLocale;
  }
  
  public boolean getLastOption()
  {
    return _isLastOption;
  }
  
  public void setLastOption(boolean isLastOption)
  {
    _isLastOption = isLastOption;
  }
}
