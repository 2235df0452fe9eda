<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="bbNG" uri="/bbNG" %>
<%@ taglib prefix="bb" uri="/bb" %>
<bbNG:adminConsolePage title="Lesson" authentication="N">
<bb:instructions>Describe the lesson below.</bb:instructions>
<bb:step title="Review" number="3">Check the values before you submit.</bb:step>
<form action="/lesson/save" method="post">
<bbNG:dataCollection>
  <bbNG:step title="Lesson">
    <bbNG:dataElement label="Description" labelFor="descriptiontext">
      <bbNG:textbox name="description" label="Description" text="<p>A whale of a tale</p>" helpText="Say what the lesson is about."/>
    </bbNG:dataElement>
  </bbNG:step>
</bbNG:dataCollection>
</form>
<bbNG:customFormBuilder containerId="plan">
  <bbNG:customFormBuilderInput id="objectives" componentName="Objectives" componentType="text" inputTextValue="Read chapter one"/>
</bbNG:customFormBuilder>
</bbNG:adminConsolePage>
