package blackboard.platform.servlet.processing;

import blackboard.platform.context.Context;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

/**
 * A copy of what a long-running task needs from the request that started it (attributes,
 * parameters, cookies, address and context), since the request itself is gone by the time the
 * task runs. The action parameter, if named, is replaced by the new action when re-submitting.
 */
public class ProcessingRequestResponseWrapper
{
  /** The product area a task belongs to; chooses the progress image. */
  public enum Product
  {
    /**
     * Each constant names the progress image for its product area.
     */
    LEARN("progress_learn.gif"), COMMUNITY("progress_community.gif"), CONTENT("progress_content.gif");

    private final String _imageName;

    private Product(String imageName)
    {
      _imageName = imageName;
    }

    public String getImageName()
    {
      return _imageName;
    }
  }

  /**
   * Both maps start empty rather than null. The setters keep the map they are given, and the
   * getters return that same map, so changes through either one reach this wrapper.
   */
  private Map<String, Object> _attributesIn = new HashMap<String, Object>();
  private Map<String, Object> _paramsIn = new HashMap<String, Object>();
  /**
   * Null until set. Readers must allow for a task that has no cookies.
   */
  private Cookie[] _cookies;
  private int _port;
  private String _protocol;
  private String _host;
  private String _contextPath;
  private Context _userCtx;
  /**
   * LEARN unless set, so a task that never names its product shows the Learn progress image.
   */
  private Product _product = Product.LEARN;
  /**
   * When null, no parameter is replaced on re-submit, and newAction is not used.
   */
  private String _actionParameter;
  private String _newAction;

  public Map<String, Object> getAttributesIn() { return _attributesIn; }
  public void setAttributesIn(Map<String, Object> attributes) { _attributesIn = attributes; }
  public Map<String, Object> getParamsIn() { return _paramsIn; }
  public void setParamsIn(Map<String, Object> params) { _paramsIn = params; }
  public Cookie[] getCookies() { return _cookies; }
  public void setCookies(Cookie[] cookies) { _cookies = cookies; }
  public int getPort() { return _port; }
  public void setPort(int port) { _port = port; }
  public String getProtocol() { return _protocol; }
  public void setProtocol(String protocol) { _protocol = protocol; }
  public String getHost() { return _host; }
  public void setHost(String host) { _host = host; }
  public String getContextPath() { return _contextPath; }
  public void setContextPath(String contextPath) { _contextPath = contextPath; }
  public Context getUserCtx() { return _userCtx; }
  public void setUserCtx(Context ctx) { _userCtx = ctx; }
  public Product getProduct() { return _product; }
  public void setProduct(Product product) { _product = product; }
  /** @return the name of the request parameter that carries the action, or null */
  public String getActionParameter() { return _actionParameter; }
  public void setActionParameter(String actionParameter) { _actionParameter = actionParameter; }
  /** @return the action value put in place of the original one */
  public String getNewAction() { return _newAction; }
  public void setNewAction(String newAction) { _newAction = newAction; }
}
