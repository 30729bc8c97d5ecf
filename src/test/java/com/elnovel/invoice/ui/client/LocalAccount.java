package com.elnovel.invoice.ui.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoicepro.a.R;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Setup shared by the estimate and client tests: a local account made as a user makes it. */
public final class LocalAccount {
    private LocalAccount() {
    }

    /** Launcher, then "sign later" on the start screen it routes to; returns the DAO. */
    public static InvoiceDao signLater() throws java.io.IOException {
        local.cloud.CloudStandInServer.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity empty = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        Intent next = shadowOf(empty).getNextStartedActivity();
        Activity start = Robolectric.buildActivity(activityClass(next), next).setup().get();
        start.findViewById(R.id.sign_later).performClick();
        idle();
        return new InvoiceDao(RuntimeEnvironment.getApplication());
    }

    /** Starts the activity an intent names, as the system would. */
    public static <T extends Activity> T start(Intent intent) {
        T a = Robolectric.buildActivity(LocalAccount.<T>activityClass(intent), intent).setup().get();
        idle();
        return a;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> Class<T> activityClass(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs every load a screen queued on its executor and shows the last, so its list is read in its final state. */
    public static void drain(java.util.concurrent.ExecutorService executor) throws Exception {
        idle();
        executor.submit(() -> { }).get();
        idle();
    }

    /** Idles the main looper until the condition holds (background executors), at most 15 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
    }

    /** Avatar -> Gallery hands back the picture, the crop screen's Done hands the crop back to the form. */
    public static void cropFromGallery(Activity form, android.net.Uri picked) {
        cropFromGallery(form, picked, frame -> { });
    }

    /** As above, with the user's gestures on the crop frame before Done. */
    public static void cropFromGallery(Activity form, android.net.Uri picked, java.util.function.Consumer<View> gestures) {
        click(form, R.id.avatar_iv);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick();
        idle();
        Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        Intent cropIntent = shadowOf(form).getNextStartedActivityForResult().intent;
        com.elnovel.invoice.ui.crop.CropImageActivity crop = start(cropIntent);
        gestures.accept(crop.cropView);
        ((android.view.ViewGroup) ((android.view.ViewGroup) crop.cropView.getParent()).getChildAt(1)).getChildAt(1).performClick();
        shadowOf(form).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** The kept crop of the photo of the client the query (client_photo_id of one row) finds. */
    public static java.io.File croppedPhoto(InvoiceDao db, Activity form, String photoIdQuery) {
        android.database.Cursor c = db.database.rawQuery(photoIdQuery, null);
        c.moveToFirst();
        java.io.File avatar = new java.io.File(app.util.AppUtils.getStorageDirPath(form), "Image/crop/" + c.getString(0) + ".jpg");
        c.close();
        return avatar;
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        v.performClick();
        idle();
    }

    public static boolean tablet() {
        return MyApplication.isTablet;
    }
}
