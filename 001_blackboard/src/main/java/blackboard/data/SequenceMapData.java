package blackboard.data;

/**
 * An object that can be shown as a step of a sequence map, which lists it by its description.
 */
public interface SequenceMapData
{
  /**
   * The text shown for this object's step in the sequence map.
   */
  public String getDescription();
}
