/*
 * Extends VideoView so that a listener can learn when playback begins. start calls the base start
 * and then notifies the listener, if setPlaybackListener has set one. pause only calls the base
 * pause and sends no notice.
 */
package info.selmevia.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VoiceVideoView extends VideoView
{
    /** Told when playback starts. */
    public interface PlaybackListener
    {
        void onPlaybackStarted();
    }

    private PlaybackListener playbackListener;

    public VoiceVideoView(Context context)
    {
        super(context);
    }

    public VoiceVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public VoiceVideoView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public final void setPlaybackListener(PlaybackListener playbackListener)
    {
        this.playbackListener = playbackListener;
    }

    public void pause()
    {
        super.pause();
    }

    public void start()
    {
        super.start();
        // The listener is called after super.start() on every start call, including a resume after
        // pause.
        if(this.playbackListener != null)
            this.playbackListener.onPlaybackStarted();
    }
}
