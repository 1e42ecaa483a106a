package com.evtazo.jewishmusicstream.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.nio.ByteBuffer;

/**
 * Shows an animated GIF, scaled to fit, playing in a loop: as an animated drawable from Android P
 * on, through Movie before it.
 */
public class GIFAnimationView extends ImageView {
    private Movie movie;
    private long startTime;

    public GIFAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageData(byte[] data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Drawable drawable = null;
            try {
                drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data)));
            } catch (Exception ignored) {
                // Not a decodable image: the view is left empty.
            }
            setImageDrawable(drawable);
            if (drawable instanceof Animatable) ((Animatable) drawable).start();
            return;
        }
        // Movie draws in software only.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        movie = Movie.decodeByteArray(data, 0, data.length);
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) return;

        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((SystemClock.uptimeMillis() - startTime) % duration));
        float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        canvas.save();
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        // Keeps the frames coming.
        postInvalidateOnAnimation();
    }
}
