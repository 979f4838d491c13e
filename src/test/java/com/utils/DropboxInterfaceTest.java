/*
 * Runs DropboxInterface end to end against a local Dropbox HTTP server started for each test.
 * Every native callback is replaced by a shadow that records the calls in arrival order and flags
 * any that arrive off the GL thread. Tests link in one of two ways: a token stored in the
 * "DropboxInterface" preferences followed by linkAccount, or the SDK's AuthActivity result read on
 * resume. setUp clears the singleton and its three static started flags, and tearDown calls
 * onDestroy on the instance. Asynchronous answers are awaited by polling the call list.
 */
package com.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belrelio.blocky_roads.BlockyRoads;
import com.dropbox.core.android.AuthActivity;
import com.sun.net.httpserver.HttpServer;

import dropboxstandin.DropboxServerStandIn;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DropboxInterfaceTest.ShadowDropboxInterface.class)
public class DropboxInterfaceTest {
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    /**
     * The only token the local server accepts; any other token is refused.
     */
    private static final String TOKEN = "standin-access-token";

    /** Records the native callbacks, marking any that arrive off the GL thread. */
    @Implements(DropboxInterface.class)
    public static class ShadowDropboxInterface {
        /**
         * Synchronized because callbacks arrive from other threads while the test thread reads.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        static final List<DropboxFileItem> items = Collections.synchronizedList(new ArrayList<>());

        private static void record(String call) {
            // A call from a thread not named GLThread gets a suffix, so asserting the exact list
            // also checks the thread.
            calls.add("GLThread".equals(Thread.currentThread().getName()) ? call : call + " off the GL thread");
        }

        @Implementation protected void onLinkedTODBX(int res) { record("linked " + res); }
        @Implementation protected void onLogoutFromDBX() { record("logout"); }
        @Implementation protected void onFilesUpdated() { record("filesUpdated"); }
        @Implementation protected void onUploadFileCallback(int res) { record("upload " + res); }
        @Implementation protected void onExistFileCallback(int res) { record("exists " + res); }
        @Implementation protected void onRedirectLinkCallback(String res) { record("redirect " + res); }

        @Implementation
        protected void onListFilesCallback(DropboxFileItem[] files, int res) {
            // A null array adds no items, but the call is still recorded with its result code.
            if (files != null) items.addAll(Arrays.asList(files));
            record("list " + res);
        }

        @Implementation
        protected void onFileDownloadFinished(DropboxFileItem file) {
            items.add(file);
            record("download");
        }
    }

    private final List<String> calls = ShadowDropboxInterface.calls;
    private DropboxServerStandIn server;
    private HttpServer web;
    private ServerSocket silent;

    @Before
    public void setUp() throws Exception {
        // The upload, exists and list flags are static and outlive the instance, so they are reset
        // as well; otherwise a test could start with an operation marked as running.
        ReflectionHelpers.setStaticField(DropboxInterface.class, "_instance", null);
        ReflectionHelpers.setStaticField(DropboxInterface.class, "sUploadFileStarted", false);
        ReflectionHelpers.setStaticField(DropboxInterface.class, "sFileExistsStarted", false);
        ReflectionHelpers.setStaticField(DropboxInterface.class, "sListFileStarted", false);
        // AuthActivity.result is the SDK's static hand-over of the sign-in result; clearing it
        // keeps a token from leaking into the next test.
        AuthActivity.result = null;
        calls.clear();
        ShadowDropboxInterface.items.clear();
        server = new DropboxServerStandIn(TOKEN, "Alex", "Rivera");
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        DropboxInterface.getInstance().onDestroy();
        server.stop();
        if (web != null) web.stop(0);
        if (silent != null) silent.close();
    }

    private static DropboxInterface dbx() {
        return DropboxInterface.getInstance();
    }

    private static SharedPreferences prefs(BlockyRoads activity) {
        return activity.getSharedPreferences("DropboxInterface", 0);
    }

    private static BlockyRoads launchLinked() {
        BlockyRoads activity = GameTestSupport.launch();
        link(activity);
        return activity;
    }

    private static void link(BlockyRoads activity) {
        prefs(activity).edit().putString("drp_acc_token", TOKEN).commit();
        // With a stored token linkAccount answers 1 at once; a 2 in the tests below means it
        // opened the sign-in page.
        assertEquals(1, dbx().linkAccount());
    }

    /** The user comes back from the sign-in page: the SDK's hand-over, then the activity resumes. */
    private void returnFromSignIn(BlockyRoads activity, String token) {
        AuthActivity.result = new Intent()
                .putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, token)
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, token)
                .putExtra(AuthActivity.EXTRA_UID, "1");
        resume(activity);
    }

    private void resume(BlockyRoads activity) {
        // The pause and resume go through instrumentation so the activity's onResume runs, where
        // the sign-in result is picked up; then one callback is awaited.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        awaitCalls(1);
    }

    private void awaitCalls(int count) {
        // Polls the shared list, because the callbacks arrive on other threads.
        GameTestSupport.await(() -> calls.size() >= count);
    }

    @Test
    public void firstLinkGoesThroughTheSignInPageAndIsPickedUpOnResume() {
        BlockyRoads activity = GameTestSupport.launch();
        dbx().initParams(APP_KEY, "");
        GameTestSupport.settle();

        // The answer 2 means sign-in started: the next started activity is the SDK's AuthActivity.
        assertEquals(2, dbx().linkAccount());
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        returnFromSignIn(activity, TOKEN);

        // One "linked 1" on the GL thread. The token is then stored, and the display name joins
        // the given name and surname from the server's account.
        assertEquals(List.of("linked 1"), calls);
        assertTrue(dbx().hasLinkedAcc());
        assertEquals(TOKEN, prefs(activity).getString("drp_acc_token", null));
        assertEquals("Alex Rivera", dbx().getUserDisplayName());
        assertEquals("Alex", dbx().getUserGivenName());
    }

    @Test
    public void storedTokenLinksAtOnceAndLogoutClearsItQuietlyBeforeInitParams() {
        BlockyRoads activity = launchLinked();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(dbx().hasLinkedAcc());

        dbx().logout();
        GameTestSupport.settle();

        // Before initParams, logout clears the token, the link and the names but reports nothing.
        assertEquals(List.of(), calls);
        assertFalse(prefs(activity).contains("drp_acc_token"));
        assertFalse(dbx().hasLinkedAcc());
        assertNull(dbx().getUserDisplayName());
    }

    @Test
    public void initParamsLinksSilentlyAndLogoutIsReportedOnTheGLThread() {
        BlockyRoads activity = GameTestSupport.launch();
        prefs(activity).edit().putString("drp_acc_token", TOKEN).commit();
        dbx().initParams(APP_KEY, "");
        GameTestSupport.settle();
        assertTrue(dbx().hasLinkedAcc());
        // initParams with a stored token links without any linked callback.
        assertEquals(List.of(), calls);

        dbx().logout();
        GameTestSupport.settle();

        // After initParams the same logout is reported once, on the GL thread.
        assertEquals(List.of("logout"), calls);
        assertFalse(dbx().hasLinkedAcc());
    }

    @Test
    public void tokenTheServerRefusesDoesNotLink() {
        BlockyRoads activity = GameTestSupport.launch();
        prefs(activity).edit().putString("drp_acc_token", "revoked-token").commit();
        dbx().initParams(APP_KEY, "");
        GameTestSupport.settle();
        assertFalse(dbx().hasLinkedAcc());

        // The refused token left the account unlinked, so linkAccount goes to sign-in; resuming
        // with no sign-in result reports 105.
        assertEquals(2, dbx().linkAccount());
        resume(activity);

        assertEquals(List.of("linked 105"), calls);
        assertFalse(dbx().hasLinkedAcc());
    }

    @Test
    public void uploadStoresTheFileAndReportsTheChangeFirst() {
        launchLinked();
        byte[] data = "level=7;coins=120".getBytes();

        dbx().uploadFile("save1.dat", data);
        awaitCalls(2);

        // filesUpdated arrives before the upload result, and 1 means success.
        assertEquals(List.of("filesUpdated", "upload 1"), calls);
        assertArrayEquals(data, server.read("/save1.dat"));
    }

    @Test
    public void uploadAnswersErrorsForAnUnlinkedAccountAndBadSizes() {
        BlockyRoads activity = GameTestSupport.launch();
        // An upload without a linked account reports 105.
        dbx().uploadFile("save1.dat", new byte[5]);
        awaitCalls(1);

        link(activity);
        // Empty data and 20,000 bytes both report 107, and nothing reaches the server.
        dbx().uploadFile("save1.dat", new byte[0]);
        awaitCalls(2);
        dbx().uploadFile("save1.dat", new byte[20000]);
        awaitCalls(3);

        assertEquals(List.of("upload 105", "upload 107", "upload 107"), calls);
        assertNull(server.read("/save1.dat"));
    }

    @Test
    public void listFilesFiltersByPrefixSortsWithoutCaseAndSkipsUpToMax() {
        // Small pages, so that the listing also follows the cursor.
        server.pageSize = 2;
        // Five files: one doesn't match the prefix, one differs only in case, and their modified
        // times follow this order one second apart.
        String[] names = {"save_c", "Save_x", "save_a", "notes", "save_B"};
        for (int i = 0; i < names.length; i++) {
            server.putFile("/" + names[i], names[i].getBytes(), new Date(1_600_000_000_000L + i * 1000L));
        }
        launchLinked();

        // Save_x is left out, so the prefix match is case-sensitive while the sort is not; with
        // two files a page, the listing spans three pages.
        dbx().listFiles("save_", 1, 3);
        awaitCalls(1);

        assertEquals(List.of("list 1"), calls);

        // Matches in order: save_a, save_B, save_c; the first is skipped, the third is the max.
        List<DropboxFileItem> items = ShadowDropboxInterface.items;
        assertEquals(2, items.size());
        assertEquals("save_B", items.get(0).getFileName());
        assertArrayEquals("save_B".getBytes(), items.get(0).getData());
        // The date is the modified time in ms: save_B was put fifth, 4000 ms after the first.
        assertEquals(1_600_000_004_000L, items.get(0).getPDate());
        assertEquals("save_c", items.get(1).getFileName());
        assertEquals(1_600_000_000_000L, items.get(1).getPDate());
    }

    @Test
    public void isFileExistsAnswersOneOrThreeAndShareFileAnswersTheLinkWithoutDl() {
        server.putFile("/save1.dat", new byte[] {1, 2, 3}, new Date());
        launchLinked();

        dbx().isFileExists("save1.dat");
        awaitCalls(1);
        dbx().isFileExists("missing.dat");
        awaitCalls(2);

        // 1 means the file exists and 3 means it doesn't.
        assertEquals(List.of("exists 1", "exists 3"), calls);

        String link = dbx().shareFile("save1.dat");
        // The link is a Dropbox /s/ link that ends in the file name with no dl parameter; a
        // missing file gives null.
        assertTrue(link, link.matches("https://www\\.dropbox\\.com/s/\\w+/save1\\.dat"));
        assertNull(dbx().shareFile("missing.dat"));
    }

    @Test
    public void taskOlderThanNinetySecondsIsDroppedAndReportedAsFailed() throws Exception {
        GameTestSupport.launch();
        dbx().onDestroy(); // the test runs updateTasks itself
        silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); // accepts, never answers

        // The request hangs on the silent socket, so its task stays in mTasks.
        dbx().getDPURL("http://127.0.0.1:" + silent.getLocalPort() + "/s/abc");
        List<?> tasks = (List<?>) ReflectionHelpers.getField(dbx(), "mTasks");
        Thread worker = ((DropboxInterface.DropboxTask) tasks.get(0)).mThread;
        dbx().updateTasks();
        // Within the time limit updateTasks keeps the task.
        assertEquals(1, tasks.size());
        // 91 s is past the 90 s limit on the Robolectric clock, so the next updateTasks drops the
        // task and reports an empty redirect.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(91));
        dbx().updateTasks();
        GameTestSupport.settle();

        assertEquals(List.of("redirect "), calls);
        assertTrue(tasks.isEmpty());
        // Closing the socket lets the worker finish. Its task is already gone, so its answer must
        // not be reported.
        silent.close();
        worker.join(10000);
        GameTestSupport.settle();
        assertEquals(List.of("redirect "), calls); // the worker's late answer is dropped
    }

    @Test
    public void getDPURLAnswersTheRedirectLocationOrEmptyOffline() throws Exception {
        BlockyRoads activity = GameTestSupport.launch();
        String target = "https://www.dropbox.com/s/abc123/save1.dat?dl=0";
        String base = startWeb(target, null);

        // /short answers 302 with the Location header, and getDPURL reports that location.
        dbx().getDPURL(base + "/short");
        awaitCalls(1);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Offline, the same call reports an empty string.
        dbx().getDPURL(base + "/short");
        awaitCalls(2);

        assertEquals(List.of("redirect " + target, "redirect "), calls);
    }

    @Test
    public void downloadAnswersTheServedBytesOrAnEmptyItemForNoUrl() throws Exception {
        GameTestSupport.launch();
        byte[] data = new byte[3000];
        Arrays.fill(data, (byte) 7);
        String base = startWeb(null, data);

        dbx().download(base + "/file");
        awaitCalls(1);
        // A null URL still reports a download, with an empty data item.
        dbx().download(null);
        awaitCalls(2);

        assertEquals(List.of("download", "download"), calls);
        assertArrayEquals(data, ShadowDropboxInterface.items.get(0).getData());
        assertEquals(0, ShadowDropboxInterface.items.get(1).getData().length);
    }

    /** A loopback web server: /short redirects to the location, /file serves the bytes. */
    private String startWeb(String location, byte[] file) throws Exception {
        // Port 0 lets the system pick a free loopback port, read back from getAddress.
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/short", exchange -> {
            exchange.getResponseHeaders().set("Location", location);
            // A length of -1 sends the redirect with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        web.createContext("/file", exchange -> {
            // The full length is declared before the bytes are written.
            exchange.sendResponseHeaders(200, file.length);
            exchange.getResponseBody().write(file);
            exchange.close();
        });
        web.start();
        return "http://127.0.0.1:" + web.getAddress().getPort();
    }
}
