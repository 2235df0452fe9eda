package blackboard.servlet.tags;

import blackboard.data.ReceiptMessage;
import blackboard.data.ReceiptOptions;
import blackboard.platform.servlet.InlineReceiptUtil;
import blackboard.servlet.renderer.ngui.InlineReceiptRenderer;

import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag which can be used to renderer Next Generation style "Inline" receipt
 * messages. The messages are gathered from the request attributes, the request
 * parameters, the HTTP session and the Bb session.
 * 
 */
public class InlineReceiptTag extends TagSupport
{  
  private static final long serialVersionUID = 1L;
  /**
   * Name of this tag.
   */
  private static final String TAG_NAME = "InlineReceiptTag";

  public static final String RECEIPT_KEY = "inline_receipt_options";
  
  /** used when dealing with redirects set on the http request */
  public static final String SIMPLE_STRING_KEY = "inline_receipt_message";
  public static final String SIMPLE_ERROR_KEY = "inline_receipt_error_msg";
  public static final String SIMPLE_BUNDLE_NAME = "inline_receipt_bundle";
  public static final String SIMPLE_RESOURCE_KEY = "inline_receipt_key";
  public static final String MULTIPLE_RECEIPT_PARAMS = "inline_receipt_multiparam_msg";
  public static final String MULTIPLE_ERROR_RECEIPT_PARAMCT = "inline_receipt_multiparam_err_msg_ct";
  public static final String MULTIPLE_SUCCESS_RECEIPT_PARAMCT = "inline_receipt_multiparam_success_msg_ct";
  
  
  /**
   * Retrieve the ReceiptOptions from the current request attributes.
   * 
   * @return the ReceiptOptions object built from the current request attributes.
   * 
   */
  private ReceiptOptions getMessagesFromRequestAttributes()
  {
    ServletRequest request = pageContext.getRequest();
    
    return InlineReceiptUtil.getMessagesFromRequestAttributes(request);
  }

  private ReceiptOptions getMessagesFromSession()
  {
    return InlineReceiptUtil.getMessagesFromSession(pageContext.getSession());
  }

  private ReceiptOptions getMessagesFromRequestParameters()
  {
    return InlineReceiptUtil.getMessagesFromRequestParameters(pageContext.getRequest());
  }

  
  /**
   * Renders all gathered receipt messages, if there are any.
   * 
   * @return SKIP_BODY
   * @throws JspTagException if gathering or rendering the messages fails.
   * @see javax.servlet.jsp.tagext.Tag#doStartTag()
   */
  public int doStartTag()
      throws JspTagException
  { 
    try
    {
      // Messages are appended in this order: request attributes, request parameters, HTTP session,
      // then Bb session. That order is the order in which they are rendered.
      ReceiptOptions ro = new ReceiptOptions();

      ro.addMessages(getMessagesFromRequestAttributes().getMessages());
      ro.addMessages(getMessagesFromRequestParameters().getMessages());
      ro.addMessages(getMessagesFromSession().getMessages());
      ro.addMessages(InlineReceiptUtil.getMessagesFromBbSession().getMessages());
      
      List<ReceiptMessage> messages = ro.getMessages();
      
      // Nothing at all is written when there are no messages, so the tag adds no empty markup.
      if (!messages.isEmpty())
      {
        InlineReceiptRenderer renderer = new InlineReceiptRenderer(messages);
        renderer.render(pageContext.getOut());
      }
      return SKIP_BODY;
    }
    catch (Exception e)
    {
      // Any failure while gathering or rendering is wrapped so that it aborts the page.
      throw new JspTagException("Exception in InlineReceiptTag: ", e);
    }
  }

  

  public static boolean isReceiptParam(String name)
  {
    return InlineReceiptUtil.isReceiptParam(name);
  }

}
