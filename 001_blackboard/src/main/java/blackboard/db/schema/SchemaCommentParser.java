package blackboard.db.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the comments documenting schema elements while schema files are parsed and collects a
 * warning for each element whose comment is missing or empty.
 */
public final class SchemaCommentParser
{
  /**
   * One shared instance collects warnings from every parsed file until clearWarnings is called.
   * Its methods are synchronized so that list updates and reads do not interleave.
   */
  private static final SchemaCommentParser INSTANCE = new SchemaCommentParser();

  /** What is wrong with the comment of an element. */
  public enum WarningType
  {
    Missing("has no comment."), Empty("has an empty comment.");

    private final String _message;

    WarningType(String message)
    {
      _message = message;
    }

    public String getMessage()
    {
      return _message;
    }
  }

  /** A warning about the comment of one element. */
  public static final class CommentWarning
  {
    private final String _element;
    private final String _fullElement;
    private final WarningType _type;

    CommentWarning(String element, String fullElement, WarningType type)
    {
      _element = element;
      _fullElement = fullElement;
      _type = type;
    }

    /** @return the name of the element. */
    public String getElement()
    {
      return _element;
    }

    /** @return the kind and name of the element, with its table if it has one. */
    public String getFullElement()
    {
      return _fullElement;
    }

    public WarningType getType()
    {
      return _type;
    }
  }

  private final List<CommentWarning> _warnings = new ArrayList<CommentWarning>();

  private SchemaCommentParser()
  {
  }

  public static SchemaCommentParser getInstance()
  {
    return INSTANCE;
  }

  /** Records a warning if the element's comment is missing or empty. */
  public synchronized void checkComment(AbstractSchemaElement element, String comment)
  {
    // A null comment is Missing, while a comment of only whitespace is Empty. Only a comment with
    // visible text passes.
    if (comment != null && !comment.trim().isEmpty())
    {
      return;
    }
    String name = element.getName();
    String full = element.getElementName() + " " + name;
    // Table objects are qualified by their table, e.g. "index users.users_name_ix" instead of
    // "index users_name_ix".
    if (element instanceof AbstractTableObjectDefinition)
    {
      full = element.getElementName() + " " + ((AbstractTableObjectDefinition) element).getTableName() + "." + name;
    }
    _warnings.add(new CommentWarning(name, full, comment == null ? WarningType.Missing : WarningType.Empty));
  }

  /**
   * @param flagMissing true to include the warnings about missing comments, not only empty ones.
   */
  public synchronized List<CommentWarning> getWarnings(boolean flagMissing)
  {
    // This returns a copy, so callers can keep or change it without affecting later checks or
    // clearWarnings.
    List<CommentWarning> result = new ArrayList<CommentWarning>();
    for (CommentWarning w : _warnings)
    {
      if (flagMissing || w.getType() != WarningType.Missing)
      {
        result.add(w);
      }
    }
    return result;
  }

  public synchronized void clearWarnings()
  {
    _warnings.clear();
  }
}
