/*
 * Stand-in for the K4LVideoTrimmer library's video listener (no registry here serves the
 * library); see K4LVideoTrimmer.
 */
package life.knowledge4.videotrimmer.interfaces;

public interface OnK4LVideoListener {

    void onVideoPrepared();
}
