/*
 * Renders the comment area for one collaboration entry. It first registers the rich-text editor,
 * lightbox and spell-check scripts with the request thread's resource include list. It then fills
 * the collabEntryComments Velocity template with the entry's identifiers, comment counts and
 * permissions, the current course and membership ids, and a localized title built from the entry
 * title.
 */
package blackboard.servlet.renderer.ngui.collab;

import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.platform.tinymce.TinyMceServiceFactory;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.BundleUtil;

import java.io.IOException;
import java.io.Writer;

/**
 * Renderer which renders the comments for an entry
 *
 */
public class CollabEntryCommentsRenderer extends BaseRenderer {

	public CollabEntryCommentsRenderer(String jsProxy, String entryId, String entryTitle, String entryParentId,
			String commentToFocusId, int numComments, boolean showNewCommentsMsg, boolean canComment,
			long lastCommentModifiedDate, boolean anonymous, int maxCommentLen) {
		_jsProxy = jsProxy;
		_entryId = entryId;
		_entryTitle = entryTitle;
		_entryParentId = entryParentId;
		_commentToFocusId = commentToFocusId;
		_numComments = numComments;
		_showNewCommentsMsg = showNewCommentsMsg;
		_canComment = canComment;
		_lastCommentModifiedDate = lastCommentModifiedDate;
		_allowAnonymous = anonymous;
		_maxCommentLen = maxCommentLen;
	}

	public void render(Writer w) throws IOException {
		// Both the course id and the course membership are dereferenced, so render expects the
		// current context to carry a course and a membership.
		Context bbCtxt = ContextManagerFactory.getInstance().getContext();
		String courseIdStr = bbCtxt.getCourseId().toExternalString();
		String courseMembershipIdStr = bbCtxt.getCourseMembership().getId().toExternalString();

		// Add javascript file includes to the list
		JspResourceIncludeUtil resourceIncludeUtil =
				JspResourceIncludeUtil.getThreadInstance();
		// The editor script paths are appended directly to the TinyMCE service base URL with no
		// separator added, while the other scripts use fixed paths.
		String baseUrl = TinyMceServiceFactory.getInstance().getBaseUrl();
		resourceIncludeUtil.addJsFile(baseUrl + "tiny_mce/tiny_mce.js");
		resourceIncludeUtil.addJsFile(baseUrl + "javascript/vtbeTinyMce.js");
		resourceIncludeUtil.addJsFile("/javascript/scriptaculous/version_pinned_scriptaculous.js");
		resourceIncludeUtil.addJsFile("/javascript/ngui/lightbox.js");
		resourceIncludeUtil.addJsFile("dwr_open/interface/TinyMceDWRFacade.js");
		resourceIncludeUtil.addJsFile(baseUrl + "javascript/vtbeSpell.js");

		// Retrieve the velocity template
		RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(
				"collab/collabEntryComments.vm");

		// Add velocity parameters
		template.setParameter("jsProxy", _jsProxy);
		template.setParameter("courseId", courseIdStr);
		template.setParameter("courseMembershipId", courseMembershipIdStr);
		template.setParameter("entryId", _entryId);
		template.setParameter("entryParentId", _entryParentId);
		// A null focus id is sent as an empty string so the template always receives a string.
		template.setParameter("commentToFocusId", (_commentToFocusId == null ? "" : _commentToFocusId));
		template.setParameter("numComments", _numComments);
		template.setParameter("showNewCommentsMsg", _showNewCommentsMsg);
		template.setParameter("canComment", _canComment);
		// The date is passed as the raw long value given to the constructor.
		template.setParameter("lastCommentModifiedDate", _lastCommentModifiedDate);
		template.setParameter("allowAnonymous", _allowAnonymous);
		template.setParameter("maxCommentLen", _maxCommentLen);




		// The entry title is the single argument to the ng_tags message
		// collab.comments.entry.title, which gives the localized heading text.
		String forEntryTitle = BundleUtil.getFormattedMessage("ng_tags", "collab.comments.entry.title", new Object[] { _entryTitle });
		template.setParameter("forEntryTitle", forEntryTitle);

		// Evaluate the template
		template.evaluate(w);
	}

	/**
	 * All of these are fixed at construction, while render reads course data from the current
	 * context on each call instead of storing it.
	 */
	private final String _jsProxy;
	private final String _entryId;
	private final String _entryTitle;
	private final String _entryParentId;
	private final String _commentToFocusId;
	private final int _numComments;
	private final boolean _showNewCommentsMsg;
	private final boolean _canComment;
	private final long _lastCommentModifiedDate;
	private final boolean _allowAnonymous;
	private final int _maxCommentLen;


}
