/*
 * Sorts receipt messages by type when the object is built. The four plain types go into per-type
 * lists that render later writes through one template. The two nested types are turned at once
 * into JavaScript constructor calls and queued as on-load snippets on the thread's
 * JspResourceIncludeUtil instance. Nested receipts are therefore queued by construction alone,
 * even if render is never called, and render writes nothing when only nested messages were given.
 */
package blackboard.servlet.renderer.ngui;

import blackboard.data.ReceiptMessage;
import blackboard.platform.security.EscapeUtility;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * This class renders inline receipt messages. Nested receipts are emitted as on-load JavaScript snippets.
 *
 */
public class InlineReceiptRenderer extends BaseRenderer
{
  
  /**
   * Each list stays null until the first message of its type arrives, which is why render checks
   * for null before checking size.
   */
  private List<ReceiptMessage> _successMessages;
  private List<ReceiptMessage> _warningMessages;
  private List<ReceiptMessage> _errorMessages;
  private List<ReceiptMessage> _otherMessages;

  /**
   * Creates a new InlineReceiptRenderer object.
   *
   * @param messages  list of messages
   */
  public InlineReceiptRenderer(List<ReceiptMessage> messages)
  {
    // A null or empty list leaves all four lists null and queues no snippets.
    if ((messages != null) && (messages.size() > 0))
    {
      for(ReceiptMessage m:messages)
      {
        // Declared once and shared by both nested cases, which each set it before use.
        String focusLocation;

        switch(m.getType())
        {
            case SUCCESS :
              if (_successMessages == null)
                _successMessages = new ArrayList<ReceiptMessage>();
              _successMessages.add(m);
              break;
            case WARNING :
              if (_warningMessages == null)
                _warningMessages = new ArrayList<ReceiptMessage>();
              _warningMessages.add(m);
              break;
            case FAILURE :
              if (_errorMessages == null)
                _errorMessages = new ArrayList<ReceiptMessage>();
              _errorMessages.add(m);
              break;
            case OTHER :
              if (_otherMessages == null)
                _otherMessages = new ArrayList<ReceiptMessage>();
              _otherMessages.add(m);
              break;
            case NESTED_SUCCESS :
              // An empty focus id becomes the bare JavaScript literal null, and a non-empty one
              // such as main becomes the quoted string 'main'.
              focusLocation = m.getFocusLocationId();
              if (StringUtil.isEmpty(focusLocation))
                focusLocation = "null";
              else
                focusLocation = "'" + focusLocation + "'";

              // The receipt div id is quoted in the same way; only the nested success call passes
              // it.
              String receiptDivId = m.getReceiptDivId();
              if (StringUtil.isEmpty(receiptDivId))
                receiptDivId = "null";
              else
                receiptDivId = "'" + receiptDivId + "'";

              // The message text is escaped for JavaScript. The call passes fourteen arguments in
              // fixed positions, so any edit must keep the order that
              // page.NestedInlineConfirmation expects.
              JspResourceIncludeUtil.getThreadInstance().addOnLoadJsSnippet(
                  "new page.NestedInlineConfirmation(\"success\", " +
                  "'" + EscapeUtility.escapeForJavascript(m.getMessage()) + "', " +
                  "false, " +
                  "'"+ m.getNestedLocationId() +"', " + 
                  "true, " +
                  "'nestedReceipt " + m.getExtraCss() +"'," + 
                  "''," + 
                  "''," +
                  m.getFadeAway() + "," +
                  focusLocation + ", " +
                  "null, " + 
                  "null, " +
                  receiptDivId + "," +
                  m.getFocusOnRender() +");");
              break;
            case NESTED_FAILURE :
              focusLocation = m.getFocusLocationId();
              if (StringUtil.isEmpty(focusLocation))
                focusLocation = "null";
              else
                focusLocation = "'" + focusLocation + "'";

              // The failure call stops after the focus location, at ten arguments. It adds no
              // extra CSS to the nestedReceipt class and passes no receipt div id or
              // focus-on-render flag.
              JspResourceIncludeUtil.getThreadInstance().addOnLoadJsSnippet(
                  "new page.NestedInlineConfirmation(\"error\", " +
                  "'" + EscapeUtility.escapeForJavascript(m.getMessage()) + "', " +
                  "false, " +
                  "'"+ m.getNestedLocationId() +"', " + 
                  "true, " +
                  "'nestedReceipt'," + 
                  "''," + 
                  "''," +
                  m.getFadeAway() + "," +
                  focusLocation + ");");
              break;
            default :
              // The assert only fires when assertions are enabled. Otherwise a message of an
              // unknown type is skipped without any output.
              assert false : "Unrecognized receipt message type: " + m.getType();
              break;
        }
      }
    }
  }

  /*
   * @see blackboard.servlet.renderer.BaseRenderer#render(java.io.Writer)
   */
  @Override
  public void render(Writer w)
  {
    // Nothing is written unless at least one plain list holds a message, so no empty receipt
    // markup is produced.
    if (((_successMessages != null) && (_successMessages.size() > 0)) ||
        ((_warningMessages != null) && (_warningMessages.size() > 0)) ||
        ((_errorMessages != null) && (_errorMessages.size() > 0)) ||
        ((_otherMessages != null) && (_otherMessages.size() > 0)))
    {
      RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate("page/inlineReceipt.vm");
      // Only non-empty lists are set, so the template gets no value under the name of a type that
      // had no messages.
      if ((_successMessages != null) && (_successMessages.size() > 0))
        template.setParameter("successMessages", _successMessages);
      if ((_warningMessages != null) && (_warningMessages.size() > 0))
        template.setParameter("warningMessages", _warningMessages);
      if ((_errorMessages != null) && (_errorMessages.size() > 0))
        template.setParameter("errorMessages", _errorMessages);
      if ((_otherMessages != null) && (_otherMessages.size() > 0))
        template.setParameter("otherMessages", _otherMessages);
      template.evaluate(w);
    }
  }
}
