/*
 * Stand-in for the GiraffePlayer2 player, which no registry here serves: it starts playback in
 * the view's android.widget.VideoView. This stand-in has no fullscreen mode, so isFullScreen
 * stays false.
 */
package tcking.github.com.giraffeplayer2;

public class GiraffePlayer {

    public static boolean isFullScreen;

    private final android.widget.VideoView videoView;

    GiraffePlayer(android.widget.VideoView videoView) {
        this.videoView = videoView;
    }

    public void start() {
        videoView.start();
    }
}
