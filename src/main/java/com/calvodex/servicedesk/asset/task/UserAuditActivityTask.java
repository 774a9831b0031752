/*
 * Keeps the user audit log tables ready ahead of each month. Each run first refreshes the current
 * audit table metrics and passes them on so the buffer mode matches the table count. It then
 * checks whether the next month starts within five days. If so, it creates that month's audit
 * table and its advanced log table, skipping whichever one already exists.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class UserAuditActivityTask implements Task {
    static Logger logger = Logger.getLogger(UserAuditActivityTask.class.getName());

    @Override
    public void executeTask(TaskContext context) {
        logger.log(Level.INFO, "UserAuditActivityTask execution started");
        try {
            UserAuditUtil userAuditUtil = UserAuditUtil.getInstance();
            JSONObject auditTableMetrics = userAuditUtil.updateAndGetCurrentAuditTableMetrics();
            userAuditUtil.syncAuditBufferModeWithCurrentTableCount(auditTableMetrics);

            // Midnight on the first day of next month, read in the server's default time zone, so
            // the five-day window follows local time rather than UTC.
            LocalDateTime nextMonthStart = LocalDate.now().plusMonths(1).withDayOfMonth(1).atStartOfDay();
            long nextMonthStartMillis = nextMonthStart.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            long nowMillis = System.currentTimeMillis();

            // The check is inclusive, so a run exactly five days before the month starts still
            // qualifies. Every run inside the window repeats the work, and only the existence
            // checks below keep the tables from being created twice.
            boolean isLessThan5Days = (nextMonthStartMillis - nowMillis) <= TimeUnit.DAYS.toMillis(5);

            if (isLessThan5Days) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("USERAUDITLOG_");
                // The locale is fixed to English so the table name does not change with the server
                // locale. A December run looks ahead to January, giving USERAUDITLOG_JAN_ followed
                // by the next year.
                String abbreviatedMonth = nextMonthStart.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
                stringBuilder.append(abbreviatedMonth.toUpperCase()).append("_");
                stringBuilder.append(nextMonthStart.getYear());
                String tableName = stringBuilder.toString();
                TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(tableName);
                if (refTableDef == null) {
                    userAuditUtil.createUserAuditDynamicTable(tableName);
                }
                // The advanced log table is checked by its own name, apart from the base table, so
                // a run that created only one of the two finishes the other later.
                String advancedLogTableName = userAuditUtil.getAdvLogTableName(tableName);
                if (!(userAuditUtil.isTableExists(advancedLogTableName))) {
                    userAuditUtil.createUserAuditAdvanceLogTable(tableName);
                }
            }
            logger.log(Level.INFO, "UserAuditActivityTask execution ended");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in UserAuditActivityTask executeTask method ", e);
        }
    }

    @Override
    public void stopTask() {
        logger.log(Level.INFO, "UserAuditActivityTask Stopped");
    }
}
