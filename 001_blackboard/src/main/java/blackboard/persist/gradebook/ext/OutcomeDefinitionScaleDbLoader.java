package blackboard.persist.gradebook.ext;

import blackboard.data.gradebook.impl.OutcomeDefinitionScale;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * This interface declares methods that retrieves Scales.
 *
 *
 */
@Deprecated
public interface OutcomeDefinitionScaleDbLoader extends Loader
{

  /**
   * The type of the loader.
   */
  public static final String TYPE = "OutcomeDefinitionScaleDbLoader";


  /**
   * Default OutcomeDefinitionScaleDbLoader.
   */
  public static final DbLoaderFactory<OutcomeDefinitionScaleDbLoader> Default =
          DbLoaderFactory.newInstance( OutcomeDefinitionScaleDbLoader.class,
                                       OutcomeDefinitionScaleDbLoader.TYPE );


    /**
     * Load a specific OutcomeDefinitionScale
     * @param id
     * @return OutcomeDefinitionScale
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public OutcomeDefinitionScale loadById(Id id) throws KeyNotFoundException, PersistenceException;

    /**
     * Load a specific OutcomeDefinitionScale using the given connection.
     * @param id
     * @return OutcomeDefinitionScale
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public OutcomeDefinitionScale loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;


    /**
     * Load a specific OutcomeDefinitionScale object by course id and name.
     * @param cid Course Id
     * @param title the scale name.
     * @return OutcomeDefinitionScale
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public OutcomeDefinitionScale loadByCourseIdAndTitle(Id cid, String title)
    throws KeyNotFoundException, PersistenceException;

    /**
     * Load a specific OutcomeDefinitionScale object by course id and name using the given connection.
     * @param cid Course Id
     * @param title the scale name.
     * @return OutcomeDefinitionScale
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public OutcomeDefinitionScale loadByCourseIdAndTitle(Id cid, String title, Connection conn)
    throws KeyNotFoundException, PersistenceException;

    /**
     * Load all the scales for the given course.
     * @param cid Course Id
     * @return List of OutcomeDefinitionScale's
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public List<OutcomeDefinitionScale> loadByCourseId(Id cid)
    throws KeyNotFoundException, PersistenceException;


    /**
     * Load all the scales for the given course using the given connection.
     * @param cid Course Id
     * @return List of OutcomeDefinitionScale's
     * @throws KeyNotFoundException
     * @throws PersistenceException
     */
    public List<OutcomeDefinitionScale> loadByCourseId(Id cid, Connection conn)
    throws KeyNotFoundException, PersistenceException;

    /**
     * Checks whether the scale with the given scale id is in use.
     * @param scaleId
     * @return boolean
     * @throws KeyNotFoundException if the scale id is not found.
     * @throws PersistenceException if persistence error occurs.
     */
    public boolean isInUse(Id scaleId)
    throws KeyNotFoundException, PersistenceException;

    /**
     * Checks whether the scale with the given scale id is in use, using the given connection.
     * @param scaleId
     * @return boolean
     * @throws KeyNotFoundException if the scale id is not found.
     * @throws PersistenceException if persistence error occurs.
     */
    public boolean isInUse(Id scaleId, Connection conn)
    throws KeyNotFoundException, PersistenceException;
}
