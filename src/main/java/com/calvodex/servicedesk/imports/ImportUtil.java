package com.calvodex.servicedesk.imports;

import java.util.Vector;

/** The import's helpers: the agent of a module, and the cells of a row. */
public class ImportUtil {
    private static final ImportUtil IMPORT_UTIL = new ImportUtil();

    public static ImportUtil getInstance() {
        return IMPORT_UTIL;
    }

    /** The import agent of a module; null for a module that has none. */
    public DefaultImportAgent getImportAgent(String module) {
        return "asset".equals(module) ? new AssetImportAgent(module) : null;
    }

    public String getCellValueFromRow(Vector headers, String column, Vector rowData) {
        throw new UnsupportedOperationException("row import");
    }

    public static boolean isReferEntityCreationEnabled(String module) {
        throw new UnsupportedOperationException("row import");
    }
}
