/*
 * Screen that lists the saved log files and lets the user turn file logging on or off. onCreate
 * only warns with a dialog when the app config does not enable saving logs. onViewCreated sets the
 * switch from the stored setting and gives it LoggingSwitchListener. It then fills the list with a
 * LogFilesAdapter over the files LogWriter finds at that moment. Files written later show up only
 * when the view is created again.
 */
package de.norlalin.htd.android.lib.system

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import de.norlalin.htd.android.lib.BaseFragment2
import de.norlalin.htd.android.lib.R
import de.norlalin.htd.android.lib.config.AppConfig
import de.norlalin.htd.android.lib.dialog.CommonDialogs
import de.norlalin.htd.android.lib.util.AppSettings
import de.norlalin.htd.android.lib.util.logging.LogWriter

/**
 * Fragment listing log files and providing delete and share options
 */
class LogFilesFragment : BaseFragment2() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dialog only informs the user. The screen still opens, and the switch and list still
        // work.
        if (!AppConfig.getInstance(context).isSaveLogsEnabled) {
            CommonDialogs.showMessageDialog(
                context,
                "Please add meta flag 'saveLogs' in Manifest file to start writing logs",
                null
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_log_files_list, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // switch logging on/off
        view.findViewById<Switch>(R.id.logging_switch)!!.isChecked = AppSettings.isLogToFile()
        // The stored state is set before the listener is attached, so loading it does not trigger
        // the listener and write the same value back.
        view.findViewById<Switch>(R.id.logging_switch)!!.setOnCheckedChangeListener(LoggingSwitchListener)
        // Set up the RecyclerView adapter
        val filesList = view.findViewById<RecyclerView>(R.id.files_list)!!
        filesList.layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.files_list)!!.addItemDecoration(
            DividerItemDecoration(
                context,
                LinearLayout.VERTICAL
            )
        )
        // Without a context, for example when the fragment is not attached, the adapter is null
        // and the list stays empty.
        view.findViewById<RecyclerView>(R.id.files_list)!!.adapter = context?.let {
            LogFilesAdapter(
                LogWriter.listLogFiles(),
                it
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getScreenName(): String {
        return "LogFilesFragment"
    }
}
