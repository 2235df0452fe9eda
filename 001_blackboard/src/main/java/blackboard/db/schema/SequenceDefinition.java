package blackboard.db.schema;

/**
 * A sequence generating key values, with its cache size (null for the database default).
 */
public class SequenceDefinition extends AbstractAvailableSchemaElement
{
  protected static final String XML_SEQUENCE = "sequence";

  private final String _sequenceName;
  private final String _sequenceCache;

  public SequenceDefinition(String sequenceName, String sequenceCache)
  {
    _sequenceName = sequenceName;
    _sequenceCache = sequenceCache;
  }

  /**
   * @return the explicit sequence name if given, otherwise "&lt;table&gt;_seq" for an identity
   *         column and null for other columns.
   */
  public static String getSequenceNameFor(String sequenceName, String tableName, boolean isIdentity)
  {
    // An empty name counts as absent. For example, ("", "users", true) gives users_seq,
    // ("orders_seq", "users", false) gives orders_seq, and (null, "users", false) gives null.
    if (sequenceName != null && !sequenceName.isEmpty())
    {
      return sequenceName;
    }
    return isIdentity ? tableName + "_seq" : null;
  }

  @Override
  public String getElementName()
  {
    return XML_SEQUENCE;
  }

  @Override
  public String getName()
  {
    return _sequenceName;
  }

  public String getSequenceName()
  {
    return _sequenceName;
  }

  public String getSequenceCache()
  {
    return _sequenceCache;
  }
}
