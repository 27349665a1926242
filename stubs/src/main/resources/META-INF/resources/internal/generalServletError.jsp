<%-- Stand-in for the DIF host framework: the general servlet error page. --%>
<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body><h1>Error</h1><p id="errorText"><c:out value="${param.errorText}"/></p></body></html>
