package blackboard.persist.impl.mapping;

import blackboard.persist.impl.BaseDbMarshaller;
import blackboard.persist.impl.DbBbObjectMapUnmarshaller;
import blackboard.persist.impl.DbMarshaller;
import blackboard.persist.impl.DbUnmarshaller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * This object map is meant to act as a proxy for another DbObjectMap and provide only a subset of the behaviors of the
 * base.
 *
 */
public class FilteredDbObjectMap extends DbObjectMapWrapper
{
  /**
   * The caller's array is kept as given, not copied.
   */
  private final String[] _selectFields;
  /**
   * The set gives constant-time checks of mapping names in isMappingInFilter.
   */
  private final HashSet<String> _fieldsHash;
  /**
   * Primary keys are included by default so that rows can still be identified.
   */
  private boolean _marshallPks = true;

  /**
   * Construct a filtered db object map with a subset of fields. Primary keys will automatically be
   * included.
   *
   * @param dbObjectMap
   *          the underlying object map
   * @param selectFields
   *          list of field names to use for this filtered object map
   */
  public FilteredDbObjectMap(DbObjectMap dbObjectMap, String... selectFields)
  {
    super(dbObjectMap);
    // Duplicate names in selectFields collapse to one entry in the set.
    _selectFields = selectFields;
    _fieldsHash = new HashSet<String>();
    for (String s : _selectFields)
    {
      _fieldsHash.add(s);
    }
  }

  /**
   * Construct a filtered db object map with a subset of fields. Primary keys will optionally be
   * included.
   *
   * @param dbObjectMap
   *          the underlying object map
   * @param marshallPks
   *          true if primary keys should be marshalled
   * @param selectFields
   *          list of field names to use for this filtered object map
   */
  public FilteredDbObjectMap(DbObjectMap dbObjectMap, boolean marshallPks, String... selectFields)
  {
    super(dbObjectMap);
    _selectFields = selectFields;
    _marshallPks = marshallPks;
    _fieldsHash = new HashSet<String>();
    for (String s : _selectFields)
    {
      _fieldsHash.add(s);
    }
  }

  /**
   * returns the list of filtered fields which are marshalled for this mapping
   *
   * @return all the names of the fields of the objects being marshalled or
   *         unmarshalled
   */
  public String[] getSelectFields()
  {
    return _selectFields;
  }

  /**
   * Allows to set whether primary keys should be marshalled or not.
   */
  public void setMarshallPrimaryKeys(boolean value)
  {
    // This changes only later calls to getMappingList; lists already returned keep their contents.
    _marshallPks = value;
  }

  /**
   * @{@inheritDoc}
   */
  @Override
  public ArrayList<Mapping> getMappingList()
  {
    ArrayList<Mapping> filteredList = new ArrayList<Mapping>();
    // The delegate's order is kept, so the column order matches the delegate's for the chosen
    // fields.
    List<Mapping> rawList = getDelegate().getMappingList();

    for (Mapping m : rawList)
    {
      // A primary key passes whenever the flag is set, even if it is not named in the filter.
      if ((m.getIsPrimaryKey() && _marshallPks) || isMappingInFilter(m))
      {
        filteredList.add(m);
      }
    }
    return filteredList;
  }

  /**
   * Test name of mapping against fields in this filter
   *
   * @param m the mapping to test
   * @return true is this mapping should be included in the filter
   */
  public boolean isMappingInFilter(Mapping m)
  {
    return _fieldsHash.contains(m.getName());
  }

  /**
   * @{@inheritDoc}
   */
  public DbMarshaller getMarshaller()
  {
    // Marshallers are built over this filtered map so that only the filtered mappings are written
    // or read.
    return new BaseDbMarshaller(this);
  }

  /**
   * @{@inheritDoc}
   */
  public DbUnmarshaller getUnmarshaller()
  {
    return new DbBbObjectMapUnmarshaller(this);
  }

  /**
   * @{@inheritDoc}
   */
  public DbUnmarshaller getUnmarshaller(String strTableAlias)
  {
    return new DbBbObjectMapUnmarshaller(this, strTableAlias);
  }
}
