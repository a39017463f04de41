/*
 * A layout holding a title and a SurfaceView that pulls an RTMP stream with RtmpClient and pushes
 * each sample into a StreamPlayer drawing on that surface. Client callbacks only post codes 100,
 * 101 and 102 to a Handler, so onPlaying and onClosed run on the Handler's thread, not the
 * client's calling thread. Playback starts only when a url is set and the surface is valid. play()
 * starts at once if the surface already exists; otherwise surfaceCreated does. surfaceDestroyed
 * and stop() tear it down, and the isPlaying flag makes init and deinit each act once per session.
 */
package com.cylara.acsdk.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylara.acsdk.core.StreamSample;
import com.cylara.acsdk.media.StreamPlayer;
import com.cylara.acsdk.rtmp.RtmpClient;
import com.cylara.utils.Log;
import com.galravex.telribex.R;


public class RtmpPlayerLayout extends RelativeLayout implements Handler.Callback
{

    public View container;
    public SurfaceView surfaceView;
    public TextView titleView;
    public String url;
    public boolean isPlaying;
    public boolean firstFrameShown;
    public Handler handler;

   private  final RtmpClient rtmpClient =new RtmpClient() {
       @Override
       public void onConnected(String url) {
           handler.sendEmptyMessage(100);
       }

       @Override
       public void onDisconnected() {
           handler.sendEmptyMessage(101);
       }

       @Override
       public void onSample(final StreamSample sample) {
           // Only the first key frame on track 2, the track set up as video in init, reports
           // playing. The flag is set later on the Handler's thread, so several 102 messages can
           // be queued; handleMessage checks the flag again.
           if(!firstFrameShown && sample.trackId == 2 && sample.subtype == StreamSample.SUBTYPE_KEY_FRAME){
               handler.sendEmptyMessage(102);
           }
           // Every sample is pushed, keyed by its track id, whether or not the first frame has
           // been reported.
           RtmpPlayerLayout.getPlayer(RtmpPlayerLayout.this).pushSample(sample.trackId , sample);
       }
   };
    private final StreamPlayer mediaPlayer = new StreamPlayer();

    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 100:
                // 开始播放
                break;

            case 101:
                // The flag is reset so the next session's first key frame calls onPlaying again.
                firstFrameShown = false;
                onClosed();
                // 播放结束
                break;

            case 102:
                if (!firstFrameShown)
                {
                    firstFrameShown = true;
                    onPlaying();
                    // 播放中
                }
                break;
        }
        // Every message is reported as handled, including unknown codes.
        return true;
    }

    /**
     * Hook called on the Handler's thread when the stream disconnects; here it only logs.
     */
    public void onClosed()
    {
        Log.info("RtmpPlayerLayout", "onClosed");
    }

    public void onPlaying()
    {
        Log.info("RtmpPlayerLayout", "onPlaying");
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
    {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder)
        {
            Log.info("RtmpPlayerLayout", "[surfaceCreated]" + surfaceHolder);
            onSurfaceCreated(RtmpPlayerLayout.this);
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
        {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder)
        {
            Log.info("RtmpPlayerLayout", "[surfaceDestroyed]" + surfaceHolder);
            onSurfaceDestroyed(RtmpPlayerLayout.this);
        }
    };


    public RtmpPlayerLayout(Context context)
    {
        super(context);
        initViews(context);
    }


    public RtmpPlayerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context)
    {
        this.container = LayoutInflater.from(context).inflate(R.layout.layout_rtmpplayer, RtmpPlayerLayout.this);
        this.titleView = this.container.findViewById(R.id.tvTitle);
        this.surfaceView = this.container.findViewById(R.id.videoView);
        this.surfaceView.getHolder().addCallback(this.surfaceCallback);
        // Handler(Callback) binds to the constructing thread's Looper, so this view must be built
        // on a thread that has one.
        this.handler = new Handler(this);
    }

    public static void onSurfaceCreated(final RtmpPlayerLayout self)
    {
        self.init();
    }

    private void init()
    {
        Log.info("RtmpPlayerLayout", new StringBuilder("-playerInit- isPlaying=").append(isPlaying).append(", ").append(this.toString()).toString());
        // Does nothing while a session runs or before play() has stored a url.
        if (isPlaying || TextUtils.isEmpty(this.url))
        {
            return;
        }
        isPlaying = true;
        firstFrameShown = false;
        // The surface and both track formats are set before the client starts, so they are in
        // place before any sample can be pushed.
        mediaPlayer.bindSurfaceView(surfaceView);

        final Bundle audioConfig = new Bundle();
        audioConfig.putInt("sampleRate", 48000);
        audioConfig.putInt("channels", 2);
        audioConfig.putInt("codec", 61);
        mediaPlayer.setTrackFormat(1, audioConfig);

        final Bundle videoConfig = new Bundle();
        videoConfig.putInt("width", 1280);
        videoConfig.putInt("height", 720);
        videoConfig.putInt("codec", 31);
        mediaPlayer.setTrackFormat(2, videoConfig);

        final Bundle param = new Bundle();
        param.putString("rtmp_pull_url", this.url);
        this.rtmpClient.setParams(param);
        this.rtmpClient.start();
    }

    private void deinit()
    {
        Log.info("RtmpPlayerLayout", new StringBuilder("-playerDeinit- isPlaying=").append(isPlaying).append(", ").append(this.toString()).toString());
        if (!isPlaying)
        {
            return;
        }
        firstFrameShown = false;
        isPlaying = false;
        // The client is stopped first, so no samples are pushed while the streams close; it is
        // released last.
        this.rtmpClient.stop();
        this.mediaPlayer.bindSurfaceView(null);
        this.mediaPlayer.closeStream(1);
        this.mediaPlayer.closeStream(2);
        this.rtmpClient.release();
    }

    // region public methods
    public void setTitle(String title)
    {
        if (this.titleView != null)
        {
            this.titleView.setText(title);
        }
    }

    public void play(String videoUrl, boolean videoOnly)
    {
        Log.info("RtmpPlayerLayout", videoUrl + " videoOnly=" + videoOnly);
        this.url = videoUrl;
        setTitle(videoUrl);
        // Any running session is ended before the player is reset. deinit does nothing when
        // nothing is playing.
        deinit();

        mediaPlayer.unbindStream(1);
        mediaPlayer.unbindStream(2);
        // The buffer mode value is chosen by videoOnly.
        mediaPlayer.resetBuffer(videoOnly ? 902 : 901);

        final Surface videoSurface = this.surfaceView.getHolder().getSurface();
        // If the surface is not ready, the url stays stored and surfaceCreated starts playback
        // later.
        if (videoSurface != null && videoSurface.isValid())
        {
            init();
        }
    }

    public void stop()
    {
        deinit();
    }
    // endregion

    public static StreamPlayer getPlayer(final RtmpPlayerLayout self)
    {
        return self.mediaPlayer;
    }

    public static void onSurfaceDestroyed(final RtmpPlayerLayout self)
    {
        self.deinit();
    }
}
