package blackboard.persist.navigation;

import blackboard.data.navigation.NavigationApplication;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import java.sql.Connection;
import java.util.List;

/**
 * Loads NavigationApplication objects.
 */
public interface NavigationApplicationDbLoader extends Loader
{
  String TYPE = "NavigationApplicationDbLoader";
  DbLoaderFactory<NavigationApplicationDbLoader> Default = DbLoaderFactory.newInstance(NavigationApplicationDbLoader.class, TYPE);

  /**
   * A single application is returned for the name; KeyNotFoundException when none matches.
   */
  NavigationApplication loadByApplication(String application) throws KeyNotFoundException, PersistenceException;

  List<NavigationApplication> loadByPluginId(Id pluginId, Connection con) throws KeyNotFoundException, PersistenceException;

  /** @return the applications of the kind the filter names. */
  List<NavigationApplication> loadByFilter(Filter filter) throws KeyNotFoundException, PersistenceException;

  /**
   * The kind of course an application list is loaded for, with the bit of the kind in the
   * applications' masks (as positioned by NavigationApplication).
   */
  enum Type
  {
    /**
     * Bit values: COURSE is 1 and ORG is 2. A mask of 3 has both bits set, so it covers both
     * kinds.
     */
    COURSE(1), ORG(2);

    private final int _maskBit;

    Type(int maskBit)
    {
      _maskBit = maskBit;
    }

    public int getMaskBit()
    {
      return _maskBit;
    }
  }

  /** Which applications a list holds: built-in ones, those of plug-ins or of proxy tools. */
  enum Filter
  {
    /**
     * Chooses applications by where they come from, not by the kind of course.
     */
    BB, PLUGIN, PROXYTOOL
  }
}
