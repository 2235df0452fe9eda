/*
 * Adds to the cartridge loader a lookup that also matches the cartridge type and takes only a
 * Connection form. Its Default factory uses the inherited TYPE, so it resolves under the same name
 * as the base loader.
 */
package blackboard.persist.course;

import blackboard.data.course.Cartridge;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

import java.sql.Connection;

public interface CartridgeDbLoaderEx extends CartridgeDbLoader
{
  public static final DbLoaderFactory<CartridgeDbLoaderEx> Default = DbLoaderFactory.newInstance(CartridgeDbLoaderEx.class, TYPE);

  public Cartridge loadByIdentifierAndPublisherNameAndType(String identifier, String publisherName, Cartridge.Type type, Connection c)
      throws KeyNotFoundException, PersistenceException;
}
