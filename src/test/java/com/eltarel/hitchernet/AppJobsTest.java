/*
 * Checks, under Robolectric, the app's work around transfers: ProgressMonitorListener writing
 * history rows and merging them with bundles held in memory, HnNotification's progress and
 * completion texts, TestBroadcast forwarding to HnService through the local broadcast manager, and
 * analytics hits logged under the Tracker tag. DbHelper, Prefs and the listener are process-wide
 * singletons, so TestHost.reset runs after every test.
 */
package com.eltarel.hitchernet;

import static com.eltarel.hnSdk.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.eltarel.hnSdk.TestHost;
import com.eltarel.hnSdk.io.transferInfo.TotalBundleTransferInfo;
import com.eltarel.hnSdk.p2p.HnService;
import com.eltarel.hnSdk.p2p.ShadowWifiP2pRadio;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's jobs beside its start: transfer history, notifications, the local broadcast and
 * analytics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pRadio.class)
public class AppJobsTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, whether it passes or fails, because the getInstance objects
        // outlive a single test.
        TestHost.reset();
    }

    private static TotalBundleTransferInfo bundle(String transferId, String path) {
        // The first argument and the numbers 100 and 0 are the same for every bundle, so only the
        // id and path tell bundles apart.
        return new TotalBundleTransferInfo(false, transferId, 100, 0, path);
    }

    @Test
    public void historyRowsFollowTheBundlesNewestFirst() {
        TestHost.useWallClock();
        Activity activity = Robolectric.setupActivity(Activity.class);
        ProgressMonitorListener listener = ProgressMonitorListener.getInstance(activity);
        final List<Boolean> changes = new ArrayList<Boolean>();
        // Records the flag of each change; the assertions need at least four changes, with true on
        // the first.
        listener.registerDataChangeListener(new ProgressMonitorListener.OnDataChanged() {
            @Override
            public void onDataChanged(boolean updatenow) {
                changes.add(updatenow);
            }
        }, false);
        DbHelper db = DbHelper.getInstance(activity);
        // A row inserted directly exists only in history: it is outgoing, has createdAt "1000" and
        // status 0.
        db.insertDb("old.txt", "old.txt", 5, false, "Phone", "1000001", "1000");

        // Two uploads start, then one completes and the other fails, which gives status 1 and 3 in
        // their rows.
        listener.onBundleTransferStarted("1766000000001", "a.txt", true, 100, bundle("1766000000001", "a.txt"));
        listener.onBundleTransferStarted("1766000000002", "b.txt", true, 100, bundle("1766000000002", "b.txt"));
        listener.onBundleTransferCompleted("1766000000001", bundle("1766000000001", "a.txt"), true);
        listener.transferFailed("lost", true, "1766000000002");

        // getData(false) reads outgoing rows, so all three appear, which also shows that the
        // listener wrote its rows with isInbox 0.
        HashMap<String, HashMap<String, String>> rows = db.getData(false);
        assertEquals("1", rows.get("1766000000001").get("status"));
        assertEquals("3", rows.get("1766000000002").get("status"));
        assertEquals(3, rows.size());
        // started in the same second, the bundles keep their order; the failed one has left memory,
        // and its db row shows the failure
        List<AdapterDataItem> items = listener.getData(true);
        // Three items come back: the completed bundle from memory, the failed one read from the
        // database, and last the old row.
        assertEquals(3, items.size());
        // The bundle's formatted start time must equal the createdAt text written for it, so
        // memory and history use one format.
        assertEquals(rows.get("1766000000001").get("createdAt"), items.get(0).hnBundle.formattedStartedTime);
        assertEquals("3", items.get(1).dbData.dbData.get("status"));
        assertTrue(items.get(2).isFromDb);
        assertEquals("1000", items.get(2).dbData.dbData.get("createdAt"));
        assertTrue(changes.size() >= 4 && changes.get(0));
        // The other direction holds nothing, because every bundle here was an upload.
        assertEquals(0, listener.getData(false).size());
    }

    @Test
    public void notificationShowsProgressThenCompletionOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HnNotification hnNotification = new HnNotification(app);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The expected text shows the progress with two decimals, the speed 512 as 4.00 Mbps, and
        // the remaining time with its own spacing.
        hnNotification.showNotification(7, true, 42.5, "a.txt", 512f, "5 sec ", false);
        Notification notification = shadowOf(manager).getNotification("a.txt", 7);
        assertEquals("Downloading a.txt", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("42.50% @ 4.00 Mbps  5 sec  remaining", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // After the completed call, a later 50% update for the same tag and id must not bring back
        // the progress text.
        hnNotification.showNotification(7, true, 100, "a.txt", 512f, "", true);
        hnNotification.showNotification(7, true, 50, "a.txt", 512f, "", false);
        notification = shadowOf(manager).getNotification("a.txt", 7);
        assertEquals("Transfer Completed", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A false second argument gives a Transferring title, and a null remaining time with zero
        // speed gives empty text.
        hnNotification.showNotification(8, false, 0, "b.txt", 0f, null, false);
        assertEquals("Transferring b.txt", shadowOf(manager).getNotification("b.txt", 8).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("", shadowOf(manager).getNotification("b.txt", 8).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // swiped away, a notification stays away while its transfer goes on
        PendingIntent deleteIntent = shadowOf(manager).getNotification("b.txt", 8).deleteIntent;
        manager.cancel("b.txt", 8);
        // cancel removes the notification, and sending its delete intent plays the user's
        // dismissal, which must keep id 8 hidden afterwards.
        deleteIntent.send();
        // Runs the queued work, so the dismissal is handled before the next update arrives.
        idle();
        hnNotification.showNotification(8, false, 50, "b.txt", 0f, null, false);
        assertNull(shadowOf(manager).getNotification("b.txt", 8));
    }

    @Test
    public void testBroadcastForwardsLocallyToTheService() {
        Application app = RuntimeEnvironment.getApplication();
        final List<Intent> received = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.eltarel.TEST"));
        // onReceive is called directly; the assertions need exactly one local broadcast, and it
        // must name HnService as its component.
        new TestBroadcast().onReceive(app, new Intent("com.eltarel.TEST"));
        idle();
        assertEquals(1, received.size());
        assertEquals(HnService.class.getName(), received.get(0).getComponent().getClassName());
    }

    @Test
    public void analyticsHitsReachTheAppsTracker() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        np.pro.dipendra.commonlibs.Utils.trackButtonClick(activity, "Share");
        np.pro.dipendra.commonlibs.Utils.trackActivity(activity, "Peers");
        Utils.trackFileSize(activity, 5.5f, true);
        Utils.trackFileSize(activity, 2048f, false, true);
        List<String> hits = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker"))
            hits.add(item.msg.substring(item.msg.indexOf(' ') + 1));
        assertEquals("{action=Share Clicked, category=Share Button, label=Share Button Click, type=event}", hits.get(0));
        assertEquals("{screen=Peers, type=screenview}", hits.get(1));
        // Hits after trackActivity carry its screen name, Peers; 5.5 MB falls in "1 - 10 MB" and
        // 2048 MB in "Above 1 GB".
        assertEquals("{action=1 - 10 MB, category=Sending File, label=File Size, screen=Peers, type=event}", hits.get(2));
        assertEquals("{action=Above 1 GB, category=Receiving Bundle, label=File Size, screen=Peers, type=event}", hits.get(3));
    }

    @Test
    @Config(application = Application.class)
    public void analyticsWithAnotherApplicationThrowsNothing() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        np.pro.dipendra.commonlibs.Utils.trackButtonClick(activity, "Share");
        np.pro.dipendra.commonlibs.Utils.trackActivity(activity, "Peers");
        Utils.trackFileSize(activity, 1, true);
        assertTrue(ShadowLog.getLogsForTag("Tracker").isEmpty());
    }
}
