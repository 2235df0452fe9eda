/*
 * Runs the registered CX copy components during the content directory phase of a course clone,
 * then cleans alignments to external references on the target course. The database and embedded id
 * phases do nothing, and directory paths map to themselves.
 */
package blackboard.admin.persist.course.impl.clone.operator.extension;

import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.platform.alignments.AlignableContentLifecycleManagerFactory;
import blackboard.platform.cx.component.CopyControl;
import blackboard.platform.cx.component.CxComponent;
import blackboard.platform.cx.component.CxComponentFactory;

import java.util.Collection;

public class ExtensionPointCloneOperator extends CloneOperator
{
  public ExtensionPointCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  public void doDatabaseTranslation() throws Exception
  {
    //nothing to do here
  }

  @Override
  public String getDirectoryTranslation(String dir)
  {
    return dir; 
  }

  @Override
  public void doContentDirectoryTranslation() throws Exception
  {
    Collection<CxComponent> components = CxComponentFactory.getCxComponents();
    for(CxComponent component : components)
    {
      // A component runs when its handle is included in the clone config or when its usage is
      // ALWAYS.
      if(_cfg.isCxComponentIncluded(component.getComponentHandle()) ||
          component.getUsage() == CxComponent.Usage.ALWAYS)
      {
        // Each component gets its own CopyControlImpl, and with it its own logger.
        CopyControl copyControl = new CopyControlImpl(this);
        component.doCopy(copyControl);
      }
    }
    // This cleanup runs after the loop even when no component ran.
    AlignableContentLifecycleManagerFactory.getInstance().cleanAlignmentsToExtRef(_tgtSite.getId());

  }

  @Override
  public void doEmbeddedDatabaseIdTranslation() throws Exception
  {
    //nothing to do here
  }

}
