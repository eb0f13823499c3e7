// Replaces the task engine's exception for a task that cannot run.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception
{
}
