/*
 * Lets the user take a camera photo or pick one from the gallery, shows a square-cropped,
 * downsampled preview, and hands the image out as a Base64 JPEG. A click on the clickable area
 * calls launchCamera only when the permission check passes. launchCamera and pickPhoto both create
 * a timestamped target file as pendingPhotoFile and start an activity for result with request code
 * 5000 or 5001. The hosting Activity must forward its results to handleActivityResult, which
 * promotes pendingPhotoFile (or the picked file's path) to photoFile and draws the preview.
 * getBase64EncodedImage and discardCapturedPhoto then work on that photoFile.
 */
package com.garberen.android.ui.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.garberen.android.Application;
import com.garberen.android.util.SentryLogger;
import com.garberen.onelakeplace.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import androidx.exifinterface.media.ExifInterface;
import timber.log.Timber;

@SuppressWarnings("deprecation")
@Deprecated
public class AddPhotoView extends RelativeLayout {
    private final LayoutInflater inflater;
    private ImageView previewImage;

    /**
     * Stays null until the first OK result; it is true after a camera capture and false after a
     * pick, and discardCapturedPhoto deletes only when it is true.
     */
    private Boolean photoFromCamera = null;
    /**
     * The photo that is previewed and encoded; it stays null until an OK result arrives, so
     * loadBitmap returns null before then.
     */
    private File photoFile;
    /**
     * The file handed to the camera or picker; it becomes photoFile only when the result is OK.
     */
    private File pendingPhotoFile;

    public AddPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflater = LayoutInflater.from(context);
        initViews();
    }

    public AddPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        initViews();
    }

    public AddPhotoView(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        initViews();
    }

    /**
     * Names the file by the time to the second, so two calls within the same second produce the
     * same name. mkdirs creates the photos directory under internal storage, but the image file
     * itself is left for the camera to write.
     */
    private File createImageFile() {
        String photoFileName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";

        File photosDir = new File(getContext().getFilesDir(), "photos");
        File imageFile = new File(photosDir, photoFileName);
        imageFile.getParentFile().mkdirs();
        return imageFile;
    }

    private void initViews() {
        inflater.inflate(R.layout.add_photo_layout, this, true);

        previewImage = findViewById(R.id.image_preview);

        RelativeLayout clickablePart = findViewById(R.id.clickable_part);

        // The context is cast to Activity, so this view must be inflated with an Activity context.
        // The camera starts only when hasPermissionsOrRequest returns true; the listener does
        // nothing else otherwise.
        clickablePart.setOnClickListener(v -> {
            String[] permissions = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE};
            if (Application.getInstance().hasPermissionsOrRequest((Activity) getContext(), permissions, R.string.camera_permission, 1001)) {
                launchCamera();
            }
        });
    }

    /**
     * inSampleSize shrinks each side during decoding; with 8, a 4000x3000 photo decodes to about
     * 500x375. If reading EXIF fails, the bitmap is returned unrotated.
     */
    private Bitmap loadBitmap(int inSampleSize) {
        if (photoFile == null) return null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;

        Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), options);

        // Rotate the bitmap according to the EXIF orientation tag
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(photoFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            // Only the three pure rotations are undone; mirrored and other orientation values
            // leave the bitmap as decoded.
            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateBitmap(bitmap, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateBitmap(bitmap, 180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateBitmap(bitmap, 270);
                    break;
            }
        }

        return bitmap;
    }

    /**
     * Builds a new filtered bitmap through a rotation matrix; for 90 and 270 degrees, width and
     * height swap.
     */
    private static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Takes a centered square whose side is the shorter edge. Example: 300 wide by 400 high gives
     * y = 200 - 150 = 50, x = 0, and a 300x300 crop from row 50.
     */
    private static Bitmap cropToSquare(Bitmap bitmap) {
        int h = bitmap.getHeight();
        int w = bitmap.getWidth();
        int y, x;
        if (h > w) {
            y = h / 2 - w / 2;
            x = 0;
            h = w;
        } else if (h < w) {
            x = w / 2 - h / 2;
            y = 0;
            w = h;
        } else {
            x = 0;
            y = 0;
        }


        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }

    private void setImagePreview(Bitmap bitmap) {
        bitmap = cropToSquare(bitmap);
        previewImage.setImageBitmap(bitmap);
    }

    /**
     * Returns true for request codes 5000 and 5001 even when cancelled or on error, and false for
     * any other code, so the caller can pass those results to other handlers.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5000) {
            if (resultCode == Activity.RESULT_OK) {
                photoFromCamera = true;
                photoFile = pendingPhotoFile;
                // The camera wrote into pendingPhotoFile through EXTRA_OUTPUT, so that file is
                // decoded at one eighth per side.
                Bitmap bitmap = loadBitmap(8);
                if (bitmap != null) {
                    setImagePreview(bitmap);
                }
            } else {
                Timber.d("Image capture cancelled");
            }
        } else if (requestCode == 5001) {
            if (resultCode == Activity.RESULT_OK) {
                photoFromCamera = false;
                // pendingPhotoFile is assigned first and is replaced below only if the media store
                // returns a path; if no path comes back, the preview reads the empty target file.
                photoFile = pendingPhotoFile;
                // This branch expects a non-null result Intent on RESULT_OK.
                Uri selectedImage = data.getData();
                String filePath;

                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                if (selectedImage == null) {
                    Toast.makeText(getContext(), "Error picking photo", Toast.LENGTH_SHORT).show();
                    SentryLogger.log("Uri was null after picking photo");
                    return true;
                }

                Cursor cursor = getContext().getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);

                if (cursor == null) {
                    Toast.makeText(getContext(), "Error picking photo", Toast.LENGTH_SHORT).show();
                    SentryLogger.log("Cursor was null after picking photo");
                    return true;
                }

                // Reads only the first row; the picked file path comes from the DATA column. No
                // row or no such column gives a null path.
                boolean hasRow = cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                filePath = hasRow && columnIndex != -1 ? cursor.getString(columnIndex) : null;
                cursor.close();

                if (filePath != null) {
                    photoFile = new File(filePath);
                }

                Bitmap bitmap = loadBitmap(8);
                if (bitmap != null) {
                    setImagePreview(bitmap);
                }
            } else {
                Timber.d("Image picking cancelled");
            }
        } else {
            return false;
        }
        return true;
    }

    public void launchCamera() {
        // pendingPhotoFile is replaced before the intent resolves, so with no camera app it points
        // at a file that never gets written; photoFile keeps the last photo.
        pendingPhotoFile = createImageFile();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final String authority = "com.garberen.onelakeplace.fileprovider";

        // The authority must match a FileProvider the app declares, and the photos directory must
        // be one of its configured paths, or getUriForFile throws.
        Uri picUri = FileProvider.getUriForFile(getContext(), authority, pendingPhotoFile);

        // When no camera app resolves, nothing is launched and no result ever arrives for code
        // 5000.
        if (cameraIntent.resolveActivity(getContext().getPackageManager()) != null) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
            // Grants the camera app read and write access to the content URI so it can write the
            // capture; setFlags replaces any flags set earlier.
            cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            ((Activity) getContext()).startActivityForResult(cameraIntent, 5000);
        }
    }

    /**
     * Unlike the click path, this starts the picker without a permission check. The result comes
     * back as code 5001 and is handled in handleActivityResult.
     */
    public void pickPhoto() {
        pendingPhotoFile = createImageFile();
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pendingPhotoFile));
        ((Activity) getContext()).startActivityForResult(photoPickerIntent, 5001);
    }

    /**
     * Only camera captures are removed, because a picked photo's file belongs to the gallery.
     * photoFile itself is not cleared.
     */
    public void discardCapturedPhoto() {
        if (photoFile != null && photoFromCamera != null && photoFromCamera) {
            photoFile.delete();
        }
    }

    /**
     * Decodes at half size per side and applies the EXIF rotation, without the square crop. It
     * then compresses to JPEG at quality 50 and returns Base64 text with the DEFAULT line
     * wrapping. Without a decodable photo it returns an empty string.
     */
    @SuppressLint("WrongThread")
    public String getBase64EncodedImage() {
        Bitmap bitmap = loadBitmap(2);
        if (bitmap != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);
            return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        } else {
            return "";
        }
    }

}
