/*
 * Shows a black fullscreen loading screen, copies the bundled "www" asset tree into app storage on
 * a background thread, serves it through a small local HTTP server on a fixed port, and loads its
 * index page into a WebView once the server answers. Extraction runs only when the stored asset
 * version differs from ASSET_VERSION or the target folder is missing, and the version is recorded
 * only after a copy finishes. Page scripts can save and read a string per key through the
 * "Android" JavaScript bridge. The server thread is held in a field and stopped before a new one
 * starts and in onDestroy.
 */
package com.ixrobex.yxldhg;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

public class GameActivity extends Activity {

    private FrameLayout rootLayout;
    private WebView webView;
    private SimpleServer server;

    // 🔥🔥🔥 版本控制：提更新只要把 ASSET_VERSION 改大 ！
    // 首次安装或版本号变了，才会去解压。
    private final int FIXED_PORT = 8888;
    /**
     * Compared with the "asset_version" preference, which reads -1 on a fresh install, so the
     * first launch always extracts.
     */
    private final int ASSET_VERSION = 1;    // V1

    private LinearLayout loadingLayout;
    private TextView progressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 黑色底层
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);
        setContentView(rootLayout);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must run before the worker thread starts, because it creates progressText, which
        // updateStatus writes to.
        createLoadingUI();

        webView = new WebView(this);
        webView.setBackgroundColor(Color.BLACK);
        // Index 0 places the WebView beneath the loading overlay added just before it, so the
        // overlay covers the page until it fades out.
        rootLayout.addView(webView, 0); 

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient());

        webView.addJavascriptInterface(new GameInterface(this), "Android");

        // Extraction, server start and polling all do file or network I/O, so they run off the UI
        // thread, and every UI change is posted back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 检查版本
                    SharedPreferences prefs = getSharedPreferences("app_config", MODE_PRIVATE);
                    int savedVersion = prefs.getInt("asset_version", -1);
                    File www = new File(getFilesDir(), "www");

                    // 只有版本变了 或者 没解压过，才去解压
                    if (savedVersion != ASSET_VERSION || !www.exists()) {
                        updateStatus("📦 首次运行/版本更新\n正在解压资源 (仅此一次)...");
                        copyAssets("www", www.getAbsolutePath());
                        // 记录版本：下次就不解压了
                        prefs.edit().putInt("asset_version", ASSET_VERSION).apply();
                    } else {
                        updateStatus("🚀 检测到已解压资源，正在快马加鞭...");
                    }

                    updateStatus("⚙️ 开启本地服务...");
                    // Any server left from an earlier start is closed first, so the fixed port can
                    // be bound again.
                    if(server != null) server.stopServer();
                    server = new SimpleServer(FIXED_PORT, www);
                    server.start();

                    updateStatus("🔗 连接通信管道...");
                    boolean ready = false;
                    // Polls up to 40 times and sleeps 400 ms after each failed try, so it waits
                    // about 16 seconds plus connect time before giving up. An exception such as a
                    // refused connection just counts as a failed try.
                    for(int i=0; i<40; i++) {
                        try {
                            HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + FIXED_PORT + "/index.html").openConnection();
                            conn.setConnectTimeout(300);
                            if (conn.getResponseCode() == 200) { ready = true; break; }
                        } catch (Exception ignored) {}
                        Thread.sleep(400);
                    }

                    if (ready) {
                        // The page loads only after a 200 reply. The overlay then fades over 800
                        // ms and is set to GONE, so it no longer covers the WebView.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 加载游戏
                                webView.loadUrl("http://127.0.0.1:" + FIXED_PORT + "/index.html");
                                // 淡出转场
                                loadingLayout.animate().alpha(0f).setDuration(800).withEndAction(new Runnable() {
                                    @Override
                                    public void run() { loadingLayout.setVisibility(View.GONE); }
                                });
                            }
                        });
                    } else {
                        updateStatus("❌ 发生错误:\n本地服务没有响应");
                    }

                } catch (Exception e) {
                    updateStatus("❌ 发生错误:\n" + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Can be called from the worker thread, because the text change itself is posted to the UI
     * thread.
     */
    private void updateStatus(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() { progressText.setText(msg); }
        });
    }

    private void createLoadingUI() {
        loadingLayout = new LinearLayout(this);
        loadingLayout.setOrientation(LinearLayout.VERTICAL);
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setBackgroundColor(Color.BLACK);
        
        ProgressBar pb = new ProgressBar(this);
        progressText = new TextView(this);
        progressText.setTextColor(Color.WHITE);
        progressText.setPadding(0, 40, 0, 0);
        progressText.setGravity(Gravity.CENTER);
        progressText.setText("系统资源检查中...");

        loadingLayout.addView(pb);
        loadingLayout.addView(progressText);
        rootLayout.addView(loadingLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    // A failed copy throws, so the caller shows the error and records no asset version.
    private void copyAssets(String path, String out) throws java.io.IOException {
        // Recurses over asset entries. A path that lists children is treated as a folder and
        // recreated with mkdirs. Anything else is copied as a file, so "www/js/main.js" ends up at
        // out/js/main.js.
        String[] list = getAssets().list(path);
        if (list.length > 0) {
            new File(out).mkdirs();
            for (String s : list) copyAssets(path+"/"+s, out+"/"+s);
        } else {
            File f = new File(out); 
            // An existing file is deleted first, so the new asset fully replaces the copy from an
            // earlier version.
            if(f.exists()) f.delete();
            try (InputStream in = getAssets().open(path); FileOutputStream fos = new FileOutputStream(f)) {
                byte[] b=new byte[4096]; int r; 
                while((r=in.read(b))>0) fos.write(b,0,r);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(server != null) server.stopServer();
    }

    /**
     * Each key maps to "<key>.json" in the app's external "saves" folder. When getExternalFilesDir
     * returns null, internal storage is used instead.
     */
    public static class GameInterface {
        private Activity act;
        public GameInterface(Activity a) { act = a; }
        private static boolean isInsideDir(File dir, File file) throws Exception {
            // Comparing canonical paths with a trailing separator rejects keys that climb out of
            // the folder. For example, key "../x" resolves beside "saves" rather than inside it,
            // and a sibling folder such as "saves2" does not match the "saves/" prefix.
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        }
        @JavascriptInterface
        public void saveToDisk(String key, String value) {
            try {
                File dir = act.getExternalFilesDir("saves");
                if(dir == null) dir = new File(act.getFilesDir(), "saves");
                if (!dir.exists()) dir.mkdirs();
                File file = new File(dir, key + ".json");
                // A key that resolves outside the folder is dropped without notice. All exceptions
                // here are swallowed, so the page gets no error signal.
                if (!isInsideDir(dir, file)) return;
                FileOutputStream fos = new FileOutputStream(file);
                // Uses the platform default charset, which loadFromDisk also uses when it turns
                // the bytes back into a String.
                fos.write(value.getBytes());
                fos.close();
            } catch(Exception e) {}
        }
        @JavascriptInterface
        public String loadFromDisk(String key) {
            try {
                File dir = act.getExternalFilesDir("saves");
                if(dir == null) dir = new File(act.getFilesDir(), "saves");
                File file = new File(dir, key + ".json");
                // Returns null for a rejected key, a missing file or any read error, and
                // JavaScript receives it as null.
                if (!isInsideDir(dir, file) || !file.exists()) return null;
                FileInputStream fis = new FileInputStream(file);
                byte[] b = new byte[fis.available()];
                fis.read(b);
                fis.close();
                return new String(b);
            } catch(Exception e) { return null; }
        }
    }

    /**
     * One thread accepts connections, and each accepted socket is answered on its own Handler
     * thread.
     */
    public static class SimpleServer extends Thread {
        private ServerSocket serverSocket;
        private int port;
        /**
         * Cleared by stopServer. The loop only sees the change after accept returns, and closing
         * the socket forces that by throwing.
         */
        private boolean running = true;
        private File root;

        public SimpleServer(int port, File root) {
            this.port = port;
            this.root = root;
        }

        public void stopServer() {
            try {
                running = false;
                if (serverSocket != null) serverSocket.close();
            } catch (Exception e) {}
        }

        @Override
        public void run() {
            try {
                serverSocket = new ServerSocket();
                // 允许端口快速复用
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(port));

                // When stopServer closes the socket, accept throws and the catch below ends the
                // thread without reporting anything.
                while (running) {
                    Socket socket = serverSocket.accept();
                    new Thread(new Handler(socket)).start();
                }
            } catch (Exception e) {}
        }

        private class Handler implements Runnable {
            private Socket socket;
            public Handler(Socket s) { this.socket = s; }
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Only the request line is read. The method and all headers are ignored, so
                    // any method is answered the same way.
                    String line = reader.readLine();
                    if (line == null) return;
                    // Takes the request target, then maps the root to index.html and strips any
                    // query. For example, "GET /img/a%20b.png?v=2 HTTP/1.1" becomes
                    // "/img/a%20b.png" and then, after decoding, "/img/a b.png".
                    String path = line.split(" ")[1];
                    if (path.equals("/")) path = "/index.html";
                    if (path.contains("?")) path = path.substring(0, path.indexOf("?"));
                    // Browsers percent-encode spaces and non-ASCII names; a plain '+' stays a '+'.
                    path = java.net.URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
                    File file = new File(root, path);
                    // 只允许访问 root 目录内的文件
                    boolean inRoot = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
                    OutputStream os = socket.getOutputStream();

                    // Directories, missing files and paths outside root all get the same 404
                    // reply.
                    if (inRoot && file.exists() && !file.isDirectory()) {
                        os.write("HTTP/1.0 200 OK\r\n".getBytes());
                        // Only four extensions get a Content-Type. Other files are sent without
                        // one, and no Content-Length is sent, so the HTTP/1.0 body ends when the
                        // connection closes.
                        if(path.endsWith(".html")) os.write("Content-Type: text/html\r\n".getBytes());
                        else if(path.endsWith(".js")) os.write("Content-Type: application/javascript\r\n".getBytes());
                        else if(path.endsWith(".css")) os.write("Content-Type: text/css\r\n".getBytes());
                        else if(path.endsWith(".png")) os.write("Content-Type: image/png\r\n".getBytes());
                        os.write("\r\n".getBytes());
                        
                        try (FileInputStream fis = new FileInputStream(file)) {
                            byte[] buffer = new byte[4096];
                            int read;
                            while ((read = fis.read(buffer)) > 0) os.write(buffer, 0, read);
                        }
                    } else {
                        os.write("HTTP/1.0 404 NO\r\n\r\n".getBytes());
                    }
                    os.close(); socket.close();
                } catch (Exception e) {
                } finally {
                    // Closes the socket again here, so it is released even when the request fails
                    // partway.
                    try { socket.close(); } catch (Exception e) {}
                }
            }
        }
    }
}
