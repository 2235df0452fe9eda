package blackboard.persist.gradebook.ext;

import blackboard.data.gradebook.impl.OutcomeDefinitionCategory;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * This interface declares methods that retrieves OutcomeDefinitionCategorys.
 *
 *
 */
@Deprecated
public interface OutcomeDefinitionCategoryDbLoader extends Loader
{

  /**
   * The type of the loader.
   */
  public static final String TYPE = "OutcomeDefinitionCategoryDbLoader";


  /**
   * Default OutcomeDefinitionCategoryDbLoader.
   */
  public static final DbLoaderFactory<OutcomeDefinitionCategoryDbLoader> Default =
          DbLoaderFactory.newInstance( OutcomeDefinitionCategoryDbLoader.class,
                                       OutcomeDefinitionCategoryDbLoader.TYPE );


    /**
     * Load a specific OutcomeDefinitionCategory
     * @param id
     * @return OutcomeDefinitionCategory
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public OutcomeDefinitionCategory loadById(Id id) throws KeyNotFoundException, PersistenceException;

    /**
     * Load a specific OutcomeDefinitionCategory using the given connection.
     * @param id
     * @return OutcomeDefinitionCategory
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public OutcomeDefinitionCategory loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;


    /**
     * Load a specific OutcomeDefinitionCategory object by course id and name.
     * @param cid Course Id
     * @param title the Category name.
     * @return OutcomeDefinitionCategory
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public OutcomeDefinitionCategory loadByCourseIdAndTitle(Id cid, String title)
    throws KeyNotFoundException, PersistenceException;

    /**
     * Load a specific OutcomeDefinitionCategory object by course id and name using the given connection.
     * @param cid Course Id
     * @param title the Category name.
     * @return OutcomeDefinitionCategory
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public OutcomeDefinitionCategory loadByCourseIdAndTitle(Id cid, String title, Connection conn)
    throws KeyNotFoundException, PersistenceException;

    /**
     * Load all the categories for the given course.
     * @param cid
     * @return List of OutcomeDefinitionCategory's
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public List<OutcomeDefinitionCategory> loadByCourseId(Id cid)
    throws KeyNotFoundException, PersistenceException;


    /**
     * Load all the categories for the given course using the given connection.
     * @param cid
     * @return List of OutcomeDefinitionCategory's
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public List<OutcomeDefinitionCategory> loadByCourseId(Id cid, Connection conn)
    throws KeyNotFoundException, PersistenceException;

    /**
     * Checks whether the category with the given category id is in use.
     * @param categoryId
     * @return boolean
     * @throws KeyNotFoundException if the category id is not found.
     * @throws PersistenceException if persistence error occurs.
     */
    public boolean isInUse(Id categoryId)
    throws KeyNotFoundException, PersistenceException;

    /**
     * Checks whether the category with the given category id is in use, using the given connection.
     * @param categoryId
     * @return boolean
     * @throws KeyNotFoundException if the category id is not found.
     * @throws PersistenceException if persistence error occurs.
     */
    public boolean isInUse(Id categoryId, Connection conn)
    throws KeyNotFoundException, PersistenceException;

}
