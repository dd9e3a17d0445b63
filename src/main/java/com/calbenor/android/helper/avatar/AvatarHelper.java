/*
 * Starts the avatar flow and reads its result: a gallery pick with request code 1, a camera
 * capture with code 2 and a crop in CropActivity with code 3. Camera and crop both write to the
 * same avatar.jpg in the app's avatar directory, which loadAvatarBitmap then decodes. The caller's
 * onActivityResult must match these codes.
 */
package com.calbenor.android.helper.avatar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import com.calbenor.android.ui.activity.CropActivity;
import com.calbenor.base.R;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.uri.UriUtils;

import java.io.File;

public class AvatarHelper {

    private static String getCacheDirPath() {
        File dir = AppStorage.getInstance().getAvatarDir();
        return dir.getAbsolutePath();
    }

    /**
     * Fixed file name, so every capture or crop overwrites the previous avatar rather than adding
     * a new file.
     */
    public static File getAvatarFile() {
        String path = getCacheDirPath();
        return new File(path, "avatar.jpg");
    }

    private static Intent createPickIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    public static void openGallery(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            // Request code 1 marks the gallery result; failure to start, such as no app handling
            // the intent, is caught and shown as a toast.
            activity.startActivityForResult(createPickIntent(), 1);
        } catch (Exception exception) {
            exception.printStackTrace();
            String tips = activity.getString(R.string.ugc_me_profile_call_gallery_failure);
            Toast.makeText(activity, tips, Toast.LENGTH_LONG).show();
        }
    }

    private static Intent createCameraIntent(Activity activity, File out) {
        if (out == null) {
            return null;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // These extras only hint at the front camera, under several extra names; the platform
            // does not require a camera app to honour any of them.
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
            intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        } else {
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        }
        // With EXTRA_OUTPUT the camera app writes the full image to this file instead of returning
        // a thumbnail in the result data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, UriUtils.getFileUri(out));
        return intent;
    }

    public static void openCamera(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            activity.startActivityForResult(createCameraIntent(activity, getAvatarFile()), 2);
        } catch (Exception exception) {
            exception.printStackTrace();
            String tips = activity.getString(R.string.ugc_me_profile_call_camera_failure);
            Toast.makeText(activity, tips, Toast.LENGTH_LONG).show();
        }
    }

    public static void openCropper(Activity activity, Uri uri, String from) {
        if (activity == null || uri == null) {
            return;
        }
        Intent intent = new Intent(activity, CropActivity.class);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getAvatarFile()));
        intent.putExtra("key_from", from);
        activity.startActivityForResult(intent, 3);
    }

    public static Bitmap loadAvatarBitmap() {
        try {
            // decodeFile returns null when the file is missing or cannot be decoded, so callers
            // must handle null either way.
            return BitmapFactory.decodeFile(getAvatarFile().getAbsolutePath());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }
}
