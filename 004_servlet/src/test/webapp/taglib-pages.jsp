<%@ page contentType="text/html; charset=UTF-8" import="java.util.Arrays" %>
<%@ taglib prefix="bb" uri="/bb" %>
<%@ taglib prefix="bbNG" uri="/bbNG" %>
<% request.setAttribute("books", Arrays.asList("Moby Dick", "Ulysses")); %>
<bb:inlineScript>var shelf = 'B4';</bb:inlineScript>
<bb:search searchUrl="/library/find" isShowAdvanced="true">Title</bb:search>
<bb:createAccountForm/>
<bb:simpleList collection="${books}" description="Books"/>
<bbNG:userNametag userIdStr="_999999_1"/>
