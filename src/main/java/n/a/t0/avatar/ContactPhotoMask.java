/*
 * Turns a loaded contact photo into a masked, framed bitmap of the same size for the image loader:
 * the mask drawable is drawn first, the photo goes over it with SRC_IN so its pixels survive only
 * where the mask has alpha, and the frame drawable, rendered to its own bitmap, is drawn on top.
 */
package n.a.t0.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.callmama.rcs.R;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class ContactPhotoMask implements BitmapProcessor {
    public Context context;

    public ContactPhotoMask(Context context){
        this.context = context;
    }

    @Override
    public Bitmap process(Bitmap bitmap) {
        Bitmap outputBitmap = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Drawable sourceDrawable = context.getResources().getDrawable(R.drawable.ic_select_picture_contact_mask);
        sourceDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());

        Canvas canvas = new Canvas(outputBitmap);
        sourceDrawable.draw(canvas);

        Paint paint = new Paint();
        paint.setAntiAlias(false);
        // SRC_IN keeps the photo's color scaled by the mask's alpha; since the output starts
        // transparent, without the mask drawn first every pixel would be cleared.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        Rect rect = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
        canvas.drawBitmap(bitmap,rect,rect,paint);



        //add frame
        Context mContext = context;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Drawable mBitmapFrame;
        int mFrameWidth;
        int mFrameHeight;

        mBitmapFrame = mContext.getResources().getDrawable(R.drawable.ic_select_picture_contact_frame);

        mFrameWidth = w;
        mFrameHeight = h;

        Bitmap frameBitmap = Bitmap.createBitmap(mFrameWidth, mFrameHeight,
                Bitmap.Config.ARGB_8888);

        Canvas frameCanvas = new Canvas(frameBitmap);

        mBitmapFrame.setBounds(0, 0, mFrameWidth, mFrameHeight);

        mBitmapFrame.draw(frameCanvas);

        // The default paint draws the frame over the masked photo, so transparent parts of the
        // frame leave the photo visible.
        canvas.drawBitmap(frameBitmap, rect, rect, new Paint());

        return outputBitmap;
    }

}
