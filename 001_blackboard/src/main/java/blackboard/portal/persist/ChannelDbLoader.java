/*
 * Declares how Channel records are read: by Id, by an external reference string, or all at once.
 * The Id and external-reference lookups each have a heavy variant beside the plain one, and every
 * method has an overload that takes a JDBC Connection from the caller. Implementations come from
 * the Default factory, built from this interface's class and TYPE.
 */
package blackboard.portal.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.portal.data.Channel;

import java.sql.Connection;
import java.util.List;

/**
 * Extension of the {@link Loader} interface for the {@link Channel} data object
 */
public interface ChannelDbLoader extends Loader
{
  public static final String TYPE = "ChannelDbLoader";
  public static final DbLoaderFactory<ChannelDbLoader> Default = DbLoaderFactory.newInstance(ChannelDbLoader.class, TYPE);

  public Channel loadById(Id Id) throws KeyNotFoundException, PersistenceException;

  public Channel loadById(Id Id, Connection conn) throws KeyNotFoundException, PersistenceException;

  /**
   * Looks up by a String reference rather than an Id; heavyLoadByExtRef below is the heavy
   * counterpart on the same key.
   */
  public Channel loadByExtRef(String extRef) throws KeyNotFoundException, PersistenceException;

  public Channel loadByExtRef(String extRef, Connection conn) throws KeyNotFoundException, PersistenceException;

  public Channel heavyLoadById(Id Id) throws KeyNotFoundException, PersistenceException;

  public Channel heavyLoadById(Id Id, Connection conn) throws KeyNotFoundException, PersistenceException;

  public Channel heavyLoadByExtRef(String extRef) throws KeyNotFoundException, PersistenceException;

  public Channel heavyLoadByExtRef(String extRef, Connection conn) throws KeyNotFoundException, PersistenceException;
  
  public List<Channel> loadAll() throws KeyNotFoundException, PersistenceException;

  public List<Channel> loadAll(Connection conn) throws KeyNotFoundException, PersistenceException;
}
