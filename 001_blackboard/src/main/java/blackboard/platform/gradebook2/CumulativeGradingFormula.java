/*
 * Maps a row of the gradebook_formula table that stores a cumulative grading formula as a JSON
 * string tied to one gradable item. The formula can be set as raw text or as a JSONObject, and the
 * object setter also fills the text column from the object's string form. getFormula parses the
 * formula once with JSONFormulaParser, using the alias map, and caches the resulting
 * CumulativeGrading for later calls.
 */
package blackboard.platform.gradebook2;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.RowVersion;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.persist.impl.mapping.annotation.UpdateUse;
import blackboard.persist.impl.mapping.annotation.Use;
import blackboard.platform.gradebook2.cumulative.CumulativeGrading;
import blackboard.platform.gradebook2.cumulative.JSONFormulaParser;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

@Table(value = "gradebook_formula")
public class CumulativeGradingFormula extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType(CumulativeGradingFormula.class);

  @Column(value = "jsonFormula", lob = true, multiByte = true)
  private String _jsonFormula;
  /**
   * Set only by the JSONObject setter; when present, getFormula parses it instead of the string.
   */
  private JSONObject _jsonFormulaObject;
  @Column(value = "gradebook_main_pk1")
  @RefersTo(GradableItem.class)
  private Id _itemId;
  @Column(value = "version")
  @UpdateUse(Use.None)
  private RowVersion _version;

  /**
   * Parse cache filled by the first getFormula call; nothing in this class clears it.
   */
  private CumulativeGrading _cumulativeGrading;
  /**
   * Aliases handed to the formula parser, mapped to their item ids.
   */
  private Map<String, Id> _aliases = new HashMap<String, Id>();

  /**
   * Id of the gradable item this formula belongs to, stored in gradebook_main_pk1.
   */
  public Id getItemId()
  {
    return _itemId;
  }

  public void setItemId(Id itemId)
  {
    _itemId = itemId;
  }

  public String getJsonFormula()
  {
    return _jsonFormula;
  }

  public void setJsonFormula(String jsonFormula)
  {
    _jsonFormula = jsonFormula;
  }

  public void setJsonFormula(JSONObject jsonFormula)
  {
    _jsonFormulaObject = jsonFormula;
    // Keeps the persisted string column in step with the object, so saving after this setter
    // writes the same formula that getFormula parses.
    _jsonFormula = jsonFormula.toString();
  }

  public CumulativeGrading getFormula()
  {
    // Returns the cached result, so changes to the formula or aliases after the first call have no
    // effect on the returned value.
    if (_cumulativeGrading != null)
    {
      return _cumulativeGrading;
    }
    JSONFormulaParser jsonFormulaParser = new JSONFormulaParser();
    if (_jsonFormulaObject != null)
    {
      // The object path is preferred. For example, after setJsonFormula(JSONObject) the string
      // field is only used for persistence.
      _cumulativeGrading = jsonFormulaParser.parse(_jsonFormulaObject, _aliases);
    }
    else
    {
      _cumulativeGrading = jsonFormulaParser.parse(_jsonFormula, _aliases);
    }
    return _cumulativeGrading;
  }

  /**
   * Returns the live map, so callers that add entries here change what the first getFormula call
   * passes to the parser.
   */
  public Map<String, Id> getAliases()
  {
    return _aliases;
  }

  public void setAliases(Map<String, Id> aliases)
  {
    this._aliases = aliases;
  }

  public RowVersion getVersion()
  {
    return _version;
  }

  public void setVersion(RowVersion version)
  {
    this._version = version;
  }
}
