/*
 * Exercises the user-audit buffer against a fresh in-memory database per test. The activity task
 * turns buffer mode on and schedules the drain once the current month's table reaches
 * buffer_threshold. A sync turns buffer mode off just under the threshold. The drain task moves
 * buffered records into the tables of their own months, then stops its schedule.
 */
package com.calvodex.servicedesk.asset.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.ServletMocks;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.time.LocalDate;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UserAuditTasksTest {
    private final UserAuditUtil util = UserAuditUtil.getInstance();
    private final String currentTable = util.getAuditTableName(LocalDate.now());

    @BeforeEach
    void freshDatabase() throws Exception {
        // A new H2 database name per test, taken from nanoTime, starts each test empty;
        // DB_CLOSE_DELAY=-1 keeps it alive between connections.
        System.setProperty("db.url", "jdbc:h2:mem:audit" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        // Cancels any drain schedule left by an earlier test, so isScheduled sees only what this
        // test starts.
        Scheduler.cancel("UserAuditBufferDrainTask");
    }

    private void login(String loginName, String statusCode) {
        HttpServletRequest request = ServletMocks.request(ServletMocks.session());
        LoginUtil loginUtil = LoginUtil.getInstance();
        loginUtil.addUserAuditKeys(request, "loginName", loginName);
        loginUtil.addUserAuditKeys(request, "status_code", statusCode);
        // status_code is already set, so this keeps the given code; the tests read it back, such
        // as "52" for bob.
        loginUtil.addUserAuditKeysIfNotExist(request, "status_code", "500");
        loginUtil.addUserAuditRecord(request);
    }

    private long count(String table) throws Exception {
        return ((Number) DataAccess.query("SELECT COUNT(*) C FROM " + table).get(0).get("C")).longValue();
    }

    @Test
    void activityTaskTurnsBufferModeOnAtThresholdAndRecordsGoToBuffer() throws Exception {
        ServiceDeskUtil.setConfigValue("UserAudit", "buffer_threshold", "2");
        // Buffer mode is not on yet, so both records go straight to the current table as AUDIT_ID
        // 1 and 2, and those two rows meet the threshold of 2.
        login("ann", "200");
        login("bob", "52");
        new UserAuditActivityTask().executeTask(new TaskContext());
        assertTrue(util.isBufferMode());
        assertTrue(Scheduler.isScheduled("UserAuditBufferDrainTask"));
        JSONObject details = new JSONObject((String) DataAccess.query("SELECT DETAILS FROM " + currentTable + "_ADVLOG WHERE AUDIT_ID = 2").get(0).get("DETAILS"));
        assertEquals("52", details.getString("status_code"));
        assertEquals("bob", DataAccess.query("SELECT LOGIN_NAME FROM " + currentTable + " WHERE AUDIT_ID = 2").get(0).get("LOGIN_NAME"));

        // Buffer mode is now on, so carl's record goes to UserAuditBuffer and the table stays at
        // two rows.
        login("carl", "200");
        assertEquals(2, count(currentTable));
        assertEquals(1, count("UserAuditBuffer"));
    }

    @Test
    void bufferModeIsOffJustUnderTheThreshold() throws Exception {
        ServiceDeskUtil.setConfigValue("UserAudit", "buffer_threshold", "3");
        // Preset on: two rows are under the threshold of 3, so the sync turns it off and schedules
        // nothing.
        ServiceDeskUtil.setConfigValue("UserAudit", "buffer_mode", "true");
        login("ann", "200");
        login("bob", "200");
        util.syncAuditBufferModeWithCurrentTableCount(util.updateAndGetCurrentAuditTableMetrics());
        assertFalse(util.isBufferMode());
        assertFalse(Scheduler.isScheduled("UserAuditBufferDrainTask"));
    }

    @Test
    void drainMovesRecordsOfTwoMonthsThenStopsWhenIdle() throws Exception {
        String lastMonth = util.getAuditTableName(LocalDate.now().minusMonths(1));
        // The first row's userId is the string "7", which writeRecord stores as the Long 7; the
        // second row has no userId and goes to this month's table.
        DataAccess.execute("INSERT INTO UserAuditBuffer (TABLE_NAME, AUDIT_TIME, DETAILS) VALUES (?, 1, ?), (?, 2, ?)",
                lastMonth, "{\"loginName\":\"ann\",\"userId\":\"7\"}", currentTable, "{\"loginName\":\"bob\"}");
        Scheduler.schedule("UserAuditBufferDrainTask", new UserAuditBufferDrainTask(), 3600, 3600);
        UserAuditBufferDrainTask task = new UserAuditBufferDrainTask();

        task.executeTask(new TaskContext());
        assertEquals(7L, DataAccess.query("SELECT USER_ID FROM " + lastMonth).get(0).get("USER_ID"));
        assertEquals(1, count(lastMonth + "_ADVLOG"));
        assertEquals(1, count(currentTable));
        assertEquals(0, count("UserAuditBuffer"));
        assertTrue(Scheduler.isScheduled("UserAuditBufferDrainTask"));

        // With the buffer already emptied, the second run ends the schedule.
        task.executeTask(new TaskContext());
        assertFalse(Scheduler.isScheduled("UserAuditBufferDrainTask"));
    }
}
