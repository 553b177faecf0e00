/*
 * Turns a font family description into an Android Typeface by picking the member closest to the
 * requested bold and italic style. Resource families go through TypefaceFactory and are remembered
 * in fontCache under the Typeface's native handle, read by reflection; provider fonts are opened
 * through the ContentResolver. createFromStream and createFromResource copy font bytes into a
 * temporary file, load the Typeface from its path and delete the file whatever the outcome.
 */
package typeface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import android.util.Log;

import fontresources.FontResources;
import fonts.FontItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.ConcurrentHashMap;

public class TypefaceCompatBase {

    /**
     * Maps a Typeface's native handle to the family it came from; a handle of 0 is never stored.
     */
    @SuppressLint("BanConcurrentHashMap")
    public ConcurrentHashMap<Long, FontResources.FamilyEntry> fontCache = new ConcurrentHashMap<>();

    public Typeface createTypeface(Context context, FontResources.FamilyEntry fontFamilyResult, Resources resources, int style) {
        FontResources.FileEntry[] families = fontFamilyResult.entries;
        int targetWeight = (style & Typeface.BOLD) != 0 ? 700 : 400;
        boolean italic = (style & Typeface.ITALIC) != 0;
        FontResources.FileEntry bestFont = null;
        int bestScore = Integer.MAX_VALUE;
        for (FontResources.FileEntry font : families) {
            // Weight distance counts double and a wrong slant adds 1, so slant only breaks ties:
            // for bold italic, a 700 upright font scores 1 and a 600 italic one scores 200.
            int score = Math.abs(font.weight - targetWeight) * 2 + (italic == font.italic ? 0 : 1);
            // The strict comparison keeps the first of equally scored fonts.
            if (bestFont == null || bestScore > score) {
                bestFont = font;
                bestScore = score;
            }
        }
        // Only reached with an empty entries array.
        if (bestFont == null) {
            return null;
        }
        final Typeface typeface = TypefaceFactory.createFromResourceFont(context, resources, bestFont.resourceId, bestFont.fileName,
                style);
        long nativeInstance = getNativeInstance(typeface);
        // A 0 handle, from a null Typeface or a failed reflective read, skips caching but the
        // Typeface is still returned.
        if (nativeInstance != 0) {
            fontCache.put(nativeInstance, fontFamilyResult);
        }
        return typeface;
    }

    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal,
                                       FontItem[] fonts, int style) {
        // An empty array returns null here, before findBestFontInfo would hand back null.
        if (fonts.length < 1) {
            return null;
        }
        FontItem font = findBestFontInfo(fonts, style);

        InputStream inputStream = null;
        try {
            // An IOException while opening the uri gives null; the stream, once opened, is closed
            // in every case.
            inputStream = context.getContentResolver().openInputStream(font.uri);
            return createFromStream(context, inputStream);
        } catch (IOException e) {
            // Fallthrough
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }
        }
        return null;
    }

    public FontItem findBestFontInfo(FontItem[] fonts, int style) {
        // Same scoring as createTypeface, applied to provider fonts: the style bits map to weight
        // 700 or 400 and to italic or not.
        int targetWeight = (style & Typeface.BOLD) == 0 ? 400 : 700;
        boolean isItalic = (style & Typeface.ITALIC) != 0;

        FontItem bestFont = null;
        int bestScore = Integer.MAX_VALUE;
        for (FontItem font : fonts) {
            int score = (Math.abs(font.weight - targetWeight) * 2)
                    + (isItalic == font.italic ? 0 : 1);
            if (bestFont == null || bestScore > score) {
                bestFont = font;
                bestScore = score;
            }
        }
        return bestFont;
    }

    public static long getNativeInstance(Typeface typeface) {
        if (typeface == null) {
            return 0L;
        }
        try {
            final Field field;
            // native_instance is a private platform field; when it is missing or inaccessible the
            // error is logged and 0 returned.
            field = Typeface.class.getDeclaredField("native_instance");
            field.setAccessible(true);
            return ((Number) field.get(typeface)).longValue();
        } catch (NoSuchFieldException e) {
            Log.e("TypefaceCompatBaseImpl", "Could not retrieve font from family.", e);
        } catch (IllegalAccessException e) {
            Log.e("TypefaceCompatBaseImpl", "Could not retrieve font from family.", e);
        }
        return 0L;
    }

    public Typeface createFromStream(Context context, InputStream is) {
        final File file = TypefaceFileUtils.getTempFile(context);
        if (file == null) {
            return null;
        }
        try {
            // A failed copy returns null, and the finally block still removes the temporary file.
            if (!TypefaceFileUtils.copyStreamToFile(file, is)) {
                return null;
            }
            // Runtime failures from Typeface.createFromFile turn into null rather than
            // propagating.
            return Typeface.createFromFile(file.getPath());
        } catch (RuntimeException e) {
            // Creating the Typeface may fail; return null instead.
            return null;
        } finally {
            // Runs after the Typeface is built, so the file is removed on success and failure
            // alike.
            file.delete();
        }
    }

    public Typeface createFromResource(Context context, Resources resources, int id,
                                       String path, int style) {
        final File file = TypefaceFileUtils.getTempFile(context);
        if (file == null) {
            return null;
        }
        try {
            // Same temp-file sequence as createFromStream, filled from the resource with this id
            // instead of a stream.
            if (!TypefaceFileUtils.copyResourceToFile(file, resources, id)) {
                return null;
            }
            return Typeface.createFromFile(file.getPath());
        } catch (RuntimeException e) {
            // Creating the Typeface may fail; return null instead.
            return null;
        } finally {
            file.delete();
        }
    }
}
