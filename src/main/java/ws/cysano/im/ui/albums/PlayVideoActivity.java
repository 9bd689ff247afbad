/*
 * Plays the video at the "path" intent extra in a VideoView with a MediaController. onStart sets
 * the URI and starts playback on every start, onStop records the position and stops playback, and
 * onResume, which follows onStart, seeks back to the recorded position. savedPosition is set to -1
 * after that seek, so a resume without a stop does not seek again. On completion the video rewinds
 * and shows the controls, unless the activity has been destroyed.
 */
package ws.cysano.im.ui.albums;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import ws.cysano.im.ui.view.BaseActivity;
import ws.cysano.im.util.Logger;
import ws.cysano.privatecall.R;

/**
 * video view of video activity
 */
public class PlayVideoActivity extends BaseActivity {
    private int savedPosition; // save saved video position
    private MediaController mediaController;// Video View Media Controller
    private VideoView videoView;
    /**
     * Set in onDestroy, so a completion callback that arrives afterwards does nothing.
     */
    boolean destroyed = false;

    private Uri videoUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_play_video);

        // get videoView
        findViews();
        setListeners();

        setupPlayer();

    }

    private void findViews() {
        videoView = (VideoView) findViewById(R.id.videoView);
    }

    // set up player
    private void setupPlayer() {
        // set MediaController
        mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);

        // get file path from intent
        String path = getIntent().getStringExtra("path");
        videoUri = Uri.parse(path);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    private void setListeners() {
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer arg0) {

                if (destroyed) {
                    return;
                }

                videoView.seekTo(0);
                mediaController.show();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
                Logger.log(PlayVideoActivity.class.getSimpleName(),"error arg1=" + arg1 + " arg2=" + arg2);
                videoView.seekTo(videoView.getDuration());
                mediaController.show();
                // Returning false leaves the error unhandled here, so VideoView goes on with its
                // own error handling.
                return false;
            }
        });
    }

    @Override
    protected void onStop() {
        savedPosition = videoView.getCurrentPosition();
        videoView.stopPlayback();
        super.onStop();
    }

    @Override
    public void onResume() {
        // savedPosition starts at 0, so the first resume seeks to the beginning.
        if (savedPosition >= 0) {
            videoView.seekTo(savedPosition);
            savedPosition = -1;
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        Logger.log(PlayVideoActivity.class.getSimpleName(),"videoView start!!");
        // Reset on every start because onStop's stopPlayback releases the player.
        videoView.setVideoURI(videoUri);
        videoView.start();
        super.onStart();
    }
}
