/*
 * Declares the read-only values a textbox component can query. These cover its name and labels,
 * text and format, size and length limits, toolbar, spellcheck and collapse switches,
 * save-as-artifact settings and parent identifiers. It declares only getters, so no values can be
 * changed through this type.
 */
package blackboard.servlet.tags;

import blackboard.base.FormattedText;
import blackboard.platform.context.UnsetContextException;
import blackboard.servlet.data.FileLocation;
import blackboard.servlet.data.ngui.ContextMenuItem;

import java.util.List;

import net.sf.json.JSON;

public interface TextboxParameters
{
	JSON getAddedToolbarButtonsJson();

	boolean getAllowToggle();

	boolean getAncestorDataElementIsRequired();

	boolean getAddNegativeTableMargin();

	/**
	 * Columns and rows, like the length limits below, are returned as Strings; a caller that needs
	 * numbers must parse them.
	 */
	String getCols();

	String getCopyFileId();

	/**
	 * This accessor, getCoursePkId and getDisplayText are the three that declare the checked
	 * UnsetContextException, so callers must catch or declare it.
	 */
	String getCourseId() throws UnsetContextException;

	String getCoursePkId() throws UnsetContextException;

	String getCurrentFileId();

	String getCustomConfig();

	String getDisplayText() throws UnsetContextException;

	FileLocation getFileLocation();

	String getFormat();

	FormattedText getFormattedText();

	boolean getIsContentLinking();

	boolean getIsCopyToPrivateDoc();

	boolean getIsCSOnly();

	boolean getIsFormattedText();

	boolean getIsLocalOnly();

	boolean getIsMathML();

	boolean getIsRow2Collapsed();

	boolean getIsRow3Collapsed();

	boolean getIsSpellcheck();

	boolean getIsSpellcheckOnly();

	boolean getIsStandalonePage();

	boolean getIsUrlLink();

	String getLabel();

	String getLabelForErrors();

	List<ContextMenuItem> getMashupItems();

	String getMaxLength();

	String getMinLength();

	String getName();

	String getRows();

	String getSaveAsArtifactCheckBoxValue();

	String getSaveAsArtifactLocationValue();

	String getSaveAsArtifactName();

	String getSaveAsArtifactOverwriteValue();

	String getSaveAsArtifactType();

	boolean getShowArtifactVTBEFooter();

	/**
	 * This is a boxed Integer, so unlike the primitive getters it can be null.
	 */
	Integer getTagIndex();

	String getText();

	String getVtbeOnOffToolKey();

	String getParentId();

	String getParentIdTypeKey();

	boolean getIsAutoInitialize();

	boolean getFormatOnly();

	boolean isLoadDynamically();

	boolean isAutoSpellCheck();

	String getBasePath();

	String getPickerMode();
}
