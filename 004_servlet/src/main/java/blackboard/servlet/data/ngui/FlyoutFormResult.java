/*
 * Collects the outcome of a flyout form submission (validation errors, extra return data, a
 * success flag, a receipt message and a redirect URL) and writes itself to the HTTP response as
 * JSON. Both maps are created on first add, so their getters return null until then.
 */
package blackboard.servlet.data.ngui;

import blackboard.platform.security.UrlParameterLock;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSON;
import net.sf.json.JSONSerializer;

import org.apache.commons.httpclient.NameValuePair;

public class FlyoutFormResult
{
  private static final String RECEIPT_MESSAGE = "inline_receipt_message";
  private static final String RECEIPT_ERROR = "inline_receipt_error_msg";
  
  
  private Map<String,String> _validationErrors;
  private Map<String,String> _returnData;
  private boolean _success;
  private String _receiptMessage;
  private String _redirectUrl;
  
  public void addValidationError(String fieldName, String message) 
  {
    if (_validationErrors == null) {
      _validationErrors = new HashMap<String, String>();
    }
    // A repeated field name replaces the earlier message.
    _validationErrors.put(fieldName, message);
  }
  
  public Map<String,String> getValidationErrors() 
  {
    return _validationErrors;
  }
  
  public void addReturnData(String fieldName, String message) 
  {
    if (_returnData == null) {
      _returnData = new HashMap<String, String>();
    }
    _returnData.put(fieldName, message);
  }
  
  public Map<String,String> getReturnData() 
  {
    return _returnData;
  }
  
  public void setSuccess(boolean success) {
    _success = success; 
  }
  
  public boolean getSuccess() {
    return _success; 
  }
  
  public void setReceiptMessage(String receiptMessage) {
    _receiptMessage = receiptMessage; 
  }
  
  public String getReceiptMessage() {
    return _receiptMessage; 
  }
  
  private NameValuePair getReceiptHashPair() 
  {
    // The success flag picks the parameter name: true gives inline_receipt_message, false gives
    // inline_receipt_error_msg.
    String name = _success ? RECEIPT_MESSAGE : RECEIPT_ERROR;
    NameValuePair nvp = new NameValuePair(name, _receiptMessage);
    // The pair is passed through UrlParameterLock and its result returned; each getter below
    // rebuilds it, so set success and the message before reading them.
    return UrlParameterLock.getInstance().getSecureUrlParameter(nvp);
  }
  
  public String getReceiptHashName() {
    return getReceiptHashPair().getName();
  }
  
  public String getReceiptHashValue() {
    return getReceiptHashPair().getValue();
  }
  
  public String getRedirectUrl() {
    return _redirectUrl;
  }
  public void setRedirectUrl(String url) {
    _redirectUrl = url;
  }
  
  /**
   * Writes the properties of this object to the response as JSON
   * 
   * @param response Response
   * @throws IOException 
   */
  public void writeToResponse(HttpServletResponse response) throws IOException 
  {
    response.setContentType("text/x-json");
    // The encoding is set before getWriter is called, because the servlet writer fixes its charset
    // at that point.
    response.setCharacterEncoding("UTF-8");
    
    // JSONSerializer builds the JSON from this object's bean properties, read through its getters.
    JSON json = JSONSerializer.toJSON(this);
    json.write(response.getWriter());
  }
}
