package blackboard.persist.course.impl;

import blackboard.data.course.Cartridge;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CartridgeDbLoaderEx;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.sql.Connection;

/**
 * Loads course cartridges from cartridge through CartridgeDbMap.
 */
public class CartridgeDbLoaderImpl extends NewBaseDbLoader<Cartridge> implements CartridgeDbLoaderEx
{
  /**
   * Each overload without a Connection passes null in its place.
   */
  @Override
  public Cartridge loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    return loadById(id, null);
  }

  @Override
  public Cartridge loadById(Id id, Connection c) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CartridgeDbMap.MAP);
    query.addWhere("id", id);
    return loadObject(query, c);
  }

  @Override
  public Cartridge loadByIdentifierAndPublisherName(String identifier, String publisherName)
      throws KeyNotFoundException, PersistenceException
  {
    return loadByIdentifierAndPublisherName(identifier, publisherName, null);
  }

  @Override
  public Cartridge loadByIdentifierAndPublisherName(String identifier, String publisherName, Connection c)
      throws KeyNotFoundException, PersistenceException
  {
    // Matches on the identifier and publisher name only, whatever the type.
    return loadObject(queryBy(identifier, publisherName), c);
  }

  @Override
  public Cartridge loadByIdentifierAndPublisherNameAndType(String identifier, String publisherName,
      Cartridge.Type type, Connection c) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = queryBy(identifier, publisherName);
    // Adds the type to the same two conditions used by queryBy.
    query.addWhere("Type", type);
    return loadObject(query, c);
  }

  /**
   * Builds the identifier and publisher name conditions shared by both lookups.
   */
  private static SimpleSelectQuery queryBy(String identifier, String publisherName)
  {
    SimpleSelectQuery query = new SimpleSelectQuery(CartridgeDbMap.MAP);
    query.addWhere("Identifier", identifier);
    query.addWhere("PublisherName", publisherName);
    return query;
  }
}
