// Replaces the task engine's task interface: what the scheduler runs for a schedule.
package com.adventnet.taskengine;

public interface Task
{
	void executeTask(TaskContext taskContext) throws TaskExecutionException;

	void stopTask() throws TaskExecutionException;
}
