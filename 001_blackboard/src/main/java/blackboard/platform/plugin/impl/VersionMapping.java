package blackboard.platform.plugin.impl;

import blackboard.db.ConstraintViolationException;
import blackboard.db.DbUtil;
import blackboard.persist.Container;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.mapping.AbstractMapping;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.plugin.Version;
import blackboard.xml.XmlUtil;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Mapping for a Version object.
 *
 */
public class VersionMapping extends AbstractMapping {
  private String _majorColumnName;
  private String _minorColumnName;
  private String _patchColumnName;
  private String _buildColumnName;

  /**
   * Constructor
   *
   * @param name             Name of the mapping
   * @param majorColumnName  Name of the major column
   * @param minorColumnName  Name of the minor column
   * @param patchColumnName  Name of the patch column
   * @param buildColumnName  Name of the build column
   * @param insertUse        Use type for inserts
   * @param updateUse        Use type for updates
   * @param isPrimaryKey     Is this mapping a primary key
   */
  public VersionMapping(String name, String majorColumnName, String minorColumnName,
                        String patchColumnName, String buildColumnName,
                        Mapping.Use insertUse, Mapping.Use updateUse, boolean isPrimaryKey) {
    super(name, insertUse, updateUse, isPrimaryKey);

    _majorColumnName = majorColumnName;
    _minorColumnName = minorColumnName;
    _patchColumnName = patchColumnName;
    _buildColumnName = buildColumnName;
  }


  /**
   * Returns an array of the columns that are used by this mapping.
   *
   * @return an array of the columns that are used by this mapping
   */
  @Override
  public String[] getColumns() {
    // This order must match the parameter offsets used in marshall: major at nStartPos, build at
    // nStartPos + 3.
    return new String[]{_majorColumnName, _minorColumnName, _patchColumnName, _buildColumnName};
  }

  /**
   * Unmarshalls a version from the supplied ResultSet.
   *
   * @param container Container that will hold the value.
   * @param rst       The rst containing the information.
   * @param table     The table that is being used.
   * @return The object after the unmarshalling has occured. In this case a Version object, or null on a
   *         constraint violation.
   * @throws SQLException if a DB error occurs
   */
  @Override
  public Object unmarshall(Container container, ResultSet rst, String table) throws SQLException {
    // A constraint violation from reading a column turns the whole version into null instead of
    // failing the row.
    try {
      return new Version(
          getColumn(rst, table, _majorColumnName),
          getColumn(rst, table, _minorColumnName),
          getColumn(rst, table, _patchColumnName),
          getColumn(rst, table, _buildColumnName));
    } catch (ConstraintViolationException cve) {
      return null;
    }
  }

  /**
   * Returns an int for the given column. Return value will be <code>Version.UNDEFINED</code> (-1) if the column value
   * is null.
   *
   * @param rst        ResultSet to parse.
   * @param table      The table that is being used.
   * @param columnName The column name of the int.
   * @return The integer specified by the table and column in the ResultSet.
   */
  private int getColumn(ResultSet rst, String table, String columnName)
      throws ConstraintViolationException, SQLException {
    // A NULL column becomes -1, so a stored 2.5 with null patch and build reads back as
    // Version(2,5,-1,-1).
    return DbUtil.getInteger(rst, buildColumnName(table, columnName), Version.UNDEFINED);
  }

  /**
   * Unmarshalls a version from the supplied CallableStatement. Not implemented yet.
   *
   * @param container Container that will hold the value.
   * @param stmt      The stmt containing the information.
   * @param nStartPos The starting position in the statement.
   * @return The object after the unmarshalling has occured. In this case a Version object.
   */
  @Override
  public Object unmarshall(Container container, CallableStatement stmt, int nStartPos) {
    throw new RuntimeException("Unmarshalling from a CallableStatement is not implemented yet");
  }

  /**
   * Marshalls a version to the supplied PreparedStatement.
   *
   * @param container Container that contains the object.
   * @param stmt      The stmt to modify.
   * @param nStartPos The starting position in the statement.
   * @param obj       The object to marshall into the statement.
   * @return The number of columns that were marshalled.
   */
  @Override
  public int marshall(Container container, PreparedStatement stmt, int nStartPos, Object obj) throws SQLException {
    // A non-null version writes -1 for undefined parts, not SQL NULL. Only a null object writes
    // NULLs. A value round-trips through the database as -1 either way.
    if (obj != null) {
      Version version = (Version) obj;

      DbUtil.setInteger(stmt, nStartPos, version.getMajor());
      DbUtil.setInteger(stmt, nStartPos + 1, version.getMinor());
      DbUtil.setInteger(stmt, nStartPos + 2, version.getPatch());
      DbUtil.setInteger(stmt, nStartPos + 3, version.getBuild());
    } else {
      DbUtil.setInteger(stmt, nStartPos, null);
      DbUtil.setInteger(stmt, nStartPos + 1, null);
      DbUtil.setInteger(stmt, nStartPos + 2, null);
      DbUtil.setInteger(stmt, nStartPos + 3, null);
    }

    // Always reports four parameters used, so the next mapping starts at nStartPos + 4.
    return 4;
  }

  /**
   * Associates the supplied CallableStatement with an output parameter. Not implemented yet.
   *
   * @param stmt      stmt to bind
   * @param nStartPos Starting position
   */
  @Override
  public void registerOutParameter(CallableStatement stmt, int nStartPos) {
    throw new RuntimeException("Output parameter handling for a CallableStatement is not implemented yet");
  }

  /**
   * Unmarshalls a version from the supplied Element.
   *
   * @param e The Element containing the information.
   * @return The resulting object after the unmarshall.
   */
  @Override
  public Object unmarshall(Element e) throws PersistenceException {
    Element target = getRootElement(e);
    // A missing attribute gives -1, matching how undefined parts are written by marshall.
    Integer major = XmlUtil.parseInteger(target.getAttribute(_majorColumnName), Version.UNDEFINED);
    Integer minor = XmlUtil.parseInteger(target.getAttribute(_minorColumnName), Version.UNDEFINED);
    Integer patch = XmlUtil.parseInteger(target.getAttribute(_patchColumnName), Version.UNDEFINED);
    Integer build = XmlUtil.parseInteger(target.getAttribute(_buildColumnName), Version.UNDEFINED);


    return new Version(major.intValue(), minor.intValue(), patch.intValue(), build.intValue());
  }

  /**
   * Marshalls a version to the specified Document.
   *
   * @param doc document to set up
   * @param obj version
   * @return the constructed element
   */
  @Override
  public Element marshall(Document doc, Object obj) throws PersistenceException {
    // A null obj throws here. Unlike the statement marshall, XML has no null form.
    Version v = (Version) obj;

    Element e = doc.createElement(getName());
    // Undefined parts are written literally as "-1", which unmarshall reads back as undefined.
    e.setAttribute(_majorColumnName, Integer.toString(v.getMajor()));
    e.setAttribute(_minorColumnName, Integer.toString(v.getMinor()));
    e.setAttribute(_patchColumnName, Integer.toString(v.getPatch()));
    e.setAttribute(_buildColumnName, Integer.toString(v.getBuild()));

    return e;
  }
}
