/*
 * Walks one signed-in user through a full profile edit, then checks every place the edit should
 * surface. The Me tab launches ProfileEditActivity, and its intent is kept and reused at the end
 * to reopen the editor. Dialogs are reached through ShadowDialog.getLatestDialog, so each click
 * that opens one must come right before the lookup. The avatar path chains three activity results
 * by hand: the gallery pick, the crop activity, and the crop result back to the editor. After the
 * save, the server state is read through the app's own HTTP manager, once as a profile detail and
 * once as a user search.
 */
package com.calbenor.android.ui.ugc.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.Idle;
import com.calbenor.android.LocalServer;
import com.calbenor.android.ServerBeforeStart;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.follow.UGCFollowModel;
import com.calbenor.android.entity.user.ServerCardModel;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.android.record.UploadFixtures;
import com.calbenor.android.ui.activity.CropActivity;
import com.calbenor.android.ui.activity.MainActivity;
import com.calbenor.android.ui.activity.ProfileEditActivity;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;

import javax.imageio.ImageIO;

/**
 * From the Me tab the user edits name, gender, birthday, bio, country, hometown and avatar
 * (picked from the gallery and cropped); the save sends them to the server, the Me tab shows them,
 * later profile and search calls read them back, and the editor opens on them again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServerBeforeStart.class)
public class ProfileEditTest {

    @Test
    public void editedProfileReachesTheServerAndTheMeTab() throws Exception {
        // The returned server base is kept because the expected avatar URL starts with it.
        String server = LocalServer.use();
        // A signed-in user is needed: its uid is read after the save, and the server is expected
        // to hold the edit for it.
        UploadFixtures.signIn("profile-edit");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bottom bar is polled for before its Me item is clicked.
        assertTrue(Idle.until(() -> main.findViewById(R.id.rl_bottom_bar_me) != null));
        main.findViewById(R.id.rl_bottom_bar_me).performClick();
        // The nickname view shows with the Me tab but its text comes later; clicking it is what
        // starts the editor.
        assertTrue(Idle.until(() -> main.findViewById(R.id.tv_user_nickname) != null
                && ((TextView) main.findViewById(R.id.tv_user_nickname)).getText().length() > 0));
        main.findViewById(R.id.tv_user_nickname).performClick();
        // Kept so the editor can be rebuilt with the same extras at the end.
        Intent editIntent = Shadows.shadowOf(main).getNextStartedActivity();
        ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class, editIntent).setup().get();

        ((EditText) edit.findViewById(R.id.name_edit)).setText("Nadia");
        ((EditText) edit.findViewById(R.id.profile_edit)).setText("Hello there");
        edit.findViewById(R.id.sexual).performClick();
        // getLatestDialog returns whatever dialog the previous click opened, so each pick has to
        // follow its own click directly.
        ShadowDialog.getLatestDialog().findViewById(R.id.pick_female).performClick();
        // The birthday picker opens 18 years back when none is stored.
        edit.findViewById(R.id.birth).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit).performClick();
        String birthday = ((TextView) edit.findViewById(R.id.birth)).getText().toString();
        // Only the first four characters, the year, are compared, because month and day follow the
        // current date; the whole string is kept and compared with the server later.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 18), birthday.substring(0, 4));

        // Country from the server's list, then the first province and city the picker offers.
        edit.findViewById(R.id.country_select).performClick();
        // The country list comes from the server, so the rows are polled until the wanted one is
        // laid out; row() returns null until then.
        assertTrue(Idle.until(() -> row(edit.findViewById(R.id.rv_country), "Saudi Arabia(SA)") != null));
        row(edit.findViewById(R.id.rv_country), "Saudi Arabia(SA)").performClick();
        // Choosing a country opens the province and city picker as a new dialog, which is awaited
        // before its submit is pressed.
        assertTrue(Idle.until(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit) != null));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit).performClick();
        // The hometown text puts the city before the province.
        assertEquals("Jeddah , Makkah", ((TextView) edit.findViewById(R.id.hometown)).getText().toString());

        // Avatar: the gallery hands back a picture, the cropper saves the crop for the upload.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // A 200x120 PNG is written with desktop ImageIO into the app's cache dir, so the cropper
        // has a real file to decode.
        BufferedImage image = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(0, 0, 200, 120);
        ImageIO.write(image, "png", picked);
        edit.findViewById(R.id.iv_user_header).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        // Item 0 of the chooser list is the gallery choice, as the ACTION_PICK check below
        // confirms.
        Shadows.shadowOf((ListView) choice.findViewById(R.id.dlv)).performItemClick(0);
        Intent pick = Shadows.shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked file's Uri is delivered as the gallery result, and the editor answers by
        // starting the crop activity.
        Shadows.shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = Shadows.shadowOf(edit).getNextStartedActivity();
        // visible() attaches the window, so the crop view is laid out before its submit button is
        // pressed.
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop).setup().visible().get();
        cropper.findViewById(R.id.btnCropSubmit).performClick();
        assertTrue(Idle.until(cropper::isFinishing));
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(cropper).getResultCode());
        // The crop result is passed back with no data, so the editor has to find the cropped image
        // without reading this intent.
        Shadows.shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);

        edit.findViewById(R.id.save).performClick();
        // The editor finishing marks the end of the save, which orders the server reads below
        // after the write.
        assertTrue(Idle.until(edit::isFinishing));
        String uid = UserManager.getCurrentUid();

        // The Me tab follows the saved profile.
        assertTrue(Idle.until(() -> "Nadia".equals(((TextView) main.findViewById(R.id.tv_user_nickname)).getText().toString())));
        assertEquals("Hello there", ((TextView) main.findViewById(R.id.tv_user_awosome)).getText().toString());

        // A later profile call reads the edit back, with the uploaded avatar.
        Object[] detail = new Object[1];
        MGHttpManager.getInstance().fetchUserDetail(uid, new MGHttpCallback<BaseDataApiModel<ServerCardModel>>() {
            @Override
            public void onResponseFail(Throwable throwable) {
                detail[0] = throwable;
            }

            @Override
            public void handleResponse(BaseDataApiModel<ServerCardModel> model) {
                detail[0] = model.getData().getUser();
            }
        });
        assertTrue(Idle.until(() -> detail[0] != null));
        User user = (User) detail[0];
        assertEquals("Nadia", user.getNickname());
        assertEquals("Hello there", user.getBiography());
        assertTrue(user.isFemale());
        assertEquals(birthday, user.getBirthday());
        assertEquals("Jeddah", user.getHometown().getCity().getName());
        // The expected avatar URL joins the server base, the uid and -1.png; for uid 42 that is
        // the server base followed by /media/avatar/42-1.png.
        assertEquals(server + "/media/avatar/" + uid + "-1.png", user.getAvatarUrl());

        // User search reads the same state.
        Object[] found = new Object[1];
        // The query is lower case while the saved name is capitalised, so this match also relies
        // on a case-insensitive search, and this user must be the first result.
        MGHttpManager.getInstance().searchUsers("nadia", 1, 20).subscribe(model -> found[0] = model, e -> found[0] = e);
        assertTrue(Idle.until(() -> found[0] != null));
        assertEquals(uid, ((UGCFollowModel) found[0]).getData().followList.get(0).mUserId);

        // Editing again, the birthday picker opens on the stored birthday: confirming it changes nothing.
        ProfileEditActivity again = Robolectric.buildActivity(ProfileEditActivity.class, editIntent).setup().get();
        again.findViewById(R.id.birth).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit).performClick();
        assertEquals(birthday, ((TextView) again.findViewById(R.id.birth)).getText().toString());
        // Save stays disabled because confirming the stored birthday changed nothing, which shows
        // the birthday round-trip is exact.
        assertFalse(again.findViewById(R.id.save).isEnabled());
    }

    /** The row of the country picker that shows this text. */
    private static TextView row(RecyclerView list, String text) {
        // Only laid-out children are checked, so a row scrolled out of view reads as missing, and
        // a null list does too, which keeps the poll going.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Each row is a ViewGroup whose first child is the label.
            TextView label = (TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            if (text.equals(label.getText().toString())) {
                return label;
            }
        }
        return null;
    }
}
