/*
 * Loads a record-cover bitmap once per process and keeps it for later calls. get runs decode under
 * a double-checked lock. decode tries three sources in turn, and each failure or null result moves
 * on to the next source. A large result is shrunk to a square before it is cached.
 */
package com.example.dynamicislandxposed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.Result;
import kotlin.ResultKt;

/**
 * 唱片封面图。
 *
 * <p>图源优先序：PKG 应用 APK 内的 assets/record.png → 本类 ClassLoader 的 assets/record.png →
 * context 资产中的 record.png。只解码一次并缓存结果。
 *
 * <p>宽度超过 {@link #TARGET_PX} 时缩放为 TARGET_PX × TARGET_PX，以减少常驻内存。</p>
 */
public final class RecordArt {
    private RecordArt() {}
    public static final RecordArt INSTANCE = new RecordArt();

    /**
     * The package whose installed APK is read directly as a zip file for the image entry.
     */
    private static final String PKG = "io.github.example.bubblecapsule";
    private static final String ENTRY = "assets/record.png";

    /** 缩放目标边长（px）。 */
    private static final int TARGET_PX = 320;

    /**
     * Both fields are volatile so the unlocked first check in get sees writes made under the lock.
     */
    private static volatile Bitmap bitmap;
    private static volatile boolean tried;

    public Bitmap get(Context context) {
        // tried is set even when decode returns null, so a missing image is never searched for
        // again. Only the context from the first call is used.
        if (!tried) {
            synchronized (this) {
                if (!tried) {
                    bitmap = decode(context);
                    tried = true;
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns null until get has run once.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    private Bitmap decode(Context context) {
        // ① PKG 应用 APK 内的 assets/record.png
        Object r = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(PKG, 0);
            try (ZipFile zf = new ZipFile(ai.sourceDir)) {
                ZipEntry e = zf.getEntry(ENTRY);
                if (e != null) {
                    try (InputStream is = zf.getInputStream(e)) {
                        r = BitmapFactory.decodeStream(is);
                    }
                }
            }
        } catch (Throwable t) {
            r = ResultKt.createFailure(t);
        }
        // Both a failure marker and a null decode lead on to the next source.
        Bitmap b = r instanceof Result.Failure ? null : (Bitmap) r;
        if (b == null) {
            // ② 本类 ClassLoader 中的 assets/record.png
            r = null;
            try {
                ClassLoader cl = RecordArt.class.getClassLoader();
                if (cl != null) {
                    try (InputStream in = cl.getResourceAsStream(ENTRY)) {
                        if (in != null) r = BitmapFactory.decodeStream(in);
                    }
                }
            } catch (Throwable t) {
                r = ResultKt.createFailure(t);
            }
            b = r instanceof Result.Failure ? null : (Bitmap) r;
        }
        if (b == null) {
            // ③ context 资产中的 record.png
            r = null;
            try {
                try (InputStream in = context.getAssets().open("record.png")) {
                    r = BitmapFactory.decodeStream(in);
                }
            } catch (Throwable t) {
                r = ResultKt.createFailure(t);
            }
            b = r instanceof Result.Failure ? null : (Bitmap) r;
            if (b == null) return null;
        }
        // 宽度超过 TARGET_PX 时缩成 TARGET_PX 见方，原图若被替换则回收。
        if (b.getWidth() <= TARGET_PX) return b;
        Bitmap scaled = Bitmap.createScaledBitmap(b, TARGET_PX, TARGET_PX, true);
        if (scaled != b) b.recycle();
        return scaled;
    }
}
