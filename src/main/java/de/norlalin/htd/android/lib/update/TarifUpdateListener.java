/*
 * Callback for the end of an update run, with or without a pending message.
 */
package de.norlalin.htd.android.lib.update;

public interface TarifUpdateListener {
	public void onFinished();
	
	public void onFinishedWithMessage(String message);
}
