/*
 * Declares how CourseUpload records are persisted through a connection the caller supplies. The
 * implementation is looked up through the factory registered under TYPE.
 */
package blackboard.persist.content;

import blackboard.data.ValidationException;
import blackboard.data.content.CourseUpload;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.api.PublicAPI;

import java.sql.Connection;

/**
 * Persists CourseUpload objects to the data store.
 *
 */
@PublicAPI
public interface CourseUploadDbPersister extends Persister {

   /**
    * Public string constant identifying this persister.
    */
   public static final String TYPE = "CourseUploadDbPersister";
   /**
    * Default is a factory field rather than a nested class. Callers get the persister registered
    * under TYPE through DbPersisterFactory.
    */
   public static final DbPersisterFactory<CourseUploadDbPersister> Default = DbPersisterFactory.newInstance(CourseUploadDbPersister.class, TYPE);

   /**
    * This is the only operation, and it always takes a Connection argument.
    */
   public void persist(CourseUpload obj, Connection con) throws PersistenceException, ValidationException;
}
