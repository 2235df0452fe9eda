/*
 * Declares only public static final String constants and a static block, so the class has no
 * instance state and is used through its static names. Each value is the literal text for the
 * migration XML. All values are lowercase, most with words run together; some use hyphens and one
 * uses an underscore. Banner comments group the names into principals, ACLs, disposition rules,
 * cutoff criteria, retention phases, and files and comments. The later names, including the data
 * type values and path names, follow with no further banner. Code reading or writing the XML must
 * match these exact values, since text written with a different value will not match.
 */
package com.bridelin.storageServer.api.migration;

import com.bridelin.common.api.ClassVersionCache;

/**
 * Class to hold XML constants used with the XML File generation code
 */


public class MigrationXMLConstants {
    public static final String DOCUMENT_REPOSITORY = "documentrepository";

    /**
     * The plain word, distinct from VERSIONING "versioning" and VERSIONED "isversioned" declared
     * later, so each must be matched exactly.
     */
    public static final String VERSION = "version";

    /********** Principals **********/
    public static final String PRINCIPALS = "principals";
    public static final String DOCUMENT_CLASS = "documentclass";
    public static final String PROPERTY = "property";
    public static final String PROPERTIES = "properties";
    public static final String ABILITY = "ability";
    /**
     * The value keeps an "is" prefix that the constant name drops: REQUIRED is "isrequired" and
     * DELETABLE is "isdeletable"; PROTECTED, CASESENSITIVE and VERSIONED below follow the same
     * pattern.
     */
    public static final String REQUIRED = "isrequired";
    public static final String DELETABLE = "isdeletable";
    public static final String ALLOWED_DOCUMENT_CLASS = "alloweddocumentclass";

    public static final String PRINCIPAL = "principal";
    public static final String USER = "user";
    public static final String HOME_DIRECTORY = "homedirectory";
    /**
     * HOME_DIRECTORY_VSERVER "homedirectoryvserver" and CURRENT_HOME_DIRECTORY_VSERVER
     * "currenthomedirectoryvserver" are different values, so a lookup by one never matches the
     * other.
     */
    public static final String HOME_DIRECTORY_VSERVER = "homedirectoryvserver";
    public static final String DISPLAY_NAME = "displayname";
    public static final String OWNER = "owner";
    public static final String EMAIL = "email";
    public static final String LANGUAGE = "language";
    public static final String TIME_ZONE = "timezone";
    public static final String DATE_FORMAT = "dateformat";
    public static final String PASSWORD = "password";
    /**
     * The constant name says VS, but the value is "currentvserverlocation"; search the XML by the
     * value, not by the constant's wording.
     */
    public static final String CURRENT_VS_LOCATION = "currentvserverlocation";
    public static final String CURRENT_HOME_DIRECTORY_VSERVER  = "currenthomedirectoryvserver";
    public static final String GLOBAL_GROUP = "globalgroup";
    public static final String ID = "id";
    public static final String DESCRIPTION = "description";

    /**
     * The only value with an underscore, "depends_on", and it does not echo the constant name
     * DEPENDENCIES.
     */
    public static final String DEPENDENCIES = "depends_on";
    /**
     * The constant name is singular but the value is plural, "members"; VALUECHOICE "valuechoices"
     * below does the same.
     */
    public static final String MEMBER = "members";
    public static final String CONTACT_LIST = "contactlist";

    public static final String TICKET = "ticket";
    public static final String TICKET_PASSWORD = "ticketpassword";
    public static final String EXPIRATION_DATE = "expirationdate";

    public static final String ROLE = "role";
    public static final String ABILITIES = "abilities";

    /********** ACLs **********/
    public static final String DIRECTORY = "directory";
    public static final String ACL = "acl";
    public static final String ACE = "ace";
    public static final String PERMISSIONS = "permissions";
    /**
     * Hyphenated values such as "inherited-permissions", "logging-restricted" and
     * "versioning-restricted" break the run-together style, so a copied value must keep its
     * hyphen.
     */
    public static final String INHERITED_PERMISSIONS = "inherited-permissions";
    public static final String LOGGING = "logging";
    public static final String LOGGING_RESTRICTED = "logging-restricted";
    public static final String VERSIONING = "versioning";
    public static final String VERSIONING_RESTRICTED = "versioning-restricted";

    /**
     * Each of these four values ends in "principal"; OWNER_PRINCIPAL "ownerprincipal" is separate
     * from OWNER "owner" declared above.
     */
    public static final String OWNER_PRINCIPAL = "ownerprincipal";
    public static final String ALL_PRINCIPAL = "allprincipal";
    public static final String AUTHENTICATED_PRINCIPAL = "authenticatedprincipal";
    public static final String NO_USER_PRINCIPAL = "nouserprincipal";

    public static final String READ = "read";
    public static final String WRITE = "write";
    public static final String DELETE = "delete";
    public static final String ADMINISTER = "administer";

    public static final String VALUE = "value";

    /********** Disposition Rules **********/

    public static final String DISPOSITION_RULE = "dispositionrule";
    /**
     * CUTOFF_CRITERIA, CUTOFF and CUTOFF_CRITERIA_MODE all begin with "cutoff", so matching on
     * that prefix alone would hit all three.
     */
    public static final String CUTOFF_CRITERIA = "cutoffcriteria";
    public static final String CUTOFF = "cutoff";
    public static final String CUTOFF_CRITERIA_MODE = "cutoffcriteriamode";
    public static final String TYPE = "type";
    public static final String DAY = "day";
    public static final String MONTH = "month";
    public static final String YEAR = "year";

    /********** types of Cutoff Criteria **********/
    public static final String DATE_CUTOFF_CRITERIA = "datecutoffcriteria";
    /**
     * Each criteria type value ends in "cutoffcriteria", e.g. FISCAL_PERIOD_CUTOFF_CRITERIA is
     * "fiscalperiodcutoffcriteria"; TIME_INTERVAL and TASK_NAME do not follow that pattern.
     */
    public static final String FISCAL_PERIOD_CUTOFF_CRITERIA = "fiscalperiodcutoffcriteria";
    public static final String SUPERSEDED_CUTOFF_CRITERIA = "supersededcutoffcriteria";
    public static final String YEARS_MONTHS_DAYS_TIME_SPAN_CUTOFF_CRITERIA = "yearsmonthsdaystimespancutoffcriteria";
    public static final String TIME_INTERVAL = "timeinterval";
    public static final String MONTH_DAY_TIME_INTERVAL_CUTOFF_CRITERIA = "monthdaytimeintervalcutoffcriteria";
    public static final String TASK_NAME = "taskname";
    public static final String TASK_CUTOFF_CRITERIA = "taskcutoffcriteria";

    /********** types of Retention Phase **********/
    public static final String RETENTION_PHASE = "retentionphase";
    /**
     * Step values end in "retentionstep" and result values in "retentionresult", e.g.
     * TIMER_RETENTION_STEP is "timerretentionstep" and DESTROY_RETENTION_RESULT is
     * "destroyretentionresult".
     */
    public static final String RETENTION_STEP = "retentionstep";
    public static final String TASK_RETENTION_STEP = "taskretentionstep";
    public static final String RETENTION_RESULT = "retentionresult";
    public static final String TIMER_RETENTION_STEP = "timerretentionstep";
    public static final String SUPERSEDED_RETENTION_STEP = "supersededretentionstep";
    public static final String ACCEDE_RETENTION_RESULT = "accederetentionresult";
    public static final String DESTROY_RETENTION_RESULT = "destroyretentionresult";
    public static final String TRANSFER_RETENTION_RESULT = "transferretentionresult";

    /********** Files and Comments **********/
    public static final String FILE = "file";
    public static final String RELATIVE_PATH = "relativepath";
    public static final String CONTENT_TYPE = "contenttype";
    public static final String COMMENTS = "comments";
    public static final String COMMENT = "comment";
    public static final String AUTHOR = "author";
    public static final String DATE = "date";
    public static final String TEXT = "text";

    public static final String NAME = "name";
    public static final String LOCATION = "location";
    public static final String PROTECTED = "isprotected";
    public static final String TITLE = "title";
    public static final String DATATYPE = "datatype";
    public static final String CASESENSITIVE = "iscasesensitive";
    /**
     * READABLE and WRITEABLE have longer values than their names, "isreadableoutsideapi" and
     * "iswriteableoutsideapi".
     */
    public static final String READABLE = "isreadableoutsideapi";
    public static final String VERSIONED = "isversioned";
    public static final String NAMESPACE = "namespace";
    public static final String CLASSIFICATION_NAMESPACE = "classificationnamespace";
    public static final String WRITEABLE = "iswriteableoutsideapi";
    public static final String VALUECHOICE = "valuechoices";
    public static final String CHOICE = "choice";
    public static final String VALIDATOR = "validator";

    /**
     * Each data type has a scalar and an array value, and the array value is the scalar plus
     * "-array": DATATYPE_LONG "long" pairs with DATATYPE_LONG_ARRAY "long-array", six pairs in
     * all.
     */
    public static final String DATATYPE_BOOLEAN = "boolean";
    public static final String DATATYPE_BOOLEAN_ARRAY = "boolean-array";
    public static final String DATATYPE_LONG = "long";
    public static final String DATATYPE_LONG_ARRAY = "long-array";
    public static final String DATATYPE_SHORT_STRING = "short-string";
    public static final String DATATYPE_SHORT_STRING_ARRAY = "short-string-array";
    public static final String DATATYPE_STRING = "string";
    public static final String DATATYPE_STRING_ARRAY = "string-array";
    public static final String DATATYPE_TIMESTAMP = "timestamp";
    public static final String DATATYPE_TIMESTAMP_ARRAY = "timestamp-array";
    public static final String DATATYPE_BIG_DECIMAL = "big-decimal";
    public static final String DATATYPE_BIG_DECIMAL_ARRAY = "big-decimal-array";

    /**
     * These are distinct from RELATIVE_PATH "relativepath" above, and none of the three path
     * values is a prefix of another.
     */
    public static final String LOCAL_PATH = "localpath";
    public static final String REPOSITORY_PATH = "repositorypath";


	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/migration/MigrationXMLConstants.java#10 $"); }

}
