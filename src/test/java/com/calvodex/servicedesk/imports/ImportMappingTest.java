/*
 * Tests the import servlet's mapping endpoints on an in-memory H2 database: /entities lists the
 * importable entity types of a module, and /fields returns one entity's field catalogue. call
 * drives the servlet through the SecurityUtil filter with mocked path, method, parameters and CSV
 * body, and parses the written JSON. It returns null when nothing was written. call and loggedIn
 * are static and reused by ImportRowsTest. The last test calls AssetImportAgent directly to check
 * the order of the catalogue's fields.
 */
package com.calvodex.servicedesk.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.ServletMocks;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ImportMappingTest {

    @BeforeAll
    static void database() {
        // The name is fixed and DB_CLOSE_DELAY=-1 keeps the database alive, so rows one test
        // inserts remain visible to the others unless removed.
        System.setProperty("db.url", "jdbc:h2:mem:importmapping;DB_CLOSE_DELAY=-1");
    }

    static JSONObject get(HttpSession session, String path, String... parameters) throws Exception {
        // GET calls send an empty body.
        return call(session, "GET", path, "", parameters);
    }

    /** A call of the import servlet through the request filter, for the session; the answer's JSON. */
    static JSONObject call(HttpSession session, String method, String path, String csv, String... parameters) throws Exception {
        HttpServletRequest request = ServletMocks.request(session, parameters);
        when(request.getMethod()).thenReturn(method);
        when(request.getPathInfo()).thenReturn(path);
        // The CSV body is served through getReader, which is where the run endpoint reads rows.
        when(request.getReader()).thenReturn(new BufferedReader(new StringReader(csv)));
        HttpServletResponse response = mock(HttpServletResponse.class);
        StringWriter body = new StringWriter();
        when(response.getWriter()).thenReturn(new PrintWriter(body));
        new SecurityUtil().doFilter(request, response, (req, res) -> new ImportServlet().service(req, res));
        // An empty body becomes null; the not-found test relies on this.
        return body.toString().isEmpty() ? null : new JSONObject(body.toString());
    }

    static HttpSession loggedIn(long userId) {
        HttpSession session = ServletMocks.session();
        // Setting LoggedUserId directly stands for a logged-in user without going through a login
        // servlet.
        session.setAttribute("LoggedUserId", userId);
        return session;
    }

    @Test
    void entityListHoldsTheProductTypesWithTheirMandatoryAndNonImportableFields() throws Exception {
        JSONObject answer = get(loggedIn(1), "/entities", "module", "asset");
        assertEquals("/import/AssetMapFields.jsp", answer.getString("mapping_url"));
        JSONObject byName = new JSONObject();
        // Indexes the entity array by its entity name so each type can be looked up directly.
        answer.getJSONArray("entities").forEach(e -> byName.put(((JSONObject) e).getString("entity"), e));
        assertEquals(List.of("asset_asset", "asset_computer", "asset_mobile_device", "asset_workstation"), byName.keySet().stream().sorted().toList());
        // Only asset_asset lists module as mandatory; the workstation type needs just name and
        // product.
        assertEquals(List.of("name", "product", "module"), byName.getJSONObject("asset_asset").getJSONArray("mandatory_fields").toList());
        assertEquals(List.of("name", "product"), byName.getJSONObject("asset_workstation").getJSONArray("mandatory_fields").toList());
        for (String entity : List.of("asset_asset", "asset_mobile_device", "asset_workstation")) {
            List<Object> nonImportable = byName.getJSONObject(entity).getJSONArray("non_importable_fields").toList();
            // network_adapters is non-importable for every listed type except asset_workstation.
            // module is non-importable for every type except asset_asset.
            assertEquals(!entity.equals("asset_workstation"), nonImportable.contains("network_adapters"), entity);
            assertEquals(!entity.equals("asset_asset"), nonImportable.contains("module"), entity);
        }
    }

    @Test
    void entityListPagesThroughMoreThanAHundredProductTypes() throws Exception {
        // Adds 150 asset types to the 4 seeded ones. The expected 154 distinct names show that no
        // page was lost or repeated.
        for (int i = 0; i < 150; i++) {
            DataAccess.execute("INSERT INTO EntityRecord (ENTITY, DATA) VALUES ('asset_module', ?)",
                    new JSONObject().put("name", "Type " + i).put("api_name", "asset_type_" + i).put("display_name", "Type " + i).toString());
        }
        try {
            JSONArray entities = get(loggedIn(1), "/entities", "module", "asset").getJSONArray("entities");
            assertEquals(154, entities.length());
            assertEquals(154, entities.toList().stream().map(e -> ((java.util.Map<?, ?>) e).get("entity")).distinct().count());
        } finally {
            // Removes only the added rows, matched by their api_name prefix, so the shared
            // database keeps its 4 seeded types.
            DataAccess.execute("DELETE FROM EntityRecord WHERE ENTITY = 'asset_module' AND DATA LIKE '%asset_type_%'");
        }
    }

    @Test
    void fieldCatalogueOfAWorkstation() throws Exception {
        JSONObject answer = get(loggedIn(1), "/fields", "module", "asset", "entity", "asset_workstation");
        assertEquals("asset_workstations/_upload?for=import", answer.getString("upload_path"));
        assertEquals("asset_workstation", answer.getString("upload_url"));
        JSONObject mandatory = answer.getJSONObject("mandatoryFields");
        // Mandatory fields are grouped by type: module and product under Lookup, name under
        // string.
        assertEquals(List.of("module", "product"), mandatory.getJSONObject("Lookup").keySet().stream().sorted().toList());
        assertEquals(List.of("name"), List.copyOf(mandatory.getJSONObject("string").keySet()));
        JSONObject fields = answer.getJSONObject("moduleFields").getJSONObject("default");
        assertEquals("Hard Disk Model", fields.getJSONObject("hdd_model").getString("display_name"));
        assertEquals("Hard Disk Capacity (GB)", fields.getJSONObject("disk_capacity").getString("display_name"));
        assertEquals("Processor Name", fields.getJSONObject("processor_name").getString("display_name"));
        assertFalse(fields.getJSONObject("processor_name").has("mandatory"));
        // info_icon carries a resource key rather than display text.
        assertEquals("asset.facility.space.import.note", fields.getJSONObject("space").getString("info_icon"));
    }

    @Test
    void unknownModuleOrEntityIsNotFoundAndNoUserIsRefused() throws Exception {
        // This session has no LoggedUserId, and the filtered call is expected to answer with 401.
        HttpServletRequest request = ServletMocks.request(ServletMocks.session(), "module", "asset");
        HttpServletResponse response = mock(HttpServletResponse.class);
        when(request.getMethod()).thenReturn("GET");
        when(request.getPathInfo()).thenReturn("/entities");
        new SecurityUtil().doFilter(request, response, (req, res) -> new ImportServlet().service(req, res));
        verify(response).sendError(401);
        // Unknown entities and modules write nothing, so call returns null.
        assertEquals(null, get(loggedIn(1), "/fields", "module", "asset", "entity", "asset_nothing"));
        assertEquals(null, get(loggedIn(1), "/entities", "module", "nothing"));
    }

    /** Parents' lists (farthest first), then the entity's own, then the rest; sub forms flattened away. */
    @Test
    void catalogueOrdersParentsThenOwnThenRestAndFlattensSubForms() {
        // Calls the agent directly, passing null for the last two arguments.
        JSONObject fields = new AssetImportAgent("asset").getModuleFieldForImport("asset_workstation", null, null)
                .getJSONObject("moduleFields");
        List<Object> order = fields.getJSONArray("list_order").toList();
        // The catalogue starts with name, product, module and asset_tag.
        assertEquals(List.of("name", "product", "module", "asset_tag"), order.subList(0, 4));
        assertTrue(order.indexOf("vendor") < order.indexOf("service_tag"));
        assertTrue(order.indexOf("mac_address") < order.indexOf("bios_version"));
        // Finds the first of the four purchase and warranty fields in list order and expects it
        // right after bios_version. For example, if bios_version is at index 20, that field must
        // be at 21.
        assertEquals(order.indexOf("bios_version") + 1, order.indexOf(order.stream().filter(f -> f.equals("purchase_cost")
                || f.equals("acquisition_date") || f.equals("expiry_date") || f.equals("warranty_expiry")).findFirst().get()));
        // Sub-form fields such as processor_name appear as flat top-level names.
        for (String flat : List.of("processor_name", "speed", "hdd_model", "hdd_serialno", "disk_capacity", "keyboard_type",
                "mouse_type", "ip_address", "mac_address", "user_login_name", "user_domain")) {
            assertTrue(order.contains(flat), flat);
        }
        // The sub-form containers themselves, and type, must not be listed.
        for (String gone : List.of("processors", "hard_disks", "keyboards", "mouse_devices", "network_adapters", "type")) {
            assertFalse(order.contains(gone), gone);
        }
        // Each listed field has exactly one entry in default, so the two sizes match.
        assertEquals(order.size(), fields.getJSONObject("default").length());
    }
}
