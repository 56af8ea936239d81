/*
 * Encodes a string as a square black-and-white QR code Bitmap with ZXing's QRCodeWriter, returning
 * null on any failure.
 */
package com.gg.bmusic.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/** 二维码生成工具，用 ZXing 把文本编码成 Bitmap。 */
public final class QrUtil {

    private QrUtil() {
    }

    /** 把 {@code content} 编码成边长 {@code sizePx} 像素的二维码；失败返回 null。 */
    public static Bitmap encode(String content, int sizePx) {
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // UTF-8 lets non-ASCII text such as Chinese be encoded, and margin 1 keeps the quiet
            // zone around the code narrow.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(
                    content, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
            // The array is row-major: pixel (x, y) sits at y * sizePx + x, matching the stride
            // sizePx passed to setPixels. Set modules become opaque black and the rest opaque
            // white.
            int[] pixels = new int[sizePx * sizePx];
            for (int y = 0; y < sizePx; y++) {
                for (int x = 0; x < sizePx; x++) {
                    pixels[y * sizePx + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, sizePx, 0, 0, sizePx, sizePx);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
}
