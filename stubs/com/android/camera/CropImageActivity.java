/*
 * Stand-in for com.android.camera.CropImageActivity, the crop screen copied from the platform's Gallery app
 * (not in any registry): crops the image of the intent's data to the aspect aspectX:aspectY around its
 * centre, scales it to outputX x outputY and writes it as JPEG to the "output" uri, then returns RESULT_OK
 * with that uri (RESULT_CANCELED when the image can't be read or written).
 */
package com.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getData();
        Uri output = intent.getParcelableExtra("output");
        int outputX = intent.getIntExtra("outputX", 0);
        int outputY = intent.getIntExtra("outputY", 0);
        int aspectX = intent.getIntExtra("aspectX", 0);
        int aspectY = intent.getIntExtra("aspectY", 0);
        try {
            Bitmap bitmap;
            InputStream in = getContentResolver().openInputStream(source);
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (bitmap == null || output == null) {
                throw new IllegalArgumentException("no image to crop");
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (aspectX > 0 && aspectY > 0) {
                if (width * aspectY > height * aspectX) {
                    width = height * aspectX / aspectY;
                } else {
                    height = width * aspectY / aspectX;
                }
            }
            Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2,
                    width, height);
            if (outputX > 0 && outputY > 0) {
                cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
            }
            OutputStream out = getContentResolver().openOutputStream(output);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            setResult(RESULT_OK, new Intent().setData(output));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
