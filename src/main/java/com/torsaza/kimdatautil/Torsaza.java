/*
 * Static Android helpers with no shared state: sorting camera sizes and integers, screen and view
 * measurements, storage directories, asset and bitmap file I/O, video thumbnails and MediaStore
 * video rows, dp/px conversion, vector angles, layout tweaks, system-bar visibility, recursive
 * typeface changes, 12-hour time text and releasing view drawables. The video helpers build on one
 * another: makeThumbnail uses extractFilenameMP4 and SaveBitmapToFileCache, and setVideoTag and
 * updateVideoTag both build their values with setMediaTag. Most failures are logged through jlog
 * or Log.e rather than thrown, so callers get no error signal from those methods.
 */
package com.torsaza.kimdatautil;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Torsaza {

    //**********************************************
    // 카메라 해상도 정렬
    //**********************************************
    public static void sortCameraSize(List<Camera.Size> list, boolean bDesc) {
        if (bDesc) {
            Collections.sort(list, _descSize);
        } else {
            Collections.sort(list, _ascSize);
        }
    }

    public static void sortInteger(List<Integer> list, boolean bDesc) {
        if (bDesc) {
            Collections.sort(list, _descInteger);
        } else {
            Collections.sort(list, _ascInteger);
        }
    }

    /**
     * Boxes the array into a list, sorts it with the same comparators as sortInteger and copies
     * the values back, so the caller's array is reordered in place; an empty array is left
     * unchanged.
     */
    public static void sortInt(int [] list, boolean bDesc) {

        List<Integer> IntegerList = new ArrayList<Integer>();
        for (int i = 0; i < list.length; i++) {
            IntegerList.add(list[i]);
        }

        if (bDesc) {
            Collections.sort(IntegerList, _descInteger);
        } else {
            Collections.sort(IntegerList, _ascInteger);
        }

        // 정렬 결과를 원래 배열에 반영
        for (int i = 0; i < list.length; i++) {
            list[i] = IntegerList.get(i);
        }
    }

    static Comparator<Camera.Size> _ascSize = new Comparator<Camera.Size>(){
        public int compare(Camera.Size lsh, Camera.Size rsh) {
            // Orders by width+height only; sizes with equal sums compare as equal.
            if(rsh.width+rsh.height < lsh.width+lsh.height) return 1;
            if(rsh.width+rsh.height == lsh.width+lsh.height) return 0;
            return -1;
        }
    };

    /**
     * Mirror of _ascSize: returns 1 when rsh has the larger sum, which places larger sizes first.
     */
    static Comparator<Camera.Size> _descSize = new Comparator<Camera.Size>(){
        public int compare (Camera.Size lsh, Camera.Size rsh) {
            if(rsh.width+rsh.height > lsh.width+lsh.height) return 1;
            if(rsh.width+rsh.height == lsh.width+lsh.height) return 0;
            return -1;
        }
    };

    /**
     * Compares by unboxing, so a null element in the list makes sorting throw
     * NullPointerException.
     */
    static Comparator<Integer> _ascInteger = new Comparator<Integer>(){
        public int compare (Integer lsh, Integer rsh) {
            if(rsh < lsh) return 1;
            if(rsh.equals(lsh)) return 0;
            return -1;
        }
    };

    static Comparator<Integer> _descInteger = new Comparator<Integer>(){
        public int compare (Integer lsh, Integer rsh) {
            if(rsh > lsh) return 1;
            if(rsh.equals(lsh)) return 0;
            return -1;
        }
    };

    //**********************************************
    // 스크린 해상도 가져오기
    //**********************************************
    @SuppressLint("NewApi")
    public static int[] getScreenRes(Activity act) {
        int[] res = new int[2];

        Display display = act.getWindowManager().getDefaultDisplay();

        int nVer = Build.VERSION.SDK_INT;
        if (Build.VERSION_CODES.ICE_CREAM_SANDWICH > nVer) {
            // Do something for lower than Ice Cream Sandwich
            res[0] = display.getWidth();
            res[1] = display.getHeight();
        } else {
            // 	Do something for Ice Cream Sandwich and above versions
            Point size = new Point();
            display.getSize(size);
            res[0] = size.x;
            res[1] = size.y;
        }
        return res;
    }

    //**********************************************
    // 디렉토리 만들기
    //**********************************************
    public static String makeDir(String strSubDir) {

        String strDirPath = Environment.getExternalStorageDirectory().getAbsolutePath()+strSubDir;

        File mFolder = new File(strDirPath);
        // The mkdirs result is ignored, so the path is returned whether or not the directory now
        // exists.
        mFolder.mkdirs();

        return strDirPath;
    }

    /**
     * Same as makeDir but rooted in the app's internal files directory; strSubDir again needs its
     * own leading "/".
     */
    public static String makeFileDir(Context ctx, String strSubDir) {

        String strDirPath = ctx.getFilesDir()+strSubDir;

        File mFolder = new File(strDirPath);
        mFolder.mkdirs();

        return strDirPath;
    }

    //**********************************************
    // View 사이즈 가져오기
    //**********************************************
    public static int[] getViewSize(View v) {
        int[] res = new int[2];

        res[0] = v.getWidth();
        res[1] = v.getHeight();

        return res;
    }

    //**********************************************
    // 외부 우선 디렉토리 가져오기
    //**********************************************
    public static String getExtDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    //**********************************************
    // Asset 파일 복사하기
    //**********************************************
    public static void copyAssets(Context pContext, String pAssetFilePath, String pDestDirPath) {
        AssetManager assetManager = pContext.getAssets();

        InputStream in = null;
        OutputStream out = null;

        try {
            in = assetManager.open(pAssetFilePath);
            File outFile = new File(pDestDirPath, pAssetFilePath);
            out = new FileOutputStream(outFile);
            copyFile(in, out);
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch (IOException e) {
            Log.e("tag", "Failed to copy asset file: " + pAssetFilePath, e);
        } finally {
            // Closes what an IOException left open.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) { }
        }
    }

    /**
     * Copies in 16 KiB chunks until read returns -1 at end of stream; it neither flushes nor
     * closes, leaving that to the caller.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    //**********************************************
    // Log 메시지
    //**********************************************
    public static void jlog(String s) {
        Log.i("junu", s);
    }

    /**
     * Calls toString on the argument, so passing null throws NullPointerException.
     */
    public static void jlog(Object o) {
        Log.i("junu", o.toString());
    }

    //**********************************************
    // 이미지 축소해서 다루기
    //**********************************************
    public static Bitmap decodeFile(int IMAGE_MAX_SIZE, String filename) {

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filename, o);

        int scale = 1;

        if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE)
        {
            // Rounds log base 0.5 of the size ratio to a whole power of two: for IMAGE_MAX_SIZE
            // 1024 and a 4000x3000 image, 1024/4000 is 0.256, log ratio about 1.97 rounds to 2, so
            // scale is 4 and the decode is 1000x750.
            scale = (int)Math.pow(2, Math.round(Math.log(IMAGE_MAX_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        return BitmapFactory.decodeFile(filename, o2);
    }

    //**********************************************
    // 비트맵의 파일화
    //**********************************************
    public static void SaveBitmapToFileCache(Bitmap bitmap, String strFilePath, int nParam)
    {
        File fileCacheItem = new File(strFilePath);
        OutputStream out = null;

        try
        {
            // createNewFile does nothing when the file exists, and FileOutputStream then truncates
            // it, so an existing file is overwritten.
            fileCacheItem.createNewFile();
            out = new FileOutputStream(fileCacheItem);

            bitmap.compress(Bitmap.CompressFormat.JPEG, nParam, out);
        }
        catch (Exception e)
        {
            jlog(e);
        }
        finally
        {
            try {
                if (out != null)
                    out.close();
            }
            catch(IOException ioe) {
                jlog(ioe);
            }
        }
    }

    //**********************************************
    // 비트맵을 바이트 어레이로 변환
    //**********************************************
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream); // 압축 품질 100
        return stream.toByteArray();
    }

    //**********************************************
    // 바이트 어레이를 비트맵으로 변환
    //**********************************************
    public static Bitmap byteArrayToBitmap( byte[] byteArray ) {
        // BitmapFactory returns null when the bytes cannot be decoded, and a null array throws
        // NullPointerException at byteArray.length.
        return BitmapFactory.decodeByteArray( byteArray, 0, byteArray.length );
    }

    //**********************************************
    // 썸네일 만들기
    //**********************************************
    public static void makeThumbnail(String thumbpath, String video) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(video);
        Bitmap thumb = retriever.getFrameAtTime(1000); // 1000us 부근에서 이미지 추출
        // release is wrapped because the catch block expects an IOException from it; a failure is
        // logged and the thumbnail is still saved.
        try {
            retriever.release();
        } catch (IOException e) { jlog(e); }

        SaveBitmapToFileCache(thumb, thumbpath+"/"+extractFilenameMP4(video)+".jpg", 70);
    }

    public static void makeThumbnail(String thumbpath, String video, int ms) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(video);
        // getFrameAtTime takes microseconds, so ms is converted.
        Bitmap thumb = retriever.getFrameAtTime(ms * 1000L); // 지정 시점 부근에서 이미지 추출
        try {
            retriever.release();
        } catch (IOException e) { jlog(e); }

        SaveBitmapToFileCache(thumb, thumbpath+"/"+extractFilenameMP4(video)+".jpg", 70);
    }

    //**********************************************
    // DP - PX 변환
    //**********************************************
    public static int dp2px(int nDP, Resources res) {

        float scale = res.getDisplayMetrics().density;
        return (int) Math.ceil(nDP * scale);
    }

    public static int px2dp(int nPX, Resources res) {

        float scale = res.getDisplayMetrics().density;
        // Truncates instead, so 17 px at density 1.5 (11.33) gives 11 dp; dp2px and px2dp are
        // therefore not exact inverses.
        return (int)(nPX / scale);
    }

    public static int pxXdp(int px, int oriDP, int destDP) {

        // Multiplies before the integer division, e.g. 300*160/240 gives 200; an oriDP of 0
        // throws ArithmeticException.
        return px*destDP/oriDP;
    }

    //**********************************************
    // 파일 이름 형식 추출
    //**********************************************
    public static String extractFilenameMP4(String path) {

        return path.substring(path.lastIndexOf("/")+1).replace(".mp4","");
    }

    //**********************************************
    // 디바이스 미디어스캐너에 태그 입력
    //**********************************************

    // video 삽입
    public static void setVideoTag(Context ctx, String path, String descr) {

        ContentValues video = setMediaTag(ctx, path, descr);

        Uri newUri = ctx.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);

        if (newUri == null) {
            jlog("Video insert failed 01");
            return;
        }
        
        // 알림 날려주기
        ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
    }

    // video 업데이트
    public static void updateVideoTag(Context ctx, String path, String descr) {

        ContentValues video = setMediaTag(ctx, path, descr);

        // Matches rows whose stored file path equals path exactly; an update touching zero rows is
        // logged and nothing else happens.
        String strWhere = MediaStore.Video.Media.DATA + "=?";
        String[] arrWhereVal = { path };
        int nRows = ctx.getContentResolver().update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, strWhere, arrWhereVal);

        if (nRows == 0) {
            jlog("Video insert failed 02");
            return;
        }
    }

    // 공통으로 사용될 공용 함수
    private static ContentValues setMediaTag(Context ctx, String path, String descr) {
        MediaPlayer mp = MediaPlayer.create(ctx, Uri.parse(path));
        int timeInMillisec = mp.getDuration();
        int video_width = mp.getVideoWidth();
        int video_height = mp.getVideoHeight();

        // The player is released right away because only its metadata is needed here.
        mp.release();

        ContentValues video = new ContentValues();

        long dateTaken = System.currentTimeMillis();

        // MediaStore date columns hold seconds, hence the division of the millisecond clock by
        // 1000.
        video.put(MediaStore.Video.Media.DATE_ADDED, dateTaken / 1000);
        video.put(MediaStore.Video.Media.DATE_MODIFIED, dateTaken / 1000);
        video.put(MediaStore.Video.Media.DISPLAY_NAME, descr);

        video.put(MediaStore.Video.Media.TITLE, extractFilenameMP4(path));
        video.put(MediaStore.Video.Media.DATA, path);
        video.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        video.put(MediaStore.Video.Media.DURATION, timeInMillisec);
        video.put(MediaStore.Video.Media.TAGS, descr);
        video.put(MediaStore.Video.Media.ARTIST, "BirdieWith");
        // Stored as "WIDTHxHEIGHT", e.g. "1920x1080".
        video.put(MediaStore.Video.Media.RESOLUTION, video_width+"x"+video_height);

        return video;
    }

    //**********************************************
    // 토스트
    //**********************************************
    public static void toast(Context context, String str) {
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }

    //**********************************************
    // 각도 반환
    //**********************************************
    public static double getAngle(FloatBuffer line1, FloatBuffer line2) {
        float line1Vec0 = line1.get(3)-line1.get(0);
        float line1Vec1 = line1.get(4)-line1.get(1);

        float line2Vec0 = line2.get(3)-line2.get(0);
        float line2Vec1 = line2.get(4)-line2.get(1);

        return ArcCalc(line1Vec0, line1Vec1, line2Vec0, line2Vec1);
    }

    private static double ArcCalc(double ux, double uy, double vx, double vy)
    {
        double rst = 0;
        double dot = 0;

        double uLen = Math.sqrt((ux * ux) + (uy * uy));
        double vLen = Math.sqrt((vx * vx) + (vy * vy));

        // 단위 벡터로 정규화
        ux /= uLen;
        uy /= uLen;
        vx /= vLen;
        vy /= vLen;

        dot = (ux * vx + uy * vy);
        rst = (Math.acos(dot) * 180 / Math.PI);
        // acos gives only 0 to 180, so the result is mirrored to 360 minus the angle when the cross
        // product is positive (v turns counterclockwise from u), widening the range to 0 to 360.
        if( ux * vy - uy * vx > 0 ) rst = 360 - rst;             // acos 는 0~180 의 값이므로 0~360 으로 보정

        return rst;
    }

    /**
     * Measures the direction from dot1 to dot2 via atan2 on the difference, so identical points
     * give 0.
     */
    public static double getAngle(Point dot1, Point dot2) {
        double Angle = 0;

        float x1 = dot1.x;
        float y1 = dot1.y;
        float x2 = dot2.x;
        float y2 = dot2.y;

        x2 -= x1;
        y2 -= y1;

        // Converts radians to degrees, e.g. pi radians gives 180.
        Angle = Math.atan2(y2, x2) * 180 / Math.PI;

        // atan2 yields -180 to 180, so negatives are shifted into 0 to 360, e.g. a difference of
        // (0,-5) gives -90 and becomes 270.
        if (0 > Angle)
            Angle = 360 + Angle;

        return Angle;
    }

    //**********************************************
    // 뷰 리사이즈
    //**********************************************
    public static void resizeViewInLinear(View v, int width, int height) {
        LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams) v.getLayoutParams();

        mlp.width = width;
        mlp.height = height;

        v.setLayoutParams(mlp);
    }

    /**
     * Same as resizeViewInLinear but for a view whose parent is a FrameLayout.
     */
    public static void resizeViewInFrame(View v, int width, int height) {
        FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) v.getLayoutParams();

        mlp.width = width;
        mlp.height = height;

        v.setLayoutParams(mlp);
    }

    //**********************************************
    // 뷰 이동
    //**********************************************
    public static void positionViewInFrame(View v, int toX, int toY) {
        FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) v.getLayoutParams();

        mlp.gravity = Gravity.LEFT;
        mlp.setMargins(toX, toY, 0, 0);

        v.setLayoutParams(mlp);
    }

    //**********************************************
    // 시스템 UI 숨기기
    //**********************************************
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void hideSystemUI(View decorView) {
        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
            // 공통
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            // 킷캣 이상
            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                uiOptions = uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE;
            }

            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showSystemUI(View decorView) {
        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    //******************************************
    // 전체 폰트 변경
    //******************************************
    public static void setGlobalFont(ViewGroup root, Typeface typeface) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof TextView)
                ((TextView) child).setTypeface(typeface);
            else if (child instanceof ViewGroup)
                setGlobalFont((ViewGroup) child, typeface);
        }
    }

    //******************************************
    // 24시간제 시각을 오전/오후 12시간제로 만들기
    //******************************************

    public static String get12TimeFormat(String hour, String min) {

        String am_pm = "오전 ";

        hour = String.valueOf(Integer.parseInt(hour) % 24);

        if (Integer.parseInt(hour) > 11) am_pm = "오후 ";

        // Keeps 12 as 12 so noon is not shown as 00, while other hours above 11 drop to 1 to 11.
        if (!hour.equals("12"))
            hour = String.valueOf(Integer.parseInt(hour) % 12);

        hour = String.format("%02d",Integer.parseInt(hour));

        return am_pm + hour + ":" + min;
    }

    //******************************************
    // URI를 이용한 realpath 얻기
    //******************************************
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        // Queries all columns of the URI; when the resolver returns no cursor, the URI's own path
        // is returned instead.
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        String res = "";
        if (cursor == null) {
            res = contentUri.getPath();
        } else {
            // Reads the DATA column of the first row; with no row or no DATA column res stays "".
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            if (cursor.moveToFirst() && idx >= 0)
                res = cursor.getString(idx);
            cursor.close();
        }
        return res;
    }

    //******************************************
    //  비트맵관련 내부 리스너 삭제해주는 함수
    //******************************************
    public static void unbindViewDrawable(View view){
        Drawable d = view.getBackground();
        if (d != null){
            try {
                d.setCallback(null);
            } catch (Exception e) {}
        }

        // Each stage sits in its own try block, so an exception in one stage does not skip the
        // remaining ones.
        try {
            if (view instanceof ImageView) { // get the imageview
                ImageView imageView = (ImageView) view;
                d = imageView.getDrawable();
                if (d != null){ d.setCallback(null); }
                if (d instanceof BitmapDrawable) { // see if image is bitmap
                    Bitmap bm = ((BitmapDrawable) d).getBitmap();
                    bm.recycle();
                }
                imageView.setImageDrawable(null);
            }
        } catch (Exception e) {

        }
        try {
            view.setBackgroundDrawable(null);
        } catch(Exception e) { }
    }

    //******************************************
    // 한번에 한장의 이미지만 갤러리에 등록
    //******************************************
    public static void singleBroadcast(Context context, String savepath) {
        Uri MediaUri = MediaStore.Files.getContentUri("external");

        // FORMAT_ASSOCIATION is the MTP format code for a folder-like association entry, and it is
        // what the FORMAT column of the row receives.
        final int DIR_FORMAT = MtpConstants.FORMAT_ASSOCIATION;

        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATA, savepath+"fx.jpg");
        values.put(MediaStore.Files.FileColumns.FORMAT, DIR_FORMAT);
        values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, System.currentTimeMillis()/1000);

        // The URI returned by the insert is not kept or checked.
        context.getContentResolver().insert(MediaUri, values);
    }
}
