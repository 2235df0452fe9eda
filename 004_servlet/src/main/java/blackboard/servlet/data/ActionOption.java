package blackboard.servlet.data;

/**
 * An entry of an action bar, or an option of one of its menus: shown by its label, leading to
 * its value.
 */
public interface ActionOption
{
  /**
   * Dividers and menus return an empty string as their value.
   */
  public String getOptionLabel();

  public String getOptionValue();
}
