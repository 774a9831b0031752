/* Stand-in for the task engine's task context: the name of the schedule that runs the task. */
package com.adventnet.taskengine;

public class TaskContext {
    private final String scheduleName;

    public TaskContext(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public String getScheduleName() {
        return scheduleName;
    }
}
