package blackboard.platform.session.impl;

import blackboard.data.BbObjectDef;

/**
 * Attribute names of a platform session, as used by BbSessionImpl and SessionDAO's map.
 */
public interface BbSessionDef extends BbObjectDef
{
  /**
   * These names are the keys SessionDAO maps to columns. Renaming one changes the attribute name
   * in every mapping that uses it.
   */
  public static final String ID_HASH = "IdHash";
  public static final String ID_SECURE_HASH = "IdSecureHash";
  public static final String FILE_SERVER_HASH = "FileServerHash";
  /**
   * Looked up separately from FILE_SERVER_HASH, by loadFileServerSessionOneTime.
   */
  public static final String FILE_ONE_TIME_HASH = "FileOneTimeHash";
  public static final String USER_ID = "UserId";
  public static final String USER_NAME = "UserName";
  public static final String BATCH_UID = "BatchUid";
  public static final String TIMESTAMP = "Timestamp";
  public static final String ONE_TIME_TOKEN = "OneTimeToken";
  public static final String FINGERPRINT = "Fingerprint";
}
