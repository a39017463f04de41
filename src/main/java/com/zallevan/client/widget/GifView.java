/*
 * Plays a GIF resource through android.graphics.Movie by drawing the frame for the current time.
 * While playing, the time is derived from startTime; while paused, pausedAt holds it. currentTime
 * turns either into an offset within the movie's duration. onDraw draws that frame scaled to fit
 * and, while playing, asks for the next draw, which drives the animation. setGif loads a new movie
 * and resets the paused position.
 */
package com.zallevan.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

/**
 * 播放 raw/drawable 中的 GIF 资源; pause 停在当前帧, play 从该帧继续
 */
public class GifView extends View {
    private Movie movie;
    private long startTime;
    private int pausedAt;
    private boolean playing;

    public GifView(Context context) {
        this(context, null);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie does not draw on a hardware-accelerated canvas, so the view uses a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setGif(int gifId) {
        try (InputStream in = getResources().openRawResource(gifId)) {
            movie = Movie.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            movie = null;
        }
        // Only a paused view restarts from the first frame; a playing one keeps its startTime.
        pausedAt = 0;
        requestLayout();
        invalidate();
    }

    public void play() {
        if (!playing) {
            playing = true;
            // Moving startTime back by pausedAt resumes at that frame: paused at 400 ms, with the
            // clock at 10000, start becomes 9600 and the time reads 400.
            startTime = SystemClock.uptimeMillis() - pausedAt;
            invalidate();
        }
    }

    public void pause() {
        if (playing) {
            pausedAt = currentTime();
            playing = false;
        }
    }

    private int currentTime() {
        // A duration of 0, as with a single frame, would make the modulo divide by zero, so 1000
        // is used instead.
        int duration = movie == null || movie.duration() == 0 ? 1000 : movie.duration();
        return playing ? (int) ((SystemClock.uptimeMillis() - startTime) % duration) : pausedAt;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec), resolveSize(movie.height(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            return;
        }
        movie.setTime(currentTime());
        // One scale for both axes keeps the whole frame visible: a 200x100 GIF in a 400x400 view
        // gives min(2, 4), which is 2.
        float scale = Math.min(getWidth() / (float) Math.max(movie.width(), 1), getHeight() / (float) Math.max(movie.height(), 1));
        canvas.save();
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();
        if (playing) {
            // The next frame is requested only while playing, so pause ends the loop after one
            // more draw.
            postInvalidateOnAnimation();
        }
    }
}
