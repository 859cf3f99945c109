package com.norsalor.mykapos.Helper;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norsalor.mykapos.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches one photo into localPath and, when it came, shows it in its slot. A file that the server
 * doesn't have leaves the slot and the 'no photos' label as they are.
 */
public class DownloadImageAsync extends AsyncTask<String, Void, Boolean> {
    private final Context context;
    private final TextView noPhotos;
    private final ImageButton slot;
    private final String localPath;
    private final ArrayList<Uri> photos;
    private final int index;

    public DownloadImageAsync(Context context, TextView noPhotos, ImageButton slot, String localPath, ArrayList<Uri> photos, int index) {
        this.context = context;
        this.noPhotos = noPhotos;
        this.slot = slot;
        this.localPath = localPath;
        this.photos = photos;
        this.index = index;
    }

    /**
     * Copies the file at url to path; false when the server answers anything but 200.
     */
    static boolean fetch(String url, String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                File file = new File(path);
                file.getParentFile().mkdirs();
                MainActivity.copy(connection.getInputStream(), file);
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        return fetch(urls[0], localPath);
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        if (!downloaded) {
            return;
        }
        Uri photo = Uri.fromFile(new File(localPath));
        noPhotos.setVisibility(View.GONE);
        slot.setImageURI(photo);
        slot.setVisibility(View.VISIBLE);
        // Photos may arrive in any order.
        putAtSlot(photos, index, photo);
    }

    /**
     * Puts photo at index, padding the list so that each photo stands at its slot's index.
     */
    public static void putAtSlot(ArrayList<Uri> photos, int index, Uri photo) {
        while (photos.size() <= index) {
            photos.add(null);
        }
        photos.set(index, photo);
    }
}
