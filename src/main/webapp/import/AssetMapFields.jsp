<%-- The asset import's mapping page: a product type, a CSV column header per field, and the import run, through /import/*. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.util.ResourceBundle, org.json.JSONObject" %>
<% ResourceBundle texts = ResourceBundle.getBundle("ApplicationResources");
   JSONObject notes = new JSONObject();
   for (String key : texts.keySet()) notes.put(key, texts.getString(key)); %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Asset import</title></head>
<body>
<h1>Asset import</h1>
<p id="error"></p>
<p><select id="types" onchange="showFields()"></select></p>
<table id="fields"></table>
<p><input type="file" id="file" accept=".csv">
<label><input type="checkbox" id="addReferEntityIfNotExists"> Add the products, vendors, sites, departments and users that rows name</label>
<label><input type="checkbox" id="associateAssetToUserSite"> Associate assets to their user's site</label>
<button onclick="runImport()">Import</button></p>
<ul id="rows"></ul>
<script>
const notes = <%= notes %>;
async function call(url, options) {
  const answer = await fetch(url, options);
  if (!answer.ok) {
    error.textContent = answer.status + ' ' + answer.statusText;
    throw new Error(error.textContent);
  }
  return answer.json();
}
call('entities?module=asset').then(answer => {
  for (const entity of answer.entities) types.add(new Option(entity.display_name, entity.entity));
  showFields();
});
async function showFields() {
  const answer = await call('fields?module=asset&entity=' + types.value);
  fields.innerHTML = '';
  for (const name of answer.moduleFields.list_order) {
    const field = answer.moduleFields.default[name], row = fields.insertRow();
    row.insertCell().textContent = field.display_name + (field.mandatory ? ' *' : '');
    row.insertCell().append(Object.assign(document.createElement('input'), {name}));
    row.insertCell().textContent = notes[field.info_icon] || '';
  }
}
async function runImport() {
  const mappings = {};
  for (const box of fields.querySelectorAll('input')) if (box.value) mappings[box.name] = box.value;
  const query = new URLSearchParams({module: 'asset', entity: types.value, mappings: JSON.stringify(mappings),
      addReferEntityIfNotExists: addReferEntityIfNotExists.checked, associateAssetToUserSite: associateAssetToUserSite.checked});
  const answer = await call('run?' + query, {method: 'POST', headers: {'Content-Type': 'text/csv; charset=UTF-8'}, body: file.files[0]});
  rows.innerHTML = '';
  for (const row of answer.rows) {
    rows.append(Object.assign(document.createElement('li'), {textContent: 'Row ' + row.row + ': ' + row.status + (row.id ? ', id ' + row.id : ': ' + row.message)}));
  }
}
</script>
</body></html>
