package de.meldalor.rcoidpro;

import android.content.Intent;

/**
 * The broadcast that asks Tasker to run one of its tasks by name.
 */
public class TaskerIntent extends Intent {
	static final String ACTION_TASK = "net.dinglisch.android.tasker.ACTION_TASK";
	static final String EXTRA_TASK_NAME = "task_name";
	static final String EXTRA_INTENT_VERSION_NUMBER = "version_number";
	static final String INTENT_VERSION_NUMBER = "1.1";

	public TaskerIntent(String taskName) {
		super(ACTION_TASK);
		putExtra(EXTRA_INTENT_VERSION_NUMBER, INTENT_VERSION_NUMBER);
		putExtra(EXTRA_TASK_NAME, taskName);
	}
}
