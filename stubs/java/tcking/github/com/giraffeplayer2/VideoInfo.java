/*
 * Stand-in for the GiraffePlayer2 video options, which no registry here serves: the values are
 * kept as set.
 */
package tcking.github.com.giraffeplayer2;

public class VideoInfo {

    private boolean portraitWhenFullScreen;
    private boolean fullScreenAnimation;
    private boolean currentVideoAsCover;

    public VideoInfo setPortraitWhenFullScreen(boolean portraitWhenFullScreen) {
        this.portraitWhenFullScreen = portraitWhenFullScreen;
        return this;
    }

    public VideoInfo setFullScreenAnimation(boolean fullScreenAnimation) {
        this.fullScreenAnimation = fullScreenAnimation;
        return this;
    }

    public VideoInfo setCurrentVideoAsCover(boolean currentVideoAsCover) {
        this.currentVideoAsCover = currentVideoAsCover;
        return this;
    }
}
