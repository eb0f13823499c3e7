/*
 * Scheduled task that reads its domainId, isPaused and adCustomTask inputs from the task context.
 * Unless paused, it starts a background thread for the domain: task id 10 runs the deleted-object
 * sync and 11 runs the disabled-object sync. executeTask returns right after the thread starts and
 * does not wait for the sync.
 */
package com.calvodex.rmp.dashboard;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.rmp.ad.datamigration.ADCustomOperations;
import com.calvodex.rmp.common.LogWriter;

import java.util.Iterator;

public class ADCustomSchedule implements Task {

	/**
	 * Instance fields are set from the inputs and read by the started thread. domainId stays -1 if
	 * no domainId input is given.
	 */
	long domainId = -1L;
	int adCustomTaskId = 0;
	@Override
	public void executeTask(TaskContext taskContext) throws TaskExecutionException {

		Iterator<?> iter = taskContext.getDefaultTaskInputs();
		// Starts out paused, so a missing isPaused input means no sync runs.
		boolean isPaused = true;
		while (iter.hasNext())
		{
			Row row = (Row) iter.next();
			String varName = (String) row.get("VARIABLE_NAME");
			// Input names other than the three cases are ignored.
			switch (varName) {
			case "domainId":
				domainId = Long.valueOf((String)row.get("VARIABLE_VALUE"));
				break;
			case "isPaused":
				isPaused = Boolean.valueOf((String)row.get("VARIABLE_VALUE"));
				break;
			case "adCustomTask":
				adCustomTaskId = Integer.valueOf((String)row.get("VARIABLE_VALUE"));
				break;
			}
		}
		

		if(!isPaused)
		{
			switch (adCustomTaskId) {
			case 10:{

				// running deleted object calling thread
				Thread deletedObjUpdateThread  = new Thread("deletedObjUpdater") {
					public void run() {
						ADCustomOperations adCustomOperations = new ADCustomOperations(domainId);
						adCustomOperations.deletedObjSync();
					}
				};
				deletedObjUpdateThread.start();
				break;
			}
			case 11:{

				// running disabled object calling thread
				Thread disabledObjUpdateThread  = new Thread("disabledObjUpdater") {
					public void run() {
						ADCustomOperations adCustomOperations = new ADCustomOperations(domainId);
						adCustomOperations.disabledObjSync();
					}
				};
				disabledObjUpdateThread.start();
				break;
			}
			// Any id other than 10 or 11 is only logged; no thread starts.
			default:{
				LogWriter.general.severe("operation not fount for adCustomTaskId : "+ adCustomTaskId);
				break;
			}
			}
		}
	}

	@Override
	public void stopTask() throws TaskExecutionException {

	}

}
