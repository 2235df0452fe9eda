<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="bbNG" uri="/bbNG" %>
<bbNG:dataCollection>
  <bbNG:step>
    <bbNG:dataElement label="Author"><bbNG:textElement name="author" value="Herman Melville"/></bbNG:dataElement>
  </bbNG:step>
</bbNG:dataCollection>
