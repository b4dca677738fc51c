/*
 * Robolectric tests for the game screen, each reaching GameActivity through the menu's launch
 * button. They check that the page bundle is unpacked into files/www, served over a local HTTP
 * socket and loaded into the WebView. They also check that the JavaScript save bridge stays inside
 * its saves folder. launchGame builds the activity from the intent the menu started, idleUntil
 * pumps the main looper while background work posts back, and startGame waits until the WebView
 * has loaded the served URL. All tests share the application's files directory and port 8888, so
 * every test destroys its activity before the next start.
 */
package com.ixrobex.yxldhg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * Page the WebView is expected to load; get dials the same host and port directly.
     */
    static final String URL = "http://127.0.0.1:8888/index.html";

    @Before
    public void setUp() {
        // Registers an external storage root so getExternalFilesDir, used by the save bridge test,
        // yields a real path.
        ShadowEnvironment.addExternalDir("sd");
    }

    /** Starts GameActivity from the intent that the menu's launch button sends. */
    static ActivityController<GameActivity> launchGame() {
        Activity menu = MainActivityTest.launchGranted();
        MainActivityTest.click(menu, R.id.btn_launch);
        // The intent the menu's click started is replayed into buildActivity, and setup drives the
        // activity through create, start and resume.
        return Robolectric.buildActivity(GameActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
    }

    /** Runs what the game's worker thread posts to the main looper until done holds, for up to 10 s. */
    static void idleUntil(BooleanSupplier done) throws Exception {
        // Up to 100 rounds of a 100 ms sleep followed by an idle, checking done before each round;
        // on timeout it returns quietly and leaves the caller's assertion to fail.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the game and waits for its page. */
    static ActivityController<GameActivity> startGame() throws Exception {
        ActivityController<GameActivity> game = launchGame();
        WebView webView = webView(game.get());
        // Waits instead of asserting at once, because the URL is only loaded after the worker
        // thread's unpack posts back to the main looper.
        idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        // Advancing the looper clock by a second also runs posts scheduled with a delay before the
        // caller inspects the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return game;
    }

    static ViewGroup gameRoot(Activity game) {
        // Child 0 of the content frame is the activity's root layout; the tests treat its child 0
        // as the WebView and its child 1 as the status overlay.
        return (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView webView(Activity game) { return (WebView) gameRoot(game).getChildAt(0); }

    static String indexHtml(Activity game) throws Exception {
        return Files.readString(new File(game.getFilesDir(), "www/index.html").toPath());
    }

    static String asset() throws Exception {
        return Files.readString(Path.of("src/main/assets/www/index.html"));
    }

    @Test
    public void launchUnpacksOnceServesAndLoadsPage() throws Exception {
        ActivityController<GameActivity> game = startGame();
        assertEquals(asset(), indexHtml(game.get()));
        // The unpack is recorded as asset_version 1 only after the copy matched the asset.
        assertEquals(1, game.get().getSharedPreferences("app_config", Context.MODE_PRIVATE).getInt("asset_version", -1));
        assertEquals(View.GONE, gameRoot(game.get()).getChildAt(1).getVisibility());
        game.destroy();

        // Overwriting the unpacked page marks it: the second start keeps "kept", showing that the
        // recorded version stops a second unpack.
        Files.writeString(new File(game.get().getFilesDir(), "www/index.html").toPath(), "kept");
        game = startGame();
        assertEquals("kept", indexHtml(game.get()));
        game.destroy();

        // Confirming clean in the menu removes www and the preferences, so the next start unpacks
        // the asset again.
        Activity menu = MainActivityTest.launchGranted();
        MainActivityTest.click(menu, R.id.btn_clean);
        MainActivityTest.press(AlertDialog.BUTTON_POSITIVE);
        game = startGame();
        assertEquals(asset(), indexHtml(game.get()));
        game.destroy();
    }

    @Test
    public void failedUnpackIsShownAndNotRecorded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A plain file sitting where the www folder must be created makes the unpack fail.
        Files.writeString(new File(context.getFilesDir(), "www").toPath(), "a file where the folder goes");
        ActivityController<GameActivity> game = launchGame();
        // The status text is child 1 of the overlay layout.
        TextView status = (TextView) ((ViewGroup) gameRoot(game.get()).getChildAt(1)).getChildAt(1);
        idleUntil(() -> status.getText().toString().startsWith("❌"));
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("❌ 发生错误:\n"));
        // After the failure nothing is recorded and no URL is loaded, so a later start will try
        // the unpack again.
        assertEquals(-1, context.getSharedPreferences("app_config", Context.MODE_PRIVATE).getInt("asset_version", -1));
        assertNull(shadowOf(webView(game.get())).getLastLoadedUrl());
        game.destroy();
    }

    static String get(String path) throws Exception {
        // Sends a bare HTTP/1.0 request and reads until the server closes the connection, so the
        // whole response, headers included, is compared byte for byte.
        try (Socket socket = new Socket("127.0.0.1", 8888)) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void serverAnswersFilesInRootAndRefusesTheRest() throws Exception {
        ActivityController<GameActivity> game = startGame();
        File www = new File(game.get().getFilesDir(), "www");
        new File(www, "sub").mkdirs();
        String page = "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n" + indexHtml(game.get());
        assertEquals(page, get("/"));
        // The query string is dropped before the file lookup.
        assertEquals(page, get("/index.html?x=1"));
        // A missing file, a directory and a path climbing out of www all get the same 404
        // response.
        for (String path : new String[]{"/missing.js", "/sub", "/../shared_prefs/app_config.xml"}) {
            assertEquals(path, "HTTP/1.0 404 NO\r\n\r\n", get(path));
        }
        game.destroy();
        // The port is free once the server thread has left accept, a moment after the close.
        for (int i = 0; ; i++) {
            // Up to 21 bind attempts 50 ms apart confirm that destroying the activity releases
            // port 8888 for the next test.
            try { new ServerSocket(8888).close(); break; } catch (BindException e) { if (i == 20) throw e; Thread.sleep(50); }
        }
    }

    @Test
    public void saveBridgeStoresKeysInsideSavesFolderOnly() throws Exception {
        ActivityController<GameActivity> game = startGame();
        // The bridge is looked up under the name "Android" that the page script calls.
        GameActivity.GameInterface bridge = (GameActivity.GameInterface) shadowOf(webView(game.get())).getJavascriptInterface("Android");
        bridge.saveToDisk("slot1", "{\"level\":3}");
        bridge.saveToDisk("slot2", "{\"level\":7}");
        assertEquals("{\"level\":3}", bridge.loadFromDisk("slot1"));
        assertEquals("{\"level\":7}", bridge.loadFromDisk("slot2"));
        // A key never saved reads back as null, not as an empty string.
        assertNull(bridge.loadFromDisk("unknown"));

        bridge.saveToDisk("../x", "out");
        // x.json beside the saves folder is where the key "../x" would land if it were not
        // confined.
        File outside = new File(game.get().getExternalFilesDir("saves").getParentFile(), "x.json");
        assertFalse(outside.exists());
        // Planting a file there and still getting null shows that reads refuse the key as well as
        // writes.
        Files.writeString(outside.toPath(), "out");
        assertNull(bridge.loadFromDisk("../x"));
        game.destroy();
    }
}
