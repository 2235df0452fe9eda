package blackboard.servlet.tags.ngui.data;

import blackboard.data.user.User;
import blackboard.data.user.UserColumnMapping;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.renderer.ngui.data.UserNametagRendererUtil;
import blackboard.servlet.tags.ngui.BasePageTag;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Encapsulates all of the necessary elements to render a user nametag for a associated user.
 *
 */
public class UserNametagTag extends SimpleTagSupport {

    /**
     * Defines how the user nametag will be rendered.
     */
    public enum DisplayType {
        /**
         * Name and Avatar render only that part of the nametag, Both renders both, and
         * SetupProfileCards only attaches the profile card handler without drawing a nametag.
         */
        Name,
        Avatar,
        Both,
        SetupProfileCards;

        /**
         * Default display type for the userNametag.
         */
        public static DisplayType getDefault() {
            return Both;
        }
    }

    /**
     * The default format to use for the name when displaying the nametag.
     */
    public static final BbLocale.Name DEFAULT_LOCALIZED_NAME_FORMAT = BbLocale.Name.SHORT;

    /**
     * Key which is used to add an attribute to the jsp context which is used to know if the script for the
     * profile card handlers has already been attached. This is done to ensure that it only added once to the page.
     */
    private static final String PROFILE_CARD_HANDLER_KEY = "profileCardHandler";

    /**
     * Prefix for nameFormat tag attribute which indicates is a bbLocale.name field.
     */
    private static final String NAME_FORMAT_BBLOCALE_NAME_PREFIX = "BbLocale.Name.";

    /**
     * Prefix for nameFormat tag attribute which is used for a user def type field.
     */
    private static final String NAME_FORMAT_USERDEF_PREFIX = "UserDef.";

    /**
     * The default format used for the userNametag tag if one is not explicitly provided in the jsp tag or it is
     * resolved to null.
     */
    private static final String DEFAULT_BBLOCALE_NAME_FORMAT =
            NAME_FORMAT_BBLOCALE_NAME_PREFIX + BbLocale.Name.SHORT.toFieldName();

    /**
     * Warning message which is logged when an invalid user is passed into this tag.
     */
    private static final String INVALID_USER_WARNING_MSG_FMT =
            "Invalid user passed to the userNametag tag. " +
                    "User with given userIdStr, %s, does not exist.";

    // tag member declaration with default values if applicable
    private String _id = null;
    private String _userIdStr = null;
    private User _user = null;
    private DisplayType _displayType = DisplayType.getDefault();
    private String _cssClass = null;
    private String _nameFormat = DEFAULT_BBLOCALE_NAME_FORMAT;
    private String _nameOverride = null;
    private String _target = null;

    // user defined members declaration with default values
    private BbLocale.Name _chosenLocalizedNameFormat = null;
    private UserColumnMapping _chosenUserMappingDataField = null;

    /**
     * {@inheritDoc}
     */
    public void doTag() throws IOException {
        // A null display type makes this switch throw NullPointerException before the null check
        // in validateTagAttributesAndSetUser can run.
        switch(_displayType) {
            case SetupProfileCards:
                validateTagAttributesForSetupDisplayType();
                UserNametagRendererUtil.attachProfileCardsHandler();
                break;
            // Every type except SetupProfileCards goes through validation, user loading and
            // rendering.
            default:
                validateTagAttributesAndSetUser();

                JspContext jspCtx = getJspContext();
                UserNametagRendererUtil.renderNametag(_displayType, getNameInformation(), _user, _id,
                        _cssClass, _target, jspCtx.getOut());

                // The page-level flag lets several nametags on one page attach the profile card
                // handler only once. The SetupProfileCards branch attaches it without setting the
                // flag.
                if (null == jspCtx.getAttribute(PROFILE_CARD_HANDLER_KEY)) {
                    UserNametagRendererUtil.attachProfileCardsHandler();
                    jspCtx.setAttribute(PROFILE_CARD_HANDLER_KEY, Boolean.valueOf(true));
                }
                break;

        }

        // Reset runs only when no exception was thrown, so a failed use can leave attributes set
        // on a reused handler.
        reset();
    }

    /**
     * Sets the id to use for the nametag.
     *
     * @param id The id to use for the nametag.
     */
    public void setId(String id) {
        _id = id;
    }

    /**
     * Sets the userIdStr.
     * @param userIdStr user's (string serialization of) id.
     */
    public void setUserIdStr(String userIdStr) {
        _userIdStr = userIdStr;
    }

    /**
     * Sets the user attribute
     * @param user user bb object
     */
    public void setUser(User user) {
        _user = user;
    }

    /**
     * Sets the displayType attribute
     * @param displayType how to display the nametag
     */
    public void setDisplayType(DisplayType displayType) {
        _displayType = displayType;
    }

    /**
     * Sets the cssClass attribute
     * @param cssClass css class to use for the nametag.
     */
    public void setCssClass(String cssClass) {
        _cssClass = cssClass;
    }

    /**
     * Sets the nameFormat attribute
     * @param nameFormat string corresponding to either, "UserDef.<userColumnMapping>", where
     * userColumnMapping is a valid value in the blackboard.data.user.UserColumnMapping class
     * or "BbLocale.Name.<localizedValue>", where <localizedValue> is one of the values in the
     * blackboard.platform.intl.BbLocale.Name class.
     * @see UserColumnMapping
     * @see BbLocale.Name
     */
    public void setNameFormat(String nameFormat) {
        _nameFormat = nameFormat;
    }

    /**
     * Sets the nameOverride attribute
     * @param nameOverride override the user nametag text with this instead
     */
    public void setNameOverride(String nameOverride) {
        _nameOverride = nameOverride;
    }

    /**
     * Sets the target attribute
     * @param target The value of the target attribute of the anchor tag - '_blank'
     */
    public void setTarget(String target) {
        _target = target;
    }

    /**
     * Validation of the tag attributes when the displayType is SetupProfileCards since only the profile
     * cards handler and styles need to be attached.
     *
     * @throws IllegalArgumentException Thrown when one of the attributes is set.
     */
    private void validateTagAttributesForSetupDisplayType() {
        // Passes only when every attribute still has its default value; the nameFormat default is
        // the full "BbLocale.Name." plus SHORT field name string, not null. _target is not checked
        // here.
        if (null == _id && null == _userIdStr && null == _user && null == _cssClass
                && StringUtil.isEqual(DEFAULT_BBLOCALE_NAME_FORMAT, _nameFormat) && null == _nameOverride) {
            // all attributes still have the default values set in the member declaration, which is fine.
            return;
        }

        String msg = "No attributes should be set for the userNametag when the displayType is %s since "
                + "they will have no effect.";
        throw new IllegalArgumentException(String.format(msg, DisplayType.SetupProfileCards.name()));
    }

    /**
     * Validates that the necessary attributes are set for successfully rendering the nametag.
     *
     * @throws IllegalArgumentException Thrown when the necessary attributes are not set.
     */
    private void validateTagAttributesAndSetUser() {
        if (null == _displayType) {
            throw new IllegalArgumentException("The displayType attribute cannot be null for the userNametag.");
        }

        // Avatar-only display does not need a name format, so nameFormat is neither parsed nor
        // required for it.
        if (DisplayType.Avatar != _displayType) {
            String exampleBbLocaleNameFormat = DEFAULT_BBLOCALE_NAME_FORMAT;
            String exampleUserDefNameFormat = NAME_FORMAT_USERDEF_PREFIX
                    + UserColumnMapping.user_id.getUserDefString();

            if (StringUtil.isEmpty(_nameFormat)) {
                String errorMsg = "The nameFormat attribute is required for the userNametag " +
                        "when displayType != \"Avatar\".";
                throw new IllegalArgumentException(errorMsg);
            } else if (_nameFormat.startsWith(NAME_FORMAT_BBLOCALE_NAME_PREFIX)) {
                // The default string maps directly to SHORT without a lookup.
                if (StringUtil.isEqual(_nameFormat, DEFAULT_BBLOCALE_NAME_FORMAT)) {
                    _chosenLocalizedNameFormat = DEFAULT_LOCALIZED_NAME_FORMAT;
                } else {
                    try {
                        // Strips the prefix and leaves only the field name for fromFieldName; an
                        // unknown name throws IllegalArgumentException, which is rethrown with an
                        // example format.
                        String extString = _nameFormat.substring(NAME_FORMAT_BBLOCALE_NAME_PREFIX.length(),
                                _nameFormat.length());

                        _chosenLocalizedNameFormat = BbLocale.Name.fromFieldName(extString, BbLocale.Name.class);
                     } catch (IllegalArgumentException iae) {
                        String errorMsgFmt = "The nameFormat attribute of the userNametag is invalid: \"%s\". " +
                                "Please provide a valid format, eg. \"%s\"";
                        throw new IllegalArgumentException(String.format(errorMsgFmt, _nameFormat,
                                exampleBbLocaleNameFormat), iae);
                    }
                }
            } else if (_nameFormat.startsWith(NAME_FORMAT_USERDEF_PREFIX)) {
                try {
                    // The remainder after "UserDef." is looked up as a user column mapping, and an
                    // unknown value is reported with an example UserDef format.
                    String userDefString = _nameFormat.substring(NAME_FORMAT_USERDEF_PREFIX.length() ,
                            _nameFormat.length());

                    _chosenUserMappingDataField = UserColumnMapping.getColumnMappingByUserDef(userDefString);
                } catch (IllegalArgumentException iae) {
                    String errorMsgFmt = "The nameFormat attribute of the userNametag is invalid: \"%s\". " +
                            "Please provide a valid format, eg. \"%s\"";
                    throw new IllegalArgumentException(String.format(errorMsgFmt, _nameFormat,
                            exampleUserDefNameFormat), iae);
                }
            } else {
                String errorMsgFmt = "The nameFormat attribute of the userNametag is invalid: \"%s\". " +
                        "Please provide a valid format, eg. \"%s\" or \"%s\"";
                throw new IllegalArgumentException(String.format(errorMsgFmt, _nameFormat, exampleBbLocaleNameFormat,
                        exampleUserDefNameFormat));
            }
        }

        // Rendering needs either a user object, a user id string, or an override name; any one of
        // them is enough.
        if (StringUtil.isEmpty(_userIdStr) && null == _user && StringUtil.isEmpty(_nameOverride)) {
            String msg = "Either the userIdStr or the user attribute must be provided for the userNametag.";
            throw new IllegalArgumentException(msg);
        }

        // both null case handled in the previous if statement
        if (null == _user && StringUtil.notEmpty(_userIdStr)) {
            try {
                Id userId = Id.generateId(User.DATA_TYPE, _userIdStr);
                _user = UserDbLoader.Default.getInstance().loadById(userId, BasePageTag.getConnection(this));
            } catch (KeyNotFoundException knfe) {
                // do not throw if the user cannot be found; just log it so the rest of the page still renders
                // and the default name information is used instead.
                LogServiceFactory.getInstance().logInfo(String.format(INVALID_USER_WARNING_MSG_FMT,
                        _userIdStr), knfe);
            } catch (PersistenceException pe) {
                // Any persistence failure other than a missing key aborts the tag, while a missing
                // user only logs a message and renders fallback name text.
                throw new IllegalArgumentException( "Must specify a valid user id to the userNametag.", pe);
            }
         }
    }

    /**
     * Gets the string corresponding to the name based on the _nameOverride, _chosenLocalizedNameFormat, and
     * _chosenUserMappingDataField;
     *
     * @return The string corresponding to the name of the associated user.
     */
    private String getNameInformation() {
        // Starts empty, so a user-defined property that cannot be read by reflection leaves the
        // name as an empty string.
        String nameInformation = StringUtils.EMPTY;
        switch (_displayType) {
            // Avatar always uses the default SHORT format and ignores the chosen name format; the
            // override is used only when no user is loaded, and may then be null.
            case Avatar:
                // if the user could not be loaded, fall back to _nameOverride
                if (null != _user) {
                    nameInformation = UserNametagRendererUtil.formatName(_user, DEFAULT_LOCALIZED_NAME_FORMAT);
                } else {
                    nameInformation = _nameOverride;
                }

                break;
            default:
                // default to override, if available
                if (StringUtil.notEmpty(_nameOverride)) {
                    nameInformation = _nameOverride;
                // if override not available and user is unable to be loaded, use default
                // last case is if user is able to be loaded and valid _chosenLocalizedNameFormat should be used
                } else if (null == _user) {
                    nameInformation = UserNametagRendererUtil.getInvalidUserNameInformation();
                    break;
                } else if (null != _chosenLocalizedNameFormat) {
                    nameInformation = UserNametagRendererUtil.formatName(_user, _chosenLocalizedNameFormat);
                } else if (null != _chosenUserMappingDataField) {
                    // The bean property is the user-def string with its first letter lower-cased,
                    // read by BeanUtils through its getter.
                    String userPropertyStr =
                            StringUtils.uncapitalize(_chosenUserMappingDataField.getUserDefString());

                    try {
                        nameInformation = BeanUtils.getProperty(_user, userPropertyStr);
                    } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                        String msg = "Error loading name information from the user object for " +
                                "userNametag for the property: %s";
                        LogServiceFactory.getInstance().logError( String.format(msg, userPropertyStr), e);
                    }
                }
                break;

        }

        return nameInformation;
    }

    /**
     * Resets the tag attributes for re-use.
     */
    private void reset() {
        // Restores every attribute, including the derived name format choices, to the same
        // defaults as the field declarations, so the SetupProfileCards validation still passes on
        // the next use.
        _id = null;
        _userIdStr = null;
        _user = null;
        _displayType = DisplayType.getDefault();
        _cssClass = null;
        _nameFormat = DEFAULT_BBLOCALE_NAME_FORMAT;
        _nameOverride = null;
        _target = null;
        _chosenLocalizedNameFormat = null;
        _chosenUserMappingDataField = null;
    }
}
