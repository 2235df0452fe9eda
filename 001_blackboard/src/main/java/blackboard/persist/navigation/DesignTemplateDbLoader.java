/*
 * Declares the database loader contract for DesignTemplate: a lookup by Id and a lookup by
 * template uid String. Each returns one DesignTemplate and has an overload that takes a
 * caller-supplied Connection. Default is created by DbLoaderFactory.newInstance from this
 * interface and TYPE.
 */
package blackboard.persist.navigation;

import blackboard.data.navigation.DesignTemplate;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

/**
 * The persistence service loader interface for DesignTemplate.
 * 
 */
public interface DesignTemplateDbLoader extends Loader
{
  public static final String TYPE = "DesignTemplateDbLoader";

  public static final DbLoaderFactory<DesignTemplateDbLoader> Default = DbLoaderFactory.newInstance(DesignTemplateDbLoader.class, TYPE);

  /* Single object loaders by id */

  DesignTemplate loadById(Id id) throws KeyNotFoundException, PersistenceException;

  DesignTemplate loadById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  // Load a design template by its uid string
  DesignTemplate loadByTemplateUid(String str) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a single template for the uid, unlike DesignTemplateCourseTocDbLoader, whose uid
   * lookup returns a List.
   */
  DesignTemplate loadByTemplateUid(String str, Connection connection) throws KeyNotFoundException, PersistenceException;

}
