package de.norlalin.htd.android.lib.update;

/**
 * Told when a tariff update chain has ended, with what started it.
 */
public interface UpdateListener {
    void onUpdateTriggered(TarifUpdateManager.UpdateTrigger trigger);
}
