package blackboard.platform.gradebook2;

import blackboard.persist.Id;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Holds details of the uploaded csv file for the grade center object.
 *
 * This class represents the grades of a gradable item retrieved from
 * the uploaded file.
 *
 */
public class CsvGradableItem
{
  public static enum NullHandlingRule {
    DO_NOTHING, OVERRIDE, NEEDS_GRADING, DELETE;
    public static NullHandlingRule get(String value) {
      if (value == null) return null;
      // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name. Only a
      // null value maps to null.
      return valueOf(value);
    }
  };
  
  private Id _courseId;
  private String _title;
  private Id _itemId; //gradebook.id
  private GradableItem _item; //PLA item
  private String _message;
  private String _invalidGrades = "";
  private boolean _someGradeIsValid = false;
  private boolean _noGradesToUpload = true;
  private boolean _titleModified = false;
  private boolean _showOverrideAndAttemptsChoices = false;
  private boolean _showAttemptsChoices = false;
  private NullHandlingRule _nullHandlingRule;

  // List of all grades
  private ArrayList<CsvGrade> _userGrades = new ArrayList<CsvGrade>();

  public CsvGradableItem()
  {
  	super();
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  public void setCourseId(Id id)
  {
    this._courseId = id;
  }

  public Id getId()
  {
    return _itemId;
  }

  public void setId(Id id)
  {
    this._itemId = id;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(String _title)
  {
    this._title = _title;
  }

  public String getMessage()
  {
    return _message;
  }

  public void setMessage(String message)
  {
    this._message = message;
  }

  public String getInvalidGrades()
  {
    return _invalidGrades;
  }

  public void addInvalidGrades(String iGrades)
  {
    // Every call adds a leading comma, even the first, so one call with "A" leaves ",A". Readers
    // have to skip the empty first entry.
    _invalidGrades = _invalidGrades + "," + iGrades;
  }

  /**
   * If only one valid grade exist in the entire column this boolean will be true
   */
  public boolean isSomeGradeIsValid() {
    return _someGradeIsValid;
  }

  public void setSomeGradeIsValid(boolean someGradeIsValid) {
    this._someGradeIsValid = someGradeIsValid;
  }

  public boolean isNoGradesToUpload() {
    return _noGradesToUpload;
  }

  public void setNoGradesToUpload(boolean noGradesToUpload) {
    this._noGradesToUpload = noGradesToUpload;
  }

  public String getOriginalTitle() {
    if(_item != null) {
      return _item.getTitle();
    }
    return "";
  }

  /**
   * Is the item being created or updated?
   */
  public boolean isCreate() {
    // An item is new only when its id is set and equals UNSET_ID. A null id counts as an update.
    return _itemId != null && _itemId.equals(Id.UNSET_ID);
  }

  public GradableItem getItem() {
    return _item;
  }

  public void setItem(GradableItem item) {
    this._item = item;
  }

  /**
   * Add a grade to the gradable item row from the uploaded file.
   * @param grade
   */
  public void addGrade(CsvGrade grade)
  {
     // The list is initialized when the field is declared, so this check only matters if the field
     // is replaced with null somewhere else.
     if(_userGrades == null) {
  	    _userGrades = new ArrayList<CsvGrade>();
     }
     _userGrades.add(grade);
  }

  public List<CsvGrade> getGrades()
  {
     return _userGrades;
  }

  /**
   * represents error strings faced by this Column
   */
  private String _gradeErrorString = null;

  public String getGradeErrorString() {
    return _gradeErrorString;
  }

  public void setGradeErrorString(String gradeString) {
    this._gradeErrorString = gradeString;
  }

  public boolean isTitleModified() {
    return _titleModified ;
  }

  public void setTitleModified(boolean titleModified) {
    this._titleModified = titleModified ;
  }

  /**
   * Create a display string for the grades from this column.
   */
  public String getGradesString()
  {
       // When an error string is set, it replaces the grade list entirely.
       if(_gradeErrorString != null)
  	   return _gradeErrorString;
       StringBuilder sb = new StringBuilder();
       char del = ' ';
       // Entries are comma-separated, with a leading space before the first. A grade with no text
       // input shows as "-", so two grades give " 90,-".
       for(CsvGrade grade : _userGrades)
       {
          if(grade.getTextInput() != null) {
            sb.append(del + grade.getTextInput());
            del = ',';
          } else {
          	sb.append(del + "-");
          	del = ',';
          }
       }
       return sb.toString();
  }

   /**
     * @see java.lang.Object#toString()
     */
    @Override
	public String toString()
    {
    	StringBuilder sb = new StringBuilder("CsvGradableItem [ title[" + _title + "]\n");

        if(_itemId != null)
    	sb.append("\t id [" + _itemId.getExternalString() + "]\n");
    	// This dereferences the course id without a null check, unlike the item id above.
    	sb.append("\t courseId [" + _courseId.getExternalString() + "]");
    	for(CsvGrade grade : _userGrades)
    	{
    		sb.append("\n \t" + grade);
    	}
    	return sb.toString();
    }

    @Override
    public boolean equals(Object o)
    {
		if (o instanceof CsvGradableItem) {
			CsvGradableItem obj = (CsvGradableItem) o;
			// Equality and the hash depend only on the item id, so all new items that share an
			// unset or null id compare equal. Do not use these objects as set or map keys in that
			// state.
			return Objects.equals(obj._itemId, _itemId);
		}
		return false;
	}

    @Override
    public int hashCode() {
    	final int prime = 31;
        int result = 1;
        result = prime * result
                         + ((_itemId == null) ? 0 : _itemId.hashCode());
        return result;
    }

	/**
	 * This is used to show the override and attempts choices radio buttons on the upload gradebook page. 
	 * If true, the UI will show the override/keep current grade/attempt choices.
	 * @param showOverrideAndAttemptsChoices
	 */
	public void setShowOverrideAndAttemptsChoices(boolean showOverrideAndAttemptsChoices) {
		_showOverrideAndAttemptsChoices = showOverrideAndAttemptsChoices;
	}

	/**
	 * Determines if override and attempts choices shows in the UI.
	 */
	public boolean isShowOverrideAndAttemptsChoices() {
		return _showOverrideAndAttemptsChoices;
	}

	/**
	 * This is used to show the keep multiple attempts/keep grade choices radio buttons on the upload gradebook page.
	 * If true, the UI will show only the keep multiple attempts/keep grade choices, but not the override ones.
	 *
	 * @param showAttemptsChoices
	 */
	public void setShowAttemptsChoices(boolean showAttemptsChoices) {
		_showAttemptsChoices = showAttemptsChoices;
	}

	/**
	 * Determines if the keep multiple attempts/keep grade choices appear in the UI.
	 */
	public boolean isShowAttemptsChoices() {
		return _showAttemptsChoices;
	}

	public void setNullHandlingRule(NullHandlingRule nullHandlingRule) {
	  this._nullHandlingRule = nullHandlingRule;
	}

	public NullHandlingRule getNullHandlingRule() {
	  return this._nullHandlingRule;
	}

}
