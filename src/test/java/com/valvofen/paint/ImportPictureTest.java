/*
 * Robolectric tests of adding a picture as the drawing's background: each test taps "Add image",
 * delivers a gallery pick or camera result to the drawing screen, confirms the crop dialog and
 * checks the decoded regions, the background type and the written files. Two shadows and one
 * content provider replace platform pieces: RegionDecoder records every requested source
 * rectangle, FileImageDecoder lets file descriptors decode through the stream path, and MediaStand
 * maps content Uris to local files. Their static list and map outlive a single test, so setUp
 * clears them, and tests index RegionDecoder.sRegions by the order in which crops were confirmed.
 */
package com.valvofen.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.ads.AdView;
import com.ralrevex.fingerpaintfree.R;
import com.valvofen.paint.appcomponents.DrawActivity;
import com.valvofen.paint.dialogs.DialogImageCrop;
import com.valvofen.paint.fileutils.StorageHelper;
import com.valvofen.paint.views.DrawingView;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapRegionDecoder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** A picture from the gallery or the camera, cropped and turned, becomes the background. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RasterCanvas.class, ImportPictureTest.RegionDecoder.class, ImportPictureTest.FileImageDecoder.class})
public class ImportPictureTest {

    /**
     * Records the source regions that the app decodes. Robolectric's decoder fails on the null
     * options that the app passes for small pictures, and gives blank pixels in any case.
     */
    @Implements(BitmapRegionDecoder.class)
    public static class RegionDecoder extends ShadowBitmapRegionDecoder {
        /**
         * Appended on every decode and cleared in setUp, so entry 0 is the first crop confirmed in
         * a test and entry i the i-th; static because Robolectric, not the test, creates the
         * shadow instances.
         */
        static final List<Rect> sRegions = new ArrayList<>();

        @Implementation
        @Override
        protected Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
            // A copy is stored so later changes the caller makes to its own Rect cannot alter what
            // was recorded.
            sRegions.add(new Rect(rect));
            // Returns an empty ARGB bitmap exactly the size of the region and ignores the options,
            // so the pixel size of whatever the app builds from it follows only from the requested
            // rectangle.
            return Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
        }
    }

    /** Robolectric's legacy ImageDecoder lacks the SDK 35 form of nCreate for a file. */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                ImageDecoder.Source source) {
            // Wraps the descriptor in a stream and hands it to the stream form with a 4096-byte
            // buffer; the length argument is not used, so everything from the descriptor's current
            // position is read.
            return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, source);
        }
    }

    /** Stands in for the phone's media store: scanned files and inserted images, by content Uri. */
    public static class MediaStand extends ContentProvider {
        /**
         * Maps each handed-out content Uri to its backing file; shared by every MediaStand
         * instance and cleared in setUp, so Uri numbering restarts at 0 in each test.
         */
        static final Map<Uri, File> sFiles = new HashMap<>();

        private Uri add(File file) {
            // The number is the map's size before this entry, so the first Uri ends in /0 and the
            // next in /1; registering the same file twice yields two Uris.
            Uri uri = Uri.parse("content://media/external/images/media/" + sFiles.size());
            sFiles.put(uri, file);
            return uri;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Treats arg as a file path and returns its new Uri under EXTRA_STREAM, ignoring
            // method and extras; since insert only makes files named media plus a number, this is
            // the only path here that can register the temp_photo file the camera test expects.
            out.putParcelable(Intent.EXTRA_STREAM, add(new File(arg)));
            return out;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ignores the given Uri and values and registers a file in the cache directory, for
            // example media0 for a test's first entry.
            return add(new File(getContext().getCacheDir(), "media" + sFiles.size()));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode string is parsed so a "w" open from openOutputStream gets a writable
            // descriptor, which the camera test uses to write its photo.
            return ParcelFileDescriptor.open(sFiles.get(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No cursor is offered; queries on this authority get null.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 1;
        }
    }

    @Before
    public void setUp() {
        // AppStart.reset runs first, then the two static recordings are cleared so region indexes
        // and Uri numbers start from zero.
        AppStart.reset();
        RegionDecoder.sRegions.clear();
        MediaStand.sFiles.clear();
    }

    private static File picture(int width, int height) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // Writes a black RGB PNG of the given size; every call writes the same picked.png in the
        // cache directory, overwriting any earlier one.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Taps "Add image" (no camera: the gallery opens) and returns the picture as the gallery's pick. */
    private static DialogImageCrop pick(DrawActivity draw, File picture) {
        User.tapToolbar(draw, R.string.add_image);
        // The request the app started is fetched so the result can be delivered against that same
        // intent.
        ShadowActivity.IntentForResult request = shadowOf(draw).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        // RESULT_OK with a file Uri as data is the gallery's answer; the crop dialog opens in
        // response.
        shadowOf(draw).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Lets the posted result handling run before the dialog is looked up.
        AppStart.settle();
        // Throws ClassCastException, failing the calling test, if the newest dialog is not a crop
        // dialog.
        return (DialogImageCrop) ShadowDialog.getLatestDialog();
    }

    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Settles after the click so the dialog's work, such as decoding a region, is done before
        // any assertion.
        AppStart.settle();
    }

    /** Drags the crop frame as far as it goes towards the top left. */
    private static void dragFrameToStart(Dialog dialog) {
        // The -5000 offsets are far larger than the picture sizes these tests use, so the frame
        // ends against its left and top limits wherever it started.
        User.drag(dialog.findViewById(R.id.image_crop_view), 50, 50, -5000, -5000);
    }

    private static int adVisibility(DrawActivity draw) {
        // Only direct children of the content root are searched; an AdView nested deeper is not
        // found and the helper throws.
        ViewGroup content = draw.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AdView) {
                return content.getChildAt(i).getVisibility();
            }
        }
        throw new AssertionError("no ad view");
    }

    private static void assertSize(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding reads the header without building a bitmap, filling just outWidth
        // and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // Comparing "WxH" strings makes a failure show both dimensions at once.
        assertEquals(width + "x" + height, options.outWidth + "x" + options.outHeight);
    }

    @Test
    public void galleryPictureBecomesTheCroppedBackgroundAndIsSaved() throws Exception {
        DrawActivity draw = User.newDrawing(AppStart.launch());
        DrawingView view = draw.getDrawingView();

        DialogImageCrop dialog = pick(draw, picture(400, 300));
        // While the crop dialog is up the ad view is hidden; it is checked visible again once the
        // background is set.
        assertEquals(View.INVISIBLE, adVisibility(draw));
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.image_crop_view).getVisibility());
        // Confirming the crop decodes one region, recorded as sRegions entry 0.
        tap(dialog, R.id.button_positive);

        // The frame has the drawing's aspect, the picture's full height, and starts centred.
        Rect region = RegionDecoder.sRegions.get(0);
        assertEquals(0, region.top);
        assertEquals(300, region.bottom);
        // For example, with a drawing of width/height 0.75 the region is 300 tall and 225 wide,
        // and centred on the 400 px picture it runs from 87.5 to 312.5, so left plus right is 400;
        // the tolerance of 2 absorbs rounding.
        assertEquals(300f * view.getWidth() / view.getHeight(), region.width(), 2);
        assertEquals(400, region.left + region.right, 2);
        assertEquals(DrawingView.BG_TYPE_IMAGE, view.getBackgroundType());
        // The cropped result is written to the project's temporary background file at exactly the
        // drawing view's pixel size.
        File temp = StorageHelper.getProjectTempBackgroundFile();
        assertTrue(temp.exists());
        assertSize(temp, view.getWidth(), view.getHeight());
        assertEquals(View.VISIBLE, adVisibility(draw));

        // Saving asks for confirmation; the screen finishes once saving is done, and the settle
        // lets remaining work end before the files are read.
        User.tapToolbar(draw, R.string.save);
        tap(ShadowDialog.getLatestDialog(), R.id.button_positive);
        AppStart.waitFor(draw::isFinishing);
        AppStart.settle();
        File project = StorageHelper.getProjectDir(draw.getProjectId());
        // The saved background is compared with the temporary file by length only.
        assertEquals(temp.length(), new File(project, "background").length());
        // The project file must contain the image background type as the quoted string
        // bg_type_image.
        assertTrue(new String(Files.readAllBytes(new File(project, "project").toPath()), "UTF-8").contains("\"bg_type_image\""));
    }

    @Test
    public void cancelledPickLeavesTheDrawingAsItWas() throws Exception {
        DrawActivity draw = User.newDrawing(AppStart.launch());
        DrawingView view = draw.getDrawingView();
        int color = view.getBackgroundColor();
        User.tapToolbar(draw, R.string.add_image);

        // A cancelled result with null data is delivered to the same request.
        shadowOf(draw).receiveResult(shadowOf(draw).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        AppStart.settle();

        // No crop dialog may appear, and the colour and background type stay as read before the
        // tap.
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogImageCrop);
        assertEquals(DrawingView.BG_TYPE_COLOR, view.getBackgroundType());
        assertEquals(color, view.getBackgroundColor());
        // Nothing is written to the temporary background file.
        assertFalse(StorageHelper.getProjectTempBackgroundFile().exists());
    }

    /**
     * The frame, dragged to the top left of the turned preview, maps back onto the unturned
     * picture: a quarter turn right shows its bottom edge on the left, a half turn its bottom
     * edge on top, a quarter turn left its top edge on the left.
     */
    @Test
    public void cropRegionFollowsTheTurn() throws Exception {
        DrawActivity draw = User.newDrawing(AppStart.launch());
        // A portrait 200x400 picture, so each turn changes which side of the preview is long.
        File picture = picture(200, 400);
        float aspect = (float) draw.getDrawingView().getWidth() / draw.getDrawingView().getHeight();
        int[][] turns = {{R.id.rotate_right}, {R.id.rotate_right, R.id.rotate_right}, {R.id.rotate_left}};
        // Worked for a drawing aspect of 0.5: a quarter turn shows a 400x200 preview whose
        // full-height frame is 100 wide, back on the picture a 200x100 band; a half turn keeps
        // 200x400, where a full-width frame is 400 tall; a left quarter turn again gives 100.
        float[] bandHeights = {200 * aspect, 200 / aspect, 200 * aspect};
        // Whether the band ends at the picture's bottom edge (row 400) rather than starting at its
        // top, per the turns described above.
        boolean[] atBottom = {true, true, false};
        for (int i = 0; i < turns.length; i++) {
            // The dialog is opened afresh for each turn and each confirmation appends one region,
            // so iteration i reads entry i.
            DialogImageCrop dialog = pick(draw, picture);
            for (int button : turns[i]) {
                tap(dialog, button);
            }
            dragFrameToStart(dialog);
            tap(dialog, R.id.button_positive);

            Rect region = RegionDecoder.sRegions.get(i);
            // Whatever the turn, the band spans the picture's full 200 px width.
            assertEquals(0, region.left);
            assertEquals(200, region.right);
            assertEquals(bandHeights[i], region.height(), 2);
            // For a band at the top, a bottom equal to its height means its top is 0.
            assertEquals(atBottom[i] ? 400 : region.height(), region.bottom);
        }
    }

    @Test
    public void cameraPhotoBecomesTheBackground() throws Exception {
        // With a camera feature reported, "Add image" opens a popup offering the camera instead of
        // going straight to the gallery.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // MediaStand is registered under the media store's authority, so the app's media store
        // calls reach it.
        Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        DrawActivity draw = User.newDrawing(AppStart.launch());

        User.tapToolbar(draw, R.string.add_image);
        User.popup().getContentView().findViewById(R.id.item_camera).performClick();
        ShadowActivity.IntentForResult request = shadowOf(draw).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The capture request carries the output Uri the app obtained, which must map to
        // temp_photo in the app's temp directory.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(new File(StorageHelper.getTempDir(), "temp_photo"), MediaStand.sFiles.get(output));
        // The photo is written through the resolver into that Uri's file, as a camera app would.
        try (OutputStream out = draw.getContentResolver().openOutputStream(output)) {
            ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", out);
        }
        // The result carries no data, so the app can only find the photo through the output Uri it
        // chose.
        shadowOf(draw).receiveResult(request.intent, Activity.RESULT_OK, null);
        AppStart.settle();

        DialogImageCrop dialog = (DialogImageCrop) ShadowDialog.getLatestDialog();
        // The crop dialog reads from the content Uri, not a file path.
        assertEquals("content", dialog.getImagePath().getScheme());
        tap(dialog, R.id.button_positive);
        // A region reaching row 300 shows the 400x300 photo was read at its full height.
        assertEquals(300, RegionDecoder.sRegions.get(0).bottom);
        assertEquals(DrawingView.BG_TYPE_IMAGE, draw.getDrawingView().getBackgroundType());
    }

    /**
     * The phone reclaimed the app while the gallery was in front: the drawing comes back from its
     * saved state and gets the pick before its first layout, while its session is still to be
     * restored. The crop waits for the restore, when the drawing has its size.
     */
    @Test
    public void pickArrivingBeforeTheRestoreWaitsForIt() throws Exception {
        DrawActivity draw = User.newDrawing(AppStart.launch());
        // Recorded while laid out, to compare with the crop size the restored drawing asks for.
        int width = draw.getDrawingView().getWidth();
        User.tapToolbar(draw, R.string.add_image);
        Intent request = shadowOf(draw).getNextStartedActivityForResult().intent;
        Bundle state = new Bundle();
        // State is saved as before the process is reclaimed; AppStart.reset then clears static
        // state before the screen is rebuilt.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(draw, state);
        AppStart.reset();

        // The new screen is created, started and restored but not resumed, so it has no layout
        // when the result arrives.
        ActivityController<DrawActivity> controller = Robolectric.buildActivity(DrawActivity.class, draw.getIntent())
                .create(state).start().restoreInstanceState(state).postCreate(state);
        DrawActivity restored = controller.get();
        shadowOf(restored).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(400, 300))));
        // No crop dialog yet: the pick is held back.
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogImageCrop);
        // Resuming and showing the screen gives it a layout, after which the settle lets the held
        // pick open the dialog.
        controller.resume().visible();
        AppStart.settle();

        DialogImageCrop dialog = (DialogImageCrop) ShadowDialog.getLatestDialog();
        // The crop output width equals the width the drawing had before its state was saved, so
        // the dialog waited for the restored size.
        assertEquals(width, dialog.getOutputWidth());
        tap(dialog, R.id.button_positive);
        assertEquals(DrawingView.BG_TYPE_IMAGE, restored.getDrawingView().getBackgroundType());
    }
}
