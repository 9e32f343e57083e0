/*
 * Shows the screen that ends or changes a subscription. The action button stays disabled until the
 * terms checkbox is ticked. In the change flow the button opens the new-subscription fragment.
 * Otherwise it sends the cancel-contract process, and onProcessFinished either confirms with the
 * end of next month or shows an error dialog. Confirming the success message returns to the
 * subscription menu with a cleared back stack. The tariff name from the arguments fills the name
 * label and picks the ticket image.
 */
package de.norlalin.htd.android.lib.wswabo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.BrandConfig;
import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialog;
import de.norlalin.htd.android.lib.dialog.listener.NoOpDialogListener;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModel;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.NetworkCallback;
import de.norlalin.htd.android.lib.network.NetworkClient;
import de.norlalin.htd.android.lib.network.data.Request;
import de.norlalin.htd.android.lib.ui.span.ClickableTextSpan;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedTextView;
import de.norlalin.htd.android.lib.util.AppState;
import de.norlalin.htd.android.lib.util.ColorUtil;
import de.norlalin.htd.android.lib.util.DateFormatter;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.param.LinkTextParams;

import java.util.Calendar;

public class AboCancelFragment extends AboBaseFragment implements NetworkCallback {

    /**
     * Tariff name read in onCreate from the arguments; it stays null when there are no arguments.
     */
    public String aboTicketName;

    @Override
    public String getScreenName() {
        return "AboCancelFragment";
    }

    /**
     * Moves one month forward (into the next year in December), then sets the last day of that
     * month. Example: on 31 January this gives 28 or 29 February.
     */
    public final String getNextMonthEnd() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return DateFormatter.formatDate(calendar);
    }

    /**
     * Always opens the cancel flow; createInstance with true gives the change flow.
     */
    public static AboCancelFragment newInstance(String tarifbezeichnung) {
        return AboCancelFragment.createInstance(tarifbezeichnung, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            this.aboTicketName = this.getArguments().getString("aboTicketName");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_abo_cancel_subscription, container, false);
    }

    public void onResume() {
        super.onResume();

        // Set in onResume, not once at creation, so the header is applied again each time the
        // screen comes back to the front.
        updateHeader(getString(isChangeFlow() ? R.string.lbl_terminate_change : R.string.lbl_abo_terminate));
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final boolean fromChange = isChangeFlow();

        CheckBox cb = view.findViewById(R.id.cb_accept_agb);
        Button termButton = view.findViewById(R.id.btn_terminate);
        // The button starts out matching the checkbox and then tracks it through the listener
        // registered below.
        termButton.setEnabled(cb.isChecked());
        termButton.setText(fromChange ? R.string.lbl_abo_change : R.string.lbl_abo_terminate);

        TextView label = view.findViewById(R.id.cancel_header);
        label.setText(fromChange ? R.string.lbl_terminate_change : R.string.title_subs_selected);

        ImageView imageView = view.findViewById(R.id.ticket_image);

        TextView ticketName = view.findViewById(R.id.ticket_name);

        // Only these exact names, with or without the " 9" suffix, pick an image; any other name
        // leaves the image as inflated from the layout.
        if (StringUtils.isNotEmpty(this.aboTicketName)) {

            ticketName.setText(this.aboTicketName);
            if (this.aboTicketName.equals("Ticket1000") || this.aboTicketName.equals("Ticket1000 9")) {
                imageView.setImageResource(R.drawable.ic_ticket1000);
            } else if (this.aboTicketName.equals("Ticket2000") || this.aboTicketName.equals("Ticket2000 9")) {
                imageView.setImageResource(R.drawable.ic_ticket2000);
            }
        }

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                termButton.setEnabled(isChecked);
            }
        });
        BrandedTextView textView = view.findViewById(R.id.cancel_abo_text);
        // Only the clickable part of the message becomes a link in the brand color, and it opens
        // the terms URL through the navigator; without a navigator the click does nothing.
        ColorUtil.applyLinkText(textView,
                new LinkTextParams.Builder()
                        .setClickablePart(this.getString(R.string.abo_wsw_agb_clickable_part))
                        .setText(this.getContext().getString(fromChange ? R.string.msg_cancel_subs_change :
                                R.string.msg_cancel_subs))
                        .setLinkColor(BrandConfig.getBrandColor(this.getContext()))
                        .setOnLinkClickListener(new ClickableTextSpan.OnLinkClickListener() {
                            @Override
                            public void onLinkClick(String text) {
                                Navigator nav = AboCancelFragment.this.getNavigator();
                                if (nav != null) {
                                    nav.openUrl(AboCancelFragment.this.getString(R.string
                                            .abo_wsw_agb_url));
                                }

                            }
                        }).build());

        termButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the change flow no request is sent: the next screen comes from
                // AboFragments.createFragment(true) and is added to the back stack, so back
                // returns here.
                if (AboCancelFragment.this.isChangeFlow()) {
                    AboCancelFragment.showFragment(AboCancelFragment.this, AboFragments.createFragment(true),
                            true);
                } else {
                    // Passing this fragment as the connection sends the response to
                    // onProcessFinished.
                    NetworkClient.send((new Request.RequestBuilder())
                            .setConnection(AboCancelFragment.this)
                            .setProcessName("abo.CancelAboContractProcess")
                            .setPin(DeviceInfo.getPin())
                            .build());
                }
            }
        });
    }

    /**
     * Navigates on the given fragment's behalf; addToStack decides whether back can return to it.
     */
    private static void showFragment(@NonNull AboCancelFragment parentFragment, Fragment nextFragment, boolean
            addToStack) {
        parentFragment.navigateTo(nextFragment, addToStack);
    }

    /**
     * Both keys are always written, and onCreate and isChangeFlow read them back from this bundle.
     */
    public static AboCancelFragment createInstance(String tarifbezeichnung, boolean changeFlow) {
        Bundle bundle = new Bundle();
        bundle.putString("aboTicketName", tarifbezeichnung);
        bundle.putBoolean("changeFlow", changeFlow);
        AboCancelFragment fragment = new AboCancelFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onProcessFinished(String processName) {
        // The result is taken from the shared app state, not from the callback; an empty error
        // message is treated as success.
        String msg = AppState.getErrorMessage();
        if (StringUtils.isEmpty(msg)) {
            // The success text is filled with the last day of next month. Confirming the dialog
            // runs navigateToSwitchScreen, which clears the back stack and shows the menu.
            CommonDialogs.showMessageDialog(this.getContext(), this.getString(R.string.msg_abo_cancel_done,
                    this.getNextMonthEnd()), new NoOpDialogListener() {
                @Override
                public void onConfirm() {
                    AboCancelFragment.this.navigateToSwitchScreen();
                }
            });
        } else {
            // On error the dialog shows the process name and message, and the screen stays open so
            // the user can try again.
            ErrorDialog.show((new ErrorDialogModel.ErrorDialogBuilder()).setContext(this.getContext())
                    .setProcessName(processName)
                    .setMessage(msg)
                    .build());
        }

    }
}
