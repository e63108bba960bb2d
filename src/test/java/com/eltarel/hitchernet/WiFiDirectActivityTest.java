/*
 * Runs WiFiDirectActivity end to end under Robolectric. launch prepares the service, makes one
 * device named Phone visible with this device's MAC, and starts the activity with the given
 * intent. The tests then tap the peer list and wait for files to appear under HitcherNet on
 * external storage. They cover a plain file, a folder that needs the purchase, and the ad
 * placeholder.
 */
package com.eltarel.hitchernet;

import static com.eltarel.hnSdk.TestHost.await;
import static com.eltarel.hnSdk.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.eltarel.hnSdk.TestHost;
import com.eltarel.hnSdk.io.HnManager;
import com.eltarel.hnSdk.p2p.HnService;
import com.eltarel.hnSdk.p2p.ShadowWifiP2pRadio;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * The app as Android starts it, with the radio stand-in and one nearby device. In one process the
 * peer is this device, so it is given this device's address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pRadio.class)
public class WiFiDirectActivityTest {
    /**
     * The product id the tests own and consume to switch folder transfer on and off.
     */
    private static final String FOLDER_TRANSFER = "com.eltarel.hitchernet.folder_transfer";
    private HnService service;
    private WiFiDirectActivity activity;
    private ListView peerList;

    @After
    public void tearDown() throws Exception {
        TestHost.reset();
    }

    private void launch(Intent intent) {
        // Prepared before the activity starts, so HnSdk.init in onCreate finds the service.
        service = TestHost.prepareServiceBinding();
        ShadowWifiP2pRadio.addNearbyDevice("Phone", TestHost.THIS_DEVICE_MAC, "hitchernet");
        TestHost.sendThisDevice("Phone", TestHost.THIS_DEVICE_MAC);
        activity = Robolectric.buildActivity(WiFiDirectActivity.class, intent).setup().get();
        // Lets the SDK report ready and the first peer list fill the adapter before the tests read
        // it.
        idle();
        peerList = (ListView) activity.findViewById(R.id.peerList);
    }

    private File write(File file, String text) throws Exception {
        // Creates any missing parent folders, so a nested file such as album/photo.txt can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private void awaitFile(final File file) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A length above zero is the signal, so an empty file still counts as not
                // received.
                return file.length() > 0;
            }
        });
    }

    @Test
    public void startConnectsToAPeerAndSendsTheSharedFile() throws Exception {
        File shared = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "hello.txt"), "hello there");
        launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
        assertEquals("Phone\nAvailable", peerList.getAdapter().getItem(0));

        // The first tap connects, because the peer has no IP yet; the connect config must name the
        // peer's MAC.
        shadowOf(peerList).performItemClick(0);
        assertEquals(TestHost.THIS_DEVICE_MAC, ShadowWifiP2pRadio.lastConnectConfig.deviceAddress);
        TestHost.sendConnectedAsClient();
        // The activity saves Phone as the connected name only when the peer's IP arrives, so this
        // wait marks the address as known.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Prefs.getInstance(activity).getConnnectedDeviceName().equals("Phone");
            }
        });

        // The second tap now sends the shared file, which must arrive in the HitcherNet download
        // folder set in onCreate.
        shadowOf(peerList).performItemClick(0);
        File received = new File(Environment.getExternalStorageDirectory(), "HitcherNet/hello.txt");
        awaitFile(received);
        assertEquals("hello there", new String(Files.readAllBytes(received.toPath())));
    }

    @Test
    public void aFolderIsSentOnlyOncePaidFor() throws Exception {
        File album = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album");
        write(new File(album, "photo.txt"), "a photo");
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.fromFile(album));
        launch(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        // The listener is started and the IP is set by hand instead of through a connection, so
        // the first tap reaches the purchase check.
        HnManager.getInstance().startSocketListenerMethod(service, null);
        TestHost.awaitListening(true);
        com.eltarel.hnSdk.p2p.PeersInfo.setIpAddress(TestHost.THIS_DEVICE_MAC, "127.0.0.1");

        shadowOf(peerList).performItemClick(0);
        // Without ownership the purchase fails with this toast and nothing is sent.
        assertEquals("Failed to purchase this time. Please try again later.", ShadowToast.getTextOfLatestToast());

        BillingProcessor.ownForTest(FOLDER_TRANSFER);
        shadowOf(peerList).performItemClick(0);
        File received = new File(Environment.getExternalStorageDirectory(), "HitcherNet/album/photo.txt");
        awaitFile(received);
        // Exactly one entry in the received album folder shows that the folder arrived with its
        // single photo.
        assertEquals(1, received.getParentFile().list().length);

        // Once the purchase is consumed, a tap must fail again as it did at first.
        activity.consume();
        ShadowToast.reset();
        shadowOf(peerList).performItemClick(0);
        assertEquals("Failed to purchase this time. Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAdPlaceholderStaysUntilAnAdLoads() {
        launch(new Intent(Intent.ACTION_MAIN));
        View placeholder = activity.findViewById(R.id.ads);
        AdView adView = (AdView) activity.findViewById(R.id.adView);
        // Before an ad loads the placeholder shows and the ad view does not; onAdLoaded swaps
        // them.
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertTrue(adView.getVisibility() != View.VISIBLE);
        adView.getAdListener().onAdLoaded();
        assertEquals(View.INVISIBLE, placeholder.getVisibility());
        assertEquals(View.VISIBLE, adView.getVisibility());
    }
}
