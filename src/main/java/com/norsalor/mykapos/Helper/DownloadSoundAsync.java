package com.norsalor.mykapos.Helper;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norsalor.mykapos.MainActivity;

import java.io.File;

/**
 * Fetches a voice note into localPath and, when it came, makes it playable: the 'no sound' label
 * hidden, the play button shown and enabled, its duration in the timer as mm:ss.
 */
public class DownloadSoundAsync extends AsyncTask<String, Void, Boolean> {
    private final MainActivity activity;
    private final TextView noSound;
    private final TextView timer;
    private final ImageButton play;
    private final String localPath;

    public DownloadSoundAsync(MainActivity activity, TextView noSound, TextView timer, ImageButton play, String localPath) {
        this.activity = activity;
        this.noSound = noSound;
        this.timer = timer;
        this.play = play;
        this.localPath = localPath;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        return DownloadImageAsync.fetch(urls[0], localPath);
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        if (!downloaded) {
            return;
        }
        noSound.setVisibility(View.GONE);
        play.setVisibility(View.VISIBLE);
        play.setEnabled(true);
        activity.set_audio_name(localPath);
        MediaPlayer mp = MediaPlayer.create(activity, Uri.fromFile(new File(localPath)));
        if (mp != null) {
            int secs = mp.getDuration() / 1000;
            int mins = secs / 60;
            secs = secs - mins * 60;
            timer.setText(String.format("%02d:%02d", mins, secs));
            mp.release();
        }
    }
}
