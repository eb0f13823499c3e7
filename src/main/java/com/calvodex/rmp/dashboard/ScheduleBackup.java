/*
 * Scheduled task that reads its domainId and isPaused inputs. Unless paused, it starts a thread
 * that runs the data-migration check and then a non-full backup of the domain, run as the
 * Scheduler executor. executeTask returns once the thread is started, and errors inside the thread
 * are only logged.
 */
package com.calvodex.rmp.dashboard;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.rmp.ad.backup.BackupInitiator;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationExecutor;
import com.calvodex.rmp.util.GeneralUtil;

import java.util.Iterator;

public class ScheduleBackup implements Task
{
  /**
   * Stays -1 until a domainId input is read. The backup thread reads it through
   * ScheduleBackup.this.
   */
  long domainId = -1L;

  public void executeTask(TaskContext taskContext) throws TaskExecutionException {
	  try {
      Iterator iter = taskContext.getDefaultTaskInputs();
      // Starts out paused, so without an isPaused input no backup runs.
      boolean isPaused = true;
      while (iter.hasNext())
      {
        Row row = (Row)iter.next();
        String varName = (String)row.get("VARIABLE_NAME");
        switch (varName) {
        case "domainId":
          this.domainId = Long.parseLong((String)row.get("VARIABLE_VALUE"));
          break;
        case "isPaused":
          // Input names other than domainId and isPaused are ignored.
          isPaused = Boolean.parseBoolean((String)row.get("VARIABLE_VALUE"));
        }

      }

      LogWriter.backup.info("from schedulebackup: " + this.domainId + ":" + isPaused);

      if (!isPaused)
      {
        Thread thread = new Thread()
        {
          public void run()
          {
            try
            {
              // The migration check runs on the backup thread before doBackup, so the backup
              // starts only after it returns.
              GeneralUtil.checkForDataMigration();
              // false requests a non-full backup; the backup runs as the Scheduler executor rather
              // than a user.
              BackupInitiator.doBackup(ScheduleBackup.this.domainId, OperationExecutor.getExecutor(OperationExecutor.Scheduler), false);
            }
            catch (Exception e) {
              LogWriter.backup.severe(e + LogWriter.getStackTrace(e));
            }
          }
        };
        thread.start();
      }
    } catch (Exception e) { LogWriter.backup.severe(e + LogWriter.getStackTrace(e)); }
  }

  public void stopTask() throws TaskExecutionException {
  }
}
