/*
 * Fetches a one-line ad link from a URL on a background thread and hands the trimmed line, or the
 * error, to a listener on the UI thread. loadAdLink does not store the link itself. When the
 * static adLink is set, configureRequest makes it the content URL of a banner request builder. The
 * consent dialog can only be closed with its accept or decline button.
 */
package info.selmevia.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.gms.ads.AdRequest;
import com.rili.kankan.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Ad support: the ad link (a one-line feed naming the content page banners are requested for), the
 * consent dialog, and the state a banner request is built from. An unreachable ad link blocks requests.
 */
public class AdManager {
    /**
     * Null until assigned. While null, configureRequest leaves the builder's content URL
     * untouched.
     */
    static String adLink = null;
    static boolean requestBlocked = false;

    public interface LinkLoadedListener {
        void onLinkLoaded(String link);
    }

    public interface LinkFailedListener {
        void onLinkFailed(Exception e);
    }

    /** Reads the feed off the UI thread; one of the listeners is then called on the UI thread. */
    public static void loadAdLink(final Activity activity, final String url, final LinkLoadedListener loaded,
                                  final LinkFailedListener failed) {
        // A new thread for each call, because Android refuses network access on the UI thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // Connect and read each give up after 10 seconds, so a dead host ends in
                    // onLinkFailed instead of a hung thread.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    try {
                        // Any status other than 200 becomes an IOException, so it takes the same
                        // failure path as network errors. For example, a 404 arrives as "HTTP
                        // 404".
                        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IOException("HTTP " + conn.getResponseCode());
                        }
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                        // Only the first line of the body is used; anything after it is ignored.
                        String line = reader.readLine();
                        reader.close();
                        // A missing or blank first line counts as failure, so onLinkLoaded never
                        // receives an empty link.
                        if (line == null || line.trim().length() == 0) {
                            throw new IOException("empty ad link");
                        }
                        final String link = line.trim();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loaded.onLinkLoaded(link);
                            }
                        });
                    } finally {
                        // Runs after success and after any thrown error alike.
                        conn.disconnect();
                    }
                } catch (final Exception e) {
                    // Failures of every kind, including a malformed URL, are posted to the UI
                    // thread just like a success.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            failed.onLinkFailed(e);
                        }
                    });
                }
            }
        }.start();
    }

    public static void showPolicyDialog(Context context, String policyUrl, DialogInterface.OnClickListener acceptListener,
                                        DialogInterface.OnClickListener declineListener) {
        // Not cancelable, so back or an outside tap cannot close it and one of the two listeners
        // always decides. The policy URL follows the message after a blank line.
        new AlertDialog.Builder(context)
                .setTitle(R.string.privacy_policy)
                .setMessage(context.getString(R.string.privacy_policy_message) + "\n\n" + policyUrl)
                .setPositiveButton(R.string.accept, acceptListener)
                .setNegativeButton(R.string.decline, declineListener)
                .setCancelable(false)
                .show();
    }

    public static boolean isAdRequestBlocked() {
        return requestBlocked;
    }

    public static void configureRequest(Context context, AdRequest.Builder builder) {
        // Leaves the builder alone until a link is known.
        if (adLink != null) {
            builder.setContentUrl(adLink);
        }
    }
}
