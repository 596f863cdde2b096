/*
 * Stand-in for the GiraffePlayer2 player view, which no registry here serves: a frame holding
 * Android's own android.widget.VideoView, which plays the given path.
 */
package tcking.github.com.giraffeplayer2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VideoView extends FrameLayout {

    private final android.widget.VideoView videoView;
    private final GiraffePlayer player;
    private final VideoInfo videoInfo = new VideoInfo();

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new android.widget.VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        player = new GiraffePlayer(videoView);
    }

    public VideoView setVideoPath(String path) {
        videoView.setVideoPath(path);
        return this;
    }

    public GiraffePlayer getPlayer() {
        return player;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }
}
