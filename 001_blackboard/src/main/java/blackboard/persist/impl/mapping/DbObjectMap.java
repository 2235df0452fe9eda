package blackboard.persist.impl.mapping;

import blackboard.db.BbDatabase;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.DbMarshaller;
import blackboard.persist.impl.DbUnmarshaller;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Maps the properties of a class to the columns of a table: a named list of {@link Mapping}s plus
 * the means to create, read and write the mapped objects.
 */
public interface DbObjectMap extends Cloneable
{
  /** Sets values directly on the fields named by each mapping's physical name. */
  ValueHandler DEFAULT_VALUE_HANDLER = new FieldValueHandler();

  String getTableName();

  String getAliasTableName();

  Object newObjectInstance(ResultSet rst, String strTableAlias) throws PersistenceException, SQLException;

  void addMapping(Mapping mapping);

  void removeMapping(String strName);

  Mapping getMapping(String strName);

  List<Mapping> getMappingList();

  Mapping getPrimaryKeyMapping();

  /** @return the name of the sequence the primary key is generated from. */
  String getPrimaryKeySequenceName();

  void addUnmarshallingPostProcessing(UnmarshallingPostProcessing upp);

  List<UnmarshallingPostProcessing> getUnmarshallingPostProcessing();

  /**
   * True when any mapping stores a large object.
   */
  boolean hasLobs();

  DbMarshaller getMarshaller();

  DbUnmarshaller getUnmarshaller();

  DbUnmarshaller getUnmarshaller(String strTableAlias);

  /**
   * mappingName is the name of a mapping in this map, not a column name.
   */
  Object getTargetValue(Object target, String mappingName) throws PersistenceException;

  /**
   * mappingName is the name of a mapping in this map, not a column name.
   */
  void setTargetValue(Object target, String mappingName, Object value) throws PersistenceException;

  /** @return the select list of all mapped columns, aliased with the table alias. */
  String getSelectColumnListSql(String strTableAlias);

  String getSelectColumnListSql(String strTableAlias, BbDatabase database);

  /** Adds copies of all mappings of the other map to this map. */
  void appendMap(DbObjectMap other);

  /**
   * DbObjectMapWrapper clones its delegate through this, so a copy must not share mutable mapping
   * state.
   */
  Object clone();
}
