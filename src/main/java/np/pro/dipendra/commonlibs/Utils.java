/*
 * Shows a banner ad in an activity and sends analytics hits through the tracker held by the App
 * application object. handleAdsBehaviour loads an ad into the layout's AdView and swaps it in for
 * a placeholder image once loading succeeds. The static tracking methods build event or
 * screen-view hits and swallow any Exception or Error, so a tracking failure never reaches the
 * calling activity.
 */
package np.pro.dipendra.commonlibs;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Utils {
    /**
     * Requires the activity's layout to contain both R.id.adView and R.id.ads. Load failures are
     * only printed.
     */
    public void handleAdsBehaviour(Activity activity) {
        final AdView adView = (AdView) activity.findViewById(R.id.adView);
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    // Only the superclass handler runs here, so the placeholder image stays
                    // visible when no ad arrives.
                    super.onAdFailedToLoad(i);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // swap the placeholder image for the loaded ad
                    ((ImageView) activity.findViewById(R.id.ads)).setVisibility(View.INVISIBLE);
                    adView.setVisibility(View.VISIBLE);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }

    /**
     * Each field is the name plus a space plus a string resource, so a name of Share and an action
     * resource of Clicked gives the action Share Clicked.
     */
    public static void trackButtonClick(Activity activity, String name) {
        String action = name + " " + activity.getString(R.string.libs_an_action);
        String category = name + " " + activity.getString(R.string.libs_an_category);
        String label = name + " " + activity.getString(R.string.libs_an_label);
        try {
            // If the application is not an App, the cast fails inside the try and the hit is
            // silently dropped.
            Tracker t = ((App) activity.getApplication()).getTracker();
            t.send(new HitBuilders.EventBuilder().setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        } catch (Exception | Error ignored) {
        }
    }

    public static void trackActivity(Activity activity, String path) {
        try {
            Tracker t = ((App) activity.getApplication()).getTracker();
            // The screen name stays set on the tracker, so later hits sent through it carry this
            // path too.
            t.setScreenName(path);
            t.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception | Error ignored) {
        }
    }

    public static void trackFileSize(Activity activity, String appropriateBucket, String sendingOrReceiving) {
        // A null activity skips tracking entirely rather than relying on the catch below.
        if (activity != null) {
            try {
                Tracker t = ((App) activity.getApplication()).getTracker();
                t.send(new HitBuilders.EventBuilder()
                        .setCategory(sendingOrReceiving)
                        .setAction(appropriateBucket)
                        .setLabel("File Size")
                        .build());
            } catch (Exception | Error ignored) {
            }
        }
    }


}
