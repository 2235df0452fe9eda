/*
 * Declares the database loader contract for ApplicationLabel: a single lookup by Id and a load of
 * every label, each with an overload that takes a caller-supplied java.sql.Connection. Default is
 * a shared DbLoaderFactory created by DbLoaderFactory.newInstance from this interface and the TYPE
 * name.
 */
package blackboard.persist.navigation;

import blackboard.data.navigation.ApplicationLabel;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.util.List;

/**
 * The persistence service loader interface for ApplicationLabel.
 * 
 */
public interface ApplicationLabelDbLoader extends Loader
{
  public static final String TYPE = "ApplicationLabelDbLoader";

  public static final DbLoaderFactory<ApplicationLabelDbLoader> Default = DbLoaderFactory.newInstance(ApplicationLabelDbLoader.class, TYPE);

  /* Single object loaders by id */

  ApplicationLabel loadById(Id id) throws KeyNotFoundException, PersistenceException;

  ApplicationLabel loadById(Id id, Connection connection) throws KeyNotFoundException, PersistenceException;

  /* Bulk object loaders */

  List<ApplicationLabel> loadAll() throws PersistenceException;

  List<ApplicationLabel> loadAll(Connection connection) throws PersistenceException;
}
