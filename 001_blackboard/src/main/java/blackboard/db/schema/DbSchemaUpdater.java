package blackboard.db.schema;

import blackboard.db.logging.DbSchemaLogger;

import java.io.IOException;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Brings a database schema up to the definitions of schema files.
 */
public interface DbSchemaUpdater
{
  void setLogger(DbSchemaLogger logger);

  /**
   * Messages go to the logger set before the call.
   */
  void update() throws SQLException, ParserConfigurationException, SAXException, IOException;
}
