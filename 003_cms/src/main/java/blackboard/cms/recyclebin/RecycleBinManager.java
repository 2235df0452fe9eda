package blackboard.cms.recyclebin;

import blackboard.cms.apis.DirectoryCreationException;
import blackboard.cms.bridelin.BridelinContextUtil;
import blackboard.cms.bridelin.impl.BridelinData;
import blackboard.cms.bridelin.impl.BridelinSetup;
import blackboard.platform.contentsystem.service.ContentSystemSettings.Docstore;

import com.bridelin.common.api.PlugInException;

/**
 * Manages the recycle bins of the content system: the top-level ones of BridelinData and the
 * individual ones inside single directories (such as a course's), all named by the docstore
 * settings' recycle bin name.
 */
public class RecycleBinManager
{
  /**
   * INSTANCE is created when Default is first used, not when RecycleBinManager is loaded.
   */
  public static final class Default
  {
    private static final RecycleBinManager INSTANCE = new RecycleBinManager();

    public static RecycleBinManager getInstance()
    {
      return INSTANCE;
    }
  }

  /**
   * Creates the recycle bin directory inside the given directory, in the thread's context (so a
   * directory created but not yet committed in it is seen); an existing bin is left alone.
   */
  public void createIndividualRecycleBin(String dirName) throws PlugInException, DirectoryCreationException
  {
    // The path is dirName, "/" and the bin name. A dirName ending in "/" therefore yields a double
    // slash, e.g. "/courses/C1/" gives "/courses/C1//" followed by the bin name.
    BridelinSetup.createSubDirectory(BridelinData.getVirtualServer(), dirName + "/" + Docstore.getRecycleBinName(),
                                     BridelinContextUtil.getContext());
  }
}
