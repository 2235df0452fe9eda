/*
 * Adapts a Term to the generic BbObject attribute map and back. The Term constructor copies the
 * term's fields into _bbAttributes under string keys and remembers the term in _origTerm, after
 * which callers can edit the attributes by key. getTerm writes into a Term only the attributes
 * that differ from the remembered term, so unedited fields are not reassigned. The key names
 * written in the constructors must match the keys read in getTerm.
 */
package blackboard.platform.term;

import blackboard.base.FormattedText;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

import java.util.Objects;

/**
 * This class is used to convert a Term item to a BbTerm domain item
 */
public class BbTerm extends BbObject
{
  private static final long serialVersionUID = 6222555489782264941L;

  /**
   * Baseline for change detection in getTerm; it stays a blank Term until the Term constructor or
   * getTerm(Term) replaces it.
   */
  private Term _origTerm = new Term();

  /**
   * constructor
   */
  public BbTerm()
  {
    super();

    _bbAttributes.setString("name"         , null );
    _bbAttributes.setFormattedText("description", null );
    _bbAttributes.setId("dataSourceId" , Id.UNSET_ID );
    // The default duration code matches Term's own default of CONTINUOUS.
    _bbAttributes.setString("duration"     , Term.TermDuration.CONTINUOUS.getValue() );
    _bbAttributes.setCalendar("startDate" , null );
    _bbAttributes.setCalendar("endDate"   , null );
    _bbAttributes.setInteger("daysOfUse"    , 0 );
    _bbAttributes.setInteger("rowStatus"    , 0 );
    _bbAttributes.setBoolean("isAvailable" , false );
  }

  /**
   *
   * @param distinguishedTerm
   */
  public BbTerm(Term distinguishedTerm)
  {
    this();

    // A null term leaves the defaults set above and the blank baseline in place.
    if (null == distinguishedTerm)
      return;

    if (null != distinguishedTerm.getModifiedDate())
      _bbAttributes.setCalendar("dtmodified", distinguishedTerm.getModifiedDate());
    if (null != distinguishedTerm.getName())
      _bbAttributes.setString("name"         , distinguishedTerm.getName());
    if (null != distinguishedTerm.getDescription())
      _bbAttributes.setFormattedText("description", distinguishedTerm.getDescription());
    if (null != distinguishedTerm.getDataSrcId())
      _bbAttributes.setId("dataSourceId" , distinguishedTerm.getDataSrcId());
    if (null != distinguishedTerm.getDuration())
      _bbAttributes.setString("duration"     , distinguishedTerm.getDuration().getValue());
    if (null != distinguishedTerm.getStartDate())
      _bbAttributes.setCalendar("startDate" , distinguishedTerm.getStartDate());
    if (null != distinguishedTerm.getEndDate())
      _bbAttributes.setCalendar("endDate"   , distinguishedTerm.getEndDate());
    // These getters return primitives, so they are copied without a null check.
    _bbAttributes.setInteger("daysOfUse"    , distinguishedTerm.getDaysOfUse());
    _bbAttributes.setInteger("rowStatus"    , distinguishedTerm.getRowStatus());
    _bbAttributes.setBoolean("isAvailable" , distinguishedTerm.getIsAvailable());
    // Remembered so that getTerm can tell edited attributes from copied ones.
    _origTerm = distinguishedTerm;
  }

  /**
   * getTerm
   *
   * @return Term
   */
  public Term getTerm()
  {
    return getTerm(null);
  }

  /**
   * getTerm
   * @param term term to apply changes
   * @return Term
   */
  public Term getTerm(Term term)
  {
    if (term == null)
    {
      // With no target, a fresh Term receives only the attributes that differ from _origTerm.
      term = new Term();
    }
    else
    {
      // A supplied term becomes the new baseline, so each field is compared against its own
      // current value and only differing fields are overwritten; for example, a name attribute of
      // "Spring" on a term named "Fall" leads to setName("Spring").
      _origTerm = term;
    }

    if (!Objects.equals(_origTerm.getModifiedDate(), _bbAttributes.getCalendar("dtmodified")))
      term.setModifiedDate(_bbAttributes.getCalendar("dtmodified"));

    if (!Objects.equals(_origTerm.getName(), _bbAttributes.getString("name")))
      term.setName(_bbAttributes.getString("name"));

    // The description attribute is read back as text and rewrapped with the baseline's format
    // type, so only a change in text can count as a difference.
    FormattedText desc = new FormattedText(_bbAttributes.getString("description"), _origTerm.getDescription().getType());
    if (!_origTerm.getDescription().equals(desc))
      term.setDescription(desc);

    if (!Objects.equals(_origTerm.getDataSrcId(), _bbAttributes.getId("dataSourceId")))
      term.setDataSrcId(_bbAttributes.getId("dataSourceId"));

    // Durations are compared by their code string, and fromValue returns null for a code that
    // matches no constant.
    if (!_origTerm.getDuration().getValue().equals(_bbAttributes.getString("duration")))
      term.setDuration(Term.TermDuration.fromValue(_bbAttributes.getString("duration")));

    if (!Objects.equals(_origTerm.getStartDate(), _bbAttributes.getCalendar("startDate")))
      term.setStartDate(_bbAttributes.getCalendar("startDate"));

    if (!Objects.equals(_origTerm.getEndDate(), _bbAttributes.getCalendar("endDate")))
      term.setEndDate(_bbAttributes.getCalendar("endDate"));

    if ( _origTerm.getDaysOfUse() != _bbAttributes.getInteger("daysOfUse").intValue())
      term.setDaysOfUse(_bbAttributes.getInteger("daysOfUse"));

    if ( _origTerm.getRowStatus() != _bbAttributes.getInteger("rowStatus").intValue())
      term.setRowStatus(_bbAttributes.getInteger("rowStatus"));

    if ( _origTerm.getIsAvailable() != _bbAttributes.getBoolean("isAvailable").booleanValue())
      term.setIsAvailable(_bbAttributes.getBoolean("isAvailable"));

    return term;
  }

  /**
   * getDataType
   *
   * @return DataType
   */
  @Override
  public DataType getDataType()
  {
    // Reports Term's data type, so this wrapper is typed as a Term rather than as a type of its
    // own.
    return Term.DATA_TYPE;
  }
}
