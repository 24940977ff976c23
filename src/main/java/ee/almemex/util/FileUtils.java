/*
 * Static helpers for the app's file work: writing bitmaps, OpenCV matrices and raw bytes to disk,
 * copying and moving files, folders and packaged assets, reading assets as text, points, circles
 * or drawables, and decoding large images at a reduced sample size. Bitmap decoding takes two
 * passes, first reading only the bounds and then decoding with a power-of-two sample size from
 * sampleSizeForArea or sampleSizeForBounds. Most writers create the target's parent folders first.
 * Error handling differs by method: some return false or null, some print the stack trace and go
 * on, and others wrap IOException in RuntimeException.
 */
package ee.almemex.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import ee.almemex.models.Circle;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;

public class FileUtils {
    /**
     * Shorthand for saveBitmap at quality 75.
     */
    public static boolean saveJpeg(Bitmap bitmap, String path) {
        return saveBitmap(bitmap, path, 75);
    }

    /**
     * Always encodes as JPEG, whatever the path's extension. Any existing file is deleted and
     * parent folders are created first. Returns the result of Bitmap.compress, or false if
     * opening, writing or closing the stream throws; the exception is printed, not rethrown.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path, int quality) {
        boolean result = false;
        File file = new File(path);

        if (file.exists())
            file.delete();

        file.getParentFile().mkdirs();

        try {
            FileOutputStream fos = new FileOutputStream(file);
            result = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean saveMat(Mat m, String path) {
        return saveMatWithQuality(m, path, 75);
    }

    /**
     * OpenCV's imwrite picks the encoder from the path's extension, so the quality pair only has
     * an effect when the path names a JPEG. Returns imwrite's own success flag.
     */
    public static boolean saveMatWithQuality(Mat m, String path, int quality) {
        new File(path).getParentFile().mkdirs();
        // 1 is the JPEG quality write parameter
        return Imgcodecs.imwrite(path, m, new MatOfInt(1, quality));
    }

    /**
     * Returns true whenever it reaches the end; every failure surfaces as an IOException instead
     * of a false result.
     */
    public static boolean writeBytesToFile(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        bos.write(bytes);
        bos.flush();
        bos.close();
        return true;
    }

    /**
     * Unchecked wrapper: an IOException becomes a RuntimeException, so callers need no try block.
     */
    public static boolean writeBytes(String path, byte[] bytes) {
        try {
            return writeBytesToFile(new File(path), bytes);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Doubles the sample size until the scaled image fits the GPU texture limit on both sides and
     * its ARGB_8888 buffer is at most 100 MiB. Example with a 4096 limit: 8000x6000 needs
     * 192,000,000 bytes, too many, so size 2 gives 4000x3000 and 48,000,000 bytes, which fits, and
     * 2 is returned.
     */
    public static int sampleSizeForArea(int width, int height) {
        int sampleSize = 1;
        int maxLen = ViewUtils.getMaxTextureSize();

        int bytesPerPixel = 4;
        // Four bytes per pixel matches the ARGB_8888 config the decode methods request.
        int area = width * bytesPerPixel * height;
        int reqWidth = width;
        int reqHeight = height;
        while (reqWidth > maxLen || reqHeight > maxLen || area > 100 * 1024 * 1024) {
            sampleSize *= 2;
            reqWidth = width / sampleSize;
            reqHeight = height / sampleSize;
            area = reqWidth * bytesPerPixel * reqHeight;
        }
        return sampleSize;
    }

    /**
     * Takes the larger of the memory-driven size and the size needed to fit maxWidth x maxHeight.
     * Example: 4000x3000 into 1000x1000 steps 2 to 2000x1500, then 4 to 1000x750, so the bounds
     * part gives 4.
     */
    public static int sampleSizeForBounds(int width, int height, int maxWidth, int maxHeight) {
        int sampleAmount1 = sampleSizeForArea(width, height);
        int sampleAmount2 = 1;
        int reqWidth = width;
        int reqHeight = height;
        while (reqWidth > maxWidth || reqHeight > maxHeight) {
            sampleAmount2 *= 2;
            reqWidth = width / sampleAmount2;
            reqHeight = height / sampleAmount2;
        }
        return Math.max(sampleAmount1, sampleAmount2);
    }

    /**
     * Deletes only the direct children; File.delete fails on a subdirectory that still holds
     * files, so such folders stay. listFiles returns null when the path is not a readable
     * directory, and then nothing is done.
     */
    public static void clearDirectory(String path) {
        File directory = new File(path);
        File[] children = directory.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            child.delete();
        }
    }

    /**
     * The nested finally blocks close the output first and the input last, so each stream is
     * closed even if the copy or the other close throws.
     */
    public static void copyFile(File source, File target) throws IOException {
        target.getParentFile().mkdirs();
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static void copyFileByPath(String source, String target) throws IOException {
        copyFile(new File(source), new File(target));
    }

    /**
     * Copies with a single FileChannel.transferFrom call. Unlike copyFile it does not create dst's
     * parent folders, so they must already exist. A missing source is only logged, and I/O errors
     * are printed rather than thrown.
     */
    public static void copyFileWithChannels(File src, File dst) {
        try {
            if (src.exists()) {
                FileChannel inChannel = new FileInputStream(src).getChannel();
                try {
                    FileChannel outChannel = new FileOutputStream(dst).getChannel();
                    try {
                        outChannel.transferFrom(inChannel, 0, inChannel.size());
                    } finally {
                        outChannel.close();
                    }
                } finally {
                    inChannel.close();
                }
            } else {
                AppLog.logDebug("File not found at " + src.getAbsolutePath());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any file at the target path with the asset's bytes. The streams are closed inside
     * the try so a failing close is reported as RuntimeException; the closeQuietly calls in
     * finally cover the error path, and closing an already closed stream there has no effect.
     */
    public static void copyAsset(Context context, String from, String to) {
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;

        try {

            in = assetManager.open(from);
            File outFile = new File(to);
            if (outFile.exists()) {
                outFile.delete();
            }
            outFile.createNewFile();
            out = new FileOutputStream(outFile);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();

        } catch(IOException e) {
            throw new RuntimeException(e);
        } finally {
            closeQuietly(out);
            closeQuietly(in);
        }
    }

    /**
     * Null is ignored and any IOException from close is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Despite the name, a failed copy is rethrown as RuntimeException carrying the message "Failed
     * to copy file".
     */
    public static void copyFileQuietly(String source, String target) {
        try {
            copyFile(new File(source), new File(target));
        } catch (IOException e) {
            throw new RuntimeException("Failed to copy file", e);
        }
    }


    public static boolean exists2(String path) {
        return new File(path).exists();
    }

    /**
     * Example: "a.b" returns true, since '.' is in the illegal set.
     */
    public static boolean containsIllegalChar(String path) {
        for (char c : getIllegalChars())
            if (path.indexOf(c) != -1)
                return true;
        return false;
    }

    /**
     * The quoted set sits inside a character class, so every single illegal character becomes an
     * underscore; "a/b.c" becomes "a_b_c".
     */
    public static String sanitizeFileName(String name) {
        return name.replaceAll("[" + Pattern.quote(new String(getIllegalChars())) + "]", "_");
    }

    /**
     * Reads only the header through inJustDecodeBounds, so no pixel memory is allocated.
     * BitmapFactory reports -1 for both sides when the file cannot be decoded; that case and an
     * all-zero result both give null.
     */
    public static Size readImageSize(String image) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image, options);
        if (options.outWidth == 0 && options.outHeight == 0)
            return null;
        if (options.outWidth == -1 && options.outHeight == -1)
            return null;
        return new Size(options.outWidth, options.outHeight);
    }

    /**
     * A fresh array is built on each call, so callers may change it without affecting others.
     */
    public static char[] getIllegalChars() {
        return new char[]{'|', '\\', '?', '*', '<', '"', ':', '>', '+', '[', ']', '/', '.', '\n'};
    }

    /**
     * The first pass fills outWidth and outHeight; the second decodes with the sample size those
     * give. If the file cannot be decoded the bounds are -1, the size stays 1 and the final decode
     * returns null.
     */
    public static Bitmap decodeSampledBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = sampleSizeForArea(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Same two-pass decode, but the sample size also keeps the result within reqWidth x reqHeight.
     * Being a power of two, the result can be smaller than the bounds by up to half.
     */
    public static Bitmap decodeSampledBitmapTo(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = sampleSizeForBounds(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, options);
    }

    public static boolean makeDirs(String path) {
        return new File(path).mkdirs();
    }


    /**
     * A rename is tried first. When renameTo reports false, for instance across file systems, the
     * file is copied and the source deleted afterwards, so a failed copy leaves the source in
     * place.
     */
    public static void moveFile(String from, String to) throws IOException {
        File src = new File(from);
        File dst = new File(to);

        if (src.isDirectory())
            throw new IllegalArgumentException("Method meant for moving files, not folders");

        dst.getParentFile().mkdirs();

        if (src.renameTo(dst))
            return;

        copyFile(src, dst);
        src.delete();
    }

    /**
     * Like copyFileQuietly, failures are rethrown as RuntimeException, here with "Failed to move
     * file".
     */
    public static void moveFileQuietly(String from, String to) {
        try {
            moveFile(from, to);
        } catch (IOException e) {
            throw new RuntimeException("Failed to move file", e);
        }
    }

    /**
     * Each match of "x y r" becomes a Circle, with x and y whole numbers and r an optional
     * decimal; "10 20 3.5" gives Circle(10, 20, 3.5). A minus sign is not part of the pattern, so
     * only the digits after it are read.
     */
    public static ArrayList<Circle> readCircles(Context context, String path) {
        String text = readAssetText(context, path);
        ArrayList<Circle> list = new ArrayList<>();

        Pattern p = Pattern.compile("(\\d+) (\\d+) (\\d+(\\.\\d+)?)");
        Matcher matcher = p.matcher(text);
        while (matcher.find()) {

            int x = Integer.parseInt(matcher.group(1));
            int y = Integer.parseInt(matcher.group(2));
            double r = Double.parseDouble(matcher.group(3));
            list.add(new Circle(x, y, r));
        }
        return list;
    }

    /**
     * Reads each pair of whole numbers separated by a single space as one point, in file order.
     */
    public static ArrayList<android.graphics.PointF> readPoints(Context context, String path) {
        String text = readAssetText(context, path);
        ArrayList<android.graphics.PointF> list = new ArrayList<>();

        Pattern p = Pattern.compile("(\\d+) (\\d+)");
        Matcher matcher = p.matcher(text);
        while (matcher.find()) {

            int x = Integer.parseInt(matcher.group(1));
            int y = Integer.parseInt(matcher.group(2));

            list.add(new android.graphics.PointF(x, y));
        }
        return list;
    }

    /**
     * Each line is appended with "\n", so line endings become "\n" and the text ends with one even
     * if the asset did not. Reader errors become RuntimeException.
     */
    public static String readAssetText(Context context, String path) {
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(path)));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line).append("\n");
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return text.toString();
    }

    /**
     * Reads the whole file into memory in 8192-byte chunks; read returns -1 only at end of file.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        InputStream inputStream = new FileInputStream(file);
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 8192;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        byte[] result = byteBuffer.toByteArray();
        inputStream.close();
        return result;
    }

    public static byte[] readBytes(String path) {
        try {
            return readFileBytes(new File(path));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when the asset cannot be opened or read; the stream is closed whether decoding
     * succeeds or not.
     */
    public static Drawable loadAssetDrawable(Context context, String name) {
        try {
            InputStream ims = context.getAssets().open(name);
            try {
                return Drawable.createFromStream(ims, null);
            } finally {
                if (ims != null)
                    ims.close();
            }
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Loads the whole asset into memory, decodes it and re-encodes it as JPEG at quality 75
     * through saveJpeg, whose result is not checked.
     */
    public static void saveAssetAsJpeg(Context context, String name, String path) {
        byte[] bytes;
        try {
            InputStream inputStream = context.getAssets().open(name);
            try {
                ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];

                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    byteBuffer.write(buffer, 0, len);
                }
                bytes = byteBuffer.toByteArray();
            } finally {
                inputStream.close();
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        saveJpeg(bitmap, path);
    }

    /**
     * A rename is tried first. If it fails while both paths are existing directories, each child
     * is moved into dst by recursion, and src is deleted once empty. A file child whose rename
     * fails stays in src, which then is not deleted; if dst does not exist and the rename fails,
     * nothing is moved.
     */
    public static void moveDirectory(String from, String to) {
        File src = new File(from);
        File dst = new File(to);
        dst.getParentFile().mkdirs();
        if (src.renameTo(dst)) {
            return;
        }
        if (dst.exists() && src.isDirectory() && dst.isDirectory()) {
            for (File child : src.listFiles()) {
                moveDirectory(child.getAbsolutePath(), dst.getPath() + "/" + child.getName());
            }
            if (src.listFiles().length == 0) {
                src.delete();
            }
        }
    }
}
