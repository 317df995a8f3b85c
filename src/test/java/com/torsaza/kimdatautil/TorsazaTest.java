/*
 * Robolectric tests for the static helpers in Torsaza, each one calling a group of helpers and
 * checking the result against state that Robolectric records: sorted arrays, created folders,
 * copied files, log entries, saved and decoded bitmaps, content resolver inserts and updates,
 * broadcast intents, toasts and view flags. Several tests first load fake media data into shadow
 * classes, such as video frames or media info keyed by path, because the helpers read that data
 * through the platform classes. JUnit makes a new instance for each test, so both fields start
 * fresh every time and the tests can run in any order.
 */
package com.torsaza.kimdatautil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TorsazaTest {

    /**
     * Gives each test its own empty folder and deletes it afterwards, so files written by one test
     * never leak into another.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * setup() drives the activity through create, start and resume, so it has a window, resources,
     * a content resolver and a files directory ready for the helpers.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    // 정렬
    @Test
    public void sortsInPlaceBothWays() {
        // Each pair of calls sorts the same array first ascending, then descending, which shows
        // the flag reverses the order and that the array is changed in place.
        int[] ints = {3, 1, 2};
        Torsaza.sortInt(ints, false);
        assertArrayEquals(new int[] {1, 2, 3}, ints);
        Torsaza.sortInt(ints, true);
        assertArrayEquals(new int[] {3, 2, 1}, ints);

        List<Integer> integers = new ArrayList<>(Arrays.asList(3, 1, 2));
        Torsaza.sortInteger(integers, false);
        assertEquals(Arrays.asList(1, 2, 3), integers);
        Torsaza.sortInteger(integers, true);
        assertEquals(Arrays.asList(3, 2, 1), integers);

        // Camera.Size is an inner class, so the shadow camera from open() is needed only to build
        // the size objects.
        Camera camera = Camera.open();
        List<Camera.Size> sizes = new ArrayList<>(Arrays.asList(
                camera.new Size(640, 480), camera.new Size(176, 144), camera.new Size(1280, 720)));
        Torsaza.sortCameraSize(sizes, false);
        // Sizes are ordered by width only: 640x480, 176x144 and 1280x720 become 176, 640, 1280.
        assertEquals(Arrays.asList(176, 640, 1280), widths(sizes));
        Torsaza.sortCameraSize(sizes, true);
        assertEquals(Arrays.asList(1280, 640, 176), widths(sizes));
    }

    @Test
    public void sortsLongListsWithRepeats() {
        // Values i % 3 give 100 entries made of only 0, 1 and 2, so every sort must handle many
        // equal keys. Camera sizes use widths 0, 100 and 200 with a height of 0.
        int[] ints = new int[100];
        List<Integer> integers = new ArrayList<>();
        List<Camera.Size> sizes = new ArrayList<>();
        Camera camera = Camera.open();
        for (int i = 0; i < 100; i++) {
            ints[i] = i % 3;
            integers.add(i % 3);
            sizes.add(camera.new Size(100 * (i % 3), 0));
        }
        // The descending pass runs on data the ascending pass has already sorted, so it also
        // checks that a fully sorted input is reversed.
        for (boolean desc : new boolean[] {false, true}) {
            Torsaza.sortInt(ints, desc);
            Torsaza.sortInteger(integers, desc);
            Torsaza.sortCameraSize(sizes, desc);
            for (int i = 1; i < 100; i++) {
                // Only neighbouring pairs are compared, which is enough to prove the whole
                // sequence is ordered.
                assertTrue(desc ? ints[i - 1] >= ints[i] : ints[i - 1] <= ints[i]);
                assertTrue(desc ? integers.get(i - 1) >= integers.get(i) : integers.get(i - 1) <= integers.get(i));
                int before = sizes.get(i - 1).width, now = sizes.get(i).width;
                assertTrue(desc ? before >= now : before <= now);
            }
        }
    }

    /**
     * Maps the sizes to their widths so they can be compared with a plain list.
     */
    private static List<Integer> widths(List<Camera.Size> sizes) {
        List<Integer> widths = new ArrayList<>();
        for (Camera.Size size : sizes) widths.add(size.width);
        return widths;
    }

    // 화면, 뷰 크기
    @Test
    public void screenAndViewSizes() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The helper must return the display metrics of the activity's resources as {width,
        // height}.
        assertArrayEquals(new int[] {metrics.widthPixels, metrics.heightPixels}, Torsaza.getScreenRes(activity));

        View view = new View(activity);
        // layout() sets the view's bounds directly with no parent, so the helper must read the
        // laid-out size (30 by 40) and not layout params.
        view.layout(0, 0, 30, 40);
        assertArrayEquals(new int[] {30, 40}, Torsaza.getViewSize(view));
    }

    // 디렉토리
    @Test
    public void makesFolders() {
        String ext = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(ext, Torsaza.getExtDirectory());

        // The argument is appended as-is to the external storage path, so it needs its leading
        // slash; the directory is also created on disk.
        String dir = Torsaza.makeDir("/sub");
        assertEquals(ext + "/sub", dir);
        assertTrue(new File(dir).isDirectory());

        // Same joining rule, but under the activity's private files directory.
        String fileDir = Torsaza.makeFileDir(activity, "/sub");
        assertEquals(activity.getFilesDir() + "/sub", fileDir);
        assertTrue(new File(fileDir).isDirectory());
    }

    // Asset 복사
    @Test
    public void copiesAssetsAndLogsMissingOnes() throws Exception {
        File dir = tmp.getRoot();
        // The asset is read from the test asset folder and written under the same name into the
        // target directory; the bytes must match exactly.
        Torsaza.copyAssets(activity, "sample.txt", dir.getPath());
        assertArrayEquals(Files.readAllBytes(Paths.get("src/test/assets/sample.txt")),
                Files.readAllBytes(new File(dir, "sample.txt").toPath()));

        // A missing asset must not throw. It must log an error under the tag "tag" and leave no
        // empty file behind.
        Torsaza.copyAssets(activity, "missing.txt", dir.getPath());
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("tag").get(0).type);
        assertTrue(!new File(dir, "missing.txt").exists());
    }

    // 로그
    @Test
    public void logsAtInfo() {
        // Both the String and the Object overloads log at INFO under the tag "junu"; the Object is
        // logged as its string form.
        Torsaza.jlog("text");
        Torsaza.jlog((Object) 42);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("junu");
        assertEquals("text", logs.get(0).msg);
        assertEquals("42", logs.get(1).msg);
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals(Log.INFO, logs.get(1).type);
    }

    // 비트맵
    @Test
    public void savesDecodesAndConvertsBitmaps() throws Exception {
        String path = tmp.getRoot() + "/big.jpg";
        // A 4000 by 2000 bitmap is saved at quality 80, and the first two bytes must be the JPEG
        // start marker.
        Torsaza.SaveBitmapToFileCache(Bitmap.createBitmap(4000, 2000, Bitmap.Config.ARGB_8888), path, 80);
        byte[] jpeg = Files.readAllBytes(Paths.get(path));
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // Decoding with a limit of 1000 scales the 4000 by 2000 image down to 1000 by 500, keeping
        // its 2:1 shape.
        Bitmap small = Torsaza.decodeFile(1000, path);
        assertEquals(1000, small.getWidth());
        assertEquals(500, small.getHeight());

        // A round trip through the byte array must keep the 1000 by 500 size.
        Bitmap back = Torsaza.byteArrayToBitmap(Torsaza.bitmapToByteArray(small));
        assertEquals(1000, back.getWidth());
        assertEquals(500, back.getHeight());
    }

    // 썸네일
    @Test
    public void makesThumbnail() {
        String video = "/videos/clip.mp4";
        // The frame is registered at time 1000 in the retriever's microsecond units; the
        // one-argument call must request that time.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video), 1000,
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // The thumbnail takes the video's base name with a .jpg extension, so clip.mp4 becomes
        // clip.jpg in the target folder.
        Torsaza.makeThumbnail(tmp.getRoot().getPath(), video);
        Bitmap thumb = BitmapFactory.decodeFile(tmp.getRoot() + "/clip.jpg");
        assertEquals(64, thumb.getWidth());
        assertEquals(48, thumb.getHeight());

        // The frame sits at 2000 * 1000 microseconds, so the overload's 2000 is taken as
        // milliseconds. The same clip.jpg is overwritten, shown by the new 32-pixel width.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video), 2000 * 1000,
                Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        Torsaza.makeThumbnail(tmp.getRoot().getPath(), video, 2000);
        assertEquals(32, BitmapFactory.decodeFile(tmp.getRoot() + "/clip.jpg").getWidth());
    }

    // 단위 변환
    @Test
    @Config(qualifiers = "hdpi")
    public void convertsDpAndPx() {
        // At hdpi the density is 1.5: 3 dp is 4.5 px, rounded to 5; 5 px is 3.33 dp, giving 3.
        assertEquals(5, Torsaza.dp2px(3, activity.getResources()));
        assertEquals(3, Torsaza.px2dp(5, activity.getResources()));
        // The results match px * third / second: 300 * 160 / 240 = 200 and 300 * 320 / 240 = 400.
        assertEquals(200, Torsaza.pxXdp(300, 240, 160));
        assertEquals(400, Torsaza.pxXdp(300, 240, 320));
    }

    @Test
    public void extractsFilename() {
        // Both the directory part and the .mp4 extension are removed.
        assertEquals("clip", Torsaza.extractFilenameMP4("/a/b/clip.mp4"));
    }

    // 미디어 태그
    @Test
    public void insertsAndUpdatesVideoTag() {
        String path = "/videos/clip.mp4";
        // Gives the player a duration of 5000 ms for this path, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Sets each new player's shadow to report 640 by 480, which the helper writes as
        // "640x480".
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 480);
        });
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());

        // The tag fills both DISPLAY_NAME and TAGS, while TITLE comes from the file name and DATA
        // holds the full path.
        Torsaza.setVideoTag(activity, path, "golf");
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        ContentValues values = insert.getContentValues();
        assertEquals(5000, (int) values.getAsInteger(MediaStore.Video.Media.DURATION));
        assertEquals("640x480", values.getAsString(MediaStore.Video.Media.RESOLUTION));
        assertEquals("clip", values.getAsString(MediaStore.Video.Media.TITLE));
        assertEquals("golf", values.getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        assertEquals("golf", values.getAsString(MediaStore.Video.Media.TAGS));
        assertEquals(path, values.getAsString(MediaStore.Video.Media.DATA));
        assertEquals("video/mp4", values.getAsString(MediaStore.Video.Media.MIME_TYPE));
        // After the insert, a media scanner broadcast is sent whose data starts with the video
        // content uri followed by "/", which matches the uri of the new row.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(scan.getData().toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/"));

        // The update matches the row by its DATA column, passing the path as the only selection
        // argument, and changes just the tags.
        Torsaza.updateVideoTag(activity, path, "swing");
        ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
        assertEquals(MediaStore.Video.Media.DATA + "=?", update.getWhere());
        assertArrayEquals(new String[] {path}, update.getSelectionArgs());
        assertEquals("swing", update.getContentValues().getAsString(MediaStore.Video.Media.TAGS));
    }

    @Test
    public void showsShortToast() {
        // The toast must use the short duration.
        Torsaza.toast(activity, "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    // 각도
    @Test
    public void anglesBetweenLines() {
        // Each buffer holds two 3D points, a start and an end, so these are the unit x and y axes
        // starting at the origin.
        FloatBuffer xAxis = FloatBuffer.wrap(new float[] {0, 0, 0, 1, 0, 0});
        FloatBuffer yAxis = FloatBuffer.wrap(new float[] {0, 0, 0, 0, 1, 0});
        // The result is the counterclockwise turn from the second line to the first, in the range
        // 0 to 360: from x to y is 90, and from y to x is 270.
        assertEquals(90, Torsaza.getAngle(yAxis, xAxis), 1e-9);
        assertEquals(270, Torsaza.getAngle(xAxis, yAxis), 1e-9);
        // 거울상: the turn the other way gives the other side of 360.
        FloatBuffer negYAxis = FloatBuffer.wrap(new float[] {0, 0, 0, 0, -1, 0});
        // From the negative y axis, a 90-degree counterclockwise turn reaches the x axis.
        assertEquals(90, Torsaza.getAngle(xAxis, negYAxis), 1e-9);

        Point origin = new Point(5, 5);
        // For points, the angle is measured from the first point to the second, starting at +x,
        // and grows toward +y: right is 0, larger y is 90, left is 180, smaller y is 270.
        assertEquals(0, Torsaza.getAngle(origin, new Point(9, 5)), 1e-9);
        assertEquals(90, Torsaza.getAngle(origin, new Point(5, 9)), 1e-9);
        assertEquals(180, Torsaza.getAngle(origin, new Point(1, 5)), 1e-9);
        assertEquals(270, Torsaza.getAngle(origin, new Point(5, 1)), 1e-9);
    }

    // 뷰 크기, 위치
    @Test
    public void resizesAndPositionsViews() {
        View inLinear = new View(activity);
        // Each view is added with a 1x1 layout param of the parent's type, because the helpers
        // change the existing params rather than setting new ones.
        new LinearLayout(activity).addView(inLinear, new LinearLayout.LayoutParams(1, 1));
        Torsaza.resizeViewInLinear(inLinear, 30, 40);
        assertEquals(30, inLinear.getLayoutParams().width);
        assertEquals(40, inLinear.getLayoutParams().height);

        View inFrame = new View(activity);
        new FrameLayout(activity).addView(inFrame, new FrameLayout.LayoutParams(1, 1));
        Torsaza.resizeViewInFrame(inFrame, 50, 60);
        // Positioning sets left gravity and uses the left and top margins as the x and y offset.
        Torsaza.positionViewInFrame(inFrame, 7, 8);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) inFrame.getLayoutParams();
        assertEquals(50, params.width);
        assertEquals(60, params.height);
        assertEquals(Gravity.LEFT, params.gravity);
        assertEquals(7, params.leftMargin);
        assertEquals(8, params.topMargin);
    }

    @Test
    public void hidesAndShowsSystemUI() {
        View decor = activity.getWindow().getDecorView();
        Torsaza.hideSystemUI(decor);
        // Hiding sets the immersive, fullscreen and hide-navigation flags together with the stable
        // layout flags.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE,
                decor.getSystemUiVisibility());
        Torsaza.showSystemUI(decor);
        // Showing keeps only the three layout flags, so the content stays laid out behind the
        // system bars.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, decor.getSystemUiVisibility());
    }

    @Test
    public void setsFontOnNestedTextViews() {
        LinearLayout root = new LinearLayout(activity);
        TextView text = new TextView(activity);
        FrameLayout group = new FrameLayout(activity);
        Button button = new Button(activity);
        root.addView(text);
        root.addView(group);
        // The button sits inside a nested group, so the font helper must recurse into child groups
        // and treat Button as a TextView.
        group.addView(button);
        Torsaza.setGlobalFont(root, Typeface.MONOSPACE);
        assertEquals(Typeface.MONOSPACE, text.getTypeface());
        assertEquals(Typeface.MONOSPACE, button.getTypeface());
    }

    // 12시간제
    @Test
    public void formats12HourTime() {
        assertEquals("오후 01:05", Torsaza.get12TimeFormat("13", "05"));
        // Hour 0 stays 00 rather than becoming 12, and 12 counts as afternoon.
        assertEquals("오전 00:30", Torsaza.get12TimeFormat("0", "30"));
        assertEquals("오후 12:00", Torsaza.get12TimeFormat("12", "00"));
    }

    @Test(expected = NumberFormatException.class)
    public void rejectsNonNumericHour() {
        // The hour is parsed as an integer, so text that is not a number throws.
        Torsaza.get12TimeFormat("one", "00");
    }

    // 실제 경로
    @Test
    public void realPathFromCursorOrUri() {
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // With no cursor registered for the uri, the query yields nothing and the helper falls
        // back to the uri's own path.
        assertEquals("/external/images/media/7", Torsaza.getRealPathFromURI(activity, uri));

        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(MediaStore.Images.ImageColumns.DATA));
        cursor.setResults(new Object[][] {{"/sdcard/DCIM/a.jpg"}});
        shadowOf(activity.getContentResolver()).setCursor(uri, cursor);
        // When a cursor is present, the DATA column of its first row is returned.
        assertEquals("/sdcard/DCIM/a.jpg", Torsaza.getRealPathFromURI(activity, uri));

        RoboCursor empty = new RoboCursor();
        empty.setColumnNames(Arrays.asList(MediaStore.Images.ImageColumns.DATA));
        empty.setResults(new Object[0][]);
        shadowOf(activity.getContentResolver()).setCursor(uri, empty);
        // An empty cursor gives an empty string, and the cursor must still be closed.
        assertEquals("", Torsaza.getRealPathFromURI(activity, uri));
        assertTrue(empty.isClosed());
    }

    @Test
    public void unbindsDrawables() {
        ImageView image = new ImageView(activity);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        image.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap));
        image.setBackground(new ColorDrawable(0xFF0000FF));
        // The bitmap behind the image drawable is recycled, and both the drawable and the
        // background are set to null.
        Torsaza.unbindViewDrawable(image);
        assertTrue(bitmap.isRecycled());
        assertNull(image.getDrawable());
        assertNull(image.getBackground());
    }

    // 갤러리 등록
    @Test
    public void registersImageRow() {
        // The file name fx.jpg is appended directly to the argument, so the directory must end
        // with a slash.
        Torsaza.singleBroadcast(activity, "/pics/");
        ShadowContentResolver.InsertStatement insert =
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Files.getContentUri("external"), insert.getUri());
        assertEquals("/pics/fx.jpg", insert.getContentValues().getAsString(MediaStore.Files.FileColumns.DATA));
        // Along with the path, the inserted row must carry this exact format value in the FORMAT
        // column.
        assertEquals(0x3001, (int) insert.getContentValues().getAsInteger(MediaStore.Files.FileColumns.FORMAT));
    }
}
