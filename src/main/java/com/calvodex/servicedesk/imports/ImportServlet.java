/*
 * Routes each request, keyed by method plus path info, to the import agent that ImportUtil gives
 * for the module parameter, and writes JSON answers. Checks run in order: a request with no
 * logged-in user gets 401, "GET /entities" needs only an agent, and the other calls also need a
 * known entity, else 404. A run gathers the client options and the field-to-column mappings from
 * parameters, and passes them with the request body to ImportUtil.importRows.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The import screen's calls, for the logged-in user, through the agent of the module parameter:
 * GET entities (the entities to import into and the mapping page), GET fields of an entity, and
 * POST run, whose body is the CSV file; the parameter mappings maps fields to column headers (JSON).
 */
public class ImportServlet extends HttpServlet {
    /**
     * Each option absent from the parameters parses as false.
     */
    private static final List<String> OPTIONS = List.of("addReferEntityIfNotExists", "associateAssetToUserSite");

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        handle(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        handle(request, response);
    }

    private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String module = request.getParameter("module");
        String entity = request.getParameter("entity");
        // For example, a GET with path info /fields gives "GET /fields"; query parameters take no
        // part in the match.
        String call = request.getMethod() + " " + request.getPathInfo();
        DefaultImportAgent agent = ImportUtil.getInstance().getImportAgent(module);
        if (ServiceDeskUtil.getInstance().getUserId() == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else if (agent != null && "GET /entities".equals(call)) {
            write(response, new JSONObject().put("entities", agent.finaliseEntitiesListForUser(new JSONArray()))
                    .put("mapping_url", agent.getMappingUrl()));
        } else if (agent == null || Entity.getByName(entity) == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else if ("GET /fields".equals(call)) {
            write(response, agent.getModuleFieldForImport(entity, null, null)
                    .put("upload_url", agent.getUrlToUploadFile(module, entity))
                    .put("upload_path", agent.getReqPathForConvenienceOperation(entity, null, null, "upload")));
        } else if ("POST /run".equals(call)) {
            Properties mappings = new Properties();
            JSONObject inputFromClient = new JSONObject();
            OPTIONS.forEach(option -> inputFromClient.put(option, Boolean.parseBoolean(request.getParameter(option))));
            // For example, {"name":"Asset Name"} sets the property name to Asset Name; non-string
            // values are kept through toString.
            new JSONObject(request.getParameter("mappings")).toMap().forEach((field, column) -> mappings.setProperty(field, column.toString()));
            // The request body is handed on as a reader for ImportUtil to parse as CSV.
            write(response, new JSONObject().put("rows", ImportUtil.getInstance().importRows(agent, entity, mappings, inputFromClient, request.getReader())));
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private static void write(HttpServletResponse response, JSONObject json) throws IOException {
        // The content type and encoding are set before getWriter, so the writer encodes in UTF-8.
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(json.toString());
    }
}
