/*
 * Adapts a Runnable to a TimerTask so a Timer can schedule it; run() simply delegates to it.
 */
package com.talmedex.android.quicksnapshot.service;

import java.util.TimerTask;

public class RunnableTimerTask extends TimerTask
{
  public final Runnable task;

  public RunnableTimerTask(SnapshotForegroundService.TimerHolder timerHolder, Runnable runnableTask)
  {
    task = runnableTask;
  }

  @Override
  public void run()
  {
    task.run();
  }
}
