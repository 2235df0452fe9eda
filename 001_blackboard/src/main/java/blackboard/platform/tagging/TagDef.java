package blackboard.platform.tagging;

import blackboard.data.BbObjectDef;

/**
 * {@link BbObjectDef} for {@link Tag} class. Allows getting of different properties of tag, such as value. 
 *
 */
public interface TagDef extends BbObjectDef 
{
  /**
   * DB field name for tag value
   */
  public String VALUE = "value";
  
}
