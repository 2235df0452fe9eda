package blackboard.cms.bridelin;

import blackboard.cms.bridelin.impl.BridelinData;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.webdav.WebdavResource;

/**
 * Resolves the document server's own constructed URLs ("/_xy-type-id...") to their entries.
 */
public class BridelinConstructedURLUtil
{
  /**
   * @param request a request holding a constructed URL token, at its start or after a slash
   * @return the entry the token names, or null if it names none
   */
  public static FileSystemEntry findFileSystemEntry(String request, Context ctx) throws BridelinException
  {
    String header = WebdavResource.CONSTRUCTEDHEADER;
    int start = request.indexOf(header);
    // The header begins with a slash. When the request starts with the token, the full header is
    // missing, so the search drops the slash and puts it back. If neither form occurs,
    // substring(-1) throws StringIndexOutOfBoundsException.
    String path = start >= 0 ? request.substring(start) : "/" + request.substring(request.indexOf(header.substring(1)));
    // only the token itself: the path may go on after it (e.g. with the file name)
    int end = path.indexOf('/', 1);
    if (end > 0)
    {
      path = path.substring(0, end);
    }
    WebdavResource resource = WebdavResource.getWebdavResource(BridelinData.getVirtualServer(), path, true, ctx);
    return resource == null ? null : resource.getEntry();
  }
}
