/*
 * Checks the two ways Ana joins Bea's group: scanning its invitation URL in QRCaptureActivity, or
 * opening the URL through SplashActivity as a VIEW intent. Setup registers both users, creates the
 * group as Bea, and calls storeDrawer for Ana. The scanner tests use reflection on private fields
 * in two ways: to hand barcodes straight to the detector's processor, and to read the Camera held
 * by the camera source. A join is proven by two things: the hashChat and nameChat pair in storage,
 * and exactly one entry for Ana in the server's attender list.
 */
package com.welmeria.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.gson.JsonElement;
import com.welmeria.app.R;
import com.welmeria.app.WelmeriaTestBase;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Joining a group by its invitation link: scanned as a QR code, or opened as a link. */
public class JoinByInvitationTest extends WelmeriaTestBase {

    private User ana, bea;
    private String group;

    @Before
    public void groupOfBea() {
        bea = register("bea@example.com", "Bea");
        ana = register("ana@example.com", "Ana");
        group = createGroup(bea, "{\"name\":\"Familia\"}");
        storeDrawer(ana);
    }

    @Test
    public void scannedInvitationJoinsItsGroupAndAnotherCodeIsIgnored() throws Exception {
        QRCaptureActivity qr = Robolectric.buildActivity(QRCaptureActivity.class).setup().get();

        // A code that is not an invitation URL only shows a toast, and the scanner stays open for
        // another try.
        scan(qr, "https://example.com/menu");
        assertEquals("Este QR no pertenece a ningún grupo WelmeRia", ShadowToast.getTextOfLatestToast());
        assertFalse(qr.isFinishing());

        // The code is seen in two frames before the screen handles the first: one join.
        long before = connectionsRun();
        // Both frames reach the processor before scan idles the main looper, so the second
        // detection arrives while the first is still unhandled.
        scan(qr, "https://app.welmeria.com/invitation/" + group, "https://app.welmeria.com/invitation/" + group);
        waitFor("the join", qr::isFinishing);
        waitForConnections();
        assertEquals(before + 1, connectionsRun());
        // The result carries the bare group hash, not the scanned URL, in QR_DATA.
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        assertEquals(group, shadowOf(qr).getResultIntent().getStringExtra("QR_DATA"));
        assertJoinedWithChatToOpen();
    }

    @Test
    public void scannerLetsGoOfTheCameraWhenHiddenAndWhenClosed() throws Exception {
        // Robolectric starts with no cameras. Adding a back-facing one and granting CAMERA lets
        // the scanner open a camera when its surface is created.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<QRCaptureActivity> qr = Robolectric.buildActivity(QRCaptureActivity.class).setup();
        SurfaceView preview = qr.get().findViewById(R.id.camera_view);
        // Robolectric creates no surface, so the preview holder's first registered callback is
        // called by hand.
        SurfaceHolder.Callback surface = shadowOf(preview).getFakeSurfaceHolder().getCallbacks().iterator().next();

        surface.surfaceCreated(preview.getHolder());
        Camera first = camera(qr.get());
        // Destroying the surface must release the camera, and the next surfaceCreated must open a
        // new one that previews.
        surface.surfaceDestroyed(preview.getHolder());
        assertTrue(shadowOf(first).isReleased());
        surface.surfaceCreated(preview.getHolder());
        Camera again = camera(qr.get());
        assertTrue(shadowOf(again).isPreviewing());
        // Taking the activity through pause, stop and destroy must release the second camera as
        // well.
        qr.pause().stop().destroy();
        assertTrue(shadowOf(again).isReleased());
    }

    @Test
    public void openedInvitationLinkJoinsItsGroupAndGoesToMain() {
        // A VIEW intent with the invitation URL is how the app receives an opened link.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.welmeria.com/invitation/" + group))).setup();

        nextStarted(MainActivity.class);
        assertJoinedWithChatToOpen();
    }

    @Test
    public void openedInvitationLinkWithoutSessionFetchesApiKeyAndOffersLogin() {
        // Removing the three session keys leaves the device with no session, so the splash screen
        // has no API key to start with.
        for (String key : new String[] {"storageApiKey", "storageUser", "storageUserEntity"}) Common.getStorage().remove(key);
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.welmeria.com/invitation/" + group))).setup();

        nextStarted(PreLoginActivity.class);
        assertNotNull(Common.getStorage().getString("storageApiKey", null));
        // Bea is still the only attender, so without a session the link leads to login without
        // joining.
        assertEquals(1, attenders(bea, group).getAsJsonArray("data").size());
    }

    @Test
    public void refusedInvitationLinkGoesOnToMainWithNoChatToOpen() {
        // "nogroup" is not a group hash, so the join is refused, yet the splash screen still goes
        // on to MainActivity.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.welmeria.com/invitation/nogroup"))).setup();

        nextStarted(MainActivity.class);
        assertNull(Common.getStorage().getString("hashChat", null));
    }

    /**
     * Counting Ana's entries and expecting exactly 1 also fails if a join was sent twice.
     */
    private void assertJoinedWithChatToOpen() {
        assertEquals(group, Common.getStorage().getString("hashChat", null));
        assertEquals("Familia", Common.getStorage().getString("nameChat", null));
        int members = 0;
        for (JsonElement a : attenders(bea, group).getAsJsonArray("data")) {
            if (a.getAsJsonObject().get("email").getAsString().equals("ana@example.com")) members++;
        }
        assertEquals(1, members);
    }

    /** The camera that the scanner's camera source holds, or null. */
    private static Camera camera(QRCaptureActivity qr) throws Exception {
        // Reads the scanner's private cameraSource, then returns the first Camera-typed field
        // declared on CameraSource. It returns null when no such field is declared.
        Field sourceField = QRCaptureActivity.class.getDeclaredField("cameraSource");
        sourceField.setAccessible(true);
        Object source = sourceField.get(qr);
        for (Field f : CameraSource.class.getDeclaredFields()) {
            if (f.getType() == Camera.class) {
                f.setAccessible(true);
                return (Camera) f.get(source);
            }
        }
        return null;
    }

    /** What the camera's barcode detector hands its processor for frames showing those codes. */
    @SuppressWarnings("unchecked")
    private static void scan(QRCaptureActivity qr, String... frames) throws Exception {
        // Finds the processor by scanning Detector's declared fields for the Detector.Processor
        // type, and the last match wins. If none matches, processor stays null and the first frame
        // throws NullPointerException.
        Field detectorField = QRCaptureActivity.class.getDeclaredField("barcodeDetector");
        detectorField.setAccessible(true);
        Object detector = detectorField.get(qr);
        Detector.Processor<Barcode> processor = null;
        for (Field f : Detector.class.getDeclaredFields()) {
            if (f.getType() == Detector.Processor.class) {
                f.setAccessible(true);
                processor = (Detector.Processor<Barcode>) f.get(detector);
            }
        }
        // Each text becomes one detection holding a single QR_CODE barcode at key 0, with the same
        // raw and display value.
        for (String text : frames) {
            Barcode code = new Barcode();
            code.format = Barcode.QR_CODE;
            code.rawValue = text;
            code.displayValue = text;
            SparseArray<Barcode> items = new SparseArray<>();
            items.put(0, code);
            processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
        }
        // Idling only after all frames are delivered lets the posted work run once every detection
        // is in.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
