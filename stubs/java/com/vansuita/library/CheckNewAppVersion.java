// Stand-in for CheckNewAppVersion (com.vansuita.library), which no registry serves. An app-store
// stand-in: it compares the installed versionName with the store's latest version. The store has
// no version at all until a test's own call to setStoreVersion gives it one, so by default no
// newer version exists.
package com.vansuita.library;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class CheckNewAppVersion {
    public interface ITaskComplete {
        void onTaskComplete(Result result);
    }

    public static class Result {
        private final boolean newVersion;

        Result(boolean newVersion) {
            this.newVersion = newVersion;
        }

        public boolean hasNewVersion() {
            return newVersion;
        }
    }

    private static String storeVersion = null;
    private final Context context;
    private ITaskComplete listener;

    public CheckNewAppVersion(Context context) {
        this.context = context;
    }

    /**
     * The store's latest version; only tests call this.
     */
    public static void setStoreVersion(String version) {
        storeVersion = version;
    }

    public CheckNewAppVersion setOnTaskCompleteListener(ITaskComplete listener) {
        this.listener = listener;
        return this;
    }

    public void execute() {
        final boolean newer = storeVersion != null && compare(storeVersion, installedVersion()) > 0;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onTaskComplete(new Result(newer));
                }
            }
        });
    }

    private String installedVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /**
     * Compares dotted versions part by part as numbers: 1.10 is newer than 1.9.
     */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }
}
