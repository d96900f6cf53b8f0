/*
 * Drives the magnifier activity under Robolectric on a faked back camera and checks what each
 * button, surface callback, lifecycle step and dialog leaves behind. set_up_the_phone shapes the
 * camera Parameters before each test, start grants both permissions and runs the activity to
 * resumed, and show_preview plays the surface callbacks a screen would send. Helpers fake clicks,
 * two-finger pinches, JPEG data and the saved-pictures folder; most assertions read settings back
 * from m_parameters or from the activity's fields. Two camera shadows make the camera refuse
 * unsupported settings or refuse to open.
 */
package zalvilix.lightmagnifier.glass;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.ads.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MagnifierActiviTest {
    /**
     * Both permissions that start grants, and that the activity is expected to request in this
     * order when they are missing.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The Robolectric application the activity runs in; permissions are granted, broadcasts read
     * and preferences stored through it.
     */
    Application m_app = RuntimeEnvironment.getApplication();
    // the phone's back camera, as Camera.open() hands it to the app: zoom 0..60 and a torch
    Camera.Parameters m_parameters;

    /**
     * Runs before each test: a camera is opened and released only to reach its Parameters, which
     * are then edited; the assertions later read the activity's camera settings back from this
     * same object.
     */
    @Before
    public void set_up_the_phone() {
        Camera camera = Camera.open(0);
        m_parameters = camera.getParameters();
        camera.release();
        m_parameters.set("zoom-supported", "true");
        m_parameters.set("max-zoom", "60");
        // Three preview sizes in this order: 1920x1080 (16:9), 640x480 and 1440x1080 (both 4:3);
        // the first and last share height 1080, so the order decides ties.
        m_parameters.set("preview-size-values", "1920x1080,640x480,1440x1080");
        shadowOf(m_parameters).setSupportedFlashModes("off", "torch");
    }

    /**
     * Permissions are granted before the build so the activity opens the camera instead of asking;
     * setup() carries it through create, start and resume.
     */
    MagnifierActivi start() {
        shadowOf(m_app).grantPermissions(PERMISSIONS);
        return Robolectric.buildActivity(MagnifierActivi.class).setup().get();
    }

    // the host's part: the preview surface comes up with the given size
    static void show_preview(MagnifierActivi activity, int width, int height) {
        CameraView view = activity.m_camera_view;
        view.surfaceCreated(view.getHolder());
        // Created before changed, as the platform calls them; the 1080x1440 size most tests pass
        // is a portrait surface.
        view.surfaceChanged(view.getHolder(), PixelFormat.OPAQUE, width, height);
    }

    /**
     * The main looper is idled after the click so anything the handler posted has run before the
     * caller asserts.
     */
    static void click(MagnifierActivi activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int visibility(MagnifierActivi activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    // two fingers on the view: they begin the pinch at from_span apart and end to_span apart
    static void pinch(View view, float from_span, float to_span) {
        // Fingers land 50 pixels from from_span on the side away from to_span; the first move to
        // from_span starts the detector's gesture there, so the second move reports to_span /
        // from_span, e.g. 300 to 450 gives 1.5.
        float begin = from_span + (to_span > from_span ? -50 : 50);
        long time = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        // One finger down, the second finger down at pointer index 1 (held in the action's index
        // bits), two moves, then the second finger up.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)};
        float[] spans = {begin, begin, from_span, to_span, to_span};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            // The fingers sit symmetrically about x = 400, y = 400, so the pinch focus stays at
            // that point and only the span changes.
            coords[0].x = 400 - spans[i] / 2;
            coords[1].x = 400 + spans[i] / 2;
            coords[0].y = coords[1].y = 400;
            // Events are 20 ms apart; ACTION_DOWN carries only the first pointer, every later
            // event both.
            MotionEvent event = MotionEvent.obtain(time, time + i * 20, actions[i], i == 0 ? 1 : 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
        }
    }

    /**
     * A blank bitmap of the given size, JPEG-encoded at quality 90, gives the picture callback
     * valid image bytes.
     */
    static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static File[] saved_pictures() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "Magnifier").listFiles();
        // listFiles returns null while the Magnifier folder does not exist, so an empty array is
        // returned instead and callers can take its length.
        return files == null ? new File[0] : files;
    }

    @Test
    public void start_opens_the_camera_wires_every_button_and_activates_the_banner() {
        MagnifierActivi activity = start();

        assertSame(activity, ((MagnifierApp) activity.getApplication()).m_activity);
        // The bitwise AND is nonzero only if FLAG_FULLSCREEN is among the window flags.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertNotNull(activity.m_camera);
        assertSame(activity.m_camera, activity.m_camera_view.m_camera);
        for (int id : new int[] {R.id.rotate_2, R.id.filter_2, R.id.shot_2, R.id.flash_2, R.id.freeze_2, R.id.option_2}) {
            assertTrue(activity.findViewById(id).hasOnClickListeners());
        }
        // The slider's range follows the max-zoom of 60 set in set_up.
        assertEquals(60, activity.m_zoom_slider.getMax());
        // Visible because set_up lists torch among the flash modes.
        assertEquals(View.VISIBLE, visibility(activity, R.id.flash_2));
        assertEquals(View.GONE, visibility(activity, R.id.freeze_view));
        ViewGroup ad_layer = activity.findViewById(R.id.ad_layer);
        assertEquals(View.VISIBLE, ad_layer.getVisibility());
        assertTrue(ad_layer.getChildAt(0) instanceof AdView);
        // start granted both permissions, so no request is expected.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void banner_is_hidden_shown_and_removed() {
        MagnifierActivi activity = start();
        ViewGroup ad_layer = activity.findViewById(R.id.ad_layer);
        activity.m_admob.HideAdView();
        assertEquals(View.GONE, ad_layer.getVisibility());
        activity.m_admob.ShowAdView();
        assertEquals(View.VISIBLE, ad_layer.getVisibility());

        // After RemoveAdView the layer is both hidden and emptied of its AdView.
        activity.m_admob.RemoveAdView();
        assertEquals(View.GONE, ad_layer.getVisibility());
        assertEquals(0, ad_layer.getChildCount());
    }

    @Test
    public void surface_callbacks_set_up_and_start_the_preview_and_stop_it() {
        // Both focus modes are offered so the test can see which one the activity picks.
        shadowOf(m_parameters).setSupportedFocusModes("auto", "continuous-video");
        MagnifierActivi activity = start();
        Camera camera = activity.m_camera;

        show_preview(activity, 1080, 1440);

        // Format, rotation and preview display are expected set once the two surface callbacks
        // have run.
        assertEquals(ImageFormat.NV21, m_parameters.getPreviewFormat());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertSame(activity.m_camera_view.getHolder(), shadowOf(camera).getPreviewDisplay());
        // 24 is the zoom a fresh start restores; the expected labels in these tests follow 1 +
        // zoom / 10, so 24 reads 3.4x, 10 reads 2.0x and 30 reads 4.0x.
        assertEquals(24, m_parameters.getZoom());
        assertEquals(24, activity.m_zoom_slider.getProgress());
        assertEquals("3.4x", activity.m_zoom_text.getText().toString());
        // portrait surface, rotated 90: the 4:3 size of the nearest height
        assertEquals(1440, m_parameters.getPreviewSize().width);
        // continuous-video is expected whenever the camera offers it alongside auto.
        assertEquals("continuous-video", m_parameters.getFocusMode());
        assertTrue(shadowOf(camera).isPreviewing());

        activity.m_camera_view.surfaceDestroyed(activity.m_camera_view.getHolder());
        assertFalse(shadowOf(camera).isPreviewing());
    }

    // a phone's camera refuses a focus mode or colour effect that it doesn't have
    @Implements(Camera.class)
    public static class ShadowStrictCamera extends org.robolectric.shadows.ShadowCamera {
        /**
         * Both values are checked before the real setParameters, so a refused setting throws and
         * is never stored; an unset (null) value passes.
         */
        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            refuse_unsupported(parameters.getFocusMode(), parameters.getSupportedFocusModes());
            refuse_unsupported(parameters.getColorEffect(), parameters.getSupportedColorEffects());
            super.setParameters(parameters);
        }

        static void refuse_unsupported(String value, List<String> supported) {
            if (value != null && !supported.contains(value)) throw new RuntimeException("setParameters failed");
        }
    }

    @Test
    @Config(shadows = ShadowStrictCamera.class)
    public void fixed_focus_camera_still_starts_the_preview() {
        // Only fixed focus is supported, so the strict shadow throws for any other focus mode the
        // activity sets; the preview has to start regardless.
        shadowOf(m_parameters).setSupportedFocusModes("fixed");
        m_parameters.setFocusMode("fixed");
        MagnifierActivi activity = start();

        show_preview(activity, 1080, 1440);

        assertTrue(shadowOf(activity.m_camera).isPreviewing());
    }

    @Test
    public void saved_zoom_is_clamped_to_the_camera_maximum() {
        // Below the restored 24, so the zoom must be clamped: 10 on the camera and the slider,
        // which reads 2.0x.
        m_parameters.set("max-zoom", "10");
        MagnifierActivi activity = start();

        show_preview(activity, 1080, 1440);

        assertEquals(10, m_parameters.getZoom());
        assertEquals(10, activity.m_zoom_slider.getProgress());
        assertEquals("2.0x", activity.m_zoom_text.getText().toString());
    }

    @Test
    public void zoom_slider_sets_camera_zoom_text_and_saved_zoom() {
        MagnifierActivi activity = start();
        show_preview(activity, 1080, 1440);

        // Calls the listener directly as a user drag to 30 would; 30 must reach the camera, the
        // label, the saved option and the CameraView.
        shadowOf(activity.m_zoom_slider).getOnSeekBarChangeListener().onProgressChanged(activity.m_zoom_slider, 30, true);

        assertEquals(30, m_parameters.getZoom());
        assertEquals("4.0x", activity.m_zoom_text.getText().toString());
        assertEquals(30, activity.m_mag_option.m_view_zoom);
        assertEquals(30, activity.m_camera_view.get_view_zoom());
    }

    @Test
    public void pinch_on_the_preview_zooms_from_where_it_began_up_to_the_maximum() {
        MagnifierActivi activity = start();
        show_preview(activity, 1080, 1440);

        pinch(activity.m_camera_view, 300, 450);
        // 1.5 times the span: 24 + 22
        assertEquals(46, m_parameters.getZoom());
        assertEquals(46, activity.m_zoom_slider.getProgress());

        // A further doubling pinch overshoots, so zoom and slider both stop at max-zoom 60.
        pinch(activity.m_camera_view, 300, 600);
        assertEquals(60, m_parameters.getZoom());
        assertEquals(60, activity.m_zoom_slider.getProgress());
    }

    @Test
    public void rotate_button_cycles_the_rotation_and_picks_the_preview_size_again() {
        MagnifierActivi activity = start();
        show_preview(activity, 1080, 1440);

        // Each click adds 90 degrees: 90, 180, 270, 0 and back to 90.
        click(activity, R.id.rotate_2);
        assertEquals(180, shadowOf(activity.m_camera).getDisplayOrientation());
        // no size is near the landscape aspect now: the nearest height, first of the ties
        assertEquals(1920, m_parameters.getPreviewSize().width);

        click(activity, R.id.rotate_2);
        click(activity, R.id.rotate_2);
        assertEquals(0, shadowOf(activity.m_camera).getDisplayOrientation());
        // The fourth click returns to 90, and the portrait surface again picks the 4:3 size
        // 1440x1080.
        click(activity, R.id.rotate_2);
        assertEquals(90, activity.m_camera_view.get_view_rotate());
        assertEquals(1440, m_parameters.getPreviewSize().width);
    }

    @Test
    public void filter_button_cycles_none_negative_mono_and_saves_it() {
        MagnifierActivi activity = start();
        // Expected after each click: none becomes negative, then mono, then none again, with the
        // saved filter mode following.
        String[] effects = {Camera.Parameters.EFFECT_NEGATIVE, Camera.Parameters.EFFECT_MONO, Camera.Parameters.EFFECT_NONE};
        int[] modes = {MagnifierActivi.FILTER_NEGATIVE, MagnifierActivi.FILTER_MONO, MagnifierActivi.FILTER_NONE};
        for (int i = 0; i < 3; i++) {
            click(activity, R.id.filter_2);
            assertEquals(effects[i], m_parameters.getColorEffect());
            assertEquals(modes[i], activity.m_mag_option.m_view_filter_mode);
        }
    }

    @Test
    @Config(shadows = ShadowStrictCamera.class)
    public void filter_the_camera_lacks_is_passed_over_without_a_crash() {
        // Negative is not offered, so the strict shadow throws if the activity sets it; after two
        // clicks the cycle must still end on mono, both on the camera and in the saved mode.
        m_parameters.set("effect-values", "none,mono");
        MagnifierActivi activity = start();

        click(activity, R.id.filter_2);
        click(activity, R.id.filter_2);

        assertEquals(Camera.Parameters.EFFECT_MONO, m_parameters.getColorEffect());
        assertEquals(MagnifierActivi.FILTER_MONO, activity.m_mag_option.m_view_filter_mode);
    }

    @Test
    public void flash_button_turns_the_torch_on_and_off() {
        MagnifierActivi activity = start();
        click(activity, R.id.flash_2);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, m_parameters.getFlashMode());
        // The on state shows the flash_button_2 drawable and is saved as 1; off goes back to
        // flash_button and 0.
        assertEquals(R.drawable.flash_button_2, shadowOf(activity.m_flash_button_2.getDrawable()).getCreatedFromResId());
        assertEquals(1, activity.m_mag_option.m_turn_on_flash);

        click(activity, R.id.flash_2);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, m_parameters.getFlashMode());
        assertEquals(R.drawable.flash_button, shadowOf(activity.m_flash_button_2.getDrawable()).getCreatedFromResId());
        assertEquals(0, activity.m_mag_option.m_turn_on_flash);
    }

    @Test
    public void flash_button_is_hidden_without_a_torch() {
        // Flash is offered but not torch, so the button is expected GONE.
        shadowOf(m_parameters).setSupportedFlashModes("off", "on");
        MagnifierActivi activity = start();
        assertEquals(View.GONE, visibility(activity, R.id.flash_2));
    }

    @Test
    public void freeze_shows_the_next_frame_rotated_and_unfreezes() {
        MagnifierActivi activity = start();
        show_preview(activity, 1080, 1440);

        // The controls change at the click, before any frame arrives: the slider becomes INVISIBLE
        // and the filter button GONE.
        click(activity, R.id.freeze_2);
        assertEquals(View.INVISIBLE, visibility(activity, R.id.zoom_slider));
        assertEquals(View.GONE, visibility(activity, R.id.filter_2));
        // An NV21 frame of 640x480 is 640 * 480 * 3 / 2 = 460800 bytes: a full Y plane plus chroma
        // at a quarter resolution per channel.
        shadowOf(activity.m_camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);

        // Once the frame becomes a picture the preview stops and the freeze view shows exactly the
        // bitmap held in m_freeze_bitmap.
        assertFalse(shadowOf(activity.m_camera).isPreviewing());
        assertEquals(View.VISIBLE, visibility(activity, R.id.freeze_view));
        Bitmap frozen = ((BitmapDrawable) activity.m_freeze_view.getDrawable()).getBitmap();
        assertNotNull(frozen);
        assertSame(activity.m_freeze_bitmap, frozen);

        // A second freeze click undoes all of it: view gone, slider back, bitmap dropped, preview
        // running again.
        click(activity, R.id.freeze_2);
        assertEquals(View.GONE, visibility(activity, R.id.freeze_view));
        assertEquals(View.VISIBLE, visibility(activity, R.id.zoom_slider));
        assertNull(activity.m_freeze_bitmap);
        assertTrue(shadowOf(activity.m_camera).isPreviewing());
    }

    @Test
    public void frame_that_makes_no_picture_unfreezes_with_a_toast() {
        MagnifierActivi activity = start();
        show_preview(activity, 1080, 1440);

        click(activity, R.id.freeze_2);
        // A null frame cannot become a picture; the activity must toast, restore the controls and
        // leave m_do_freeze true, the same value back leaves after unfreezing in a later test.
        shadowOf(activity.m_camera).invokePreviewCallback(null);

        assertEquals(activity.getString(R.string.freeze_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(activity, R.id.freeze_view));
        assertEquals(View.VISIBLE, visibility(activity, R.id.filter_2));
        assertTrue(activity.m_do_freeze);
    }

    @Test
    public void pinch_on_the_frozen_picture_zooms_it_but_not_below_fitted() {
        MagnifierActivi activity = start();
        ZoomImageView view = activity.m_freeze_view;
        view.setImageBitmap(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888));

        // 300 to 600 doubles the span, so both scales reach 2 within float error.
        pinch(view, 300, 600);
        assertEquals(2, view.getScaleX(), 0.01);
        assertEquals(2, view.getScaleY(), 0.01);

        // A new bitmap resets the scale to exactly 1, and a pinch that halves the span is held at
        // 1.
        view.setImageBitmap(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888));
        assertEquals(1, view.getScaleX(), 0);
        pinch(view, 600, 300);
        assertEquals(1, view.getScaleX(), 0);
    }

    @Test
    public void shot_saves_the_camera_picture_and_the_frozen_one() throws Exception {
        MagnifierActivi activity = start();
        show_preview(activity, 1080, 1440);

        // After the shot click the test hands the JPEG to the picture callback itself.
        click(activity, R.id.shot_2);
        activity.m_picture_callback.onPictureTaken(jpeg(64, 48), activity.m_camera);

        File[] pictures = saved_pictures();
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].getName().matches("picture_[0-9_]+\\.jpg"));
        assertEquals(activity.getString(R.string.picture_saved) + pictures[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        Intent scan = shadowOf(m_app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + pictures[0].getAbsolutePath(), scan.getDataString());
        // m_bLocked must be cleared once the picture is saved.
        assertFalse(activity.m_bLocked);

        click(activity, R.id.freeze_2);
        // With a frozen frame, the next shot must write a file at the click, with no picture
        // callback.
        shadowOf(activity.m_camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        // Waits 2 ms so the second save falls on a later clock millisecond than the first.
        Thread.sleep(2);
        click(activity, R.id.shot_2);
        assertEquals(2, saved_pictures().length);
        // Exactly one shutter click is expected across the two shots.
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    }

    @Test
    public void picture_that_cannot_be_rotated_is_saved_as_its_raw_bytes() throws Exception {
        MagnifierActivi activity = start();
        byte[] data = "not a jpeg".getBytes("UTF-8");
        // With invalid data disallowed, Robolectric's BitmapFactory returns null for these bytes,
        // so the activity has no bitmap to rotate and must write them unchanged.
        ShadowBitmapFactory.setAllowInvalidImageData(false);

        activity.m_picture_callback.onPictureTaken(data, activity.m_camera);

        assertArrayEquals(data, Files.readAllBytes(saved_pictures()[0].toPath()));
    }

    @Test
    public void option_button_opens_the_options_and_resume_follows_them() {
        MagnifierActivi activity = start();
        click(activity, R.id.option_2);
        // The next started activity must target PreferenceActivi.
        assertEquals(PreferenceActivi.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A new start() reads these preferences: the rotate button disappears and a wake lock is
        // taken and held.
        PreferenceManager.getDefaultSharedPreferences(m_app).edit()
            .putBoolean("option_show_rotate_button", false).putBoolean("option_keep_screen_on", true).commit();
        activity = start();
        assertEquals(View.GONE, visibility(activity, R.id.rotate_2));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void settings_are_saved_on_stop_and_loaded_on_resume() {
        // The controller is kept so this same activity can be paused and stopped, where the
        // settings are written.
        ActivityController<MagnifierActivi> controller = Robolectric.buildActivity(MagnifierActivi.class);
        shadowOf(m_app).grantPermissions(PERMISSIONS);
        MagnifierActivi activity = controller.setup().get();
        // One rotate click gives 180, one filter click negative, one flash click torch.
        click(activity, R.id.rotate_2);
        click(activity, R.id.filter_2);
        click(activity, R.id.flash_2);
        activity.set_zoom(33, true);
        activity.m_mag_option.m_run_count = 7;
        activity.m_mag_option.m_do_not_show_again = 1;
        controller.pause().stop();

        // A new activity must bring back each value that the stop saved.
        MagnifierActivi again = start();
        assertEquals(180, again.m_camera_view.get_view_rotate());
        assertEquals(33, again.m_camera_view.get_view_zoom());
        assertEquals(Camera.Parameters.EFFECT_NEGATIVE, m_parameters.getColorEffect());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, m_parameters.getFlashMode());
        assertEquals(7, again.m_mag_option.m_run_count);
        assertEquals(1, again.m_mag_option.m_do_not_show_again);
    }

    @Test
    public void leaving_releases_the_camera_and_coming_back_opens_it_again() {
        shadowOf(m_parameters).setSupportedFocusModes("auto");
        ActivityController<MagnifierActivi> controller = Robolectric.buildActivity(MagnifierActivi.class);
        shadowOf(m_app).grantPermissions(PERMISSIONS);
        MagnifierActivi activity = controller.setup().get();
        Camera first = activity.m_camera;
        // No picture callback follows this click, yet m_bLocked must be false after the stop.
        click(activity, R.id.shot_2);

        controller.pause().stop();
        assertTrue(shadowOf(first).isReleased());
        assertFalse(activity.m_bLocked);

        // Restart and resume must open a new camera, hand it to CameraView and start its preview
        // once the surface is back.
        controller.restart().resume();
        assertNotNull(activity.m_camera);
        assertSame(activity.m_camera, activity.m_camera_view.m_camera);
        show_preview(activity, 1080, 1440);
        assertTrue(shadowOf(activity.m_camera).isPreviewing());
    }

    @Test
    public void back_finishes_and_counts_the_run_or_unfreezes() {
        MagnifierActivi activity = start();
        show_preview(activity, 1080, 1440);
        click(activity, R.id.freeze_2);
        shadowOf(activity.m_camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);

        // With a frozen picture, back only unfreezes and the activity stays.
        activity.onBackPressed();
        assertTrue(activity.m_do_freeze);
        assertFalse(activity.isFinishing());

        // The second back finishes: the run count goes from 0 to 1 and the camera is released to
        // null.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(1, activity.m_mag_option.m_run_count);
        assertNull(activity.m_camera);
    }

    @Test
    public void rate_prompt_shows_at_runs_2_5_9_and_every_fifth_after_10() {
        MagnifierActivi activity = start();
        StringBuilder runs = new StringBuilder();
        // Each run count from 0 to 30 is put through the prompt's condition and the matching ones
        // collected.
        for (int run = 0; run <= 30; run++) {
            activity.m_mag_option.m_run_count = run;
            if (activity.show_rate_condition()) runs.append(run).append(' ');
        }
        assertEquals("2 5 9 14 19 24 29 ", runs.toString());

        // The do-not-show flag turns the prompt off even at a run count that would show it.
        activity.m_mag_option.m_run_count = 5;
        activity.m_mag_option.m_do_not_show_again = 1;
        assertFalse(activity.show_rate_condition());
    }

    /**
     * Sets a run count that shows the prompt, presses back and idles the looper; the activity must
     * stay open behind the rate dialog, which is returned.
     */
    AlertDialog back_at_run(int run_count) {
        MagnifierActivi activity = start();
        activity.m_mag_option.m_run_count = run_count;
        activity.m_mag_option.m_do_not_show_again = 0;
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rate_dialog_ok_opens_the_store_and_never_asks_again() {
        AlertDialog dialog = back_at_run(2);
        // back_at_run keeps its activity local, so it is read here from the static
        // MagnifierActivi_this field.
        MagnifierActivi activity = MagnifierActivi.MagnifierActivi_this;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // OK opens the store page for this package, finishes, sets do-not-show and counts the run,
        // 2 becoming 3.
        assertEquals("market://details?id=zalvilix.lightmagnifier.glass", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
        assertEquals(1, activity.m_mag_option.m_do_not_show_again);
        assertEquals(3, activity.m_mag_option.m_run_count);
    }

    @Test
    public void rate_dialog_later_no_and_cancel_each_finish() {
        // Neutral, negative, then a cancel, marked by 0; only the negative button sets
        // do-not-show.
        int[] buttons = {AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE, 0};
        int[] never_again = {0, 1, 0};
        for (int i = 0; i < 3; i++) {
            AlertDialog dialog = back_at_run(9);
            MagnifierActivi activity = MagnifierActivi.MagnifierActivi_this;
            if (buttons[i] == 0) dialog.cancel();
            else dialog.getButton(buttons[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(activity.isFinishing());
            assertEquals(never_again[i], activity.m_mag_option.m_do_not_show_again);
            // Every way out counts the run, 9 becoming 10; each pass starts a new activity through
            // back_at_run.
            assertEquals(10, activity.m_mag_option.m_run_count);
        }
    }

    @Test
    public void without_permission_it_asks_and_a_granted_answer_reopens_the_camera() {
        // Built without granting, so the activity must request both permissions with its request
        // code.
        MagnifierActivi activity = Robolectric.buildActivity(MagnifierActivi.class).setup().get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(activity.MY_PERMISSIONS_REQUEST_RESULT, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // A camera is already held before the answer; granting must release it, open a new one and
        // have that previewing without surface callbacks from the test.
        Camera first = activity.m_camera;

        activity.onRequestPermissionsResult(activity.MY_PERMISSIONS_REQUEST_RESULT, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        assertNotSame(first, activity.m_camera);
        assertTrue(shadowOf(first).isReleased());
        assertTrue(shadowOf(activity.m_camera).isPreviewing());
    }

    @Test
    public void refused_permission_shows_a_toast_and_finishes() {
        MagnifierActivi activity = Robolectric.buildActivity(MagnifierActivi.class).setup().get();

        // One denied permission is enough for the toast and the finish.
        activity.onRequestPermissionsResult(activity.MY_PERMISSIONS_REQUEST_RESULT, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals("If it is not allowed, you can 'NOT' use app", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    // another app holds the camera
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends org.robolectric.shadows.ShadowCamera {
        /**
         * Only the no-argument open() is replaced, which leaves the Camera.open(0) in set_up
         * working.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("camera in use");
        }
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void camera_held_by_another_app_shows_a_toast() {
        // The failed open must leave m_camera null and report with the camera_already_used toast.
        MagnifierActivi activity = start();
        assertNull(activity.m_camera);
        assertEquals(activity.getString(R.string.camera_already_used), ShadowToast.getTextOfLatestToast());
    }
}
