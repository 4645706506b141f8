/*
 * Renders a pairing token as a square black-and-white bitmap. The token is first turned into a
 * URL, ZXing encodes that URL as a QR bit matrix of the requested pixel size, and each matrix cell
 * becomes one opaque ARGB pixel.
 */
package com.ixsanor.tv;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Collections;

/** Draws the pairing QR code: the phone-side URL with the QR token in its fragment. */
final class CloudQrRenderer {
    private CloudQrRenderer() {}

    static Bitmap render(String qrToken, int size) throws WriterException {
        String url = CloudPairingFormat.qrUrlForFutureWebsite(qrToken);
        // An empty URL means the token was not accepted, so this fails before any encoding is
        // attempted.
        if (url.isEmpty()) throw new IllegalArgumentException("Invalid QR token");
        BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size,
                Collections.singletonMap(EncodeHintType.MARGIN, 1));
        // Pixels are stored row by row at y * size + x; a size of 300 gives 90,000 pixels.
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) pixels[y * size + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}
