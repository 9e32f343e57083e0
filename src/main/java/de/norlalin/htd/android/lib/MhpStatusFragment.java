/*
 * Files picked in the system picker are kept as URIs, with their display names in a parallel list,
 * and those names are shown on screen. upload reads each file, Base64-encodes it and wraps it in a
 * file element after the request fields from ProductSelectionFragment, then sends it all with this
 * fragment as the callback. onProcessFinished reads the result from AppState and shows an error
 * dialog, or a success dialog whose confirmation leaves the screen.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.pauswahl.ProductSelectionFragment;
import de.norlalin.htd.android.lib.util.AppSettings;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.FileShareUtil;
import de.norlalin.htd.android.lib.util.LogHelper;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Upload of the entitlement proof (Berechtigungsnachweis) for the YoungTicketPLUS: the user
 * attaches up to five files (photos or PDFs) and sends them with web.UploadEntitlementProcess.
 * "missing" = there is no proof yet; otherwise the proof expired, was rejected or runs out.
 */
public class MhpStatusFragment extends BaseFragment2 implements NetworkCallback, View.OnClickListener {

    private static final String TAG = "MhpStatus";
    private static final String KEY_MISSING = "missing";
    private static final int REQUEST_FILE = 41;
    private static final int MAX_FILES = 5;

    public final List<Uri> files = new ArrayList<>();
    public final List<String> fileNames = new ArrayList<>();

    public MhpStatusFragment() {
    }

    /**
     * The flag is kept in the arguments because a recreated fragment is built with the no-argument
     * constructor and gets only its arguments back.
     */
    public MhpStatusFragment(boolean missing) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_MISSING, missing);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_mhp_status, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When there are no arguments, the flag counts as false and the renewal text is shown.
        boolean missing = getArguments() != null && getArguments().getBoolean(KEY_MISSING);
        ((TextView) view.findViewById(R.id.mhp_status_text))
                .setText(missing ? R.string.ent_missing_info : R.string.ent_renew_info);
        view.findViewById(R.id.mhp_status_attach).setOnClickListener(this);
        view.findViewById(R.id.mhp_status_upload).setOnClickListener(this);
        showFiles();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader(getString(R.string.ent_upload_title));
    }

    /**
     * A new adapter is set over fileNames on each call, so the list always matches the current
     * names.
     */
    public final void showFiles() {
        ((ListView) findView(R.id.mhp_status_files)).setAdapter(
                new ArrayAdapter<>(getActivity(), R.layout.menu_row_text_only, R.id.txt_title, fileNames));
    }

    @Override
    public void onClick(View v) {
        // Any other click is the upload button. It first checks that at least one file is
        // attached.
        if (v.getId() == R.id.mhp_status_attach) {
            // Once five files are attached, the limit notice is shown instead of the picker.
            if (files.size() >= MAX_FILES) {
                CommonDialogs.showFileLimitInfo(getContext());
                return;
            }
            // The wildcard type together with EXTRA_MIME_TYPES lets the picker offer images and
            // PDFs at once.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "application/pdf"});
            startActivityForResult(intent, REQUEST_FILE);
        } else if (files.isEmpty()) {
            CommonDialogs.showAttachFileInfo(getContext());
        } else {
            upload();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one with no URI, leaves both lists unchanged. Otherwise both lists
        // grow together, so the URI and name at index i belong to the same file.
        if (requestCode == REQUEST_FILE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            files.add(data.getData());
            fileNames.add(getDisplayName(data.getData()));
            showFiles();
        }
    }

    public final String getDisplayName(Uri uri) {
        // The last path segment is the fallback when the query returns no cursor, no row or a null
        // name.
        String name = uri.getLastPathSegment();
        Cursor cursor = getActivity().getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Payload: the entitlement request fields plus
     * &lt;files&gt;&lt;file name="…" type="…"&gt;Base64&lt;/file&gt;…&lt;/files&gt;.
     */
    public final void upload() {
        // The request fields come first and the files block follows them.
        StringBuilder payload = new StringBuilder(ProductSelectionFragment.buildYoungTicketRequest());
        payload.append("<files>");
        try {
            for (int i = 0; i < files.size(); i++) {
                // A type the resolver cannot give becomes an empty type attribute.
                String type = getActivity().getContentResolver().getType(files.get(i));
                // The name is HTML-encoded because it goes into an attribute. Base64 output
                // contains no characters special to XML, and NO_WRAP keeps it on one line.
                payload.append(AppSettings.buildXmlElement("file", Base64.encodeToString(readFile(files.get(i)), Base64.NO_WRAP),
                        new String[] {"name", "type"}, new String[] {TextUtils.htmlEncode(fileNames.get(i)), type != null ? type : ""}));
            }
        } catch (IOException e) {
            // One unreadable file stops the whole upload, and nothing is sent.
            LogHelper.logErrorException(TAG, "file not readable", e);
            CommonDialogs.showAttachFileInfo(getContext());
            return;
        }
        payload.append("</files>");
        NetworkClient.send(new Request.RequestBuilder()
                .setConnection(this)
                .setProcessName("web.UploadEntitlementProcess")
                .setPayload(payload.toString())
                .setPin(DeviceInfo.getPin())
                .setIdlingListener(getIdlingHost())
                .build());
    }

    public final byte[] readFile(Uri uri) throws IOException {
        InputStream in = getActivity().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("no stream for " + uri);
        }
        return FileShareUtil.readBytes(in);
    }

    @Override
    public void onProcessFinished(String processName) {
        // A reply that arrives after the fragment is detached is ignored.
        if (getActivity() == null) {
            return;
        }
        // A non-blank error code stored in AppState marks the upload as failed.
        if (StringUtils.isNotBlank(AppState.getErrorCode())) {
            ErrorDialog.show(new ErrorDialogModel.ErrorDialogBuilder()
                    .setContext(getActivity())
                    .setProcessName(processName)
                    .setErrorCode(AppState.getErrorCode())
                    .setErrorMessage(AppState.getErrorMessage())
                    .setMessage(getString(R.string.msg_Timeout)).build());
        } else {
            CommonDialogs.createInfoDialog(getActivity(), getString(R.string.ent_upload_success), new NoOpDialogListener() {
                @Override
                public void onAction() {
                    // Confirming the success dialog removes this screen from the back stack.
                    getFragmentManager().popBackStack();
                }
            });
        }
    }

    @Override
    public String getScreenName() {
        return TAG;
    }
}
