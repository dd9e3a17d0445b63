/*
 * Lets the signed-in user edit their avatar, nickname, gender, birthday, country, hometown and
 * biography, then sends them in one MGHttpManager.modifyProfile call. The "type" extra picks the
 * mode. Edit mode has a header save icon that is enabled only while isModified finds a change.
 * New-account mode hides birthday, hometown and biography, shows a skip link and a bottom button,
 * and returns RESULT_OK or RESULT_CANCELED. The gender, birthday, country and city pickers write
 * into views and fields (gender, country, the hometown view's two tags) that isModified and
 * saveProfile read later. City lists are fetched per country into cityData, and avatar images come
 * back through onActivityResult.
 */
package com.calbenor.android.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.vaka.video.R;
import com.bumptech.glide.Glide;
import com.calbenor.android.base.common.BaseFragmentActivity;
import com.calbenor.android.core.manager.DialogManager;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.user.CityModel;
import com.calbenor.android.entity.user.CountryModel;
import com.calbenor.android.entity.user.ProvinceModel;
import com.calbenor.android.entity.user.ServerCardModel;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.helper.UserHelper;
import com.calbenor.android.helper.avatar.AvatarHelper;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.ui.adapter.CountryAdapter;
import com.calbenor.android.ui.widgets.CountryPickerView;
import com.calbenor.android.ui.widgets.header.HeaderView;
import com.calbenor.android.ui.widgets.pickerview.OptionsPickerView;
import com.calbenor.android.ui.widgets.pickerview.TimePickerView;
import com.calbenor.android.ui.widgets.pickerview.listener.OnDismissListener;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PvLogInfo;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.util.KeyboardUtils;
import com.calbenor.base.util.Permission;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.NetworkUtils;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.widget.ThemeDrawables;
import com.calbenor.base.widget.parallaxbacklayout.ParallaxBackHelper;
import com.calbenor.base.widget.parallaxbacklayout.widget.ParallaxBackLayout;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Also receives country picks (onItemClick), the country picker's dismissal (onDismiss) and
 * permission rationale callbacks, which it passes on to the shared Permission helper.
 */
public class ProfileEditActivity extends BaseFragmentActivity implements View.OnClickListener,
        CountryAdapter.OnCountrySelectedListener, OnDismissListener,
        EasyPermissions.RationaleCallbacks {

    /**
     * Any other "type" value, including the default 1, runs the screen in edit mode.
     */
    private static final int TYPE_NEW_ACCOUNT = 2;

    /**
     * Added to the current year when no birthday is stored, so the birthday picker opens eighteen
     * years before today.
     */
    private final int minAge = -18;
    private User user;
    private ImageView avatarView;
    private TextView tapToChangeText;

    private EditText nameEdit;
    private TextView sexualText;
    private ImageView sexualIconView;
    private TextView birthText;
    private View nicknameErrLayout;
    private TextView nicknameErrText;
    private View profileErrLayout;
    private TextView profileErrText;

    private TextView hometownText;
    private TextView countryText;
    private EditText biographyEdit;

    private ImageView saveView;

    private Dialog sexualDialog;
    private TimePickerView birthPicker;
    /**
     * Null until loadCities succeeds for the selected country. onItemClick clears it when the
     * country changes, and showHometownPicker treats null as "still loading".
     */
    private CityList cityData;
    private CountryPickerView countryPicker;
    private Dialog cityDialog;
    private Dialog loadingDialog;
    /**
     * Set when loadCities starts. showHometownPicker checks it so that repeated taps while waiting
     * do not start a second request.
     */
    private boolean cityRequesting = false;
    /**
     * Blocks a second modifyProfile request while one is in flight. Both callbacks reset it.
     */
    private boolean saving = false;

    /**
     * Set when the cropped avatar comes back (request code 3). It makes isModified report a change
     * and makes saveProfile attach AvatarHelper.getAvatarFile() to the request.
     */
    private boolean avatarChanged;
    /**
     * Holds 1 or 2 once setGender sees one of those values. Any other value leaves it unchanged,
     * so it stays 0 until a gender is known.
     */
    private int gender;
    /**
     * Seeded from the stored hometown and replaced by onItemClick. A loadCities reply for a
     * different id is dropped, and a new account sends this country's code when it has no
     * hometown.
     */
    private CountryModel country;
    private View nicknameDivider;
    private HeaderView headerView;

    private Button saveBtn;

    /**
     * 1-当前账号维护资料(default) 2-新账号完善资料
     */
    private int type;
    /**
     * Shared by the avatar click and the permission callbacks. Its request code lets
     * onActivityResult pass its own results back to it first.
     */
    private final Permission permission = new Permission();

    /**
     * Steps run in a fixed order: type is read before initHeader builds the mode-specific header,
     * and views are found before fillUserData and setupStepMode use them. A missing user finishes
     * the screen before any view is touched.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        user = UserManager.getCurrentUser();
        if (user == null) {
            Toast.makeText(this, "未登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        type = getIntent().getIntExtra("type", 1);
        initHeader();
        findViews();
        // Runs before bindListeners, so filling the fields does not fire the text watchers, and
        // the save icon stays disabled after the initial fill.
        fillUserData();
        bindListeners();
        initBirthPicker();
        setupStepMode();

        // Only a completed swipe-back is used, and it logs the same exit click as a plain back
        // press with nothing changed.
        ParallaxBackLayout layout = ParallaxBackHelper.getParallaxBackLayout(this, true);
        if (layout != null) {
            layout.setSlideCallback(new ParallaxBackLayout.ParallaxSlideCallback() {
                @Override
                public void onStateChanged(int state) {

                }

                @Override
                public void onPositionChanged(float percentage) {

                }

                @Override
                public void onSlideFinish() {
                    logExitClick();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the page-end log in onPause under the same page name.
        LogDispatcher.logPageView("myedit");
    }

    @Override
    protected void onPause() {
        super.onPause();
        PvLogInfo logInfo = new PvLogInfo();
        logInfo.setPage("myedit");
        LogDispatcher.logPageEnd(logInfo);
    }

    /**
     * New-account mode hides the save icon and shows a skip link that cancels. Edit mode shows the
     * save icon, which calls saveProfile.
     */
    private void initHeader() {
        headerView = findViewById(R.id.title_bar);
        headerView.setBackClickListener(this::onBackClick);
        headerView.setTitle(getString(com.calbenor.base.R.string.ugc_me_profile_edit));
        headerView.setRightLayout(R.layout.me_profile_edit_title_right);
        saveView = (ImageView) headerView.findViewById(R.id.save);
        if (TYPE_NEW_ACCOUNT == type) {
            saveView.setVisibility(View.GONE);
            headerView.findViewById(R.id.tv_skip).setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.tv_skip).setOnClickListener(this::onSkipClick);
        } else {
            saveView.setVisibility(View.VISIBLE);
            headerView.findViewById(R.id.tv_skip).setVisibility(View.GONE);
            saveView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveProfile();
                }
            });
        }
    }

    /**
     * A new account leaves at once as cancelled. Edit mode goes through onBackPressed so that the
     * unsaved-change prompt still applies.
     */
    private void onBackClick(View view) {
        if (TYPE_NEW_ACCOUNT == type) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            onBackPressed();
        }
    }

    private void onSkipClick(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Runs only in edit mode, so a new account starts with empty fields. The hometown is filled
     * only when country, city and a non-empty city name all exist. The view's plain tag then holds
     * the city id and its keyed tag holds the country code, which isModified and saveProfile read
     * back.
     */
    private void fillUserData() {
        if (TYPE_NEW_ACCOUNT == type) {
            return;
        }
        if (user.getHometown() != null && user.getHometown().getCountry() != null && user
                .getHometown().getCity() != null && !TextUtils
                .isEmpty(user.getHometown().getCity().getName())) {
            CityModel cityModel = user.getHometown().getCity();
            ProvinceModel provinceModel = user.getHometown().getProvince();
            country = user.getHometown().getCountry();
            hometownText.setText(cityModel.getName() + " , " + provinceModel.getName());
            // The id is stored as a number here but as a string by the city picker. Both give the
            // same digits through toString, which is how they are read back.
            hometownText.setTag(cityModel.getId());
            hometownText.setTag(R.id.modify_with_country_code, country.getCode());
        }
        if (!TextUtils.isEmpty(user.getAvatarUrl())) {
            Glide.with(this).asBitmap().load(user.getAvatarUrl()).into(avatarView);
        }
        setGender(user.getGender());
        nameEdit.setText(user.getNickname());
        // Puts the cursor after the last character of the loaded nickname.
        nameEdit.setSelection(nameEdit.getText().length());
        biographyEdit.setText(user.getBiography());
        // Starts disabled because nothing differs from the stored user yet.
        saveView.setEnabled(false);
        if (country != null) {
            countryText.setText(country.getCode());
            // 提前获取城市
            loadCities(country);
        }
        birthText.setText(user.getBirthday());
    }

    private void findViews() {
        avatarView = findViewById(R.id.iv_user_header);
        tapToChangeText = findViewById(R.id.tap_to_change);

        nameEdit = findViewById(R.id.name_edit);
        nicknameDivider = findViewById(R.id.nickname_divider);
        nicknameErrLayout = findViewById(R.id.nickname_err_tis_layout);
        nicknameErrLayout.setVisibility(View.GONE);
        nicknameErrText = findViewById(R.id.nickname_err_tis_tx);
        sexualText = findViewById(R.id.sexual);
        sexualIconView = findViewById(R.id.sexual_icon);
        sexualIconView.setVisibility(View.GONE);
        birthText = findViewById(R.id.birth);

        hometownText = findViewById(R.id.hometown);
        countryText = findViewById(R.id.country_select);
        biographyEdit = findViewById(R.id.profile_edit);
        profileErrLayout = findViewById(R.id.profile_err_tis_layout);
        profileErrLayout.setVisibility(View.GONE);
        profileErrText = findViewById(R.id.profile_err_tis_tx);

        saveBtn = findViewById(R.id.btn_save);
    }

    /**
     * Opens the picker on the stored birthday, or eighteen years back when there is none. The
     * range runs from the first day of 1900 up to the current moment.
     */
    private void initBirthPicker() {
        final Calendar curCal = Calendar.getInstance();
        if (!TextUtils.isEmpty(user.getBirthday())) {
            // The stored birthday is the text formatDate wrote. Text in any other form is
            // swallowed and the picker opens on today's date.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

            try {
                Date date = sdf.parse(user.getBirthday());
                curCal.setTime(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

        } else {
            // Only the year moves: if today's year is N, the picker opens on today's month and day
            // in year N-18.
            curCal.set(Calendar.YEAR, curCal.get(Calendar.YEAR) + minAge);
        }

        final Calendar startDate = Calendar.getInstance();
        startDate.set(1900, 0, 1);
        final Calendar endDate = Calendar.getInstance();
        TimePickerView.Builder timeBuilder = new TimePickerView.Builder(this,
                new TimePickerView.OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {
                        // Uses the same pattern the stored birthday is parsed with, so a picked
                        // date reopens correctly next time.
                        String time = formatDate(date);
                        birthText.setText(time);
                        updateSaveState();
                    }
                }).setType(new boolean[]{true, true, true}).setLabel("", "", "").isCenterLabel(false)
                .setDividerColor(0).setContentSize(20)
                .setDate(curCal)
                .setRangeDate(startDate, endDate)
                .setBgColor(0).setDecorView((ViewGroup) null)
                .setCancelColor(getResources().getColor(com.vaka.message.R.color.app_black_50_p))
                .setSubmitColor(getResources().getColor(com.vaka.message.R.color.app_red))
                .setTextColorCenter(getResources().getColor(com.vaka.message.R.color.app_black))
                .setTextColorOut(getResources().getColor(com.vaka.message.R.color.app_black_50_p))
                .setLineSpacingMultiplier(2.4f).isDialog(true);

        birthPicker = timeBuilder.build();
    }

    /**
     * Locale.US keeps the digits and separators fixed regardless of the device language.
     */
    private String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return sdf.format(date);
    }

    /**
     * Every text edit re-runs the full isModified check. Typing the original value back therefore
     * disables the save icon again.
     */
    private void bindListeners() {
        avatarView.setOnClickListener(this);
        tapToChangeText.setOnClickListener(this);
        sexualText.setOnClickListener(this);
        sexualIconView.setOnClickListener(this);
        birthText.setOnClickListener(this);
        hometownText.setOnClickListener(this);
        countryText.setOnClickListener(this);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSaveState();
            }
        });

        biographyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateSaveState();
            }
        });
    }

    /**
     * In new-account mode, only the birthday, hometown and biography rows are hidden; the avatar,
     * name, gender and country rows stay visible. The bottom button then does the same save as the
     * edit-mode header icon.
     */
    private void setupStepMode() {
        if (TYPE_NEW_ACCOUNT == type) {
            findViewById(R.id.layout_birth).setVisibility(View.GONE);
            findViewById(R.id.birth_divider).setVisibility(View.GONE);
            findViewById(R.id.layout_hometown).setVisibility(View.GONE);
            findViewById(R.id.hometown_divider).setVisibility(View.GONE);
            findViewById(R.id.layout_profile).setVisibility(View.GONE);
            saveBtn.setVisibility(View.VISIBLE);
            saveBtn.setBackground(
                    ThemeDrawables.createStateDrawable(this, ScreenUtils.dpToPx(25f), 127));
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveProfile();
                }
            });
        } else {
            saveBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Back presses are handled in order: the country picker closes first, then the city loading
     * dialog, and only then does the screen exit.
     */
    @Override
    public void onBackPressed() {
        if (countryPicker != null && countryPicker.isShowing()) {
            countryPicker.dismiss();
            return;
        }
        if (cityDialog != null && cityDialog.isShowing()) {
            cityDialog.dismiss();
            // Clearing the reference also stops a late loadCities success from reopening the
            // hometown picker, because that handler checks for a showing cityDialog.
            cityDialog = null;
            return;
        }
        // In edit mode, the enabled save icon serves as the "has unsaved changes" flag. Confirming
        // the dialog logs "save" and closes the screen. Cancelling logs "cancel" and stays.
        if (type == TYPE_NEW_ACCOUNT) {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        } else if (saveView.isEnabled()) {
            DialogManager.createConfirmDialog(this,
                    getString(com.calbenor.base.R.string.ugc_me_profile_save_quit_tip),
                    new DialogManager.OnDialogListener() {
                        @Override
                        public void onCancel() {
                            logWindowClick("cancel");
                        }

                        @Override
                        public void onConfirm() {
                            logWindowClick("save");
                            ProfileEditActivity.this.finish();
                        }
                    });
        } else {
            logExitClick();
            super.onBackPressed();
        }
    }

    /**
     * The avatar dialog opens only after all camera permissions are granted. A partial denial does
     * nothing here.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tap_to_change:
            case R.id.iv_user_header:
                permission.requestPermissions(this, new Permission.Callback() {
                    @Override
                    public void onAllGranted() {
                        UserHelper.showAvatarDialog(ProfileEditActivity.this);
                    }

                    @Override
                    public void onSomeDenied(List<String> denied) {
                    }
                }, Permission.cameraPermissions);
                break;
            case R.id.sexual_icon:
            case R.id.sexual:
                showSexualDialog();
                break;
            case R.id.birth:
                // The picker is built in onCreate, so this check covers only the case where it was
                // never created.
                if (null != birthPicker) {
                    birthPicker.show();
                }
                break;
            case R.id.hometown:
                showHometownPicker();
                break;
            case R.id.country_select:
                showCountryPicker();
                break;
            default:
                break;
        }
    }

    /**
     * Only 1 and 2 change the text, icon and field. For any other value, for example a stored 0,
     * only the icon is hidden; gender keeps its value and the label keeps its layout text.
     */
    private void setGender(int genderVal) {
        if (genderVal == 1) {
            sexualIconView.setImageResource(R.drawable.login_gender_male);
            sexualText.setText(getString(com.calbenor.base.R.string.ugc_me_profile_male));
            gender = 1;
            sexualIconView.setVisibility(View.VISIBLE);
        } else if (genderVal == 2) {
            sexualIconView.setImageResource(R.drawable.login_gender_female);
            sexualText.setText(getString(com.calbenor.base.R.string.ugc_me_profile_female));
            gender = 2;
            sexualIconView.setVisibility(View.VISIBLE);
        } else {
            sexualIconView.setVisibility(View.GONE);
        }
    }

    /**
     * Null and empty count as equal. Examples: (null, "") gives false, ("a", null) gives true,
     * ("a", "b") gives true, ("a", "a") gives false.
     */
    private boolean isDifferent(String val1, String val2) {
        if (TextUtils.isEmpty(val1) && TextUtils.isEmpty(val2)) {
            return false;
        }

        if (TextUtils.isEmpty(val1) || TextUtils.isEmpty(val2)) {
            return true;
        }

        return !val1.equals(val2);
    }

    /**
     * Returns true on the first difference found: avatar, nickname, gender, biography, birthday,
     * then hometown. Text fields are compared untrimmed, so a trailing space counts as a change.
     */
    private boolean isModified() {
        if (avatarChanged) {
            return true;
        }

        if (isDifferent(user.getNickname(), nameEdit.getText().toString())) {

            return true;
        }

        if (user.getGender() != gender) {

            return true;
        }
        if (isDifferent(user.getBiography(), biographyEdit.getText().toString())) {

            return true;
        }

        // The birthday view shows the stored text as-is until a date is picked. Picking the same
        // day only matches if the stored text uses the yyyy-MM-dd form.
        String oldValue = user.getBirthday();
        String newValue = birthText.getText().toString();
        if (isDifferent(oldValue, newValue)) {
            return true;
        }

        // Hometown is compared by city id as text. A stored id of 42 becomes "42" and matches a
        // tag of "42", whether the tag was stored as a number or a string.
        oldValue =
                user.getHometown() != null && user.getHometown().getCity() != null ? user
                        .getHometown().getCity().getId() + "" : "";
        newValue = hometownText.getTag() == null ?
                "" : hometownText.getTag().toString();
        if (isDifferent(oldValue, newValue)) {
            return true;
        }

        return false;
    }

    /**
     * The enabled state is also what onBackPressed reads to decide on the prompt. The icon image
     * switches along with it.
     */
    private void updateSaveState() {
        if (isModified()) {
            saveView.setEnabled(true);
            saveView.setImageResource(R.drawable.me_profile_edit_modify);
        } else {
            saveView.setEnabled(false);
            saveView.setImageResource(R.drawable.me_profile_edit_unmodify);
        }
    }

    /**
     * Results carrying the permission helper's request code go to it first. Among OK results, code
     * 1 sends the returned Uri to the cropper as "gallery", code 2 sends AvatarHelper's file as
     * "camera", and code 3 shows the cropped bitmap and marks the avatar as changed. Cancelled
     * results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == permission.getRequestCode()) {
            permission.onActivityResult(this, requestCode, resultCode, data);
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    if (data != null && data.getData() != null) {
                        AvatarHelper.openCropper(this, data.getData(), "gallery");
                    }
                    break;
                case 2:
                    File file = AvatarHelper.getAvatarFile();
                    if (file != null && file.isFile()) {
                        AvatarHelper.openCropper(this, Uri.fromFile(file), "camera");
                    }
                    break;
                case 3:
                    if (avatarView != null) {
                        Bitmap bitmap = AvatarHelper.loadAvatarBitmap();
                        avatarView.setImageBitmap(bitmap);
                        avatarChanged = true;
                    }
                    updateSaveState();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Built once and reused on later taps. Each choice updates gender and the save state, then
     * closes the dialog; the cancel button only closes it.
     */
    private void showSexualDialog() {
        if (sexualDialog == null) {
            sexualDialog = new Dialog(this, R.style.DialogTransparent);
            sexualDialog.setContentView(R.layout.me_profile_edit_sexual_pick_dialog);
            TextView male = sexualDialog.findViewById(R.id.pick_male);
            male.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setGender(1);
                    updateSaveState();
                    sexualDialog.dismiss();
                }
            });
            TextView female = sexualDialog.findViewById(R.id.pick_female);
            female.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setGender(2);
                    updateSaveState();
                    sexualDialog.dismiss();
                }
            });
            TextView cancle = sexualDialog.findViewById(R.id.cancle);
            cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sexualDialog.dismiss();
                }
            });

            sexualDialog.setCancelable(true);
            final Window window = sexualDialog.getWindow();
            // A "screen_width" value that is missing, empty or not a number leaves the window at
            // its default width. A bad number is caught by the try block.
            String screenWidth = RunTime.getValue("screen_width");
            if (screenWidth != null && !screenWidth.equals("")) {

                try {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.width = Integer.valueOf(screenWidth);
                    window.setAttributes(lp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Anchors the dialog to the bottom of the screen.
            window.setGravity(Gravity.BOTTOM);
            // 设置显示动画
            window.setWindowAnimations(R.style.DialogBottomAnim);
        }

        sexualDialog.show();
    }

    /**
     * Closes the keyboard first, then builds a new picker on each call. It passes the current
     * country, which may be null. This activity acts as its select listener and its dismiss
     * listener.
     */
    private void showCountryPicker() {
        KeyboardUtils.hideSoftInput(biographyEdit, this);
        countryPicker = new CountryPickerView(this, this, this);
        countryPicker.show(country);
    }

    /**
     * Kept as a field so one instance can be posted with a delay from onItemClick.
     */
    private Runnable hometownPickerTask = new Runnable() {
        @Override
        public void run() {
            showHometownPicker();
        }
    };

    /**
     * The hometown picker goes through three stages. With no country, it opens the country picker.
     * With no cities yet, it starts loading if needed and shows a loading dialog; loadCities'
     * success handler closes that dialog and calls this method again. With empty data, it shows a
     * toast. Otherwise it builds the two-level province and city picker.
     */
    private void showHometownPicker() {
        if (country == null) {
            showCountryPicker();

            return;
        }

        if (cityData == null) {
            if (!cityRequesting) {
                loadCities(country);
            }
            // This dialog links the two methods: loadCities reopens the picker only while it is
            // still showing.
            cityDialog = DialogManager.createLoadingDialog(this, null);
            return;
        }

        if (cityData.provinces.size() == 0 || cityData.citiesByProvince.size() == 0) {
            if (cityDialog != null) {
                cityDialog.dismiss();
            }
            cityDialog = null;
            Toast.makeText(this, com.calbenor.base.R.string.city_no_available, Toast.LENGTH_SHORT).show();
            return;
        }

        OptionsPickerView.Builder builder = new OptionsPickerView.Builder(this,
                new OptionsPickerView.OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int province, int city, int district, View v) {
                        // 返回的分别是三个级别的选中位置
                        ProvinceModel provinceModel = cityData.provinces.get(province);
                        CityModel cityModel = cityData.citiesByProvince.get(province).get(city);

                        String name = cityModel.getName() + " , " + provinceModel.getName();
                        hometownText.setText(name);
                        // The id is stored as a string, and the keyed tag holds the country code
                        // that saveProfile sends.
                        hometownText.setTag("" + cityModel.getId());
                        if (country != null) {
                            hometownText.setTag(R.id.modify_with_country_code, country.getCode());
                        }
                        updateSaveState();
                    }
                }).setLabels("", "").isCenterLabel(false).setDividerColor(0).setContentSize(20)
                .setBgColor(0).setDecorView(null)
                .setCancelColor(getResources().getColor(com.vaka.message.R.color.app_black_50_p))
                .setSubmitColor(getResources().getColor(com.vaka.message.R.color.app_red))
                .setTextColorCenter(getResources().getColor(com.vaka.message.R.color.app_black))
                .setTextColorOut(getResources().getColor(com.vaka.message.R.color.app_black_50_p))
                .setLineSpacingMultiplier(2.4f).isDialog(true);
        OptionsPickerView pvOptions = builder.build();
        pvOptions.setPicker(cityData.provinces, cityData.citiesByProvince);

        // The picker opens on the current city. For example, a tag of "42" found at index 3 of
        // province 1's list selects (1, 3). The search stops at the first match, and if no match
        // is found the picker keeps its default position.
        if (hometownText.getTag() != null) {
            int cityId = Integer.valueOf(hometownText.getTag().toString());
            int province = -1;
            int city = -1;
            for (int i = 0; i < cityData.citiesByProvince.size(); i++) {
                ArrayList<CityModel> cities = cityData.citiesByProvince.get(i);
                for (int j = 0; j < cities.size(); j++) {
                    if (cities.get(j).getId() == cityId) {
                        province = i;
                        city = j;
                        break;
                    }
                }
                if (province >= 0) {
                    break;
                }
            }
            if (city != -1 && province != -1) {
                pvOptions.setSelectOptions(province, city);
            }
        }
        pvOptions.show();
    }

    /**
     * Fetches the province and city lists for one country. The reply's data is a JSON string
     * mapping each province name to its list of cities.
     */
    private void loadCities(CountryModel country) {
        cityRequesting = true;
        MGHttpManager.getInstance()
                .fetchProvinceCityList(country.getId(), new MGHttpCallback<BaseDataApiModel<String>>() {

                    @Override
                    public void handleResponse(BaseDataApiModel<String> apiModel) {
                        DebugLog.debug("xw test", "success");
                        // A reply for a country that is no longer selected is ignored.
                        if (ProfileEditActivity.this.country == null
                                || ProfileEditActivity.this.country.getId() != country.getId()) {
                            return;
                        }
                        // A TreeMap sorts provinces by name, so the picker lists them in the map's
                        // key order.
                        TreeMap<String, List<CityModel>> dataMap = JSON
                                .parseObject(apiModel.getData(),
                                        new TypeReference<TreeMap<String, List<CityModel>>>() {
                                        }
                                );

                        cityData = new ProfileEditActivity.CityList();
                        cityData.provinces = new ArrayList<ProvinceModel>();
                        cityData.citiesByProvince = new ArrayList<ArrayList<CityModel>>();
                        // Each province is built with id -1 and its name taken from the map key.
                        // Position i in provinces matches position i in citiesByProvince.
                        for (Map.Entry<String, List<CityModel>> item : dataMap.entrySet()) {
                            cityData.provinces
                                    .add(new ProvinceModel(-1, item.getKey(), ""));
                            cityData.citiesByProvince
                                    .add((ArrayList<CityModel>) item.getValue());
                        }

                        // The picker opens automatically only if the user is still waiting in the
                        // loading dialog. Otherwise the data is just kept for the next tap.
                        if (!isFinishing() && cityDialog != null && cityDialog.isShowing()) {
                            cityDialog.dismiss();
                            cityDialog = null;
                            showHometownPicker();
                        }
                    }

                    @Override
                    public void onResponseFail(Throwable throwable) {
                        cityRequesting = false;
                        // The error toast appears only when a user is waiting on the loading
                        // dialog. In that case the dialog is closed and cityData stays null.
                        if (!isFinishing() && cityDialog != null && cityDialog.isShowing()) {
                            String errorMessage = "";
                            if (TextUtils.isEmpty(errorMessage)) {
                                errorMessage = getString(com.calbenor.base.R.string.g_network_error);
                            }
                            Toast.makeText(ProfileEditActivity.this, errorMessage,
                                    Toast.LENGTH_SHORT).show();
                            cityDialog.dismiss();
                            cityDialog = null;
                        }
                    }
                });
    }

    /**
     * Checks run in order: network, an in-flight save, then a nickname that is blank after
     * trimming. For example, a name of "   " trims to empty, turns the divider red, shows the
     * error text and sends nothing.
     */
    private void saveProfile() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, com.calbenor.base.R.string.g_network_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (saving) {
            return;
        }
        String username = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            nicknameDivider.setBackgroundColor(getResources().getColor(com.vaka.message.R.color.app_red));
            nicknameErrLayout.setVisibility(View.VISIBLE);
            nicknameErrText.setText(com.calbenor.base.R.string.ugc_me_profile_name_blank_tip);
            return;
        }
        // The birthday is sent exactly as displayed. A missing hometown is sent as empty id and,
        // unless a new account picked a country, empty code.
        String birthday = birthText.getText().toString();
        String biography = biographyEdit.getText().toString().trim();
        String hometownId =
                hometownText.getTag() == null ?
                        "" : hometownText.getTag().toString();
        // The country code comes from the hometown's keyed tag when it is non-empty. Otherwise a
        // new account sends the picked country's code, and edit mode sends an empty string.
        String countryCode =
                TextUtils.isEmpty((String) hometownText.getTag(R.id.modify_with_country_code)) ?
                        (TYPE_NEW_ACCOUNT == type && country != null ? country.getCode() : "")
                        : (String) hometownText.getTag(R.id.modify_with_country_code);

        // Clears any earlier nickname or biography error before the request goes out.
        nicknameDivider.setBackgroundColor(getResources().getColor(com.calbenor.base.R.color.app_divider_color));
        nicknameErrLayout.setVisibility(View.GONE);
        nicknameErrText.setText("");
        profileErrLayout.setVisibility(View.GONE);
        profileErrText.setText("");
        logSaveClick();
        KeyboardUtils.hideSoftInputForActivity(this);
        loadingDialog = DialogManager.createLoadingDialog(this, null);
        // Set only after every check has passed, so an early return never leaves the flag stuck.
        saving = true;
        MGHttpManager.getInstance()
                .modifyProfile(username, gender, biography, birthday, hometownId, countryCode,
                        avatarChanged ? AvatarHelper
                                .getAvatarFile() : null,
                        new MGHttpCallback<BaseDataApiModel<ServerCardModel>>() {
                            @Override
                            public void handleResponse(BaseDataApiModel<ServerCardModel> data) {
                                saving = false;
                                // The cached user is replaced only when the reply carries a user.
                                // A reply without one still closes the screen.
                                if (data.getData() != null && data.getData().getUser() != null) {
                                    UserManager.setUser(data.getData().getUser(), true);
                                }
                                if (!isFinishing()) {
                                    saveView.setEnabled(false);
                                    avatarChanged = false;
                                    // Only a new account reports RESULT_OK. Edit mode finishes
                                    // without setting a result.
                                    if (type == TYPE_NEW_ACCOUNT) {
                                        setResult(Activity.RESULT_OK);
                                    }
                                    finish();
                                }
                            }

                            @Override
                            public void onResponseFail(Throwable throwable) {
                                // The screen stays open with all its input after a failure, so the
                                // user can press save again.
                                saving = false;
                                if (!isFinishing()) {
                                    Toast.makeText(ProfileEditActivity.this,
                                            com.calbenor.base.R.string.g_network_error,
                                            Toast.LENGTH_SHORT).show();
                                    if (loadingDialog != null && loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                    }
                                }

                            }
                        });
    }

    /**
     * Clearing the reference makes onBackPressed stop treating the country picker as open.
     */
    @Override
    public void onDismiss(Object o) {
        countryPicker = null;
    }

    @Override
    public void onItemClick(CountryModel country) {
        // Cities and the picked hometown are kept only when cities are loaded and the same id is
        // picked again. Every other pick clears them.
        if (this.country != null && cityData != null
                && this.country.getId() == country.getId()) {

            // do nothing
        } else {
            // clear picked city
            cityData = null;
            // The cleared tags make isModified see a hometown change against the stored city.
            // Saving without picking again sends an empty id, and in edit mode an empty code.
            hometownText.setText("");
            hometownText.setTag(null);
            hometownText.setTag(R.id.modify_with_country_code, "");
            loadCities(country);
            // auto pick location
            hometownText.postDelayed(hometownPickerTask, 300);
        }
        // Stored after loadCities has been called with the same country. The reply handler
        // compares the id against this field when the reply arrives.
        this.country = country;
        if (countryPicker != null) {
            countryPicker.dismiss();
        }
        // The row shows the country's code, not its name.
        countryText.setText(country.getCode());
        updateSaveState();
    }

    /**
     * The save click is logged as "next" in the content area for a new account, and as "save" in
     * the top area in edit mode.
     */
    private void logSaveClick() {
        ClickLogInfo logInfo = new ClickLogInfo();
        if (TYPE_NEW_ACCOUNT == type) {
            logInfo.setElement("next");
            logInfo.setArea("content");
        } else {
            logInfo.setElement("save");
            logInfo.setArea("top");
        }
        LogDispatcher.logClick(logInfo);
    }

    private void logExitClick() {
        ClickLogInfo logInfo = new ClickLogInfo();
        logInfo.setElement("exit");
        logInfo.setArea("top");
        LogDispatcher.logClick(logInfo);
    }

    /**
     * The given label becomes the element, and the area is always "window".
     */
    private void logWindowClick(String rseat) {
        ClickLogInfo logInfo = new ClickLogInfo();
        logInfo.setElement(rseat);
        logInfo.setArea("window");
        LogDispatcher.logClick(logInfo);
    }

    /**
     * Nothing is needed when the rationale is accepted.
     */
    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    /**
     * A denied rationale is passed to the helper that started the request.
     */
    @Override
    public void onRationaleDenied(int requestCode) {
        permission.dispatchRationaleDenied(requestCode);
    }

    /**
     * Permission results go to the Permission helper, whose callback opens the avatar dialog once
     * all permissions are granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Holds two parallel lists in the shape the two-level options picker takes: entry i of
     * provinces owns the cities in entry i of citiesByProvince.
     */
    public class CityList {

        public List<ProvinceModel> provinces;
        public ArrayList<ArrayList<CityModel>> citiesByProvince;
    }
}
