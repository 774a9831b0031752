package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The import screen's calls, for the logged-in user, through the agent of the module parameter:
 * GET entities (the entities to import into and the mapping page), GET fields of an entity.
 */
public class ImportServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        DefaultImportAgent agent = ImportUtil.getInstance().getImportAgent(request.getParameter("module"));
        String entity = request.getParameter("entity");
        if (ServiceDeskUtil.getInstance().getUserId() == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else if (agent != null && "/entities".equals(request.getPathInfo())) {
            write(response, new JSONObject().put("entities", agent.finaliseEntitiesListForUser(new JSONArray()))
                    .put("mapping_url", agent.getMappingUrl()));
        } else if (agent != null && "/fields".equals(request.getPathInfo()) && Entity.getByName(entity) != null) {
            write(response, agent.getModuleFieldForImport(entity, null, null)
                    .put("upload_url", agent.getUrlToUploadFile(request.getParameter("module"), entity))
                    .put("upload_path", agent.getReqPathForConvenienceOperation(entity, null, null, "upload")));
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private static void write(HttpServletResponse response, JSONObject json) throws IOException {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(json.toString());
    }
}
