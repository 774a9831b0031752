/*
 * Exercises the purchase-order approval rules of MultiLevelApprovalUtil, both by direct calls and
 * through V3APIServlet, against an in-memory H2 database that the @BeforeAll method selects and
 * seeds with approver limits. Each test makes fresh order rows with order(), builds level bodies
 * with level() and checks refusals with refused(), which compares message keys. call() drives the
 * servlet with a mocked request and response and parses the JSON written to the response. All
 * tests share one database and the Purchase config values, which some tests change and then set
 * back to false.
 */
package com.calvodex.servicedesk.purchase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.V3APIServlet;
import com.calvodex.servicedesk.ServletMocks;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class PurchaseApprovalTest {

    private static final MultiLevelApprovalUtil UTIL = MultiLevelApprovalUtil.getInstance();
    /**
     * The same name is stored with each order row in EntityRecord.ENTITY and passed as the first
     * argument of every util call.
     */
    private static final String PO = "purchase_order";

    @BeforeAll
    static void database() throws Exception {
        // DataAccess reads db.url on every connection and runs schema.sql only the first time a
        // URL is seen, so this must be set before the insert below. DB_CLOSE_DELAY=-1 keeps the
        // in-memory database alive between the separate connections DataAccess opens for each
        // call.
        System.setProperty("db.url", "jdbc:h2:mem:approvals;DB_CLOSE_DELAY=-1");
        // Approvers: 5 owns the orders, 6 and 10 have no limit, 7 may approve up to 50, 8 up to 1000; 9 is none.
        DataAccess.execute("INSERT INTO PurchaseApprover VALUES (5, -1), (6, -1), (7, 50), (8, 1000), (10, -1)");
    }

    /**
     * Inserts an order owned by user 5 with a total of 100.0 and returns its key. The 100.0 lies
     * above user 7's limit of 50 and below user 8's limit of 1000, which the limit checks rely on.
     */
    private static Long order() throws Exception {
        // H2's FINAL TABLE wrapper lets one query both insert the row and read back its generated
        // RECORD_ID.
        return (Long) DataAccess.query("SELECT RECORD_ID FROM FINAL TABLE (INSERT INTO EntityRecord (ENTITY, DATA) VALUES (?, ?))",
                PO, "{\"owner\": {\"id\": 5}, \"base_total_price\": 100.0}").get(0).get("RECORD_ID");
    }

    private static JSONObject level(long... approvers) {
        // Single quotes are accepted by org.json's lenient parser. The rule here is the one the
        // rule checks accept: type condition, value lower-case and.
        JSONObject level = new JSONObject("{'rule': {'type': 'condition', 'value': 'and'}, 'approvals': []}");
        for (long id : approvers) {
            // getJSONArray returns the array held inside level, so each put adds to the body
            // itself. With no ids the array stays empty, which the rule test expects to be
            // refused.
            level.getJSONArray("approvals").put(new JSONObject().put("approver", new JSONObject().put("id", id)));
        }
        return level;
    }

    /**
     * Passes only when call throws SDPAPIException with exactly this message key; no exception, or
     * another type, fails the test.
     */
    private static void refused(String key, Executable call) {
        assertEquals(key, assertThrows(SDPAPIException.class, call).getMessageKey());
    }

    /**
     * The mocked request carries the method, the path and the input_data parameter. The response
     * writer is captured in a StringWriter whose text is parsed as the answer.
     */
    private static JSONObject call(HttpSession session, String method, String path, String input) throws Exception {
        HttpServletRequest request = ServletMocks.request(session, "input_data", input);
        when(request.getMethod()).thenReturn(method);
        when(request.getPathInfo()).thenReturn(path);
        HttpServletResponse response = mock(HttpServletResponse.class);
        StringWriter body = new StringWriter();
        when(response.getWriter()).thenReturn(new PrintWriter(body));
        new V3APIServlet().service(request, response);
        JSONObject answer = new JSONObject(body.toString());
        // A failed call must also have set HTTP 400, so an error reported with any other status
        // fails the test.
        if (!"success".equals(answer.getJSONObject("response_status").getString("status"))) {
            verify(response).setStatus(400);
        }
        return answer;
    }

    @Test
    void levelsAreAddedListedAndApprovedThroughTheServlet() throws Exception {
        HttpSession session = ServletMocks.session();
        // User 8 may approve up to 1000, above the order's 100.0, so the same session can add
        // levels and also approve 8's own entry.
        session.setAttribute("LoggedUserId", 8L);
        String levels = "/purchase_orders/" + order() + "/approval_levels";
        long first = call(session, "POST", levels, new JSONObject().put("approval_level", level(6, 8)).toString())
                .getJSONObject("approval_level").getLong("id");
        long second = call(session, "POST", levels, new JSONObject().put("approval_level", level(10)).toString())
                .getJSONObject("approval_level").getLong("id");
        JSONObject list = call(session, "GET", levels, null);
        assertEquals(2, list.getJSONArray("approval_levels").length());
        // The test relies on levels coming back in the order they were added and approvals in body
        // order. Index 1 of the first level is therefore approver 8 from level(6, 8).
        JSONObject approval = list.getJSONArray("approval_levels").getJSONObject(0).getJSONArray("approvals").getJSONObject(1);
        assertEquals(8, approval.getJSONObject("approver").getLong("id"));
        JSONObject approved = call(session, "PUT", levels + "/" + first + "/approvals/" + approval.getLong("id") + "/_approve",
                "{'approval': {'comments': 'fine'}}");
        assertEquals("approved", approved.getJSONObject("approval").getString("status"));
        // User 9 has no PurchaseApprover row. Adding them to the second level is expected to fail
        // with code 4201 on field approval_level, with the text that SDResourceBundle gives for
        // the notapprover key.
        JSONObject error = call(session, "POST", levels + "/" + second + "/approvals", "{'approval': {'approver': {'id': 9}}}")
                .getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        assertEquals(4201, error.getInt("status_code"));
        assertEquals("approval_level", error.getString("field"));
        assertEquals(new SDResourceBundle((Long) null).getString("sdp.mla.po.notapprover.error"), error.getString("message"));
    }

    @Test
    void levelRulesRefuseBadRulesAndMissingApprovals() throws Exception {
        Long order = order();
        APIRequest request = new APIRequest(8L);
        // Expected refusals: an empty rule, a type other than condition, and the value AND, since
        // value is expected to match case-sensitively.
        refused("sdp.mla.rule.mandatory", () -> UTIL.addApprovalLevel(PO, order, level(6).put("rule", new JSONObject()), request));
        refused("sdp.mla.po.incorrect.rule.type", () -> UTIL.addApprovalLevel(PO, order, level(6).put("rule",
                new JSONObject("{'type': 'approval', 'value': 'and'}")), request));
        refused("sdp.mla.po.incorrect.rule.value", () -> UTIL.addApprovalLevel(PO, order, level(6).put("rule",
                new JSONObject("{'type': 'condition', 'value': 'AND'}")), request));
        refused("sdp.mla.po.noapproval.error", () -> UTIL.addApprovalLevel(PO, order, level(), request));
        // None of the refused calls may leave a level behind for this order.
        assertEquals(0, UTIL.getApprovalLevels(PO, order, null, null, null, request, false).length());
    }

    @Test
    void approversMustBeLivePurchaseApproversWithinTheirLimit() throws Exception {
        Long order = order();
        APIRequest request = new APIRequest(8L);
        refused("sdp.mla.po.notapprover.error", () -> UTIL.addApprovalLevel(PO, order, level(9), request));
        // User 7's limit of 50 is below the order's total of 100.0.
        refused("sdp.purchase.approver.approvelimit.err.message", () -> UTIL.addApprovalLevel(PO, order, level(7), request));
        ServiceDeskUtil.setConfigValue("Purchase", "can_owner_approve_po", "false");
        // With owner approval off, owner 5 cannot approve their own order. The unowned order below
        // has no owner field, so 5 is accepted there.
        refused("sdp.mla.po.owner.approver.error", () -> UTIL.addApprovalLevel(PO, order, level(5), request));
        Long unowned = (Long) DataAccess.query("SELECT RECORD_ID FROM FINAL TABLE (INSERT INTO EntityRecord (ENTITY, DATA) VALUES (?, ?))",
                PO, "{\"base_total_price\": 100.0}").get(0).get("RECORD_ID");
        assertEquals(1, UTIL.addApprovalLevel(PO, unowned, level(5), request).getJSONArray("approvals").length());
        ServiceDeskUtil.setConfigValue("Purchase", "can_owner_approve_po", "true");
        // With owner approval on, 5 is accepted. Adding 5 again to the same level is then refused
        // as a duplicate.
        Long level = UTIL.addApprovalLevel(PO, order, level(5), request).getLong("id");
        refused("sdp.mla.po.approver.exists.error", () -> UTIL.addApproval(PO, order, level, new JSONObject("{'approver': {'id': 5}}"), request));
        // A refused approver takes its whole level with it, also a repeat within the level.
        refused("sdp.mla.po.approver.exists.error", () -> UTIL.addApprovalLevel(PO, order, level(6, 6), request));
        // Only the level from the previous add exists, because the duplicate refusal left nothing
        // behind.
        assertEquals(1, UTIL.getApprovalLevels(PO, order, null, null, null, request, true).length());
        // Marks the level deleted in the table directly. Adding an approval to it is then expected
        // to give notfound.
        DataAccess.execute("UPDATE ApprovalLevel SET DELETED = TRUE WHERE LEVEL_ID = ?", level);
        refused("sdp.api.notfound", () -> UTIL.addApproval(PO, order, level, new JSONObject("{'approver': {'id': 6}}"), request));
        // Expected to succeed, because the only level holding 5 for this order is now deleted.
        UTIL.addApprovalLevel(PO, order, level(5), request);
        // Sets owner approval back to false so that later tests see the setting used at the start
        // of this test.
        ServiceDeskUtil.setConfigValue("Purchase", "can_owner_approve_po", "false");
    }

    @Test
    void actionsNeedAnApproverWithinTheLimitAndFittingComments() throws Exception {
        Long order = order();
        // Approval index 0 belongs to user 6, who has no limit, and index 1 belongs to user 8.
        JSONObject level = UTIL.addApprovalLevel(PO, order, level(6, 8), new APIRequest(8L));
        Long levelId = level.getLong("id");
        Long approval = level.getJSONArray("approvals").getJSONObject(0).getLong("id");
        JSONObject none = new JSONObject();
        // User 9 is not an approver at all, while user 7's limit of 50 is below the total of
        // 100.0. Each gives its own key.
        refused("sdp.purchase.approve.errmsg", () -> UTIL.actOnApproval(PO, order, levelId, approval, "approve", none, new APIRequest(9L)));
        refused("sdp.purchase.approver.approvelimit.err.message",
                () -> UTIL.actOnApproval(PO, order, levelId, approval, "approve", none, new APIRequest(7L)));
        // A rejection needs comments even while the config leaves them optional. 3501 characters
        // is expected to be refused as too long.
        refused("sdp.mla.comments.mandatory", () -> UTIL.actOnApproval(PO, order, levelId, approval, "reject", none, new APIRequest(6L)));
        refused("sdp.mla.comments.maxlength", () -> UTIL.actOnApproval(PO, order, levelId, approval, "reject",
                new JSONObject().put("comments", "x".repeat(3501)), new APIRequest(6L)));
        // With this setting on, approving without comments is refused as well.
        ServiceDeskUtil.setConfigValue("Purchase", "approval_comments_mandatory", "true");
        refused("sdp.mla.comments.mandatory", () -> UTIL.actOnApproval(PO, order, levelId, approval, "approve", none, new APIRequest(6L)));
        ServiceDeskUtil.setConfigValue("Purchase", "approval_comments_mandatory", "false");
        // Once the setting is off again, user 6 can approve with an empty body, and the approval's
        // status becomes approved.
        assertEquals("approved", UTIL.actOnApproval(PO, order, levelId, approval, "approve", none, new APIRequest(6L)).getString("status"));
    }
}
