<%@ page contentType="text/html;charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>Central Authentication Configuration</title></head><body>
<h1>Central Authentication Configuration</h1>
<ul id="resultMessages"><c:forEach items="${resultMessages}" var="m"><li class="${fn:escapeXml(m.type)}"><c:out value="${m.title} ${m.text}"/></li></c:forEach></ul>
<ul id="errors"><c:forEach items="${errors}" var="e"><li class="error" data-param="${fn:escapeXml(e.key)}"><c:out value="${e.key}: ${e.value}"/></li></c:forEach></ul>
<form name="centralAuthenticationForm" method="post" action="page">
<input type="hidden" name="stage" value="CentralAuthenticationConfiguration"><input type="hidden" name="_formsubmitted" value="centralAuthenticationForm">
<p>centralAuthImplementation <select name="centralAuthImplementation"><c:forEach items="${stage.centralAuthImplementations}" var="o"><option value="${fn:escapeXml(o.key)}"${o.key == params.centralAuthImplementation ? ' selected' : ''}><c:out value="${o.label}"/></option></c:forEach></select></p>
<c:forTokens var="p" delims="," items="clientNameSMAL,idAttributeSMAL,nameAttributeSMAL,emailAttributeSMAL,bulkParameterSMAL,bulkParameterSeparatorSMAL,notBeforeSkew,ambiguousUserMessage,invalidMissingMandatoryFieldValuesMessage,keyStorePrivateKeyPathSMAL,keyStorePrivateKeyPasswordSMAL,privateKeyAliasSMAL,privateKeyPasswordSMAL">
<p>${p} <input name="${p}" value="${fn:escapeXml(params[p])}"></p></c:forTokens>
<p>metadataSAML<br><textarea name="metadataSAML" rows="8" cols="80"><c:out value="${params.metadataSAML}"/></textarea></p>
<c:forTokens var="p" delims="," items="hasCertificateSAML,usePrefixForUsername,searchForEmailAsUsername,searchForEmailFieldEmailLDAP,allowChangePasswordSMAL,allowRecoverPasswordSMAL,allowRegistrationSMAL,allowChangePasswordCAS,allowRecoverPasswordCAS,allowRegistrationCAS">
<p><label><input type="checkbox" name="${p}" value="true"${params[p] ? ' checked' : ''}> ${p}</label></p></c:forTokens>
<c:forTokens var="g" delims="," items="attributesMappingsSAML,mandatoryAttributesMappingsSAML">
<h2>${g}</h2><p class="error" id="${g}_error"></p><table id="${g}"></table>
<p><input id="${g}_key" placeholder="SAML attribute"> <c:choose><c:when test="${g == 'attributesMappingsSAML'}"><select class="userAttributes" id="${g}_value"></select></c:when><c:otherwise><input id="${g}_value" placeholder="value"></c:otherwise></c:choose> <button type="button" onclick="add('${g}')">Add</button></p></c:forTokens>
<p><input type="submit" value="Save"></p>
</form>
<script>
var base = 'page?stage=CentralAuthenticationConfiguration&_ajax=';
function load(g, q) {
	fetch(base + g + (q || '')).then(r => r.json()).then(d => {
		document.getElementById(g + '_error').textContent = d.error || '';
		var t = document.getElementById(g); t.innerHTML = '';
		d.result.forEach(r => { var tr = t.insertRow(), k = input(tr, r.key), v = input(tr, r.value);
			button(tr, 'Save', () => load(g, '&_rest=update&id=' + r.id + '&key=' + encodeURIComponent(k.value) + '&value=' + encodeURIComponent(v.value)));
			button(tr, 'Delete', () => load(g, '&_rest=delete&id=' + r.id)); });
	});
}
function input(tr, value) {
	var i = document.createElement('input'); i.value = value; tr.insertCell().appendChild(i); return i;
}
function button(tr, text, action) {
	var b = document.createElement('button'); b.type = 'button'; b.textContent = text; b.onclick = action; tr.insertCell().appendChild(b);
}
function add(g) {
	load(g, '&_rest=insert&key=' + encodeURIComponent(document.getElementById(g + '_key').value) + '&value=' + encodeURIComponent(document.getElementById(g + '_value').value));
}
load('attributesMappingsSAML'); load('mandatoryAttributesMappingsSAML');
fetch(base + 'userAttributes').then(r => r.json()).then(d => document.querySelectorAll('select.userAttributes').forEach(s => d.result.forEach(o => s.add(new Option(o.value, o.key)))));
</script>
</body></html>
