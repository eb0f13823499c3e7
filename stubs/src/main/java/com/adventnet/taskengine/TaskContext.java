// Replaces the task engine's task context: the schedule's row and its default inputs as the scheduler hands them.
package com.adventnet.taskengine;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaskContext
{
	private final Row taskRow;
	private final List<Row> defaultTaskInputs;

	/** The inputs are rows with VARIABLE_NAME and VARIABLE_VALUE. */
	public TaskContext(Row taskRow, List<Row> defaultTaskInputs)
	{
		this.taskRow = taskRow;
		this.defaultTaskInputs = new ArrayList<>(defaultTaskInputs);
	}

	public Iterator getDefaultTaskInputs()
	{
		return defaultTaskInputs.iterator();
	}

	public Object getTaskRow()
	{
		return taskRow;
	}
}
