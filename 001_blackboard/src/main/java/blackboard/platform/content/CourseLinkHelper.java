/*
 * Answers questions about a content item that may be a course link. It finds the link whose
 * referrer is the item, loads the content that link points to, and can follow chains of such links
 * to their end. The link, the direct target and the final target are each loaded once and kept in
 * fields, so one instance reflects the database as it was at first use.
 */
package blackboard.platform.content;

import blackboard.data.content.Content;
import blackboard.data.content.Link;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.content.ContentDbLoader;
import blackboard.persist.content.LinkDbLoader;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.plugin.ContentHandlerInfo;

import java.util.List;

/**
 * @blackboard.selling false
 */
public class CourseLinkHelper {
	private Content _contentItem;
	private Link _link;
	private Content _target;
	private Content _finalTarget;

	public CourseLinkHelper(Content content) {
		_contentItem = content;
	}

	/**
	 * Loads the link whose referrer is this content item, looked up with the content referrer
	 * type, and keeps it for later calls.
	 */
	private Link getLink() throws PersistenceException {
		if (_link == null) {
			LinkDbLoader linkLoader = LinkDbLoader.Default.getInstance();
			_link = linkLoader.loadByReferrerIdAndType(_contentItem.getId(),
					Link.ReferrerType.CONTENT);
		}

		return _link;
	}

	private boolean targetIsContent() throws PersistenceException {
		return getLink().getReferredToType().equals(
				Link.ReferredToType.CONTENT);
	}

	public boolean isCourseLink() {
		return ContentHandlerInfo.CourseLink.getHandle().equals(
				_contentItem.getContentHandler());
	}

	/**
	 * Short-circuit evaluation means the link and target are loaded only when the item's handler
	 * is the course-link handle. Otherwise false comes back with no database access.
	 */
	public boolean isCourseLinkToContentType(ContentHandlerInfo testContentType)
			throws PersistenceException {
		if (isCourseLink() && targetIsContent()) {
			return testContentType.getHandle().equals(
					getTargetContentItem().getContentHandler());
		}

		return false;
	}

	public boolean isCourseLinkToContentHandlerPrefix(
			String contentHandlerPrefix) throws PersistenceException {
		if (isCourseLink() && targetIsContent()) {
			String targetContentHandler = getTargetContentItem()
					.getContentHandler();

			// A target with no content handler yields false rather than throwing.
			return (targetContentHandler != null)
					&& targetContentHandler.startsWith(contentHandlerPrefix);
		}

		return false;
	}

	public Content getTargetContentItem() throws PersistenceException {
		if (_target == null) {
			_target = ContentDbLoader.Default.getInstance().loadById(
					getLink().getReferredToId());
		}

		return _target;
	}

	/**
	 * Recursively follows links to course links until a non-link content
	 * item is found.
	 * 
	 * @return Final target in link to course link targets.
	 */
	public Content getFinalTargetContentItem() {
		// A non-content target returns null without being cached, so the check runs again on each
		// call. On a load failure the error is logged and null is returned.
		if (_finalTarget == null) {
			try {
				if (!targetIsContent()) {
					return null;
				}

				Content target = getTargetContentItem();

				// recurse while
				// 1) the target item is not null
				// 2) the target is itself a link
				// 3) the target is not this content item
				// 4) the target is not a folder
				if ((target != null)
						&& (target.getRenderType() == Content.RenderType.LINK)
						&& (!target.getId().equals(_contentItem.getId()))
						&& (!target.getIsFolder())) {
					// Each hop builds a fresh helper for the target, which loads its own link and
					// computes its own final target. For example, if A links to B and B links to
					// C, which is not a link, A's final target is C.
					CourseLinkHelper clh = new CourseLinkHelper(target);

					_finalTarget = clh.getFinalTargetContentItem();
				} else {
					_finalTarget = target;
				}
			} catch (PersistenceException e) {
				LogServiceFactory.getInstance().logError(
						"Failed loading content", e);
			}
		}

		return _finalTarget;
	}

	public List<Id> getExistingReferrerIdsByCourseLinkId() throws PersistenceException {
		return LinkDbLoader.Default.getInstance().loadExistingReferrerIds(
				_contentItem.getId());
	}
}
