/*
 * Gathers the string keys that snapshot code passes to a message bundle to fetch message text,
 * grouped as the comments mark them: streams and files, the database, the controller, the parser,
 * reports, persisting, cloning, sessions, data cleaning and mappings. Callers look a key up in the
 * "snapshot" bundle, as SnapshotProcedureQuery does with MSG_INVALID_MAPPING before appending the
 * offending mapping use and throwing. Being interface fields, all are implicitly public, static
 * and final, so they can be read qualified or by implementing the interface. MSG_CRLF is the one
 * field that holds a line terminator rather than a key.
 */
package blackboard.admin.snapshot.config;

import blackboard.util.PlatformUtil;

public interface MsgConstants {
    // stream error messages
    final static String MSG_IO_ERROR        = "stream.err.io";
    // file error messages
    final static String MSG_FILE_NOTFOUND   = "stream.msg.io";

    // general application error message
    final static String MSG_APP_FAILURE     = "general.app.failure";

    // Database error messages
    final static String MSG_DB_CONNECTION           = "db.connection.na";
    /**
     * Each value is a lookup key, not display text, and must match an entry in the bundle
     * character for character.
     */
    final static String MSG_DB_COMMIT_SETTING       = "db.commit.setting";
    final static String MSG_DB_GENERAL_FAILURE      = "db.general.failure";
    /**
     * Unlike most keys, this one mixes underscores into its dot-separated path, so the bundle
     * entry has to be spelled with the same underscores.
     */
    final static String MSG_LOAD_DEFAULT_PORTAL_ROLE_FAILURE = "db.load_default_portal_role.failure";

    // Snapshot controller
    final static String MSG_CONTROLLER_INIT         = "controller.init.failure";
    final static String MSG_NONEXISTENT_DATASOURCE  = "nonexistent.datasource.msg";


    // Parser error messages
    final static String MSG_PARSER_INIT             = "parser.init.failure";
    /**
     * These literals are compile-time constants, so classes that use them embed the text when they
     * are compiled. Renaming a key therefore means recompiling every user, not just this
     * interface.
     */
    final static String MSG_PARSER_REQUIRED         = "parser.header.required";
    final static String MSG_PARSER_MAXERR           = "parser.maxerr.exceeded";
    final static String MSG_PARSER_LABEL            = "parser.header.label";
    final static String MSG_PARSER_GENERAL          = "parser.general.failure";

    // Report Messages
    final static String MSG_ENTITY_COUNT            = "status.entity.processed";
    final static String MSG_WARNING_REPORT          = "warning.report.msg";
    final static String MSG_WARNING_LOG             = "warning.log.header";
    final static String MSG_ENTITY_PROCESSING       = "entity.processing.failure";
    final static String MSG_STATUS_REPORT           = "status.report.msg";
    final static String MSG_SUMMARY_HEADER_CMP      = "summary.header.complete";
    final static String MSG_SUMMARY_DETAILS         = "summary.report.details";
    final static String MSG_COURSE_ELAPSED          = "course.elapsed.time";
    final static String MSG_SUMMARY_HEADER_STP      = "summary.header.stopped";

    // Persister Messages
    final static String MSG_ENCRYPTION_FAILURE      = "general.encryption.failure";
    final static String MSG_PERSISTER_STOP          = "snapshot.persister.stop";
    final static String MSG_ENTITY_VALIDATE          = "data.validation.field";
    final static String MSG_ENTITY_CONSTRAINT        = "data.validation.constraint";

    /**
     * This is not a bundle key. It holds whatever PlatformUtil.EOL() returns, so unlike the
     * literal keys it is not a compile-time constant. It is computed once when the interface is
     * initialized and is read from here at run time, not copied into calling classes.
     */
    final static String MSG_CRLF                    = PlatformUtil.EOL();

    // Clone Messages
    final static String MSG_CLONESUCCESS                    = "clone.operation.success";
    final static String MSG_CLONEERROR                      = "clone.operation.error";
    final static String MSG_INVALID_SOURCE_IS_CHILD         = "clone.invalidtarget.ischild";
    final static String MSG_INVALIDTARGET                   = "clone.invalidtarget";
    final static String MSG_MAP                             = "clone.map.load";
    final static String MSG_FILE                            = "clone.file";
    /**
     * This is the clone failure key. It is a separate bundle entry from MSG_DB_GENERAL_FAILURE
     * ("db.general.failure") and MSG_APP_FAILURE ("general.app.failure").
     */
    final static String MSG_GENERAL_FAILURE                 = "clone.general.failure";
    final static String MSG_EXIT                            = "clone.exit";
    final static String MSG_STAFF                           = "clone.staff";
    final static String MSG_SETTING                         = "clone.settings";
    final static String MSG_MEMBERSHIP                      = "clone.membership";
    final static String MSG_GROUP                           = "clone.group";
    final static String MSG_GRADEBOOK                       = "clone.gradebook";
    final static String MSG_DISCUSSIONBOARD                 = "clone.discussionboard";
    final static String MSG_BLOG                            = "clone.blog";
    final static String MSG_JOURNAL                         = "clone.journal";
    final static String MSG_EWS                             = "clone.ews";
    final static String MSG_CALENDAR                        = "clone.calendar";
    final static String MSG_RUBRIC                          = "clone.rubric";
    final static String MSG_CONTENT                         = "clone.content";
    final static String MSG_CATEGORYMEMBERSHIP              = "clone.categorymembership";
    final static String MSG_ASSESSMENT                      = "clone.assessment";
    final static String MSG_ANNOUNCEMENT                    = "clone.announcement";
    final static String MSG_AVAILABILITY_RULE               = "clone.availabilityrule";
    final static String MSG_TASK                            = "clone.task";
    final static String MSG_CHAT_LOG                        = "clone.chat.log";
    final static String MSG_CHAT_SESSION                    = "clone.chat.session";
    final static String MSG_LINK                            = "clone.link";
    final static String MSG_COURSE_STATISTICS               = "clone.course.statistics";
    final static String MSG_DISCUSSIONBOARD_ARCHIVE         = "clone.discussionboard.archive";
    final static String MSG_GLOSSARY                        = "clone.glossary";
    final static String MSG_DROPBOX                         = "clone.dropbox";
    final static String MSG_COURSETOC                       = "clone.coursetoc";
    final static String MSG_CONTENTTOC                      = "clone.contenttoc";
    final static String MSG_RECONCILIATION                  = "clone.reconciliation";
    final static String MSG_COURSE_MODULE_PAGE              = "clone.course.module.page";
    final static String MSG_COURSE_CORRECTION               = "clone.course.correction";
    final static String MSG_COURSE_TOC_REORDERING           = "clone.coursetoc.reordering";
    final static String MSG_COURSETOC_NORESOLVE             = "clone.coursetoc.noresolve";
    final static String MSG_CLONE_INTEGRATED_SOURCE         = "clone.integrated.source";
    final static String MSG_CLONE_INTEGRATED_TARGET         = "clone.integrated.target";
    /**
     * These two keys use underscores inside a path segment, unlike the dotted clone keys around
     * them.
     */
    final static String MSG_STD_ALIGNMENT                   = "clone.std_alignment";
    final static String MSG_STD_SUB_DOC_ASSOCIATION         = "clone.std_sub_doc_association";



    // Session Messages
    final static String MSG_SNAPSHOT_SESSION_INITIALIZATION_START   = "snapshot.session.initialization.start";
    /**
     * Initialization and finalization each get a start key and an end key, four distinct strings
     * in all.
     */
    final static String MSG_SNAPSHOT_SESSION_INITIALIZATION_END     = "snapshot.session.initialization.end";
    final static String MSG_SNAPSHOT_SESSION_FINALIZATION_START     = "snapshot.session.finalization.start";
    final static String MSG_SNAPSHOT_SESSION_FINALIZATION_END       = "snapshot.session.finalization.end";

    // Cleaning Messages
    final static String MSG_SNAPSHOT_DATA_VALIDATION_ENROLLMENT     = "data.validation.enrollment.setrole";

    // Mapping Message
    final static String MSG_INVALID_MAPPING         = "db.mapping.invalid";

    // Message of no valid output type
    final static String MSG_NO_OUTPUT_TYPE          = "db.no.output.type";

    /**
     * The last three keys sit outside the labelled groups, and each still resolves through the
     * same bundle lookup as the rest.
     */
    final static String MSG_PERMISSIONS_HOME_DIR_NOT_FOUND = "permissions.update.failed.home.dir.invalid";

    /**
     * This key looks like MSG_WARNING_LOG but is a different one: "snapshot.warnings.log.file"
     * against "warning.log.header". The two resolve to different bundle entries.
     */
    final static String MSG_SNAPSHOT_WARNINGS_LOG               ="snapshot.warnings.log.file";

    final static String MSG_COURSE_FILES_DIR_NOT_DELETED    = "snapshot.delete.coursefiles.failed";

}
