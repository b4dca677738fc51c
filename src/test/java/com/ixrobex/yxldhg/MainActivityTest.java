/*
 * Robolectric tests for the menu screen. They cover how the first-start dialog, the
 * all-files-access settings screen and the runtime storage request decide which of the four
 * buttons are enabled. They also cover what export, import and clean do to the app's data
 * directory. The static helpers launch, launchGranted, click and press are reused by
 * GameActivityTest to reach the game. click and press idle the main looper after each click, so
 * posted work and new dialogs exist before the assertions run. Dialog checks read the most recent
 * AlertDialog, so each one must follow the step that opens it.
 */
package com.ixrobex.yxldhg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both storage permissions are requested together, under request code 1, in the agree flow.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The order here fixes which flag of assertEnabled refers to which button.
     */
    static final int[] BUTTONS = {R.id.btn_launch, R.id.btn_export, R.id.btn_import, R.id.btn_clean};

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Gives the activities an external storage root to resolve.
        ShadowEnvironment.addExternalDir("sd");
    }

    /** Starts MainActivity from the manifest's launcher intent. */
    static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        // Asserting the resolved component proves the manifest's launcher entry points at
        // MainActivity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Starts the menu with storage granted, so every button works at once. */
    static Activity launchGranted() {
        // Grants on the shadow application before the activity is built, so its start-up
        // permission check already sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        return launch();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void press(int dialogButton) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(dialogButton).performClick();
        idle();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String latestDialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    /**
     * The app's private data root, parent of files, shared_prefs, cache and lib, which is what
     * export and import work on.
     */
    static File dataDir(Activity activity) { return new File(activity.getApplicationInfo().dataDir); }

    static void assertEnabled(Activity activity, boolean... enabled) {
        // Flags pair with BUTTONS by index; passing fewer than four flags throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < BUTTONS.length; i++) assertEquals("button " + i, enabled[i], activity.findViewById(BUTTONS[i]).isEnabled());
    }

    @Test
    public void startShowsPermissionDialogWithAllButtonsDisabled() {
        Activity activity = launch();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("权限说明", latestDialogTitle());
        // Nothing can be pressed until the permission dialog is answered.
        assertEnabled(activity, false, false, false, false);
    }

    @Test
    public void refuseLeavesLaunchAndCleanWhileExportAndImportToast() {
        Activity activity = launch();
        press(AlertDialog.BUTTON_NEGATIVE);
        // Refusing keeps launch and clean, the buttons that need no shared storage.
        assertEnabled(activity, true, false, false, true);

        click(activity, R.id.btn_export);
        assertEquals("需要存储权限才能导出存档", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.btn_import);
        assertEquals("需要存储权限才能导入存档", ShadowToast.getTextOfLatestToast());
        // Export and import only toast, and start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(activity, R.id.btn_launch);
        assertEquals(GameActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Agrees without all-files access and comes back from its settings screen with the app op in the given mode. */
    Activity agreeThroughAllFilesSettings(int mode) {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_IGNORED makes the app lack all-files access, so agreeing routes to the settings
        // screen instead of straight to the permission request.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        Activity activity = launch();
        press(AlertDialog.BUTTON_POSITIVE);

        ViewGroup content = activity.findViewById(android.R.id.content);
        // Agreeing adds a prompt overlay as a third child of the content frame.
        assertEquals(3, content.getChildCount());
        assertEquals("请授予「所有文件访问权限」\n点击确定前往设置", ((TextView) content.getChildAt(2)).getText().toString());
        ShadowActivity shadow = shadowOf(activity);
        // The settings screen is started for a result, so returning from it reaches
        // onActivityResult.
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // The op mode is changed before the result arrives, and RESULT_CANCELED is sent either
        // way: the outcome follows the rechecked mode, not the result code.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), mode);
        shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
        return activity;
    }

    /** Agrees, gets all-files access in settings: the storage permissions are asked for next. */
    Activity agreeAndGetAllFilesAccess() {
        Activity activity = agreeThroughAllFilesSettings(AppOpsManager.MODE_ALLOWED);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Code 1 is the request code the tests feed back through onRequestPermissionsResult.
        assertEquals(1, request.requestCode);
        assertEquals(List.of(STORAGE), List.of(request.requestedPermissions));
        assertEnabled(activity, false, false, false, false);
        return activity;
    }

    static void assertLimitedWithoutOverlay(Activity activity) {
        assertEnabled(activity, true, false, false, true);
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void agreeAndGrantEnablesEveryButtonAndRemovesOverlay() {
        Activity activity = agreeAndGetAllFilesAccess();
        shadowOf(app).grantPermissions(STORAGE);
        // Grants on the shadow as well as reporting GRANTED, so the outcome holds whether the
        // activity reads the results array or checks again.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEnabled(activity, true, true, true, true);
        // The overlay is gone, leaving only the layout in the content frame.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void agreeAndRefuseStoragePermissionLeavesLaunchAndClean() {
        Activity activity = agreeAndGetAllFilesAccess();
        // One denied result out of two is enough for the toast and the limited state.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("存储权限被拒绝，无法使用导出/导入功能\n请前往系统设置手动授权", ShadowToast.getTextOfLatestToast());
        assertLimitedWithoutOverlay(activity);
    }

    @Test
    public void returnFromAllFilesSettingsWithoutAccessLeavesLaunchAndClean() {
        Activity activity = agreeThroughAllFilesSettings(AppOpsManager.MODE_IGNORED);
        // No second trip to settings is started once access is still missing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertLimitedWithoutOverlay(activity);
    }

    @Test
    public void exportZipsDataDirWithoutWwwCacheAndLib() throws Exception {
        Activity activity = launchGranted();
        File data = dataDir(activity);
        // Files are planted in each area: saves and preferences must be exported, while www, cache
        // and lib must be left out.
        write(new File(data, "files/saves/a.json"), "{\"a\":1}");
        write(new File(data, "shared_prefs/p.xml"), "<map/>");
        write(new File(data, "files/www/index.html"), "game");
        write(new File(data, "cache/c.tmp"), "tmp");
        write(new File(data, "lib/x.so"), "so");

        click(activity, R.id.btn_export);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        // Without the read grant flag, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The zip is read as a receiving app reads it: through the content URI that is shared.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(app.getContentResolver().openInputStream(stream))) {
            // Reads every entry fully into a name-to-text map.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("{\"a\":1}", entries.get("files/saves/a.json"));
        assertTrue(entries.containsKey("shared_prefs/p.xml"));
        for (String name : entries.keySet()) {
            // Checks every entry name, so any excluded folder that leaked in fails with its name
            // as the message.
            assertFalse(name, name.startsWith("files/www/") || name.startsWith("cache/") || name.startsWith("lib/"));
        }
    }

    @Test
    public void importRestoresOnlySafeEntriesAndReportsUnreadableFile() throws Exception {
        Activity activity = launchGranted();
        File data = dataDir(activity);
        click(activity, R.id.btn_import);
        ShadowActivity shadow = shadowOf(activity);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Accepts any type, since backups arrive from arbitrary pickers.
        assertEquals("*/*", pick.getType());

        // A URI to a file that does not exist must end in the failure dialog, not a crash.
        File missing = new File(data.getParentFile(), "missing.zip");
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));
        assertEquals("还原失败", latestDialogTitle());

        File zip = new File(data.getParentFile(), "backup.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Only the first entry lies in an allowed area; www, lib and a parent-escaping name
            // must all be skipped.
            for (String name : new String[]{"files/saves/b.json", "www/index.html", "lib/x.so", "../outside"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        // The success dialog is not pressed: its button ends the process.
        assertEquals("还原成功", latestDialogTitle());
        assertEquals("content of files/saves/b.json", Files.readString(new File(data, "files/saves/b.json").toPath()));
        // Skipped entries leave nothing behind, neither under the data root nor beside it.
        assertFalse(new File(data, "www").exists());
        assertFalse(new File(data, "lib").exists());
        assertFalse(new File(data.getParentFile(), "outside").exists());
    }

    @Test
    public void cleanDeletesWwwAndPreferencesOnlyWhenConfirmed() throws Exception {
        Activity activity = launchGranted();
        File www = write(new File(activity.getFilesDir(), "www/index.html"), "game").getParentFile();
        // commit writes synchronously, so the version is on disk before clean runs.
        activity.getSharedPreferences("app_config", Context.MODE_PRIVATE).edit().putInt("asset_version", 1).commit();

        click(activity, R.id.btn_clean);
        // Cancelling leaves both the www folder and the recorded version in place.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(www.exists());
        assertEquals(1, activity.getSharedPreferences("app_config", Context.MODE_PRIVATE).getInt("asset_version", -1));

        click(activity, R.id.btn_clean);
        assertEquals("安全警告", latestDialogTitle());
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(www.exists());
        // Confirming empties the app_config preferences entirely, not just the version key.
        assertTrue(activity.getSharedPreferences("app_config", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals("操作结果", latestDialogTitle());
    }
}
