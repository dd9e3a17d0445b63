/*
 * Crops an image given by the caller. It loads the image at the intent's data Uri, scaled down
 * toward screen width and turned upright from its EXIF or media-store orientation, and shows it in
 * CropImageView. On submit it writes the cropped result as JPEG to the Uri passed in
 * MediaStore.EXTRA_OUTPUT. Loading runs on the main thread in onCreate. Saving runs in an
 * AsyncTask behind a non-cancelable progress dialog, and the activity finishes with RESULT_OK or
 * RESULT_CANCELED when the save ends.
 */
package com.calbenor.android.ui.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alibaba.vaka.video.R;
import com.calbenor.android.ui.widgets.CropImageView;
import com.calbenor.base.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropActivity extends FragmentActivity implements View.OnClickListener {

    private String fromKey;
    private CropImageView cropView;
    private ImageButton backButton;
    private ImageButton submitButton;
    /**
     * Destination Uri supplied by the caller; if it is null, saving reports failure.
     */
    private Uri outputUri;
    /**
     * Width of the default display in pixels; the image's longest side is compared against it to
     * choose the decode sample size.
     */
    private int screenWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        backButton = (ImageButton)findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        submitButton = (ImageButton) findViewById(R.id.btnCropSubmit);
        submitButton.setOnClickListener(this);
        
        cropView = (CropImageView) findViewById(R.id.cropImageView);

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        fromKey = intent.getStringExtra("key_from");
        Uri uri = intent.getData();
        outputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        if(uri == null || uri.equals("") ){
            return;
        }
        // Any failure while decoding is printed and leaves the view without an image; because
        // Throwable is caught, this includes OutOfMemoryError.
        try {
            Bitmap resizedBitmap = decodeSampledBitmap(uri);
            if (resizedBitmap != null) {
                cropView.setImageBitmap(resizedBitmap);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes pixels with a
     * power-of-two inSampleSize. Each pass opens a new stream because the first pass consumes it.
     * For example, a 4000x3000 image on a 1080-pixel-wide screen gives 4000 / 1080 = 3 in integer
     * division, a sample size of 2 and a 2000x1500 bitmap, which is then rotated if EXIF says so.
     */
    public Bitmap decodeSampledBitmap(Uri selectedImage) throws Exception{
        InputStream imageInput = getContentResolver().openInputStream(selectedImage);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeStream(imageInput, null, options);
        imageInput.close();
        double scale = 1;

        // The dimensions stay -1 when the data cannot be decoded as an image, so null is returned
        // and nothing is shown.
        if (options.outWidth == -1 || options.outHeight == -1) {
            return null;
        }
        int originalSize = (options.outHeight > options.outWidth) ? options.outHeight : options.outWidth;

        // An image no larger than the screen keeps scale 1 and is decoded at full size.
        if (originalSize > screenWidth) {
            double ratio = (originalSize / screenWidth);
            scale =  ratio;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = calculateSampleSize(scale);
        o2.inDither = true;
        o2.inPreferredConfig = Bitmap.Config.ARGB_8888;

        imageInput = getContentResolver().openInputStream(selectedImage);
        Bitmap b = BitmapFactory.decodeStream(imageInput, null, o2);
        imageInput.close();

        //check exif for image rotation
        int rotationDegree = readExifRotation(selectedImage);

        if (rotationDegree != 0) {
            b = rotateBitmap(b, rotationDegree);
        }
        return b;
    }

    /**
     * Rounds the scale down to a power of two, matching how BitmapFactory treats inSampleSize. For
     * example, 3 becomes 2, 7 becomes 4 and 8 stays 8; a result of 0 becomes 1.
     */
    private int calculateSampleSize(double scale) {
        int sampleSize = Integer.highestOneBit((int) Math.floor(scale)); //取接近值
        return sampleSize == 0 ? 1 : sampleSize;
    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == submitButton) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(com.calbenor.base.R.string.ugc_me_profile_avatar_saveing));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);

            AsyncTask<String, Void, Boolean> saveTask = new AsyncTask<String, Void, Boolean>() {

                @Override
                protected void onPreExecute() {
                    progressDialog.show();
                }

                @Override
                protected Boolean doInBackground(String... params) {
                    return saveCroppedImage();
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // The result carries no data intent; the cropped image exists only at
                    // outputUri.
                    if (result) {
                        CropActivity.this.setResult(RESULT_OK);
                    } else {
                        Toast.makeText(CropActivity.this, getString(com.calbenor.base.R.string.ugc_me_profile_avatar_saving_fail), Toast.LENGTH_SHORT).show();
                        CropActivity.this.setResult(RESULT_CANCELED);
                    }
                    CropActivity.this.finish();
                }
            };
            // Runs the save on the shared thread pool where that API exists, and with plain
            // execute on older platforms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
            } else {
                saveTask.execute(new String[]{});
            }
        }
    }

    /**
     * Runs off the main thread. It compresses to JPEG in memory first, then writes the bytes in
     * one call to the stream opened by the content resolver. It returns false when there is no
     * output Uri, no cropped bitmap or any exception, which onPostExecute turns into a toast and
     * RESULT_CANCELED.
     */
    private boolean saveCroppedImage() {
        try {
            Bitmap croppedImage = cropView.getCroppedBitmap();

            if (outputUri == null || outputUri.equals("") || croppedImage == null) {
                return false;
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            //convert to jpg, set quality to 90
            croppedImage.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            OutputStream cropOutputStream = getContentResolver().openOutputStream(outputUri);
            cropOutputStream.write(outputStream.toByteArray());
            cropOutputStream.close();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns 90, 180 or 270 for the matching EXIF rotation tags, and 0 for normal, flipped or
     * unreadable images. It reads a file path directly, a content stream on Android 7 and later,
     * and the media store on older versions.
     */
    private int readExifRotation(Uri image){
        int rotationDegree = 0;
        InputStream exifInput = null;
        try {
            // A content uri has no file path: from Android 7 its EXIF is read from the stream,
            // before that the media store's orientation column is read.
            ExifInterface exif;
            if (!"content".equals(image.getScheme())) {
                exif = new ExifInterface(image.getPath());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                exifInput = getContentResolver().openInputStream(image);
                exif = new ExifInterface(exifInput);
            } else {
                return readMediaStoreRotation(image);
            }
            // A missing orientation tag reads as ORIENTATION_NORMAL and ends as 0 degrees.
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationDegree = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationDegree = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationDegree = 270;
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(exifInput);
        }
        return rotationDegree;
    }

    /**
     * Reads the ORIENTATION column, which the media store keeps in degrees, from the first row; a
     * null cursor or no row gives 0.
     */
    private int readMediaStoreRotation(Uri image) {
        Cursor cursor = getContentResolver().query(image,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        try {
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            FileUtil.closeQuietly(cursor);
        }
    }

    /**
     * Builds a rotated copy with filtering; if that runs out of memory, the unrotated source is
     * returned instead. The source is recycled only when a new bitmap was made, so the bitmap
     * returned is never recycled.
     */
    public static Bitmap rotateBitmap(Bitmap source, int rotationDegree) {
        Bitmap bitmap = null;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationDegree);
        try {
            bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
                    source.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {

        }

        if (bitmap == null) {
            bitmap = source;
        }

        if (source != bitmap) {
            source.recycle();
        }
        return bitmap;
    }
}
