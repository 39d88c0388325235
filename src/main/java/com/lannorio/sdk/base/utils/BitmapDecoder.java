/*
 * Decodes an image file in stages, each turned on by a TargetImageOptions flag. A bounds-only pass
 * picks a power-of-two sample size; then the file is decoded, rotated upright from its EXIF
 * orientation, cut to the target size and given rounded corners. Each stage works on the previous
 * stage's bitmap, and a target width or height of zero or less turns off sampling and cutting.
 */
package com.lannorio.sdk.base.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.util.Log;

import com.lannorio.sdk.base.entity.TargetImageOptions;

/**
 * Decodes image files for display: scaled down towards the target size, turned upright by its
 * EXIF orientation, cut to the exact target size as a thumbnail, with rounded corners.
 */
public class BitmapDecoder {
    private static final String TAG = "BitmapDecoder";

    /** The image at path as the options ask, or null when it can't be decoded. */
    public static Bitmap decode(String path, TargetImageOptions options) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the size; no pixels are allocated here.
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = 1;
        // Doubles while halving again would still cover the target. E.g. 4000×3000 for 1000×750: 2
        // gives 2000×1500 and 4 gives 1000×750, but 8 would give 500×375, so 4 is kept.
        while (options.getTargetWidth() > 0 && options.getTargetHeight() > 0
                && bounds.outWidth / (decode.inSampleSize * 2) >= options.getTargetWidth()
                && bounds.outHeight / (decode.inSampleSize * 2) >= options.getTargetHeight()) {
            decode.inSampleSize *= 2;
        }
        // An unreadable file leaves the bounds non-positive, so the sample size stays 1 and this
        // decode returns null.
        Bitmap bitmap = BitmapFactory.decodeFile(path, decode);
        if (bitmap == null) {
            Log.e(TAG, "can't decode " + path);
            return null;
        }
        if (options.isAdjustOritation()) {
            int degrees = 0;
            try {
                int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only pure rotations are turned; mirrored orientations and read errors leave 0,
                // so the image stays as decoded.
                degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            } catch (Exception e) {
                Log.e(TAG, "no EXIF in " + path + ": " + e);
            }
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }
        // Rotation comes first, so the thumbnail crops the upright image to the target shape.
        if (options.isThumbinal() && options.getTargetWidth() > 0 && options.getTargetHeight() > 0) {
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, options.getTargetWidth(), options.getTargetHeight());
        }
        if (options.isRoundCorner() && options.getmRadius() > 0) {
            // The shader clamps the bitmap into a rounded rectangle on a transparent ARGB_8888
            // canvas, so the cut corners become transparent.
            Bitmap round = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            new Canvas(round).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    options.getmRadius(), options.getmRadius(), paint);
            bitmap = round;
        }
        return bitmap;
    }

    public static int dpToPx(float dp, Context context) {
        // E.g. 16 dp at density 1.5 gives 24 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
