/*
 * The v3 API of multi-level approvals, at /api/v3/*: for a record such as /purchase_orders/{id},
 * GET or POST .../approval_levels, POST .../approval_levels/{levelId}/approvals and
 * PUT .../approval_levels/{levelId}/approvals/{approvalId}/_approve or /_reject. The request's JSON
 * comes in the parameter input_data; the user is the session's LoggedUserId. Answers are v3 JSON;
 * a refused input answers 400.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class V3APIServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // getSession() creates a session when there is none, so a caller without a login reaches
        // the 4001 check below with a null user.
        APIRequest apiRequest = new APIRequest((Long) request.getSession().getAttribute("LoggedUserId"));
        JSONObject answer;
        try {
            // Checked before routing, so no approval utility call runs without a user.
            if (apiRequest.userId == null) {
                throw new SDPAPIException(4001, "Log in first");
            }
            answer = AuthenticationUtil.getV3JsonAndStatus(route(request, apiRequest));
        } catch (SDPAPIException e) {
            // Only code 4001 maps to 401. Every other SDPAPIException, including 4007 for an
            // unknown URL, answers 400.
            response.setStatus(e.getStatusCode() == 4001 ? 401 : 400);
            answer = AuthenticationUtil.getV3JsonAndStatus(e);
        } catch (JSONException | IllegalArgumentException e) {
            response.setStatus(400);
            answer = AuthenticationUtil.getV3JsonAndStatus(new SDPAPIException(4000, e.getMessage()));
        } catch (Exception e) {
            // Any other failure leaves the status and body to the container.
            throw new ServletException(e);
        }
        // Successful answers keep the default status. Both successes and mapped errors are written
        // as JSON.
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(answer.toString());
    }

    private JSONObject route(HttpServletRequest request, APIRequest apiRequest) throws Exception {
        // "", purchase_orders, {id}, approval_levels[, {levelId}, approvals[, {approvalId}, _approve|_reject]]
        String[] path = String.valueOf(request.getPathInfo()).split("/");
        String method = request.getMethod();
        // For example, "/purchase_orders/12/approval_levels/3/approvals" splits into "",
        // "purchase_orders", "12", "approval_levels", "3", "approvals", which is length 6. A null
        // path info becomes "null", which splits to length 1 and is refused here.
        if (path.length < 4 || !path[1].endsWith("s") || !"approval_levels".equals(path[3])) {
            throw new SDPAPIException(4007, "Unknown URL");
        }
        // The module is the plural segment minus its trailing s, so "purchase_orders" becomes
        // "purchase_order".
        String module = path[1].substring(0, path[1].length() - 1);
        Long moduleId = Long.valueOf(path[2]);
        // A missing input_data reads as an empty object, so GET needs none. A POST without it then
        // fails in getJSONObject and answers 400.
        JSONObject input = new JSONObject(Objects.requireNonNullElse(request.getParameter("input_data"), "{}"));
        MultiLevelApprovalUtil util = MultiLevelApprovalUtil.getInstance();
        if (path.length == 4 && "GET".equals(method)) {
            return new JSONObject().put("approval_levels", util.getApprovalLevels(module, moduleId, null, null, null, apiRequest, true));
        }
        if (path.length == 4 && "POST".equals(method)) {
            return new JSONObject().put("approval_level", util.addApprovalLevel(module, moduleId, input.getJSONObject("approval_level"), apiRequest));
        }
        if (path.length == 6 && "POST".equals(method) && "approvals".equals(path[5])) {
            return new JSONObject().put("approval",
                    util.addApproval(module, moduleId, Long.valueOf(path[4]), input.getJSONObject("approval"), apiRequest));
        }
        // The action is the last segment without its underscore, "approve" or "reject". Unlike the
        // POST routes, the approval object in the body is optional here.
        if (path.length == 8 && "PUT".equals(method) && "approvals".equals(path[5]) && path[7].matches("_(approve|reject)")) {
            return new JSONObject().put("approval", util.actOnApproval(module, moduleId, Long.valueOf(path[4]), Long.valueOf(path[6]),
                    path[7].substring(1), input.optJSONObject("approval", new JSONObject()), apiRequest));
        }
        // Any other method or segment count, such as DELETE on .../approval_levels, ends here.
        throw new SDPAPIException(4007, "Unknown URL");
    }
}
