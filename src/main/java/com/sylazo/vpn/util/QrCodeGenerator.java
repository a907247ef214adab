package com.sylazo.vpn.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;

import kotlin.collections.CollectionsKt;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.qrcode.QRCodeWriter;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public final class QrCodeGenerator {
    public static final QrCodeGenerator INSTANCE = new QrCodeGenerator();
    private static final Map decodeHints = new EnumMap(DecodeHintType.class);

    private QrCodeGenerator() {
    }

    static {
        // Filled once at class load: try-harder, every listed barcode format, and UTF-8 text.
        ArrayList arrayList = CollectionsKt.arrayListOf(new BarcodeFormat[]{BarcodeFormat.AZTEC, BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.ITF, BarcodeFormat.MAXICODE, BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.UPC_EAN_EXTENSION});
        decodeHints.put(DecodeHintType.TRY_HARDER, BarcodeFormat.QR_CODE);
        decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, arrayList);
        decodeHints.put(DecodeHintType.CHARACTER_SET, "utf-8");
    }

    /**
     * Bit 2 of the mask means no size was passed, so 800 is used. For example, (x, s, 0, 2, null)
     * renders an 800 by 800 bitmap.
     */
    public static /* synthetic */ Bitmap renderQrBitmap$default(QrCodeGenerator qrCodeGenerator, String str, int i, int i2, Object obj) {
        if ((i2 & 2) != 0) {
            i = 800;
        }
        return qrCodeGenerator.renderQrBitmap(str, i);
    }

    /**
     * Renders text as a size-by-size ARGB bitmap, black where a module is set and white elsewhere.
     * Any failure returns null. At 800, the pixel array alone holds 640,000 ints, about 2.5 MB, on
     * top of the bitmap.
     */
    public final Bitmap renderQrBitmap(String str, int i) {
        Intrinsics.checkNotNullParameter(str, "text");
        try {
            HashMap hashMap = new HashMap();
            // UTF-8 keeps non-ASCII characters in the text intact when encoded.
            hashMap.put(EncodeHintType.CHARACTER_SET, "utf-8");
            BitMatrix matrix = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, i, i, hashMap);
            int[] iArr = new int[i * i];
            for (int i2 = 0; i2 < i; i2++) {
                for (int i3 = 0; i3 < i; i3++) {
                    if (matrix.get(i3, i2)) {
                        // Row-major order: pixel x=i3, y=i2 lands at i2*i+i3, so x=5, y=2 at size
                        // 800 is index 1605. -16777216 is 0xFF000000, opaque black, and -1 is
                        // opaque white.
                        iArr[(i2 * i) + i3] = -16777216;
                    } else {
                        iArr[(i2 * i) + i3] = -1;
                    }
                }
            }
            Bitmap createBitmap = Bitmap.createBitmap(i, i, Bitmap.Config.ARGB_8888);
            Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
            createBitmap.setPixels(iArr, 0, i, 0, 0, i, i);
            return createBitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
