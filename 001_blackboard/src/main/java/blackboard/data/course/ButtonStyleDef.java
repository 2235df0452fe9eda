/*
 * Names the attribute keys used by ButtonStyle. The five constants match the keys that its
 * constructor registers.
 */
package blackboard.data.course;

import blackboard.data.BbObjectDef;
import blackboard.platform.api.PublicAPI;

@PublicAPI
public interface ButtonStyleDef
  extends BbObjectDef
{
  public static final String DESCRIPTION = "Description";
  public static final String NAME = "Name";
  public static final String SHAPE = "Shape";
  public static final String TEXT_COLOR = "TextColor";
  public static final String TYPE = "Type";
}
