/*
 * Stand-in for android-gif-drawable's GifDrawable. The served library decodes GIFs in a native
 * library built only for Android devices, so it can't load on this host. This one hands the
 * decoding to the platform's BitmapFactory and shows the GIF's first frame.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;

public class GifDrawable extends BitmapDrawable {

    private int loopCount;

    private GifDrawable(Resources res, int id) {
        super(res, BitmapFactory.decodeResource(res, id));
    }

    /** Like the library's: null when the resource can't be read as an image. */
    @Nullable
    public static GifDrawable createFromResource(Resources res, int id) {
        GifDrawable drawable = new GifDrawable(res, id);
        return drawable.getBitmap() != null ? drawable : null;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }
}
