package com.eltarel.hnSdk.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eltarel.hnSdk.FileTransferListener;
import com.eltarel.hnSdk.TestHost;
import com.eltarel.hnSdk.io.transferInfo.FileTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.FileTransferSummary;
import com.eltarel.hnSdk.io.transferInfo.TotalBundleTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.TotalTransferInfo;
import com.eltarel.hnSdk.p2p.Globals;
import com.eltarel.hnSdk.p2p.ShadowWifiP2pRadio;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sending, receiving and streaming through HnManager as an app calls it, both sides in one process
 * on loopback, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiP2pRadio.class)
public class HnManagerTest {
    private static final String IP = "127.0.0.1";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final RecordingTransferListener sender = new RecordingTransferListener();
    private final RecordingTransferListener receiver = new RecordingTransferListener();

    @Before
    public void thisDeviceIsKnown() {
        // as the system's this-device broadcast leaves it
        Globals.thisDeviceName = "Phone";
        Globals.thisDeviceAddress = TestHost.THIS_DEVICE_MAC;
    }

    @After
    public void tearDown() throws Exception {
        TestHost.reset();
    }

    private String savingPath() throws IOException {
        return folder.newFolder("received").getAbsolutePath() + File.separator;
    }

    private File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private void startListener() throws Exception {
        HnManager.getInstance().startSocketListener(RuntimeEnvironment.getApplication(), null);
        TestHost.awaitListening(true);
    }

    private void awaitCall(final RecordingTransferListener listener, final String call) throws Exception {
        TestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listener.calls.contains(call);
            }
        });
    }

    private void awaitFile(final File file, final long length) throws Exception {
        TestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return file.length() == length;
            }
        });
    }

    @Test
    public void sendsFilesAndFoldersToTheSavingPath() throws Exception {
        String saving = savingPath();
        HnManager.getInstance().registerFilesDownloadsMethod(receiver, saving);
        startListener();
        File source = folder.newFolder("source");
        File single = write(new File(source, "a.txt"), "single file");
        File dir = new File(source, "photos");
        write(new File(dir, "c.txt"), "in the folder");
        write(new File(dir, "sub/b.txt"), "in the subfolder");
        new File(dir, "empty").mkdirs();

        HnManager.getInstance().startFileTransferMethod(Arrays.asList(single.getPath(), dir.getPath()),
                TestHost.THIS_DEVICE_MAC, IP, RuntimeEnvironment.getApplication(), sender);

        for (String relative : new String[]{"a.txt", "photos/c.txt", "photos/sub/b.txt"}) {
            File received = new File(saving + relative);
            awaitFile(received, new File(source, relative).length());
            assertArrayEquals(Files.readAllBytes(new File(source, relative).toPath()), Files.readAllBytes(received.toPath()));
        }
        TestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(saving + "photos/empty").isDirectory();
            }
        });
        awaitCall(sender, "onCompleted true");
        assertTrue(sender.calls.contains("onFileTransferStarted true"));
        assertTrue(sender.calls.contains("onProgressUpdate true"));
    }

    @Test
    public void emptyTargetAddressFailsAtOnce() {
        HnManager.getInstance().startFileTransferMethod(Collections.singletonList("/none"), TestHost.THIS_DEVICE_MAC, "",
                RuntimeEnvironment.getApplication(), sender);
        assertEquals(Collections.singletonList("transferFailed false"), sender.calls);
    }

    @Test
    public void receivesFilesRegisteredBeforeTheListenerStarts() throws Exception {
        String saving = savingPath();
        HnManager.getInstance().registerFilesDownloadsMethod(receiver, saving);
        startListener();
        File source = write(new File(folder.getRoot(), "x.txt"), "twice");
        List<String> files = Collections.singletonList(source.getPath());
        HnManager.getInstance().startFileTransferMethod(files, TestHost.THIS_DEVICE_MAC, IP, RuntimeEnvironment.getApplication(), sender);
        awaitFile(new File(saving + "x.txt"), 5);
        awaitCall(receiver, "onCompleted false");
        HnManager.getInstance().startFileTransferMethod(files, TestHost.THIS_DEVICE_MAC, IP, RuntimeEnvironment.getApplication(), sender);
        awaitFile(new File(saving + "x(1).txt"), 5);
    }

    @Test
    public void refusesANameLeavingTheSavingPath() throws Exception {
        String saving = savingPath();
        HnManager.getInstance().registerFilesDownloadsMethod(receiver, saving);
        startListener();
        JSONObject meta = new JSONObject();
        meta.put("deviceMac", TestHost.THIS_DEVICE_MAC);
        meta.put("deviceName", "Phone");
        meta.put("transferId", "12345");
        meta.put("isInRootFolder", Cons.IS_AT_ROOT);
        meta.put("rootFileOrFolder", "evil.txt");
        meta.put("isEmptyFolder", Cons.NOT_EMPTY_FOLDER);
        meta.put("fileMime", "../evil.txt");
        meta.put("bundle size in bytes", 3);
        meta.put("fileSizeInBytes", "3");
        meta.put("FileMime", "*/*");
        try (Socket socket = new Socket(IP, Cons.PORT)) {
            OutputStream out = socket.getOutputStream();
            out.write(Cons.REGULAR);
            IoUtils.writeMetaInfo(out, meta.toString());
            out.write("bad".getBytes());
        }
        awaitCall(receiver, "transferFailed false");
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());

        try {
            HnManager.getInstance().registerFilesDownloadsMethod(null, saving);
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            HnManager.getInstance().registerFilesDownloadsMethod(receiver, null);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void streamsBytesBothWays() throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        HnManager.getInstance().registerStreamingDownloadMethod(new HnManager.HnManagerStreamingMethods() {
            @Override
            public void onStreamsAvailable(InputStream in, OutputStream out) {
                try {
                    received.add("receiver read " + new String(readFully(in, 4)));
                    out.write("pong".getBytes());
                    out.flush();
                } catch (IOException e) {
                    received.add(e.toString());
                }
            }
        });
        startListener();
        HnManager.getInstance().startStreamingUploadMethod(RuntimeEnvironment.getApplication(), IP,
                new HnManager.HnManagerStreamingMethods() {
                    @Override
                    public void onStreamsAvailable(InputStream in, OutputStream out) {
                        try {
                            out.write("ping".getBytes());
                            out.flush();
                            received.add("sender read " + new String(readFully(in, 4)));
                            in.close();
                        } catch (IOException e) {
                            received.add(e.toString());
                        }
                    }
                });
        List<String> both = new ArrayList<String>();
        both.add(received.poll(20, TimeUnit.SECONDS));
        both.add(received.poll(20, TimeUnit.SECONDS));
        Collections.sort(both);
        assertEquals(Arrays.asList("receiver read ping", "sender read pong"), both);
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int read = 0;
        while (read < length) {
            int count = in.read(bytes, read, length - read);
            if (count == -1)
                throw new IOException("stream ended");
            read += count;
        }
        return bytes;
    }

    @Test
    public void metaLengthIsFramedIn254ByteSteps() throws IOException {
        int[][] headers = {{253}, {254, 0}, {254, 254, 0}};
        int[] lengths = {253, 254, 508};
        for (int i = 0; i < lengths.length; i++) {
            char[] chars = new char[lengths[i]];
            Arrays.fill(chars, 'm');
            String meta = new String(chars);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IoUtils.writeMetaInfo(out, meta);
            byte[] written = out.toByteArray();
            for (int h = 0; h < headers[i].length; h++)
                assertEquals(headers[i][h], written[h] & 0xff);
            assertEquals(headers[i].length + lengths[i], written.length);
            assertEquals(meta, IoUtils.getMetaInfo(new ByteArrayInputStream(written)));
        }
    }

    @Test
    public void newFileNameCountsUpBeforeTheExtension() throws IOException {
        String path = folder.getRoot().getAbsolutePath() + File.separator;
        assertEquals(path + "pic.jpg", FileName.newFileName(path, "pic.jpg"));
        folder.newFile("pic.jpg");
        assertEquals(path + "pic(1).jpg", FileName.newFileName(path, "pic.jpg"));
        folder.newFile("pic(1).jpg");
        assertEquals(path + "pic(2).jpg", FileName.newFileName(path, "pic.jpg"));
        folder.newFile("notes");
        assertEquals(path + "notes(1)", FileName.newFileName(path, "notes"));
    }

    @Test
    public void summaryKeepsBundleTotalsAndTellsANewBundle() {
        FileTransferSummary summary = FileTransferSummary.getInstance();
        String transferId = "summary" + System.nanoTime();
        FileTransferInfo first = new FileTransferInfo();
        FileTransferInfo second = new FileTransferInfo();
        assertTrue(summary.addTransferInfo(transferId, "photos", "photos/a.jpg", first, 1000));
        assertFalse(summary.addTransferInfo(transferId, "photos", "photos/b.jpg", second, 1000));
        assertFalse(summary.addTransferInfo(transferId, "notes.txt", "notes.txt", new FileTransferInfo(), 10));
        first.lastTransferredBytes = 300;
        summary.updateTransferInfo(transferId, "photos", "photos/a.jpg", first);
        second.lastTransferredBytes = 200;
        summary.updateTransferInfo(transferId, "photos", "photos/b.jpg", second);
        TotalBundleTransferInfo photos = summary.getTotalBundleTransferInfo(transferId, "photos");
        assertEquals(1000, photos.totalSizeInBytes);
        assertEquals(500, photos.totalTransferredBytes);
        assertEquals(10, summary.getTotalBundleTransferInfo(transferId, "notes.txt").totalSizeInBytes);
        assertEquals(null, summary.getTotalBundleTransferInfo(transferId, "other"));
        assertEquals(null, summary.getTotalTransferInfo("unknown" + transferId));
    }

    /**
     * Records each callback's name and its isUpload flag.
     */
    static class RecordingTransferListener implements FileTransferListener {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        public void onTransferStarted(String transferId, boolean isUpload) {
            calls.add("onTransferStarted " + isUpload);
        }

        public void onTotalTransferStarted(String transferId, boolean isUpload) {
            calls.add("onTotalTransferStarted " + isUpload);
        }

        public void onBundleTransferStarted(String transferId, String bundle, boolean isUpload, long size, TotalBundleTransferInfo info) {
            calls.add("onBundleTransferStarted " + isUpload);
        }

        public void onFileTransferStarted(String transferId, String bundle, String file, boolean isUpload, FileTransferInfo info) {
            calls.add("onFileTransferStarted " + isUpload);
        }

        public void onProgressUpdate(String transferId, FileTransferInfo file, TotalBundleTransferInfo bundle, TotalTransferInfo total, boolean isUpload) {
            calls.add("onProgressUpdate " + isUpload);
        }

        public void onBundleTransferCompleted(String transferId, TotalBundleTransferInfo info, boolean isUpload) {
            calls.add("onBundleTransferCompleted " + isUpload);
        }

        public void transferFailed(String errorMessage, boolean isUpload, String transferId) {
            calls.add("transferFailed " + isUpload);
        }

        public void onCompleted(String transferId, FileTransferInfo file, TotalBundleTransferInfo bundle, TotalTransferInfo total, boolean isUpload) {
            calls.add("onCompleted " + isUpload);
        }
    }
}
