package blackboard.servlet.renderer.ngui.list;

import blackboard.servlet.renderer.BaseRenderer;

/**
 * Lets an action bar component take item or menu renderers from its children.
 */
public interface ListActionBarComponentRendererDelegate
{
  /**
   * Adds an action item or menu renderer to the list action bar.
   * @param listActionItemRenderer the renderer to add
   */
  public void addListActionItemOrMenuRenderer(BaseRenderer listActionItemRenderer); 
  
}
