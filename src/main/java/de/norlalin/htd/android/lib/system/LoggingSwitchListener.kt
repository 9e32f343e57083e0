/*
 * Saves each change of the logging switch and applies it to LogWriter at once.
 */
package de.norlalin.htd.android.lib.system

import android.widget.CompoundButton
import de.norlalin.htd.android.lib.util.AppSettings
import de.norlalin.htd.android.lib.util.logging.LogWriter

object LoggingSwitchListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        AppSettings.setLogToFile(isChecked)
        // LogWriter still writes only if saving logs is also enabled in the app config.
        LogWriter.setLoggingEnabled(isChecked)
    }
}
