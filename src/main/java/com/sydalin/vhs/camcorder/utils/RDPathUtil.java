package com.sydalin.vhs.camcorder.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.sydalin.vhs.camcorder.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's file layout. Working files sit in the app's files folder:
 * video/video.mp4 (the recording; video/ is watched by the file observers and cleaned by the
 * main menu), photo.jpg (the photo), encoded.mp4 (a photo import encoded to video), audio.m4a
 * (the audio extracted from an import), rendered.mp4 (the FFmpeg result), watermark.png and
 * arrow.png (written once from the drawables) and imports/ (copies of content URIs that give no
 * file path). Saved results go to DCIM/VHS Camcorder under new names.
 * Type 1 is a photo (.jpg), type 2 a video (.mp4).
 */
public class RDPathUtil {

    private static final int MEDIA_TYPE_IMAGE = 1;

    public static String getInternalRelativeVideoFilePath(Context context) {
        return getFolder(new File(context.getFilesDir(), "video")).getPath();
    }

    public static File getInternalOutputMediaFile(Context context, int type) {
        if (type == MEDIA_TYPE_IMAGE) {
            return new File(context.getFilesDir(), "photo.jpg");
        }
        return new File(getInternalRelativeVideoFilePath(context), "video.mp4");
    }

    public static String getInternalPhotoFilePath(Context context) {
        return getInternalOutputMediaFile(context, 1).getPath();
    }

    public static String getInternalVideoFilePath(Context context) {
        return getInternalOutputMediaFile(context, 2).getPath();
    }

    public static File getEncodedOutputMediaFile(Context context, int type) {
        return new File(context.getFilesDir(), "encoded" + getExtension(type));
    }

    /**
     * A new file name in the public DCIM folder, or null when the folder can't be made.
     */
    public static File getSharedOutputMediaFile(int type) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "VHS Camcorder");
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        String name = "VHS_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(folder, name + getExtension(type));
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, name + "_" + i + getExtension(type));
        }
        return file;
    }

    public static String getOutputAudioFile(Context context) {
        return new File(context.getFilesDir(), "audio.m4a").getPath();
    }

    public static String getWatermarkFile(Context context) {
        return getResourceFile(context, R.drawable.watermark_png, "watermark.png");
    }

    public static String getArrowFile(Context context) {
        return getResourceFile(context, R.drawable.arrow, "arrow.png");
    }

    public static String getRenderedWatermarkVideo(Context context) {
        return new File(context.getFilesDir(), "rendered.mp4").getPath();
    }

    public static void deleteWatermarkVideo(Context context) {
        FileUtils.deleteQuietly(new File(getRenderedWatermarkVideo(context)));
    }

    /**
     * Deletes the FFmpeg library's working copy of its program, which FFmpeg.isSupported() writes
     * anew where the library keeps one.
     */
    public static void deleteFFMPEGFile(Context context) {
        FileUtils.deleteQuietly(new File(context.getFilesDir(), "ffmpeg"));
    }

    /**
     * The file path of a file: or content: URI. A content URI gives its DATA column, or else its
     * content is copied to imports/ under its display name. Null when neither works.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equals(uri.getScheme())) {
            return null;
        }
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (data >= 0 && cursor.getString(data) != null) {
                    return cursor.getString(data);
                }
                int displayName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (displayName >= 0 && cursor.getString(displayName) != null) {
                    name = cursor.getString(displayName);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (name == null) {
            return null;
        }
        File copy = new File(getFolder(new File(context.getFilesDir(), "imports")), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            FileUtils.copyInputStreamToFile(in, copy);
            return copy.getPath();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            FileUtils.deleteQuietly(copy);
            return null;
        }
    }

    private static String getExtension(int type) {
        return type == MEDIA_TYPE_IMAGE ? ".jpg" : ".mp4";
    }

    private static File getFolder(File folder) {
        folder.mkdirs();
        return folder;
    }

    /**
     * Writes the drawable's PNG to a file once, so FFmpeg and BitmapFactory.decodeFile can read it.
     */
    private static String getResourceFile(Context context, int resId, String name) {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) {
            try (InputStream in = context.getResources().openRawResource(resId)) {
                FileUtils.copyInputStreamToFile(in, file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.getPath();
    }
}
