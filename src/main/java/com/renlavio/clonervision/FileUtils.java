package com.renlavio.clonervision;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File and storage helpers for the recorded files. Disk space is reported in KB.
 */
public class FileUtils {

    public static boolean hasSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Folder part of a full path, keeping the trailing "/": "/a/b/c.mp4" gives "/a/b/".
     */
    public static String getFilePath(String path) {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Size in bytes, 0 when the file does not exist.
     */
    public static long getFileSize(String path) {
        File file = new File(path);
        if (!file.exists())
            return 0;
        return file.length();
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static boolean reNamePath(String oldPath, String newPath) {
        return new File(oldPath).renameTo(new File(newPath));
    }

    public static boolean checkFilePathExists(String path) {
        return new File(path).exists();
    }

    public static long getFreeDiskSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1024;
    }

    public static long getTotalDiskSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getBlockCountLong() * stat.getBlockSizeLong() / 1024;
    }

    /**
     * Decodes the image subsampled to about width x height, then crops it to exactly that size.
     * Returns null when the file cannot be decoded.
     */
    public static Bitmap getImageThumbnail(String imagePath, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int beWidth = options.outWidth / width;
        int beHeight = options.outHeight / height;
        options.inSampleSize = Math.max(1, Math.min(beWidth, beHeight));
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * kind is a MediaStore thumbnail kind (MINI_KIND 1, MICRO_KIND 3). Returns null when no frame
     * can be read.
     */
    public static Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
        return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * Returns the thumbnail stored as thumbPath + ".png", making and storing it from filePath
     * first when it is missing. Names containing ".mp4" are read as video, the rest as images.
     */
    public static Bitmap GetThumbpic(String thumbPath, String filePath) throws IOException {
        File thumb = new File(thumbPath + ".png");
        if (thumb.exists())
            return BitmapFactory.decodeFile(thumb.getPath());
        Bitmap bitmap;
        if (filePath.indexOf(".mp4") >= 0)
            bitmap = getVideoThumbnail(filePath, 160, 90, MediaStore.Images.Thumbnails.MINI_KIND);
        else
            bitmap = getImageThumbnail(filePath, 160, 90);
        if (bitmap != null) {
            FileOutputStream out = new FileOutputStream(thumb);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        return bitmap;
    }
}
