/*
 * Keeps the monthly user-audit tables USERAUDITLOG_<MON>_<YEAR>, each with an advanced-log table
 * holding every audit key of a record as JSON. While buffer mode is on, records go to the
 * UserAuditBuffer table instead, and a drain task moves them into their month's tables. Buffer mode
 * is on while the current month's table holds at least buffer_threshold rows (settings of category
 * UserAudit).
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.asset.task.UserAuditBufferDrainTask;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UserAuditUtil {

    private static final Logger LOGGER = Logger.getLogger(UserAuditUtil.class.getName());
    private static final String CATEGORY = "UserAudit";
    private static final String DRAIN_SCHEDULE = "UserAuditBufferDrainTask";
    private static UserAuditUtil userAuditUtil = null;

    public static synchronized UserAuditUtil getInstance() {
        if (userAuditUtil == null) {
            userAuditUtil = new UserAuditUtil();
        }
        return userAuditUtil;
    }

    public String getAuditTableName(LocalDate date) {
        return "USERAUDITLOG_" + date.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toUpperCase() + "_" + date.getYear();
    }

    public String getAdvLogTableName(String tableName) {
        return tableName + "_ADVLOG";
    }

    public boolean isTableExists(String tableName) throws Exception {
        return DataAccess.tableExists(tableName);
    }

    public void createUserAuditDynamicTable(String tableName) throws Exception {
        DataAccess.execute("CREATE TABLE IF NOT EXISTS " + tableName + " (AUDIT_ID BIGINT AUTO_INCREMENT PRIMARY KEY, USER_ID BIGINT,"
                + " LOGIN_NAME VARCHAR(250), MODE_OF_AUTHENTICATION VARCHAR(50), STATUS_CODE VARCHAR(20), MESSAGE VARCHAR(4000),"
                + " AUDIT_TIME BIGINT NOT NULL)");
    }

    public void createUserAuditAdvanceLogTable(String tableName) throws Exception {
        DataAccess.execute("CREATE TABLE IF NOT EXISTS " + getAdvLogTableName(tableName)
                + " (AUDIT_ID BIGINT PRIMARY KEY, DETAILS VARCHAR NOT NULL)");
    }

    /** The current month's table name and row count, stored as settings and returned. */
    public JSONObject updateAndGetCurrentAuditTableMetrics() throws Exception {
        String tableName = getAuditTableName(LocalDate.now());
        long count = isTableExists(tableName) ? ((Number) DataAccess.query("SELECT COUNT(*) C FROM " + tableName).get(0).get("C")).longValue() : 0;
        ServiceDeskUtil.setConfigValue(CATEGORY, "current_table", tableName);
        ServiceDeskUtil.setConfigValue(CATEGORY, "current_table_count", String.valueOf(count));
        return new JSONObject().put("table_name", tableName).put("row_count", count);
    }

    /** Buffer mode is on at or over the threshold, off under it; turning it on starts the drain. */
    public void syncAuditBufferModeWithCurrentTableCount(JSONObject metrics) throws Exception {
        long threshold = Long.parseLong(ServiceDeskUtil.getConfigValue(CATEGORY, "buffer_threshold"));
        boolean bufferMode = metrics.getLong("row_count") >= threshold;
        ServiceDeskUtil.setConfigValue(CATEGORY, "buffer_mode", String.valueOf(bufferMode));
        if (bufferMode) {
            long interval = Long.parseLong(ServiceDeskUtil.getConfigValue(CATEGORY, "drain_interval_seconds"));
            Scheduler.schedule(DRAIN_SCHEDULE, new UserAuditBufferDrainTask(), interval, interval);
        }
        LOGGER.log(Level.INFO, "User audit buffer mode: {0}", bufferMode);
    }

    public boolean isBufferMode() throws Exception {
        return Boolean.parseBoolean(ServiceDeskUtil.getConfigValue(CATEGORY, "buffer_mode"));
    }

    public boolean shouldRunAuditBufferDrainTask() throws Exception {
        return isBufferMode() || !DataAccess.query("SELECT 1 FROM UserAuditBuffer LIMIT 1").isEmpty();
    }

    public void stopAuditBufferDrainSchedule() {
        Scheduler.cancel(DRAIN_SCHEDULE);
    }

    /** Moves every buffered record into its month's tables, then syncs buffer mode with the count. */
    public void drainAuditBuffer() throws Exception {
        for (Map<String, Object> row : DataAccess.query("SELECT * FROM UserAuditBuffer ORDER BY BUFFER_ID")) {
            writeRecord((String) row.get("TABLE_NAME"), new JSONObject((String) row.get("DETAILS")), (Long) row.get("AUDIT_TIME"));
            DataAccess.execute("DELETE FROM UserAuditBuffer WHERE BUFFER_ID = ?", row.get("BUFFER_ID"));
        }
        syncAuditBufferModeWithCurrentTableCount(updateAndGetCurrentAuditTableMetrics());
    }

    /** One record of audit keys, into the current month's tables or, in buffer mode, the buffer. */
    public void addUserAuditRecord(JSONObject auditKeys) {
        try {
            String tableName = getAuditTableName(LocalDate.now());
            if (isBufferMode()) {
                DataAccess.execute("INSERT INTO UserAuditBuffer (TABLE_NAME, AUDIT_TIME, DETAILS) VALUES (?, ?, ?)",
                        tableName, System.currentTimeMillis(), auditKeys.toString());
            } else {
                writeRecord(tableName, auditKeys, System.currentTimeMillis());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to add the user audit record", e);
        }
    }

    private void writeRecord(String tableName, JSONObject keys, long auditTime) throws Exception {
        createUserAuditDynamicTable(tableName);
        createUserAuditAdvanceLogTable(tableName);
        Object userId = keys.has("userId") ? Long.valueOf(keys.getString("userId")) : null;
        Map<String, Object> inserted = DataAccess.query("SELECT AUDIT_ID FROM FINAL TABLE (INSERT INTO " + tableName
                + " (USER_ID, LOGIN_NAME, MODE_OF_AUTHENTICATION, STATUS_CODE, MESSAGE, AUDIT_TIME) VALUES (?, ?, ?, ?, ?, ?))",
                userId, keys.optString("loginName", null), keys.optString("mode_of_authentication", null),
                keys.optString("status_code", null), keys.optString("message", keys.optString("messages", null)), auditTime).get(0);
        DataAccess.execute("INSERT INTO " + getAdvLogTableName(tableName) + " (AUDIT_ID, DETAILS) VALUES (?, ?)",
                inserted.get("AUDIT_ID"), keys.toString());
    }
}
