/*
 * Callbacks for a task's start and its end.
 */
package com.valvofen.paint.tasks;

public interface TaskListener {
	public void onTaskStarted();
	public void onTaskFinished();
}
