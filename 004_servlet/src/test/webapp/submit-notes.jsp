<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="bb" uri="/bb" %>
<%@ taglib prefix="bbNG" uri="/bbNG" %>
<bbNG:adminConsolePage title="Notes" authentication="N">
<bbNG:dataCollection markUnsavedChanges="${param.flags}">
  <bbNG:step title="Book"><bbNG:dataElement label="Title" isRequired="${param.flags}"><bbNG:textElement name="title" value="Emma"/></bbNG:dataElement></bbNG:step>
  <bbNG:stepSubmit/>
</bbNG:dataCollection>
<bb:sequenceMapWrapper><p>Chapters</p><bbNG:stepSubmit/></bb:sequenceMapWrapper>
</bbNG:adminConsolePage>
