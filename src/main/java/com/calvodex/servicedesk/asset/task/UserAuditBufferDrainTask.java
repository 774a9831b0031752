/*
 * Moves buffered user audit rows out of the buffer on a schedule and times each run. When the
 * shared audit utility reports no drain is needed, the task cancels its own schedule and returns
 * without draining.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UserAuditBufferDrainTask implements Task {

    static final Logger LOGGER = Logger.getLogger(UserAuditBufferDrainTask.class.getName());

    @Override
    public void executeTask(TaskContext context) {
        LOGGER.log(Level.INFO, "UserAuditBufferDrainTask execution started");
        try {
            long startTime = System.currentTimeMillis();

            UserAuditUtil userAuditUtil = UserAuditUtil.getInstance();
            // The schedule is stopped only on this skip path. A later switch back into buffer mode
            // has to restart it from elsewhere, since this task will no longer be called.
            if (!userAuditUtil.shouldRunAuditBufferDrainTask()) {
                userAuditUtil.stopAuditBufferDrainSchedule();
                LOGGER.log(Level.INFO, "UserAuditBufferDrainTask skipped because buffer mode is inactive and no buffered rows are pending");
                return;
            }

            userAuditUtil.drainAuditBuffer();

            // The logged duration covers only a real drain, because the skip path returns before
            // this point.
            long endTime = System.currentTimeMillis();
            LOGGER.log(Level.INFO, "UserAuditBufferDrainTask execution ended. Duration: " + (endTime - startTime) + " ms");
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in UserAuditBufferDrainTask executeTask method ", ex);
        }
    }

    @Override
    public void stopTask() {
        LOGGER.log(Level.INFO, "UserAuditBufferDrainTask Stopped");
    }
}
