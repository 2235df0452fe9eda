package blackboard.persist.impl.mapping;

import blackboard.base.BbEnum;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This interface provides the information necessary to map a Java field to database columns.
 *
 */
public interface Mapping extends Cloneable //NOPMD
{
  /**
   * Get the name of the Java class field for this mapping.
   *
   * @return The name of the Java class field for this mapping.
   */
  public String getName();

  /**
   * Get the physical name for this mapping.
   *
   * @return The physical name for this mapping.
   */
  public String getPhysicalName();

  /**
   * Get the boolean flag determining if this mapping is to operate dynamically.
   * <p>
   * This boolean flag will be 'true' when this mapping is to operate dynamically and 'false' when this mapping is to
   * operate statically.
   * </p>
   *
   * @return The dynamic flag for this mapping.
   */
  public boolean isDynamic();

  /**
   * Get the {@link Prefix} for this mapping.
   *
   * @return The {@link Prefix} for this mapping.
   */
  public Prefix getPrefix();

  /**
   * Get whether or not this mapping is used for inserts.
   *
   * @return The {@link Use} specifying whether or not this mapping is used for inserts.
   */
  public Use getInsertUse();

  /**
   * Get whether or not this mapping is used for updates.
   *
   * @return The {@link Use} specifying whether or not this mapping is used for updates.
   */
  public Use getUpdateUse();

  /**
   * Get whether or not this mapping is used at runtime.
   *
   * @return The {@link Use} specifying whether or not this mapping is used at runtime.
   */
  public Use getDatabaseUse();

  /**
   * Set whether or not this mapping is used at runtime.
   *
   * @param eDatabaseUse The {@link Use} specifying whether or not this mapping will be used at runtime.
   */
  public void setDatabaseUse(Use eDatabaseUse);

  /**
   * Get whether or not the mapping is part of the primary key
   *
   * @return True if this column is part of the primary key
   */
  public boolean getIsPrimaryKey();

  /**
   * Get the names of the columns included in this Mapping
   *
   * @return An array of the names of columns included in this Mapping
   */
  public String[] getColumns();

  /**
   * Unmarshall the element from a result set which starts at the position specified.
   *
   * @param container The container which represents the database from which the Mapping is to be unmarshalled.
   * @param rst The result set, must not be null
   * @param strTableAlias The alias for the table for which the Mapping is to be referenced when looking up a column or NULL if no alias is to be used.
   * @return The unmarshalled Mapping.
   * @throws PersistenceException if the element could not be read from the set due to some persistence problem.
   * @throws SQLException if the element could not be read from the set due to some database problem.
   */
  public Object unmarshall(Container container, ResultSet rst, String strTableAlias) throws SQLException, PersistenceException;

  /**
   * Unmarshall the element from a callable statement which starts at the position specified.
   *
   * @param container The container which represents the database from which the Mapping is to be unmarshalled.
   * @param stmt The prepared statement, must not be null
   * @param nStartPos The starting position of the Java POJO.
   * @return The unmarshalled Mapping.
   * @throws PersistenceException if the element could not be read from the statement due to some persistence problem.
   * @throws SQLException if the element could not be read from the statement due to some database problem.
   *
   */
  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException;

  /**
   *
   * Unmarshal the element from an XML element.
   *
   * @param xElementParent The parent XML element.
   * @return The unmarshalled Mapping.
   * @throws PersistenceException if the element could not be read from the XML element due to a persistence problem.
   *
   */
  public Object unmarshall(Element xElementParent) throws PersistenceException;

  /**
   *
   * Marshal the element to a prepared statement starting at the position specified.
   * @param container The container which represents the database to which the Mapping is to be marshalled.
   * @param stmt The prepared statement, must not be null
   * @param nStartPos The starting position of the Mapping
   * @param obj The POJO Java object in which the Mapping
   * @return The number of columns marshalled.
   * @throws PersistenceException if the element could not be written from the set due to a persistence problem.
   * @throws SQLException if the element could not be written from the set due to a database problem.
   *
   */
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException, PersistenceException;

  /**
   *
   * Marshal the element as an XML element.
   *
   * @param xDocument The container XML document.
   * @param obj The POJO Java object in which the Mapping
   * @return The XML element set to an XML equivalent of the Java POJO.
   * @throws PersistenceException if the element could not be written from the set due to a persistence problem.
   *
   */
  public Element marshall(Document xDocument, Object obj) throws PersistenceException;

  /**
   *
   * Handles a database stored procedure out parameter.
   *
   * @param stmt The stored call prepared statement, must not be null
   * @param nStartPos The starting position of the Mapping
   * @throws PersistenceException if the database stored procedure out parameter could not be read from the set due to a persistence problem.
   * @throws SQLException if the database stored procedure out parameter could not be read from the set due to a database problem.
   *
   */
  public void registerOutParameter(CallableStatement stmt, int nStartPos) throws SQLException, PersistenceException;

  /**
   * Clones this Mapping object.  Supports shallow clone only.
   *
   * @return The clone of this Mapping.
   */
  public Object clone();

  /**
   * The type safe enumeration values that specify Mapping Use.
   */
  public final class Use extends BbEnum
  {
    /**
     * Specifies that a column be used for input.
     */
    public static final Use INPUT = new Use("INPUT");

    /**
     * Specifies that a column be used for output.
     */
    public static final Use OUTPUT = new Use("OUTPUT");

    /**
     * Specifies that a column be not be used.
     */
    public static final Use NONE = new Use("NONE");

    /**
     * Specifies that the default set of columns be used.
     */
    public static final Use DEFAULT = (Use)defineDefault(NONE);

    /**
     * The private constructor.
     *
     * @param enumFieldName The name of the objet.
     */
    private Use(String enumFieldName)
    {
      // Instances exist only as the constants above; identity comparison with == is how callers
      // such as MappingUtils test them.
      super(enumFieldName);
    }

    /**
     * Gets a list of all possible enum values
     *
     * @return All possible enum values
     */
    public static Use[] getValues()
    {
      // Returns every constant defined for Use.
      return (Use[])BbEnum.getValues(Use.class);
    }

    /**
     * Converts the specified String to a per-defined enum instance.
     *
     * @param externalString The external String, may not be null.
     * @return The enum.
     * @throws IllegalArgumentException if the value is not predefined.
     */
    public static Use fromExternalString(String externalString) throws IllegalArgumentException
    {
      // Fails with IllegalArgumentException for names not defined above.
      return (Use)BbEnum.fromExternalString(externalString, Use.class);
    }
  }

  /**
   * The type safe enumeration values that specify Mapping Prefix.
   */
  public final class Prefix extends BbEnum
  {
    /**
     * Specifies that a prefix is to be applied to the name.
     */
    public static final Prefix TABLE = new Prefix("TABLE");

    /**
     * Specifies that a function is to be used for name.
     */
    public static final Prefix FUNCTION = new Prefix("FUNCTION");

    /**
     * Specifies that the default prefix be used.
     */
    public static final Prefix DEFAULT = (Prefix)defineDefault(TABLE);

    /**
     * The private constructor.
     *
     * @param enumFieldName The name of the objet.
     */
    private Prefix(String enumFieldName)
    {
      // Instances exist only as the constants above, so == comparison is valid.
      super(enumFieldName);
    }

    /**
     * Gets a list of all possible enum values
     *
     * @return All possible enum values
     */
    public static Prefix[] getValues()
    {
      // Returns every constant defined for Prefix.
      return (Prefix[])BbEnum.getValues(Prefix.class);
    }

    /**
     * Converts the specified String to a per-defined enum instance.
     *
     * @param externalString The external String, may not be null.
     * @return The enum.
     * @throws IllegalArgumentException if the value is not predefined.
     */
    public static Prefix fromExternalString(String externalString) throws IllegalArgumentException
    {
      // Fails with IllegalArgumentException for undefined names.
      return (Prefix)BbEnum.fromExternalString(externalString, Prefix.class);
    }
  }
}
