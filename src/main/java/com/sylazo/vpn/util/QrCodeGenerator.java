/*
 * Renders text as a square black-and-white QR bitmap with ZXing and keeps a static map of decode
 * hints. renderQrBitmap encodes the text as UTF-8 and copies the BitMatrix into an ARGB_8888 pixel
 * array row by row. It returns null on any exception. The $default bridge supplies the 800-pixel
 * default size.
 */
package com.sylazo.vpn.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;

import kotlin.collections.CollectionsKt;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.qrcode.QRCodeWriter;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public final class QrCodeGenerator {
    public static final QrCodeGenerator INSTANCE = new QrCodeGenerator();
    /**
     * Filled once by the static block below, keyed by hint type.
     */
    private static final Map decodeHints = new EnumMap(DecodeHintType.class);

    private QrCodeGenerator() {
    }

    static {
        ArrayList formats = CollectionsKt.arrayListOf(new BarcodeFormat[]{BarcodeFormat.AZTEC, BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.ITF, BarcodeFormat.MAXICODE, BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.UPC_EAN_EXTENSION});
        decodeHints.put(DecodeHintType.TRY_HARDER, BarcodeFormat.QR_CODE);
        // All 17 listed formats are allowed, not only QR codes.
        decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        decodeHints.put(DecodeHintType.CHARACTER_SET, "utf-8");
    }

    public static /* synthetic */ Bitmap renderQrBitmap$default(QrCodeGenerator qrCodeGenerator, String text, int size, int mask, Object unused) {
        // The 2 bit of the mask means the caller left size out: ServerShareHelper passes size 0
        // with mask 2, and the 0 is replaced by 800.
        if ((mask & 2) != 0) {
            size = 800;
        }
        return qrCodeGenerator.renderQrBitmap(text, size);
    }

    public final Bitmap renderQrBitmap(String text, int size) {
        Intrinsics.checkNotNullParameter(text, "text");
        try {
            HashMap hints = new HashMap();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // ZXing throws WriterException when the text cannot fit in a QR code, and the catch
            // below turns that into a null bitmap.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            // One int per pixel: size 800 needs 640,000 entries, about 2.5 MB.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (matrix.get(x, y)) {
                        // Row-major order: pixel (x, y) lands at y*size+x, so x=5, y=2 at size
                        // 800 is index 1605.
                        pixels[(y * size) + x] = Color.BLACK;
                    } else {
                        pixels[(y * size) + x] = Color.WHITE;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
            // A stride of size means each row of the array is size ints long, which matches how
            // the loop filled it.
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
