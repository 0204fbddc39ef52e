/*
 * Downloads an image and decodes the raw response bytes straight into a Bitmap, skipping the text
 * and JSON steps of its parent classes.
 */
package com.ixvevio.pay.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

final class ImageTask extends JsonTask {
    ImageTask(String url, Callback callback) {
        super(url, callback);
    }

    @Override
    protected Object parseData(String imageUrl) {
        return loadBitmap(imageUrl);
    }

    @Override
    protected TaskResult parseBytes(String type, byte[] buff, String encoding) {
        // Bytes that cannot be decoded become ERROR_PARSE rather than a null result.
        Bitmap bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length);
        // On success the result's data is the Bitmap itself.
        return bitmap != null ? TaskResult.success(bitmap) : TaskResult.failure(new TaskException(Callback.ERROR_PARSE, "the image could not be decoded"));
    }

    protected Bitmap loadBitmap(String imageUrl) {
        return null;
    }
}
