package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.json.JSONArray;
import org.json.JSONObject;

/** The import's helpers: the agent of a module, the cells of a row, and the run over a CSV file. */
public class ImportUtil {
    private static final ImportUtil IMPORT_UTIL = new ImportUtil();

    public static ImportUtil getInstance() {
        return IMPORT_UTIL;
    }

    /** The import agent of a module; null for a module that has none. */
    public DefaultImportAgent getImportAgent(String module) {
        return "asset".equals(module) ? new AssetImportAgent(module) : null;
    }

    /** The cell of the row under that column header; null when there is no such column. */
    public String getCellValueFromRow(Vector headers, String column, Vector rowData) {
        int index = headers.indexOf(column);
        return index < 0 || index >= rowData.size() ? null : (String) rowData.get(index);
    }

    /** Whether an import of the module may create the records its rows refer to, from the settings. */
    public static boolean isReferEntityCreationEnabled(String module) throws Exception {
        return Boolean.parseBoolean(ServiceDeskUtil.getConfigValue("Import", module + ".refer_entity_creation"));
    }

    /**
     * Imports the rows of a CSV file (a header line first) into the entity through the agent; per row,
     * its number and "added" or "updated" with the record's id, or "failed" with the message.
     */
    public JSONArray importRows(DefaultImportAgent agent, String entityName, Properties mappings, JSONObject inputFromClient,
                                Reader csv) throws IOException {
        Entity entity = Entity.getByName(entityName);
        agent.inputFromClient = inputFromClient;
        JSONArray results = new JSONArray();
        try (CSVParser parser = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).setTrim(true).get().parse(csv)) {
            Vector<String> headers = new Vector<>(parser.getHeaderNames());
            for (CSVRecord row : parser) {
                JSONObject result = new JSONObject().put("row", row.getRecordNumber());
                try {
                    JSONObject input = agent.getInputData(null, null, entity, mappings, headers, new Vector<>(row.toList()), entity.getPluralName());
                    Long id = agent.getEntityId(entity, input, null);
                    if (id != null && !agent.isRetrospectiveImport()) {
                        throw new SDPAPIException("The record already exists");
                    }
                    EntityOperation operation = id == null ? EntityOperation.ADD : EntityOperation.UPDATE;
                    JSONObject data = agent.preProcessDataBeforeImport(entityName, input, operation, id, new Properties());
                    id = id == null ? SDPAPIUtil.addRecord(entityName, data) : SDPAPIUtil.updateRecord(entityName, id, data);
                    results.put(result.put("status", operation == EntityOperation.ADD ? "added" : "updated").put("id", id));
                } catch (Exception e) {
                    results.put(result.put("status", "failed").put("message", String.valueOf(e.getMessage())));
                }
            }
        }
        return results;
    }
}
