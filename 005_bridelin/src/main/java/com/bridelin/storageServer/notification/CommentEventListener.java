/*
 * Records comment events for notification: the base class is given CommentEvent.class, and
 * configureEventDetails fills the event details with the comment text and the database form of the
 * mapped event type. getEventType turns the comment action into a notification event type number,
 * which EventType.dbFromEnum then converts. The casts assume the event passed in is a
 * CommentEvent; any other event type would throw ClassCastException.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.CommentEvent;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Responsible for listening to and recording comment events.
 */
public class CommentEventListener extends ListenerBase {

   protected void configureEventDetails(Context p_context, FileSystemEvent p_event, EventDetails p_details)
   {
      // cast the event so we can attach comment-specific data
      CommentEvent l_event = (CommentEvent) p_event;
      p_details.setComment(getCommentText(l_event));

      p_details.setEventType(EventType.dbFromEnum(getEventType(l_event)));
   }

   /**
    * Action 0 maps to event type 2 and action 1 to event type 0.
    */
   protected int getEventType(FileSystemEvent p_event) {
      int eventType;
      // maps the comment action to the notification event type
      switch (((CommentEvent)p_event).getAction()) {
      case 0:
         eventType = 2; break;
      case 1:
         eventType = 0; break;
      // Any other action throws, which stops configureEventDetails before the event type is set.
      default: throw new IllegalStateException("CommentEventListener:160");
      }
      return eventType;
   }

   /**
    * Any exception while reading the comment, such as one thrown for a missing comment, is logged
    * and the empty string is returned, so the details still get a non-null comment.
    */
   private String getCommentText(FileSystemEvent p_event){
     String l_commentText = "";
     try{ l_commentText = ((CommentEvent)p_event).getComment().getCommentText();
     }catch(Exception l_e){
       Log.error("CommentEventListener:128", "Unable to get comment text");
     }
     return l_commentText;
   }

  /**
   * Passes CommentEvent.class to the base class, which identifies the event type this listener
   * handles.
   */
  public CommentEventListener() {
    super(CommentEvent.class);
  }
	  static{
		  ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/notification/CommentEventListener.java,v 51.1 2005/11/15 02:06:51 cdeveloper Exp $");
	  }
}
