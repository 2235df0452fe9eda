/*
 * Declares the database loader contract for DesignTemplateCourseToc: a single lookup by Id and a
 * lookup by template uid String. Each has an overload that takes a caller-supplied Connection.
 * Default is created by DbLoaderFactory.newInstance from this interface and TYPE.
 */
package blackboard.persist.navigation;

import blackboard.data.navigation.DesignTemplateCourseToc;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * The persistence service loader interface for DesignTemplateCourseToc.
 * 
 */
public interface DesignTemplateCourseTocDbLoader extends Loader
{
  public static final String TYPE = "DesignTemplateCourseTocDbLoader";

  public static final DbLoaderFactory<DesignTemplateCourseTocDbLoader> Default = DbLoaderFactory.newInstance(DesignTemplateCourseTocDbLoader.class, TYPE);


  /* Single object loaders by id */

  DesignTemplateCourseToc loadById(Id id) throws KeyNotFoundException, PersistenceException;

  DesignTemplateCourseToc loadById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  /* Loaders by template uid */

  List<DesignTemplateCourseToc> loadByTemplateUid(String templateUid) throws KeyNotFoundException, PersistenceException;

  /**
   * The template is named by a String uid rather than an Id, and the result is a List rather than
   * one object.
   */
  List<DesignTemplateCourseToc> loadByTemplateUid(String templateUid, Connection connection) throws KeyNotFoundException, PersistenceException;

}
