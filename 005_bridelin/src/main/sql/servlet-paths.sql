-- Servlet paths of the web application (src/main/webapp/WEB-INF/web.xml, context path "/") for an
-- installed global schema: the admin, download, document and scan servlets sit below the context
-- root, the principals servlet at /principals, the document servlet at /document and WebDAV at
-- the root. Run once after the install, while the server is stopped.
UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = ''
 WHERE PARAMETER_NAME IN ('Bridelin.StorageServer.ServletInPrefix', 'Bridelin.StorageServer.ServletOutPrefix',
                          'Bridelin.StorageServer.WebdavServletInPrefix', 'Bridelin.StorageServer.WebdavServletOutPrefix');
UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = '/principals'
 WHERE PARAMETER_NAME IN ('Bridelin.StorageServer.PrincipalServletInPrefix', 'Bridelin.StorageServer.PrincipalServletOutPrefix');
UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = '/document'
 WHERE PARAMETER_NAME = 'Bridelin.StorageServer.DocumentServletPrefix';
