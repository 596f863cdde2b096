/*
 * Wraps one MediaPlayer that plays a video file onto a Surface made from the given SurfaceTexture.
 * Construction creates the player and starts asynchronous preparation at once, so playback should
 * begin only after the supplied OnPreparedListener fires; the start, pause and loop methods act on
 * that player, and releasePlayer frees both player and Surface and drops the reference.
 */
package com.sydalin.vhs.camcorder.managers;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

public class RDMediaPlayer {

    private MediaPlayer.OnCompletionListener mCompletionListener;
    private MediaPlayer.OnPreparedListener mPreparedListener;

    private MediaPlayer mMediaPlayer;
    private String videoPath;
    private boolean isRecordVideo;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    public RDMediaPlayer(MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnCompletionListener completionListener,
                         String videoPath, boolean isRecordVideo, SurfaceTexture surfaceTexture) {
        mPreparedListener = preparedListener;
        mCompletionListener = completionListener;
        this.videoPath = videoPath;
        this.isRecordVideo = isRecordVideo;
        this.surfaceTexture = surfaceTexture;
        // Preparation starts here, so the listeners, path and surface texture must already be
        // valid when the object is built.
        prepareMediaPlayer();
    }

    /**
     * Does nothing once the player is released or when it is not playing.
     */
    public void stopPlay() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }

    public void pausePlayer() {
        mMediaPlayer.pause();
    }

    public void startPlayer() {
        mMediaPlayer.start();
    }

    public void releasePlayer() {
        if (mMediaPlayer != null) {
            // Resetting before release returns the player to its idle state; afterwards
            // getMediaPlayer returns null and isPlayerPlaying returns false.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            if (surface != null) {
                surface.release();
            }
            mMediaPlayer = null;
        }
    }

    public void startLoopingPlayer() {
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();
    }

    public boolean isPlayerPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }


    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    private void prepareMediaPlayer() {
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setDataSource(videoPath);
            // When recording, both channels are muted while the video still renders to the
            // surface.
            if (isRecordVideo) {
                mMediaPlayer.setVolume(0, 0);
            }
            surface = new Surface(surfaceTexture);
            mMediaPlayer.setSurface(surface);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            // prepareAsync returns immediately and the prepared listener set above is called once
            // the source is ready; if setDataSource throws, this line is skipped and that listener
            // is never called.
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
