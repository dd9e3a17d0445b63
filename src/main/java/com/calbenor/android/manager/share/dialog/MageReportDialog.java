/*
 * Shows a report form for one target: a radio list of reasons built from ReportType, a free-text
 * field that opens only for the "other" reason, and submit and cancel actions. Checking a reason
 * stores its id. Tapping the enabled text field opens MageReportEditContentDialog, whose edits are
 * written back into the field and into customReason. Submit sends the target id, the current user
 * id, the reason id and the text through MGHttpManager. It then shows a toast and dismisses at
 * once, without waiting for the response.
 */
package com.calbenor.android.manager.share.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.vaka.video.R;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.network.apimodel.base.BaseApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;

public class MageReportDialog extends Dialog implements View.OnClickListener {
    private Context context;
    /**
     * Stays 0 until a reason is checked; no ReportType id is 0, so submitting without picking a
     * reason sends 0.
     */
    private int selectedReasonId = 0;
    private RadioGroup reasonGroup;
    private View reasonContainer;
    private TextView reasonText;
    /**
     * Keeps the last edited free text, so switching away from "other" and back restores it after
     * the field was cleared.
     */
    private String customReason;
    private View cancelView;
    private View submitView;
    private String targetId;
    private String source;
    /**
     * Combines the device UTDID with the creation time in milliseconds, so each dialog instance
     * gets its own value.
     */
    private final String sessionId;

    public MageReportDialog(@NonNull Context context, String targetId, String source) {
        super(context, R.style.DialogFullscreen);
        this.context = context;
        this.targetId = targetId;
        this.source = source;
        setContentView(R.layout.ugc_report_dialog_layout);
        sessionId = com.ut.device.UTDevice.getUtdid(context) + "_" + System.currentTimeMillis();
        initViews();
    }

    private void initViews() {
        reasonGroup = (RadioGroup) findViewById(R.id.report_radio_group);
        // This listener uses reasonContainer and reasonText, which are assigned further down in
        // initViews. That works only because no button is checked while the buttons are being
        // added.
        reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Checking "other" (id 50) re-enables the field and restores customReason. Any
                // other reason disables the field and clears it, so the submitted text is empty
                // for those reasons.
                if (checkedId == ReportType.OTHER_OBJECTION.id) {
                    reasonContainer.setEnabled(true);
                    reasonText.setText(customReason);
                    reasonText.setHintTextColor(context.getResources().getColor(R.color
                        .app_black_70_p));
                } else {
                    reasonContainer.setEnabled(false);
                    reasonText.setText("");
                    reasonText.setHintTextColor(context.getResources().getColor(R.color
                        .app_black_20_p));
                }
                selectedReasonId = checkedId;
            }
        });

        // Adds one button per enum constant, in declaration order. Each button's view id is the
        // ReportType id, so checkedId in the listener is exactly the value later sent as the
        // reason id.
        for (ReportType reportType : ReportType.values()) {
            // The button is inflated without a parent; its full-width, 40dp-tall params are
            // supplied explicitly on addView.
            RadioButton radioButton = (RadioButton) LayoutInflater.from(context).inflate(R
                .layout.ugc_report_radio_button, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout
                .LayoutParams.MATCH_PARENT, (int) context.getResources().getDimension(com
                .ali.android.R.dimen.general_size_40dp));
            radioButton.setId(reportType.id);
            radioButton.setText(reportType.resId);
            reasonGroup.addView(radioButton, params);
        }


        reasonContainer = findViewById(R.id.report_textview_container);
        // The field starts disabled; onClick opens the editor only while it is enabled, that is,
        // while "other" is checked.
        reasonContainer.setEnabled(false);
        reasonText = (TextView) findViewById(R.id.report_textview);
        // Lets a long custom reason scroll inside the fixed text view instead of being cut off.
        reasonText.setMovementMethod(new ScrollingMovementMethod());
        reasonText.setOnClickListener(this);

        submitView = findViewById(R.id.report_submit);
        submitView.setOnClickListener(this);

        cancelView = findViewById(R.id.report_cancel);
        cancelView.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window settings are applied before the superclass onCreate runs, which happens on the
        // first show.
        setWindow();
        super.onCreate(savedInstanceState);
    }

    private void setWindow() {
        Window window = getWindow();
        if (window != null) {
            // The keyboard must not resize this dialog; text entry happens in the separate edit
            // dialog, which handles its own resizing.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            window.setWindowAnimations(android.R.style.Animation_Dialog);
            WindowManager.LayoutParams params = window.getAttributes();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);

        }
    }


    @Override
    public void onClick(View v) {
        if (cancelView == v) {
            dismiss();
        } else if (submitView == v) {
            submitReport();
            dismiss();
        } else if (reasonText == v) {
            if (reasonContainer.isEnabled()) {
                openEditDialog();
            }
        }
    }

    private void submitReport() {
        // Reads the text view rather than customReason, so for any reason other than "other" this
        // is the empty string set by the listener.
        String reason = reasonText.getText().toString();
        String user_account = UserManager.getCurrentUid();
        // The response is not inspected; the toast below appears as soon as the request is issued,
        // whatever the outcome.
        MGHttpManager.getInstance().reportUgcVideo(targetId, user_account, selectedReasonId, reason, new MGHttpCallback() {
            @Override public void handleResponse(Object data) {
                onResult((BaseApiModel) data);
            }

            public void onResult(BaseApiModel baseApiModel) {

            }

            @Override public void onResponseFail(Throwable throwable) {

            }
        });
        String reportSubmit = context.getResources().getString(com.calbenor.base.R.string.report_submit_toast);
        Toast.makeText(context, reportSubmit, Toast.LENGTH_SHORT).show();

    }

    private void openEditDialog() {
        // Seeds the editor with the field's current text so editing continues from what is shown.
        MageReportEditContentDialog editDialog = new MageReportEditContentDialog(context, reasonText
            .getText().toString());
        editDialog.setTextChangeListener(new MageReportEditContentDialog.onTextChangeListener() {
            @Override public void afterTextChanged(String str) {
                reasonText.setText(str);
                customReason = str;
            }
        });
        editDialog.show();
    }

    /**
     * Each constant pairs a label string (resId) with the value sent as the reason id (id). Ids
     * must be unique within the group because they double as RadioButton view ids, and
     * OTHER_OBJECTION's 50 is the value that unlocks free text.
     */
    public enum ReportType {
        VIOLENCE_BLOOD(com.calbenor.base.R.string.report_violence_blood, 1),
        SEXUAL_LOW(com.calbenor.base.R.string.report_sexual_low, 2),
        RELIGIOUSLY_POLITICALLY_SENSITIVE(com.calbenor.base.R.string.report_religiously_politically_sensitive, 3),

        REPORT_COPYCAT(com.calbenor.base.R.string.report_copycat, 4),
        ILLEGAL_CRIMINAL(com.calbenor.base.R.string.report_illegal_criminal, 5),
        REPORT_HATEFUL_ABUSIVE_CONTENT(com.calbenor.base.R.string.report_hateful_abusive_content, 6),
        OTHER_OBJECTION(com.calbenor.base.R.string.report_other_objection, 50);

        public int resId;
        public int id;

        ReportType(int resId, int id) {
            this.resId = resId;
            this.id = id;
        }
    }
}
