/*
 * Follows a custom lucky icon from the settings screen to the main screen. A solid red PNG of
 * known size stands in for the picked or captured image, the result it would produce is handed
 * back to SettingActivity, and CropImageActivity is built from the intent settings started. Drags
 * are sent to the crop view, and the saved file's size is checked through settings, the icon pref
 * and the main screen. The camera path and the error paths for a cancelled crop and missing picker
 * data are covered as well.
 */
package com.quadevio.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.quadevio.calculator.setting.SettingActivity;
import com.quadevio.libs.cropimage.CropImageActivity;
import com.quadevio.libs.cropimage.CropOverlay;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import app.calculator.support.StoragePaths;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomIconTest extends ScreenTestBase {

    private SettingActivity settings;

    /**
     * Writes a red PNG of the given pixel size, so later size checks trace back to known numbers.
     */
    private static File png(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void openSettingsAndPickCustom(boolean camera) {
        // The camera feature decides the flow: without it the album picker starts directly, and
        // with it a source dialog appears first.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, camera);
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.buttonLuckyIcon).performClick();
        // Picks the fifth item of the icon dialog, the one that leads to the custom flow.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(4);
    }

    private String luckyLabel() {
        return ((Button) settings.findViewById(R.id.buttonLuckyIcon)).getText().toString();
    }

    private void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        // One DOWN, one MOVE and one UP. The UP resets the crop view's hit zone.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void albumPickCropAndSaveShowTheIconOnTheMainScreen() throws Exception {
        openSettingsAndPickCustom(false);
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        File picked = png(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png"), 200, 100);
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String tempDir = StoragePaths.tempDir(settings);
        // Settings copies the pick to temp.png in the temp folder, next to a .nomedia file, and
        // hands that path to the crop screen. The label does not change until the crop returns.
        assertTrue(new File(tempDir, ".nomedia").exists());
        ShadowActivity.IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(tempDir + "temp.png", crop.intent.getStringExtra("path"));
        assertEquals("No lucky icon", luckyLabel());

        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        View cropView = ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        // The content view's first child is the vertical root, and that root's first child is the
        // crop view.
        cropView = ((ViewGroup) cropView).getChildAt(0);
        CropOverlay overlay = ReflectionHelpers.getField(cropView, "overlay");
        // The picked image is 200 by 100, so the box side is 0.8 × 100 = 80, centred at (60, 10,
        // 140, 90).
        assertEquals(new Rect(60, 10, 140, 90), overlay.getCropRect());
        Rect shown = overlay.cropRect;
        // A quarter of the box's on-screen width from its centre is a quarter of 80 image pixels
        // at any scale. The box moves 20 pixels right, to (80, 10, 160, 90).
        drag(cropView, shown.centerX(), shown.centerY(), shown.centerX() + shown.width() / 4f, shown.centerY());
        assertEquals(new Rect(80, 10, 160, 90), overlay.getCropRect());

        ViewGroup buttons = (ViewGroup) ((ViewGroup) cropView.getParent()).getChildAt(1);
        // The second button in the row is Save.
        buttons.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Intent cropped = shadowOf(cropper).getResultIntent();
        assertEquals(80, BitmapFactory.decodeFile(cropped.getStringExtra("path")).getWidth());

        shadowOf(settings).receiveResult(crop.intent, Activity.RESULT_OK, cropped);
        assertEquals("Custom", luckyLabel());
        settings.findViewById(R.id.buttonSave).performClick();
        assertEquals("custom", prefs().getString("lucky_icon", ""));
        File icon = new File(StoragePaths.dataDir(settings), "icon.png");
        // The 80 by 80 crop is saved as icon.png in the data folder, and the pref is set to
        // custom.
        assertEquals(80, BitmapFactory.decodeFile(icon.getPath()).getHeight());

        start();
        ImageView lucky = activity.findViewById(R.id.imageViewLuckyIcon);
        assertEquals(View.VISIBLE, lucky.getVisibility());
        assertEquals(80, ((BitmapDrawable) lucky.getDrawable()).getBitmap().getWidth());
        icon.delete();
        // Once the icon file is deleted, the next start hides the icon view.
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.imageViewLuckyIcon).getVisibility());
    }

    @Test
    public void cameraShotGoesThroughTheFileProviderToTheCropScreen() throws Exception {
        openSettingsAndPickCustom(true);
        AlertDialog source = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Camera", source.getListView().getAdapter().getItem(1));
        shadowOf(source).clickOnItem(1);
        ShadowActivity.IntentForResult shoot = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.intent.getAction());
        // The camera writes to a content URI from the app's file provider, not to a file URI.
        Uri output = shoot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("com.quadevio.calculator.provider", output.getAuthority());

        // The test writes temp.png itself, and the result carries no data, so settings works from
        // the file it named.
        png(new File(StoragePaths.tempDir(settings), "temp.png"), 50, 50);
        shadowOf(settings).receiveResult(shoot.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());

        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(1)).getChildAt(0).performClick();
        // Cancel leaves no result intent, and after a cancelled crop the label stays unset.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
        assertNull(shadowOf(cropper).getResultIntent());
        shadowOf(settings).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertEquals("No lucky icon", luckyLabel());
    }

    @Test
    public void pickerWithoutDataShowsTheErrorToast() {
        openSettingsAndPickCustom(false);
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        // An OK result without a data URI shows the error toast and starts no crop screen.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        assertEquals(settings.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivityForResult());
    }
}
