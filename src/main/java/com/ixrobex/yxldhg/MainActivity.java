/*
 * Runs the launcher menu. On start it disables the four menu buttons, then either enables them all
 * at once or takes the user through a storage-permission flow first. While a request is pending, a
 * translucent overlay and a hint label sit over the content view, and a flag stops the request
 * chain once everything is granted. The flow ends in one of two menus. In the full menu, export
 * zips the app data directory and offers it through a share chooser, and import unpacks a picked
 * zip back into that directory. In the limited menu only launch and clean work.
 */
package com.ixrobex.yxldhg;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;

public class MainActivity extends Activity {

    /**
     * These request codes let onRequestPermissionsResult and onActivityResult tell apart the
     * runtime permission dialog, the all-files settings screen and the file picker, so they only
     * need to differ from each other.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 1;
    private static final int REQUEST_MANAGE_STORAGE_PERMISSION = 2;
    private static final int REQUEST_IMPORT_FILE = 100;

    /**
     * Set only at the end of checkAndRequestPermissions once every check passes; after that,
     * further calls to it return at once.
     */
    private boolean isPermissionsChecked = false;
    /**
     * Both views are non-null only between addPermissionOverlay and removeOverlay, which clears
     * them.
     */
    private View permissionOverlay;
    private TextView permissionHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);
        // Buttons start disabled so nothing is clickable before one of the two menu setups assigns
        // listeners and enables them.
        disableAllButtons();

        // With all access already granted, the dialog and overlay are skipped entirely; otherwise
        // the user answers the explanation dialog before any system prompt appears.
        if (checkAllPermissionsGranted()) {
            showMainInterface();
        } else {
            showPermissionExplanationDialog();
        }
    }

    private boolean checkAllPermissionsGranted() {
        // On API 30 and up the all-files access grant is required in addition to the runtime
        // read/write permissions checked next; below 30 only the latter count.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // API 30+ 检查
            if (!Environment.isExternalStorageManager()) return false;
        }
        return checkStoragePermission();
    }

    private void showPermissionExplanationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setTitle("权限说明");
        builder.setMessage("为了正常使用「导出存档」和「导入存档」功能，需要获取存储权限。\n\n如果拒绝授权，相关功能将无法使用，并可能导致读档时白屏或存档丢失。\n\n是否同意授予权限？");
        
        builder.setPositiveButton("同 意", (dialog, which) -> startPermissionRequest());
        builder.setNegativeButton("拒 绝", (dialog, which) -> {
            showLimitedInterface();
            Toast.makeText(this, "已拒绝存储权限，导出/导入功能将不可用", Toast.LENGTH_LONG).show();
        });
        // Back presses and outside taps cannot dismiss the dialog and leave every button disabled,
        // so one of the two choices must be taken.
        builder.setCancelable(false);
        builder.show();
    }

    private void startPermissionRequest() {
        // The overlay must exist before checkAndRequestPermissions runs, because that method
        // writes its prompt into permissionHint.
        addPermissionOverlay();
        checkAndRequestPermissions();
    }

    /**
     * Enables launch and clean with working listeners, and keeps export and import disabled with
     * listeners that only show a toast.
     */
    private void showLimitedInterface() {
        Button btnLaunch = findViewById(R.id.btn_launch);
        Button btnExport = findViewById(R.id.btn_export);
        Button btnImport = findViewById(R.id.btn_import);
        Button btnClean = findViewById(R.id.btn_clean);

        btnLaunch.setEnabled(true);
        btnClean.setEnabled(true);
        btnExport.setEnabled(false);
        btnImport.setEnabled(false);

        btnLaunch.setOnClickListener(v -> {
            Intent intent = new Intent(this, GameActivity.class);
            startActivity(intent);
        });
        btnClean.setOnClickListener(v -> cleanGame());
        btnExport.setOnClickListener(v -> Toast.makeText(this, "需要存储权限才能导出存档", Toast.LENGTH_SHORT).show());
        btnImport.setOnClickListener(v -> Toast.makeText(this, "需要存储权限才能导入存档", Toast.LENGTH_SHORT).show());
        // Removing the overlay does nothing when none was added, as on the deny path of the first
        // dialog.
        removeOverlay();
    }

    private void removeOverlay() {
        // Each view is detached only if it still has a parent, and its field is cleared, so a
        // second call does nothing.
        if (permissionOverlay != null && permissionOverlay.getParent() != null) {
            ((ViewGroup) permissionOverlay.getParent()).removeView(permissionOverlay);
            permissionOverlay = null;
        }
        if (permissionHint != null && permissionHint.getParent() != null) {
            ((ViewGroup) permissionHint.getParent()).removeView(permissionHint);
            permissionHint = null;
        }
    }

    private void disableAllButtons() {
        findViewById(R.id.btn_launch).setEnabled(false);
        findViewById(R.id.btn_export).setEnabled(false);
        findViewById(R.id.btn_import).setEnabled(false);
        findViewById(R.id.btn_clean).setEnabled(false);
    }

    private void addPermissionOverlay() {
        FrameLayout root = findViewById(android.R.id.content);
        permissionOverlay = new View(this);
        // 0x88 alpha is 136 of 255, about 53% black, which dims the menu beneath.
        permissionOverlay.setBackgroundColor(0x88000000);
        permissionOverlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Returning true consumes every touch, so the menu beneath cannot be reached while a
        // request is pending.
        permissionOverlay.setOnTouchListener((v, event) -> true);

        permissionHint = new TextView(this);
        permissionHint.setText("正在检查存储权限...");
        permissionHint.setTextColor(Color.WHITE);
        permissionHint.setTextSize(18);
        permissionHint.setGravity(Gravity.CENTER);
        permissionHint.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        permissionHint.setBackgroundColor(0xAA000000);
        permissionHint.setPadding(40, 40, 40, 40);

        // Added after the menu layout, so the overlay and then the hint draw on top of it.
        root.addView(permissionOverlay);
        root.addView(permissionHint);
    }

    private void checkAndRequestPermissions() {
        if (isPermissionsChecked) return;
        // The all-files grant is requested first; each branch returns after starting its request,
        // and the result callback calls back into this method, so the chain advances one grant per
        // round.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            permissionHint.setText("请授予「所有文件访问权限」\n点击确定前往设置");
            requestManageStoragePermission();
            return;
        }
        if (!checkStoragePermission()) {
            permissionHint.setText("请授予存储权限\n点击确定授权");
            requestStoragePermission();
            return;
        }
        isPermissionsChecked = true;
        showMainInterface();
    }

    private String[] getStoragePermissions() {
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String perm : getStoragePermissions()) {
                // If READ is granted and WRITE denied, the loop returns false on the second entry.
                if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) return false;
            }
        }
        // Below API 23 permissions are granted at install, so the check reports true without
        // asking.
        return true;
    }

    private void requestStoragePermission() {
        // Below API 23 nothing is requested, but checkStoragePermission already returns true
        // there, so this call is not reached in that case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestPermissions(getStoragePermissions(), REQUEST_STORAGE_PERMISSION);
    }

    private void requestManageStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The per-package settings screen is tried first; if starting it throws, the general
            // all-files access list opens instead, and both report back under the same request
            // code.
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_MANAGE_STORAGE_PERMISSION);
            } catch (Exception e) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, REQUEST_MANAGE_STORAGE_PERMISSION);
            }
        }
    }

    private void showMainInterface() {
        // Clears any pending-request overlay; when the app started with all access granted there
        // is none, and this does nothing.
        removeOverlay();
        Button btnLaunch = findViewById(R.id.btn_launch);
        Button btnExport = findViewById(R.id.btn_export);
        Button btnImport = findViewById(R.id.btn_import);
        Button btnClean = findViewById(R.id.btn_clean);

        btnLaunch.setEnabled(true);
        btnExport.setEnabled(true);
        btnImport.setEnabled(true);
        btnClean.setEnabled(true);

        btnLaunch.setOnClickListener(v -> {
            Intent intent = new Intent(this, GameActivity.class);
            startActivity(intent);
        });

        btnExport.setOnClickListener(v -> exportAllDataZip());
        btnImport.setOnClickListener(v -> {
            // The picked file is read as a zip in onActivityResult under REQUEST_IMPORT_FILE.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            startActivityForResult(intent, REQUEST_IMPORT_FILE);
        });
        btnClean.setOnClickListener(v -> cleanGame());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            boolean allGranted = true;
            // With an empty grantResults the loop never runs, so allGranted stays true and
            // checkAndRequestPermissions re-checks the real state.
            for (int result : grantResults) { if (result != PackageManager.PERMISSION_GRANTED) { allGranted = false; break; } }
            // On denial the overlay goes and only launch and clean stay usable.
            if (allGranted) checkAndRequestPermissions();
            else {
                showLimitedInterface();
                Toast.makeText(this, "存储权限被拒绝，无法使用导出/导入功能\n请前往系统设置手动授权", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The all-files settings screen reports no grant result, so access is checked here. If it
        // is still missing, only launch and clean stay usable.
        if (requestCode == REQUEST_MANAGE_STORAGE_PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) showLimitedInterface();
            else checkAndRequestPermissions();
        } else if (requestCode == REQUEST_IMPORT_FILE && resultCode == Activity.RESULT_OK && data != null) {
            // The picked content URI is opened through the content resolver, and both streams
            // close even on failure. Any exception shows e.toString(), and files written before
            // the failure stay in place.
            try (java.io.InputStream is = getContentResolver().openInputStream(data.getData());
                 java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(is)) {
                ZipEntry ze; byte[] buffer = new byte[4096];
                // Entry names resolve against the same data directory that exportAllDataZip zips
                // from, so an exported archive restores to the same paths.
                File root = new File(getApplicationInfo().dataDir);

                while ((ze = zis.getNextEntry()) != null) {
                    // Only top-level lib/ and www/ entries are skipped; export omits those names
                    // at every depth, so its archives contain none anyway.
                    if (ze.getName().startsWith("lib/") || ze.getName().startsWith("www/")) continue;
                    File targetFile = new File(root, ze.getName());
                    // 跳过解压后位于数据目录之外的条目
                    if (!targetFile.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) continue;
                    if (!ze.isDirectory()) {
                        // Parents are created because an archive may list a file before, or
                        // without, an entry for its folder.
                        if (targetFile.getParentFile() != null) targetFile.getParentFile().mkdirs();
                        try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                            // read returns -1 at the end of the current entry, not the archive, so
                            // this loop copies exactly one entry and overwrites the target from
                            // its start.
                            int n; while ((n = zis.read(buffer)) > 0) fos.write(buffer, 0, n);
                        }
                    } else targetFile.mkdirs();
                    zis.closeEntry();
                }
                // Whichever comes first, the OK tap or the 5000 ms timer, ends the process.
                showMessageDialog("还原成功", "所有分区数据已成功注入！系统将在 5 秒后自动关闭，请重进生效.", () -> finishApp());
                // new Handler() binds to the calling thread's looper, which here is the main
                // thread because onActivityResult runs there.
                new Handler().postDelayed(() -> finishApp(), 5000);
            } catch (Exception e) { showMessageDialog("还原失败", "错误信息：\n" + e.toString(), null); }
        }
    }

    /**
     * Shows a one-button dialog; a null onOk makes OK just dismiss it. Styling runs in the show
     * listener, once the dialog window is in place.
     */
    private void showMessageDialog(String title, String message, final Runnable onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setTitle(title); builder.setMessage(message);
        builder.setPositiveButton("确 定", (dialog, which) -> { if (onOk != null) onOk.run(); });
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> {
            Window window = dialog.getWindow();
            if (window != null) {
                // The transparent window background lets only the white shape on the decor view
                // show, with corners of radius 80 px.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                GradientDrawable shape = new GradientDrawable(); shape.setColor(Color.WHITE); shape.setCornerRadius(80f);
                window.getDecorView().setBackground(shape);
                // Width is 85% of the screen width in pixels: a 1080 px screen gives (int)(1080 *
                // 0.85) = 918 px.
                WindowManager.LayoutParams lp = window.getAttributes(); lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85); window.setAttributes(lp);
            }
        });
        dialog.show();
    }

    private void exportAllDataZip() {
        try {
            File dataDir = new File(getApplicationInfo().dataDir);
            // listFiles() returns null when the path is not a readable directory; an empty
            // directory passes this check and yields an archive with no entries.
            if (!dataDir.exists() || dataDir.listFiles() == null) { showMessageDialog("导出提示", "暂时没有任何本地数据可导出。", null); return; }
            // The archive goes to the external cache folder under a fixed name, so each export
            // replaces the previous one.
            File zipTarget = new File(getExternalCacheDir(), "full_backup.zip");
            if (zipTarget.exists()) zipTarget.delete();
            // The try block closes the stream, finishing the zip, before the share intent is
            // built.
            try (java.util.zip.ZipOutputStream zout = new java.util.zip.ZipOutputStream(new FileOutputStream(zipTarget))) {
                zipGlobalRecursive(dataDir, dataDir, zout);
            }
            // Shared as a content URI with a read grant: other apps cannot open a file URI into
            // this app's external folder.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/zip");
            // The authority must match a provider the app declares, and zipTarget must sit in a
            // path that provider exposes, or getUriForFile throws and the catch shows the error.
            intent.putExtra(Intent.EXTRA_STREAM, androidx.core.content.FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", zipTarget));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "发送数据镜像包"));
        } catch (Exception e) { showMessageDialog("导出崩溃", "发生严重错误:\n" + e.getMessage(), null); }
    }

    /**
     * Walks current depth-first, writing each regular file as an entry named by its path relative
     * to root. Directories get no entries of their own, so empty folders are not exported, and
     * anything named lib, www or cache is skipped at every depth.
     */
    private void zipGlobalRecursive(File root, File current, java.util.zip.ZipOutputStream zout) throws java.io.IOException {
        File[] files = current.listFiles(); if (files == null) return;
        for (File f : files) {
            if (f.getName().equals("lib") || f.getName().equals("www") || f.getName().equals("cache")) continue;
            if (f.isDirectory()) zipGlobalRecursive(root, f, zout);
            else {
                // The +1 drops the separator after root: with root "/r" and file
                // "/r/files/save.dat", substring(3) gives "files/save.dat".
                String relativePath = f.getPath().substring(root.getPath().length() + 1);
                zout.putNextEntry(new ZipEntry(relativePath));
                try (java.io.FileInputStream fis = new java.io.FileInputStream(f)) {
                    byte[] buf = new byte[2048]; int len;
                    while ((len = fis.read(buf)) > 0) zout.write(buf, 0, len);
                }
                zout.closeEntry();
            }
        }
    }

    /**
     * Ends the whole process, not just this activity, so the next launch starts a fresh process
     * that reads the restored files.
     */
    private void finishApp() { finish(); android.os.Process.killProcess(android.os.Process.myPid()); System.exit(0); }

    /**
     * Only after confirmation does it delete the www folder under internal files and clear the
     * app_config preferences.
     */
    private void cleanGame() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        builder.setTitle("安全警告"); builder.setMessage("确认要删除本地资源包吗？此操作不可逆！");
        builder.setPositiveButton("确 定 删 除", (dialog, which) -> {
            File www = new File(getFilesDir(), "www"); if (www.exists()) deleteRecursive(www);
            // commit() writes synchronously, so the cleared preferences are stored before the
            // result dialog appears.
            getSharedPreferences("app_config", MODE_PRIVATE).edit().clear().commit();
            showMessageDialog("操作结果", "游戏文件已清除成功。下次开启游戏时将会重新释放", null);
        });
        builder.setNegativeButton("取消操作", null); AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> {
            // Same rounded white styling as showMessageDialog, but the dialog width is left at its
            // default.
            Window window = dialog.getWindow(); window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            GradientDrawable gd = new GradientDrawable(); gd.setColor(Color.WHITE); gd.setCornerRadius(80f);
            window.getDecorView().setBackground(gd);
        });
        dialog.show();
    }

    /**
     * Children are deleted first because File.delete() removes only empty directories.
     */
    private void deleteRecursive(File f) { if (f.isDirectory() && f.listFiles() != null) for (File child : f.listFiles()) deleteRecursive(child); f.delete(); }
}
