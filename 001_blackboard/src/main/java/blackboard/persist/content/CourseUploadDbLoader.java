package blackboard.persist.content;

import blackboard.base.BbList;
import blackboard.data.content.CourseUpload;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.sql.Connection;
import java.util.List;

/**
 * Loads CourseUpload objects from the data store.
 */
@PublicAPI
public interface CourseUploadDbLoader extends Loader{

	/**
	 * The key used to register and look up this loader.
	 */
	public static final String TYPE = "CourseUploadDbLoader";
	
	/**
	 * Loads one upload by id, on the given connection.
	 */
	public CourseUpload loadById(Id id, Connection con)
	throws PersistenceException;
	
	   /**
	    * Returns a List of CourseUpload objects for the course with the given Id.
	    *
	    * @param courseUid The Id of the course.
	    * 
	    * @return A list of CourseUpload objects.
	    *
	    * @throws PersistenceException Thrown if any other problem occurs in the persistence layer.
	    */
	   public BbList<CourseUpload> loadByCourseId(Id courseUid, Connection con)
	      throws PersistenceException;

	   /**
	    * Returns a CourseUpload object corresponding to the fileId and course membership id passed.
	    * 
	    * @param fileId The Id of the file.
	    * @param courseMembershipId The course membership id of the user
	    * @return An object with table properties initialized.
	    * @throws PersistenceException Thrown if any other problem occurs in the persistence layer.
	    */
	   public CourseUpload loadByFileIdAndCourseMembershipId(Id fileId, Id courseMembershipId, Connection con)
	         throws PersistenceException;
	   
	   /**
	    * Returns a List of CourseUpload objects for which the course member with the
	    * matching course member Id id in the course uncompressed a file. 
	    * 
	    * @param courseMembershipId The course membership id of the user
	    * @return A list of CourseUpload objects.
	    */
	   public List<CourseUpload> loadByCourseMembershipId(Id courseMembershipId, Connection con)
	         throws PersistenceException;
	   

	/**
	 * Loader factory class for this loader.
	 */
	public static final class Default
	{
		/**
		 * Looks up the registered loader by TYPE. The cast fails if another class is registered
		 * under it.
		 */
		public static CourseUploadDbLoader getInstance()
				throws PersistenceException
		{
			// Uses the database persistence manager.
			BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
			return ((CourseUploadDbLoader) pm.getLoader(TYPE));
		}
	}	
}
