package com.sylazo.vpn.util;

import barcode.BarcodeKind;
import barcode.DecodeOption;
import barcode.EncodeOption;

import collections.ListUtils;

import matrix.BitGrid;

import qrcode.QrWriter;

import runtime.Checks;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public final class QrCodeGenerator {
    public static final QrCodeGenerator INSTANCE = new QrCodeGenerator();
    private static final Map decodeHints = new EnumMap(DecodeOption.class);

    private QrCodeGenerator() {
    }

    static {
        // Filled once at class load: try-harder, every listed barcode format, and UTF-8 text.
        ArrayList arrayList = ListUtils.arrayListOf(new BarcodeKind[]{BarcodeKind.AZTEC, BarcodeKind.CODABAR, BarcodeKind.CODE_39, BarcodeKind.CODE_93, BarcodeKind.CODE_128, BarcodeKind.DATA_MATRIX, BarcodeKind.EAN_8, BarcodeKind.EAN_13, BarcodeKind.ITF, BarcodeKind.MAXICODE, BarcodeKind.PDF_417, BarcodeKind.QR_CODE, BarcodeKind.RSS_14, BarcodeKind.RSS_EXPANDED, BarcodeKind.UPC_A, BarcodeKind.UPC_E, BarcodeKind.UPC_EAN_EXTENSION});
        decodeHints.put(DecodeOption.TRY_HARDER, BarcodeKind.QR_CODE);
        decodeHints.put(DecodeOption.POSSIBLE_FORMATS, arrayList);
        decodeHints.put(DecodeOption.CHARACTER_SET, "utf-8");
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
        Checks.checkParameterNotNull(str, "text");
        try {
            HashMap hashMap = new HashMap();
            // UTF-8 keeps non-ASCII characters in the text intact when encoded.
            hashMap.put(EncodeOption.CHARACTER_SET, "utf-8");
            BitGrid matrix = new QrWriter().encode(str, BarcodeKind.QR_CODE, i, i, hashMap);
            int[] iArr = new int[i * i];
            for (int i2 = 0; i2 < i; i2++) {
                for (int i3 = 0; i3 < i; i3++) {
                    if (matrix.isSet(i3, i2)) {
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
            Checks.checkValueNotNull(createBitmap, "createBitmap(...)");
            createBitmap.setPixels(iArr, 0, i, 0, 0, i, i);
            return createBitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
