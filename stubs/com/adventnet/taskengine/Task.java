/* Stand-in for the task engine's task: the work that a schedule runs. */
package com.adventnet.taskengine;

public interface Task {
    void executeTask(TaskContext context) throws Exception;

    void stopTask() throws Exception;
}
