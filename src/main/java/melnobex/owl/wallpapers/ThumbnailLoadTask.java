/*
 * Works with ThumbnailCache, whose load starts this task only on a cache miss. doInBackground
 * decodes twice, first the bounds and then the pixels at a power-of-two sample size, and puts the
 * result into the singleton cache. onPostExecute then hands the drawable to the view. The view's
 * layout params must already carry its width when the task is built.
 */
package melnobex.owl.wallpapers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset off the main thread at about the size of its cell, keeps it in the
 * ThumbnailCache and sets it into the ImageView while the view's tag still names that path.
 */
public class ThumbnailLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
    private final ImageView imageView;
    private final String path;
    private final Resources resources;
    private final int size;

    public ThumbnailLoadTask(ImageView imageView, String path) {
        this.imageView = imageView;
        this.path = path;
        this.resources = imageView.getResources();
        // Width in px from the layout params. A zero or negative value, such as MATCH_PARENT or
        // WRAP_CONTENT, turns off downsampling below.
        this.size = imageView.getLayoutParams().width;
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Bounds-only pass: it fills outWidth and outHeight without allocating pixels, and
            // decode reopens the stream for the real pass.
            decode(options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size while one more halving still leaves the shorter edge at
            // least size. For a 1000x800 asset with size 250: 800/2=400 passes, then 800/4=200 is
            // below 250, so inSampleSize stops at 2.
            while (size > 0 && Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap = decode(options);
            if (bitmap == null) {
                return null;
            }
            BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
            ThumbnailCache.getInstance(imageView.getContext()).put(path, drawable);
            return drawable;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap decode(BitmapFactory.Options options) throws IOException {
        try (InputStream in = resources.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        // The decode is dropped when the view's tag has since moved to another path, though the
        // drawable is already cached.
        if (drawable != null && path.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
        }
    }
}
