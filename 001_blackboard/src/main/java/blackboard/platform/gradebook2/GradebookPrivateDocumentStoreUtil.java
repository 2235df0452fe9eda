package blackboard.platform.gradebook2;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.course.CourseDbLoader;
import blackboard.platform.contentsystem.manager.PrivateDocumentManager;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.intl.BundleManagerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Paths of the files embedded in Grade Center feedback and notes, kept in the course's private
 * document store. Every file lives in a folder below {@link #ROOT_FOLDER}:
 * <code>/gradebook/&lt;type&gt;/&lt;owner id&gt;[/staged/&lt;staging id&gt;][/&lt;history time&gt;]</code>, where the
 * type is attempt, groupattempt, gradeDetail or gradeHistory, with "Notes" appended for the
 * instructor notes files.
 */
public final class GradebookPrivateDocumentStoreUtil
{
  /**
   * Every path built here and both patterns start with this folder; changing it moves all stored
   * files out of reach of the matchers.
   */
  public static final String ROOT_FOLDER = "/gradebook";
  private static final String STAGED = "/staged/";
  private static final String NOTES = "Notes";

  /** Group 1: owner type; group 2: owner id; group 3: what follows (history time and file path). */
  public static final Pattern GRADE_COMMENTS_URL_PATTERN = Pattern
      .compile( ROOT_FOLDER
                + "/(attempt|attemptNotes|groupattempt|groupattemptNotes|gradeHistory|gradeHistoryNotes|gradeDetail|gradeDetailNotes)"
                + "/(_?\\d+(?:_\\d+)?)(/.*)?" );
  /**
   * Any alphabetic type, including the Notes types, and any owner segment. find() lets the match
   * sit inside a full URL. For "/gradebook/attemptNotes/_45_1/staged/_46_1", group 1 is "_46_1".
   */
  private static final Pattern STAGING_PATTERN = Pattern.compile( ROOT_FOLDER + "/[A-Za-z]+/[^/]+" + STAGED
                                                                  + "(_?\\d+(?:_\\d+)?)" );

  private GradebookPrivateDocumentStoreUtil()
  {
  }

  /** Whether a path names a staged-grading file, and its staging id. */
  public static class StagingMatcherResult
  {
    private final String _stagingIdStr;

    StagingMatcherResult( String stagingIdStr )
    {
      _stagingIdStr = stagingIdStr;
    }

    public boolean hasStagingId()
    {
      return _stagingIdStr != null;
    }

    public String getStagingIdStr()
    {
      return _stagingIdStr;
    }
  }

  public static StagingMatcherResult matchForStagingId( String fullPath )
  {
    // A null path yields a result without a staging id.
    Matcher m = STAGING_PATTERN.matcher( fullPath == null ? "" : fullPath );
    return new StagingMatcherResult( m.find() ? m.group( 1 ) : null );
  }

  public static String getAttemptFilePath( Id attemptId, boolean notesFlag )
  {
    return getAttemptFilePath( attemptId, null, notesFlag );
  }

  public static String getAttemptFilePath( Id attemptId, Id stagedAttemptId, boolean notesFlag )
  {
    // The staged segment follows the Notes suffix and the owner, as in
    // "/gradebook/attemptNotes/_45_1/staged/_46_1".
    return path( "attempt", attemptId, notesFlag ) + staged( stagedAttemptId );
  }

  public static String getGroupAttemptFilePath( Id groupAttemptId, boolean notesFlag )
  {
    return getGroupAttemptFilePath( groupAttemptId, null, notesFlag );
  }

  public static String getGroupAttemptFilePath( Id groupAttemptId, Id stagedGroupAttemptId, boolean notesFlag )
  {
    return path( "groupattempt", groupAttemptId, notesFlag ) + staged( stagedGroupAttemptId );
  }

  public static String getOverrideGradeFilePath( Id gradeId, boolean notesFlag )
  {
    return path( "gradeDetail", gradeId, notesFlag );
  }

  public static String getGradeHistoryFilePath( Id gradeId, long historyTime, boolean notesFlag )
  {
    // The time is appended as a plain number, as in "/gradebook/gradeHistory/_7_1/1234".
    return path( "gradeHistory", gradeId, notesFlag ) + "/" + historyTime;
  }

  private static String path( String type, Id id, boolean notesFlag )
  {
    // The id must not be null; toExternalString is called on it directly.
    return ROOT_FOLDER + "/" + type + ( notesFlag ? NOTES : "" ) + "/" + id.toExternalString();
  }

  private static String staged( Id stagedId )
  {
    // A null or invalid staged id adds no segment, so the unstaged path is returned.
    return ( stagedId == null || !Id.isValid( stagedId ) ) ? "" : STAGED + stagedId.toExternalString();
  }

  /** The part of a full private store path or URL from the gradebook root on; "" when there is none. */
  public static String extractGradebookNotesAndFeedbackRelativePath( String fullPath )
  {
    // Cuts at the first "/gradebook/". The root alone, with no trailing slash, gives "".
    int i = ( fullPath == null ) ? -1 : fullPath.indexOf( ROOT_FOLDER + "/" );
    return i < 0 ? "" : fullPath.substring( i );
  }

  /** The history time leading group 3 of the URL pattern ("/1700000000/file.png"); null if none. */
  public static Long extractHistoryTime( String historyTimeAndFilePath )
  {
    // The leading slash is optional and only leading digits count. A run too long for a long, such
    // as 20 nines, throws NumberFormatException.
    Matcher m = Pattern.compile( "^/?(\\d+)" ).matcher( historyTimeAndFilePath == null ? "" : historyTimeAndFilePath );
    return m.find() ? Long.valueOf( m.group( 1 ) ) : null;
  }

  public static String getDefaultGradingCommentsTitle()
  {
    return BundleManagerFactory.getInstance().getBundle( "gradebook" ).getString( "grading.comments.default.title" );
  }

  /**
   * Creates the folder (with its parents) in the course's private store and returns its location.
   */
  public static String createPrivateFolder( Course course, String folderPath )
  {
    PrivateDocumentManager mgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
    try
    {
      String current = "";
      // Empty parts are skipped, so leading, doubled or trailing slashes are harmless. Each
      // missing ancestor is created before its child.
      for ( String part : folderPath.split( "/" ) )
      {
        if ( part.length() > 0 )
        {
          current += "/" + part;
          if ( !mgr.resourceExists( course, current ) )
          {
            mgr.createFolder( course, current );
          }
        }
      }
      // Appends folderPath exactly as given, including any extra slashes.
      return mgr.getCourseLocation( course ) + folderPath;
    }
    catch ( PersistenceException e )
    {
      // Checked persistence failures become unchecked, so callers need not declare them.
      throw new PersistenceRuntimeException( e );
    }
  }

  public static boolean hasEmbeddedGradingNotesAndFeedbackFiles( Course course )
  {
    try
    {
      return ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager().resourceExists( course, ROOT_FOLDER );
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }

  /** Paths of every file below the gradebook root of the course's private store. */
  public static List<String> getAllEmbeddedGradingNotesAndFeedbackFiles( Course course )
  {
    List<String> files = new ArrayList<String>();
    try
    {
      collectFiles( ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager(), course, ROOT_FOLDER, files );
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
    return files;
  }

  private static void collectFiles( PrivateDocumentManager mgr, Course course, String folder, List<String> files )
      throws PersistenceException
  {
    // Recurses once per folder level. Each child is loaded to tell folders from files. Files are
    // listed in directory-listing order.
    for ( String name : mgr.loadFolder( course, folder ).getDirectoryListing() )
    {
      String child = folder + "/" + name;
      if ( mgr.loadResource( course, child ) instanceof blackboard.platform.contentsystem.data.ResourceFolder )
      {
        collectFiles( mgr, course, child, files );
      }
      else
      {
        files.add( child );
      }
    }
  }

  /**
   * Copies the group attempt's files (or its staged ones) to the student's attempt (or its staged
   * folder), so the student's comments can then differ from the group's. Nothing is done when the
   * group attempt has no files.
   */
  public static void copyGroupAttemptFilesToAttempt( Id groupAttemptId, Id stagedGroupAttemptId, Id attemptId,
                                                     Id stagedAttemptId )
  {
    try
    {
      // The course is found through the group attempt's column.
      Id courseId = GroupAttemptDAO.get().loadById( groupAttemptId ).getGradebookItem().getCourseId();
      Course course = CourseDbLoader.Default.getInstance().loadById( courseId );
      PrivateDocumentManager mgr = ContentSystemServiceExFactory.getInstance().getPrivateDocumentManager();
      // Comment files and Notes files are copied separately; each is skipped when its source
      // folder does not exist.
      for ( boolean notes : new boolean[] { false, true } )
      {
        String source = getGroupAttemptFilePath( groupAttemptId, stagedGroupAttemptId, notes );
        if ( mgr.resourceExists( course, source ) )
        {
          String target = getAttemptFilePath( attemptId, stagedAttemptId, notes );
          // The target folder and its parents are made before copying so the copy has a
          // destination.
          createPrivateFolder( course, target );
          mgr.copyResources( course, course, source, target );
        }
      }
    }
    catch ( PersistenceException e )
    {
      throw new PersistenceRuntimeException( e );
    }
  }
}
