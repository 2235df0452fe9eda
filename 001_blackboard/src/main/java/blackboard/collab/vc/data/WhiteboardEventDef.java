package blackboard.collab.vc.data;

import blackboard.data.BbObjectDef;

/**
 * Defines the field names for all data-centric property fields associated with the WhiteboardEvent item.
 * 
 * @see WhiteboardEvent
 */
public interface WhiteboardEventDef extends BbObjectDef
{
  // url of the image data
  public static final String IMAGE_URL = "ImageUrl";
}
