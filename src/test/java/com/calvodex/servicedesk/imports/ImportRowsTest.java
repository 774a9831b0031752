/*
 * Tests the import servlet's /run endpoint by POSTing CSV files as the admin user and checking
 * each row's status, message and id. It then reads the saved records through SDPAPIUtil. Setup
 * seeds users with and without logins and departments, the HQ site with an IT department, and a
 * room-on-floor space hierarchy. run maps columns to fields, creates missing referenced entities,
 * and does not tie assets to the user's site. The tests show new assets being added, existing ones
 * matched by service tag, rows failing on their own, and the date parser.
 */
package com.calvodex.servicedesk.imports;

import static com.calvodex.servicedesk.imports.ImportMappingTest.call;
import static com.calvodex.servicedesk.imports.ImportMappingTest.loggedIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ImportRowsTest {

    @BeforeAll
    static void database() throws Exception {
        System.setProperty("db.url", "jdbc:h2:mem:importrows;DB_CLOSE_DELAY=-1");
        // John Smith (101) has the login jsmith in CORP, and two users share the name Jane Doe;
        // the failing-rows test expects that name to be ambiguous.
        DataAccess.execute("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (100, 'Admin'), (101, 'John Smith'), (102, 'Jane Doe'), (103, 'Jane Doe')");
        DataAccess.execute("INSERT INTO SDUser (USERID) VALUES (100), (101), (102), (103)");
        DataAccess.execute("INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (101, 'jsmith', 'CORP')");
        // Gives user 100, the caller of every run, the SDAdmin role.
        DataAccess.execute("INSERT INTO AaaUserRole VALUES (100, 'SDAdmin')");
        DataAccess.execute("INSERT INTO SiteDefinition (SITENAME) VALUES ('HQ')");
        DataAccess.execute("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID) VALUES ('IT', 1)");
        DataAccess.execute("INSERT INTO UserDepartment VALUES (101, 1)");
        // R101 is a room on floor First, in building Block A, campus North, site HQ. Space paths
        // in the CSV follow that site/campus/building/floor/room order.
        DataAccess.execute("INSERT INTO EntityRecord (ENTITY, DATA) VALUES ('space_room', ?), ('space_floor', ?)",
                "{\"name\":\"R101\",\"site\":\"HQ\",\"space_campus\":\"North\",\"space_building\":\"Block A\",\"space_floor\":\"First\"}",
                "{\"name\":\"First\",\"site\":\"HQ\",\"space_campus\":\"North\",\"space_building\":\"Block A\"}");
    }

    static JSONArray run(String entity, String csv, JSONObject mappings) throws Exception {
        // addReferEntityIfNotExists=true lets a row create a missing product, vendor, user or
        // department instead of failing.
        return call(loggedIn(100), "POST", "/run", csv, "module", "asset", "entity", entity, "mappings", mappings.toString(),
                "addReferEntityIfNotExists", "true", "associateAssetToUserSite", "false").getJSONArray("rows");
    }

    /**
     * Maps each CSV column to the field of the same name.
     */
    static JSONObject columns(String... fields) {
        JSONObject mappings = new JSONObject();
        for (String field : fields) {
            mappings.put(field, field);
        }
        return mappings;
    }

    static JSONObject record(String entity, Object id) throws Exception {
        return SDPAPIUtil.getEntityBeanObject(entity, ((Number) id).longValue());
    }

    /**
     * WS-1 brings a new user, a new Finance department and the date 0000-00-00. WS-2 names its
     * owner by login and domain and ends its space path at floor level. WS-3 names its owner by
     * display name.
     */
    static final String WORKSTATIONS = "name,product,vendor,state,user,department,site,user_login_name,user_domain,processor_name,speed,"
            + "disk_capacity,hdd_model,hdd_serialno,keyboard_type,mouse_type,ip_address,mac_address,physical_memory,acquisition_date,service_tag,domain,space\n"
            + "WS-1,Optiplex,Dell,,Alice New,Finance,HQ,,,Intel i7,3200,512,WD Blue,WD123,USB,Optical,10.0.0.5,00:11,16384,0000-00-00,ST-1,CORP,HQ/North/Block A/First/R101\n"
            + "WS-2,Optiplex,Dell,In Store,,,,jsmith,CORP,,,,,,,,,,,2024-01-15,ST-2,,HQ/North/Block A/First/-\n"
            + "WS-3,Latitude,Dell,,John Smith,IT,,,,,,,,,,,,,,,ST-3,,\n";

    @Test
    void workstationFileIsAddedThenMatchedByServiceTagAndUpdated() throws Exception {
        // Builds the mappings from the header line, so every column is imported into its
        // same-named field.
        JSONObject mappings = columns(WORKSTATIONS.substring(0, WORKSTATIONS.indexOf('\n')).split(","));
        JSONArray rows = run("asset_workstation", WORKSTATIONS, mappings);
        // The rows JSON is the failure message, showing each row's result when a status differs.
        assertEquals(List.of("added", "added", "added"), rows.toList().stream().map(r -> ((java.util.Map<?, ?>) r).get("status")).toList(), rows.toString());
        JSONObject first = record("asset_workstation", rows.getJSONObject(0).get("id"));
        JSONObject product = record("product", first.getJSONObject("product").get("id"));
        // The product created for Optiplex is placed under the asset_workstation product type.
        assertEquals(SDPAPIUtil.findRecord("asset_module", "api_name", "asset_workstation").getLong("id"), product.getJSONObject("all_product_type").getLong("id"));
        // The new vendor Dell is expected to get the USD currency.
        assertEquals(SDPAPIUtil.findRecord("currency", "code", "USD").get("id").toString(),
                record("vendor", first.getJSONObject("vendor").get("id")).getJSONObject("currency").getString("id"));
        // A blank state column results in the In Use state.
        assertEquals("In Use", first.getJSONObject("state").getString("name"));
        // Alice New is created with exactly one department row: Finance in site HQ.
        assertEquals(List.of(java.util.Map.of("USERID", first.getJSONObject("user").getLong("id"), "DEPTNAME", "Finance", "SITENAME", "HQ")),
                DataAccess.query("SELECT U.USERID, D.DEPTNAME, S.SITENAME FROM UserDepartment U JOIN DepartmentDefinition D ON U.DEPTID = D.DEPTID"
                        + " JOIN SiteDefinition S ON D.SITEID = S.SITEID WHERE U.USERID = ?", first.getJSONObject("user").getLong("id")));
        // The flat columns are combined into sub-forms; for example, 512 becomes a disk capacity
        // of value 512 with unit GB.
        assertTrue(new JSONObject("{\"hard_disks\":[{\"disk_model\":\"WD Blue\",\"disk_serial_number\":\"WD123\",\"disk_capacity\":{\"unit\":\"GB\",\"value\":512}}],"
                + "\"processors\":[{\"name\":\"Intel i7\",\"speed\":3200}],\"keyboards\":[{\"type\":\"USB\"}],\"mouse_devices\":[{\"type\":\"Optical\"}],\"network_adapters\":[{\"ip_address\":\"10.0.0.5\",\"mac_address\":\"00:11\"}]}")
                .similar(new JSONObject(first, "hard_disks", "processors", "keyboards", "mouse_devices", "network_adapters")));
        assertEquals("MB", first.getJSONObject("physical_memory").getString("unit"));
        // The all-zero date 0000-00-00 leaves acquisition_date as an empty object.
        assertEquals(0, first.getJSONObject("acquisition_date").length());
        assertEquals(DataAccess.query("SELECT DOMAINID FROM DomainInfo WHERE DOMAINNAME = 'CORP'").get(0).get("DOMAINID"), first.getJSONObject("domain").getLong("id"));
        assertEquals(SDPAPIUtil.findRecord("space_room", "name", "R101").getLong("id"), first.getJSONObject("space").getLong("id"));

        JSONObject second = record("asset_workstation", rows.getJSONObject(1).get("id"));
        // The login jsmith in domain CORP resolves to user 101.
        assertEquals(101, second.getJSONObject("user").getLong("id"));
        assertEquals(SDPAPIUtil.findRecord("asset_state", "name", "In Store").getLong("id"), second.getJSONObject("state").getLong("id"));
        // The path ending in "-" resolves to floor First rather than to a room.
        assertEquals(SDPAPIUtil.findRecord("space_floor", "name", "First").getLong("id"), second.getJSONObject("space").getLong("id"));
        // The display name John Smith is unique, so WS-3's owner is user 101.
        assertEquals(101, record("asset_workstation", rows.getJSONObject(2).get("id")).getJSONObject("user").getLong("id"));

        // Only the names change, so each row must be matched by its unchanged service tag and
        // updated in place under the same id.
        JSONArray again = run("asset_workstation", WORKSTATIONS.replace("WS-", "Renamed-"), mappings);
        for (int i = 0; i < 3; i++) {
            assertEquals("updated", again.getJSONObject(i).getString("status"));
            assertEquals(rows.getJSONObject(i).get("id"), again.getJSONObject(i).get("id"));
        }
    }

    @Test
    void assetRowsCreateTheirProductUnderTheRowsProductTypeAndNeedOne() throws Exception {
        // PRJ-1 takes its product type from the module column. PRJ-2 has a blank module and PRJ-3
        // a new product with no type, and both are expected to fail with their own messages.
        JSONArray rows = run("asset_asset", "name,product,module\nPRJ-1,Epson,Mobile Device\nPRJ-2,Epson,\nPRJ-3,Other,\n", columns("name", "product", "module"));
        JSONObject product = record("product", record("asset_asset", rows.getJSONObject(0).get("id")).getJSONObject("product").get("id"));
        assertEquals(SDPAPIUtil.findRecord("asset_module", "api_name", "asset_mobile_device").getLong("id"), product.getJSONObject("all_product_type").getLong("id"));
        assertEquals("Product type is mandatory for asset add operation", rows.getJSONObject(1).getString("message"));
        assertEquals("Product can't be created during Asset Import with invalid product type", rows.getJSONObject(2).getString("message"));
    }

    @Test
    void failingRowsGiveTheirMessageAndTheOthersAreImported() throws Exception {
        JSONArray rows = run("asset_workstation", "name,product,state,user,user_login_name,space\n" + "B1,Optiplex,Broken,,,\n"
                + "B2,Optiplex,,,,HQ/North/Block A\n" + "B3,Optiplex,,,nobody,\n" + "B4,Optiplex,,Jane Doe,,\n" + "B5,Optiplex,,,,\n",
                columns("name", "product", "state", "user", "user_login_name", "space"));
        // Rows B1 to B4 each fail for their own reason, an unknown state, a path ending at a
        // building, an unknown login, and an ambiguous name, while B5 is still added.
        assertEquals("Asset state name : Broken is not valid", rows.getJSONObject(0).getString("message"));
        assertEquals("Provided space data : HQ/North/Block A is invalid", rows.getJSONObject(1).getString("message"));
        assertEquals(true, rows.getJSONObject(2).getString("message").startsWith("the owner login Name you mentioned : nobody "));
        assertEquals(true, rows.getJSONObject(3).getString("message").startsWith("There multiple Users with same name and having no department"));
        assertEquals("added", rows.getJSONObject(4).getString("status"));
    }

    @Test
    void datesAreReadDayFirstOrYearFirstWithAnOptionalTime() {
        DefaultImportAgent agent = new DefaultImportAgent("asset");
        // The expected value is 2027-12-31 10:30 in the system time zone, in epoch milliseconds.
        long expected = LocalDateTime.of(2027, 12, 31, 10, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(expected, agent.getDate("31/12/2027 10:30", null));
        assertEquals(expected, agent.getDate("2027.12.31 10:30:00", null));
        // A date with no time means midnight, 10.5 hours earlier: 10.5 × 3,600,000 = 37,800,000
        // ms.
        assertEquals(expected - 37800000L, agent.getDate("31-12-2027", null));
        // The all-zero date gives back the supplied default, here 0.
        assertEquals(0L, agent.getDate("0000-00-00", 0L));
        // February 31 is rejected, so the result is null, which is also the default passed here.
        assertNull(agent.getDate("31-02-2027", null));
    }
}
