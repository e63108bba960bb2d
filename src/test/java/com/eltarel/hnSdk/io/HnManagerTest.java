/*
 * Drives real file transfers and byte streaming through HnManager, with sender and receiver in one
 * process talking over loopback. Tests register a receive-side listener and saving path, start the
 * socket listener, and wait until the kernel shows the port listening. They then start uploads and
 * wait for bytes on disk or for recorded callbacks, because the work runs on transfer threads.
 * Other tests pin the rules underneath: meta framing, file-name numbering, speed reporting,
 * per-transfer summaries, and the refusal of names outside the saving path. tearDown restores the
 * static state shared by all of them.
 */
package com.eltarel.hnSdk.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eltarel.hnSdk.FileTransferListener;
import com.eltarel.hnSdk.TestHost;
import com.eltarel.hnSdk.io.transferInfo.FileTransferInfo;
import com.eltarel.hnSdk.io.transferInfo.FileTransferSummary;
import com.eltarel.hnSdk.io.transferInfo.Info;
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
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketException;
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
    /**
     * Loopback address: the sender targets this same process, using this device's MAC.
     */
    private static final String IP = "127.0.0.1";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Records upload-side callbacks; each test instance gets a fresh one.
     */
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
        // Creates a "received" folder, so each test calls this at most once. The trailing
        // separator matters because callers append relative names directly, as in saving +
        // "x.txt".
        return folder.newFolder("received").getAbsolutePath() + File.separator;
    }

    private File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private void startListener() throws Exception {
        HnManager.getInstance().startSocketListener(RuntimeEnvironment.getApplication(), null);
        // The transfer must not start before the port is actually listening, or the upload's
        // connect could fail.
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
                // The file grows while it is written, so waiting for the full length shows the
                // copy is done.
                return file.length() == length;
            }
        });
    }

    @Test
    public void sendsFilesAndFoldersToTheSavingPath() throws Exception {
        final String saving = savingPath();
        final File source = folder.newFolder("source");
        // both sides are through with a file, and have released its descriptor, when it completes
        final List<String> heldOpen = Collections.synchronizedList(new ArrayList<String>());
        // On the receiving side, fileName is used as a full path; on the sending side (below) it
        // is resolved against source.
        RecordingTransferListener receiving = new RecordingTransferListener() {
            @Override
            public void onCompleted(String transferId, FileTransferInfo file, TotalBundleTransferInfo bundle, TotalTransferInfo total, boolean isUpload) {
                super.onCompleted(transferId, file, bundle, total, isUpload);
                if (holdsOpen(new File(file.fileName)))
                    heldOpen.add(file.fileName);
            }
        };
        RecordingTransferListener sending = new RecordingTransferListener() {
            @Override
            public void onCompleted(String transferId, FileTransferInfo file, TotalBundleTransferInfo bundle, TotalTransferInfo total, boolean isUpload) {
                super.onCompleted(transferId, file, bundle, total, isUpload);
                if (holdsOpen(new File(source, file.fileName)))
                    heldOpen.add(file.fileName);
            }
        };
        HnManager.getInstance().registerFilesDownloadsMethod(receiving, saving);
        startListener();
        File single = write(new File(source, "a.txt"), "single file");
        File dir = new File(source, "photos");
        write(new File(dir, "c.txt"), "in the folder");
        write(new File(dir, "sub/b.txt"), "in the subfolder");
        // An empty folder is sent too and must be recreated on the receiving side.
        new File(dir, "empty").mkdirs();

        // One call sends a plain file and a folder tree together.
        HnManager.getInstance().startFileTransferMethod(Arrays.asList(single.getPath(), dir.getPath()),
                TestHost.THIS_DEVICE_MAC, IP, RuntimeEnvironment.getApplication(), sending);

        // Each file arrives at its path relative to source, under the saving path, with identical
        // bytes.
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
        awaitCall(sending, "onCompleted true");
        assertTrue(sending.calls.contains("onFileTransferStarted true"));
        assertTrue(sending.calls.contains("onProgressUpdate true"));
        TestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Four sender completions are awaited, one more than the three files checked
                // above.
                return Collections.frequency(sending.calls, "onCompleted true") == 4;
            }
        });
        // No completion callback on either side found the file still open in this process.
        assertEquals(Collections.emptyList(), heldOpen);
    }

    /**
     * Whether this process holds the file open (Linux's /proc/self/fd).
     */
    private static boolean holdsOpen(File file) {
        // Reads the targets of this process's open descriptors; this works only where /proc
        // exists.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor can close between listing and reading its link; the IOException
                // below covers that case and it counts as not open.
                if (Files.readSymbolicLink(fd.toPath()).toString().equals(file.getCanonicalPath()))
                    return true;
            } catch (IOException closedMeanwhile) {
            }
        }
        return false;
    }

    @Test
    public void eachCallbackReachesTheListenerOnce() throws Exception {
        HnManager.getInstance().registerFilesDownloadsMethod(receiver, savingPath());
        // Reads the private static callback bridge so its methods can be called directly with a
        // known id, "7".
        Field field = HnManager.class.getDeclaredField("localDownloadMethods");
        field.setAccessible(true);
        HnManager.LocalFileTransferMethods methods = (HnManager.LocalFileTransferMethods) field.get(null);
        methods.onTransferStarted(1L, "7");
        methods.onCompleted(1L, "7", new FileTransferInfo(), new TotalBundleTransferInfo(), new TotalTransferInfo());
        methods.onBundleTransferCompleted(1L, "7", new TotalBundleTransferInfo());
        // The callbacks are delivered through the main looper. The exact list shows each one
        // arrived once and in order.
        TestHost.idle();
        assertEquals(Arrays.asList("onTransferStarted false", "onCompleted false", "onBundleTransferCompleted false"),
                receiver.calls);
    }

    @Test
    public void twoTransfersInOneSecondKeepTheirOwnListeners() throws Exception {
        HnManager.getInstance().registerFilesDownloadsMethod(receiver, savingPath());
        startListener();
        RecordingTransferListener other = new RecordingTransferListener();
        File first = write(new File(folder.getRoot(), "first.txt"), "first");
        File second = write(new File(folder.getRoot(), "second.txt"), "second");
        // the test's clock stands still, so both start in the same second
        HnManager.getInstance().startFileTransferMethod(Collections.singletonList(first.getPath()),
                TestHost.THIS_DEVICE_MAC, IP, RuntimeEnvironment.getApplication(), sender);
        HnManager.getInstance().startFileTransferMethod(Collections.singletonList(second.getPath()),
                TestHost.THIS_DEVICE_MAC, IP, RuntimeEnvironment.getApplication(), other);
        awaitCall(sender, "onCompleted true");
        awaitCall(other, "onCompleted true");
        // Ids come from a clock that stands still here, yet the two transfers must not share one,
        // or callbacks would reach the wrong listener.
        assertNotEquals(sender.transferId, other.transferId);
    }

    @Test
    public void theListenerOutlivesAFailedClientAndAnUnintendedClose() throws Exception {
        String saving = savingPath();
        HnManager.getInstance().registerFilesDownloadsMethod(receiver, saving);
        startListener();
        // as after the service's first stop: only an unintended close restarts the listener
        GlobalVars.serverSocketClosedIntentionally = true;
        Socket reset = new Socket(IP, Cons.PORT);
        // Linger on with a zero timeout makes close() send a reset instead of a normal close, so
        // the listener sees a failing client.
        reset.setSoLinger(true, 0);
        reset.close();
        File source = write(new File(folder.getRoot(), "after.txt"), "after a reset");
        // A transfer after the reset still arrives, so the failed client did not stop the
        // listener.
        HnManager.getInstance().startFileTransferMethod(Collections.singletonList(source.getPath()),
                TestHost.THIS_DEVICE_MAC, IP, RuntimeEnvironment.getApplication(), sender);
        awaitFile(new File(saving + "after.txt"), source.length());

        // With the flag false, closing the server socket counts as unintended, and the listener
        // must come back.
        GlobalVars.serverSocketClosedIntentionally = false;
        Field task = HnManager.class.getDeclaredField("task");
        task.setAccessible(true);
        ((SocketListenerTask) task.get(null)).getServerSocket().close();
        TestHost.awaitListening(true);
    }

    @Test
    public void aFailedMetaExchangeIsReportedAndItsConnectionClosed() throws Exception {
        startListener();
        try (Socket socket = new Socket(IP, Cons.PORT)) {
            // Sends the META marker followed by an empty JSON meta, which the receiver cannot
            // complete.
            socket.getOutputStream().write(Cons.META);
            IoUtils.writeMetaInfo(socket.getOutputStream(), "{}");
            // The timeout turns a hang into a test failure; reading -1 shows the server closed the
            // connection.
            socket.setSoTimeout(20000);
            assertEquals(-1, socket.getInputStream().read());
        }
        TestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The failure must be logged under the HnManager tag.
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HnManager"))
                    if (item.msg.equals("download failed"))
                        return true;
                return false;
            }
        });
    }

    @Test
    public void cancelAllTakesQueuedDownloadsOffTheQueue() throws Exception {
        // more meta exchanges than the pool has threads, each waiting for its peer
        List<PipedOutputStream> running = new ArrayList<PipedOutputStream>();
        // None of these pipes is ever written, so each exchange blocks reading its meta and holds
        // a pool thread.
        for (int i = 0; i < 8; i++) {
            running.add(new PipedOutputStream());
            HnManager.getInstance().startDownload(new PipedInputStream(running.get(i)), new ByteArrayOutputStream(),
                    RuntimeEnvironment.getApplication(), MainServerRunnable.MetaInfo.META);
        }
        PipedOutputStream queued = new PipedOutputStream();
        ByteArrayOutputStream queuedReply = new ByteArrayOutputStream();
        // This ninth exchange waits in the queue; cancelAll should remove it.
        HnManager.getInstance().startDownload(new PipedInputStream(queued), queuedReply,
                RuntimeEnvironment.getApplication(), MainServerRunnable.MetaInfo.META);

        HnManager.cancelAll();
        String meta = "{\"HN SDK Version\":0,\"IP ADDRESS\":\"127.0.0.1\",\"MAC ADDRESS\":\"" + TestHost.THIS_DEVICE_MAC
                + "\",\"core pool size\":2}";
        // If the queued exchange still ran, it would read this meta and write a reply to
        // queuedReply.
        IoUtils.writeMetaInfo(queued, meta);
        for (PipedOutputStream peer : running)
            peer.close();
        // a later exchange gets its reply, the cancelled one never runs
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IoUtils.writeMetaInfo(out, meta);
        final ByteArrayOutputStream laterReply = new ByteArrayOutputStream();
        // A new exchange with a complete meta in memory must still be served after cancelAll.
        HnManager.getInstance().startDownload(new ByteArrayInputStream(out.toByteArray()), laterReply,
                RuntimeEnvironment.getApplication(), MainServerRunnable.MetaInfo.META);
        TestHost.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return laterReply.size() > 0;
            }
        });
        // The reply to the later exchange arrived while the cancelled one wrote nothing.
        assertEquals(0, queuedReply.size());
    }

    @Test
    public void emptyTargetAddressFailsAtOnce() {
        // An empty target address fails synchronously, with no idle, and produces exactly one
        // callback.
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
        // Five bytes, the length of "twice".
        awaitFile(new File(saving + "x.txt"), 5);
        // Waiting for the receiver's completion ensures x.txt exists before the second send.
        awaitCall(receiver, "onCompleted false");
        HnManager.getInstance().startFileTransferMethod(files, TestHost.THIS_DEVICE_MAC, IP, RuntimeEnvironment.getApplication(), sender);
        // The same name arriving again is stored under a numbered name instead of overwriting
        // x.txt.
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
        // This key carries the name "../evil.txt", which points one level above the saving path.
        meta.put("fileMime", "../evil.txt");
        // The stated sizes, 3 bytes, match the three bytes of "bad" written after the meta.
        meta.put("bundle size in bytes", 3);
        meta.put("fileSizeInBytes", "3");
        meta.put("FileMime", "*/*");
        try (Socket socket = new Socket(IP, Cons.PORT)) {
            OutputStream out = socket.getOutputStream();
            out.write(Cons.REGULAR);
            IoUtils.writeMetaInfo(out, meta.toString());
            out.write("bad".getBytes());
            // the refused connection is closed (end of stream, or a reset for the unread bytes)
            socket.setSoTimeout(20000);
            try {
                assertEquals(-1, socket.getInputStream().read());
            } catch (SocketException reset) {
            }
        }
        awaitCall(receiver, "transferFailed false");
        // evil.txt would land in the temporary folder's root, the parent of "received"; it must
        // not exist.
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());

        // A null listener or a null saving path is rejected with a RuntimeException.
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
                            // The sender writes first and then reads the reply, so each side sees
                            // the other's bytes.
                            received.add("sender read " + new String(readFully(in, 4)));
                            in.close();
                        } catch (IOException e) {
                            received.add(e.toString());
                        }
                    }
                });
        List<String> both = new ArrayList<String>();
        // poll returns null on a 20 s timeout, which makes the comparison fail. Sorting removes
        // the unspecified order of the two threads.
        both.add(received.poll(20, TimeUnit.SECONDS));
        both.add(received.poll(20, TimeUnit.SECONDS));
        Collections.sort(both);
        assertEquals(Arrays.asList("receiver read ping", "sender read pong"), both);
    }

    /**
     * Loops because one InputStream.read may return fewer bytes than asked; an early end of stream
     * throws.
     */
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
        // A length is written as a run of 254 bytes, each meaning 254 more, ending with a byte
        // below 254. For example, 253 becomes {253}, 254 becomes {254, 0}, and 508 becomes {254,
        // 254, 0}.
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
            // The output is exactly the header bytes followed by one byte per character.
            assertEquals(headers[i].length + lengths[i], written.length);
            // Reading the frame back must give the original meta.
            assertEquals(meta, IoUtils.getMetaInfo(new ByteArrayInputStream(written)));
        }
    }

    @Test
    public void aFileDoneInItsFirstSecondReportsAFiniteSpeedAndAllOfItsBytes() {
        final List<String> reported = new ArrayList<String>();
        // Info is built for a 1024-byte total and reports progress through the listener.
        Info info = new Info(1024, new HnCopyStreamListener.CountInterface() {
            @Override
            public void onTransferred(long total, long size, float percent, String timeLeft, float speed, long last) {
                reported.add(percent + "% at " + speed + " KB/s");
            }
        });
        // the copy's one chunk: 1024 bytes, 1024 in all
        info.bytesTransferred(1024, 1024, 1024);
        // 1024 bytes finished in under a second are reported as 100% at 1.0 KB/s (1024 / 1024), a
        // finite value rather than a division by a near-zero time.
        assertEquals(Collections.singletonList("100.0% at 1.0 KB/s"), reported);
    }

    @Test
    public void newFileNameCountsUpBeforeTheExtension() throws IOException {
        String path = folder.getRoot().getAbsolutePath() + File.separator;
        // A free name is returned unchanged. Each taken name moves the counter on: pic.jpg, then
        // pic(1).jpg, then pic(2).jpg, with the number placed before the extension. A name without
        // an extension gets it at the end, as notes(1).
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
        // The summary is a shared singleton, so the nanoTime suffix keeps this transfer apart from
        // entries left by other tests.
        FileTransferSummary summary = FileTransferSummary.getInstance();
        String transferId = "summary" + System.nanoTime();
        FileTransferInfo first = new FileTransferInfo();
        FileTransferInfo second = new FileTransferInfo();
        // Only the first file added under this transferId returns true; a second bundle,
        // notes.txt, still gets false.
        assertTrue(summary.addTransferInfo(transferId, "photos", "photos/a.jpg", first, 1000));
        assertFalse(summary.addTransferInfo(transferId, "photos", "photos/b.jpg", second, 1000));
        assertFalse(summary.addTransferInfo(transferId, "notes.txt", "notes.txt", new FileTransferInfo(), 10));
        // chunks of 300 and 100 bytes of a.jpg, 200 of b.jpg
        first.lastTransferredBytes = 300;
        first.totalTransferredBytes = 300;
        // Each update carries the chunk just moved in lastTransferredBytes. The photos bundle sums
        // 300 + 100 + 200 = 600.
        summary.updateTransferInfo(transferId, "photos", "photos/a.jpg", first);
        first.lastTransferredBytes = 100;
        first.totalTransferredBytes = 400;
        summary.updateTransferInfo(transferId, "photos", "photos/a.jpg", first);
        second.lastTransferredBytes = 200;
        second.totalTransferredBytes = 200;
        summary.updateTransferInfo(transferId, "photos", "photos/b.jpg", second);
        TotalBundleTransferInfo photos = summary.getTotalBundleTransferInfo(transferId, "photos");
        // The bundle size is the 1000 given with its files, not 1000 + 1000, so it is not summed
        // per file.
        assertEquals(1000, photos.totalSizeInBytes);
        assertEquals(600, photos.totalTransferredBytes);
        // every file of the transfer counts with all of its bytes
        assertEquals(600, summary.getTotalTransferInfo(transferId).totalTransferredBytes);
        assertEquals(10, summary.getTotalBundleTransferInfo(transferId, "notes.txt").totalSizeInBytes);
        // An unknown bundle or transfer gives null rather than an empty entry.
        assertEquals(null, summary.getTotalBundleTransferInfo(transferId, "other"));
        assertEquals(null, summary.getTotalTransferInfo("unknown" + transferId));
    }

    /**
     * Records each callback's name and its isUpload flag.
     */
    static class RecordingTransferListener implements FileTransferListener {
        /**
         * Synchronized, because callbacks arrive on transfer threads while the test thread reads
         * the list.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Holds the id from the most recent onTransferStarted, so tests can compare the ids of two
         * transfers.
         */
        String transferId;

        public void onTransferStarted(String transferId, boolean isUpload) {
            this.transferId = transferId;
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
