/* Stand-in for the task engine's task context, handed to each run of a task. */
package com.adventnet.taskengine;

public class TaskContext {
}
