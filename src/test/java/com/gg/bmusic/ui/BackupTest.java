/*
 * Runs backup and restore from the settings screen against a local file, a WebDAV server and an S3
 * endpoint. The two servers are started once as child processes on local ports 4598 and 4568
 * before the class runs. Each target gets one round: flip the startup-play switch, back up, flip
 * it back, restore, and expect the backed-up value. A last test checks the failure toasts for a
 * missing local backup, an unconfigured S3 target and wrong credentials.
 */
package com.gg.bmusic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.gg.bmusic.AppHost;
import com.gg.bmusic.R;
import com.gg.bmusic.storage.StateStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;

/** Jobs 38-40: back up from the settings screen, change a setting, restore it. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @BeforeClass
    public static void startBackupServers() throws Exception {
        // If both ports already accept connections, nothing is started.
        if (listening()) return;
        // Their output goes to a file: written into this JVM's output it would garble surefire's
        // channel and misfile the test results.
        ProcessBuilder.Redirect log = ProcessBuilder.Redirect.appendTo(new java.io.File("target/backup-servers.log"));
        for (Process p : new Process[]{
                new ProcessBuilder("node", "stubs/webdav-server.js").redirectErrorStream(true).redirectOutput(log).start(),
                new ProcessBuilder("java", "-DLOG_LEVEL=warn", "-cp", "target/s3proxy/*", "org.gaul.s3proxy.Main",
                        "--properties", "stubs/s3proxy/s3proxy.properties").redirectErrorStream(true).redirectOutput(log).start()}) {
            // Each server process is killed when this JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        }
        // Polls every 200 ms for up to 20 s; on a timeout it carries on, and tests against the
        // servers then fail at their own waits.
        long end = System.currentTimeMillis() + 20000;
        while (!listening() && System.currentTimeMillis() < end) Thread.sleep(200);
    }

    private static boolean listening() {
        // True only when both ports accept a TCP connection; the sockets close at once through
        // try-with-resources.
        try (Socket s = new Socket("127.0.0.1", 4598); Socket t = new Socket("127.0.0.1", 4568)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private AppHost settings() {
        AppHost host = AppHost.launch();
        host.click(R.id.folder_settings);
        return host;
    }

    /** Picks the backup type through its dialog (0 local, 1 WebDAV, 2 S3), then fills the config. */
    private void configure(AppHost host, int type, String... config) {
        host.click(R.id.settings_backup_option);
        AppHost.choose(type);
        if (config.length > 0) {
            host.enter(R.id.settings_backup_config, config);
        }
    }

    /**
     * Clicks the action, confirms its dialog, then waits for the toast built from the string
     * resource and args; on failure the message shows the expected and the latest toast.
     */
    private void run(AppHost host, int button, int toast, Object... args) {
        host.click(button);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        String expected = host.get().getString(toast, args);
        assertTrue(expected + " / " + ShadowToast.getTextOfLatestToast(), AppHost.waitFor(() -> AppHost.toastIs(expected)));
    }

    private void backupChangeRestore(AppHost host) {
        // saved is the value after the first flip, the one that is backed up; the second flip
        // gives !saved, and the restore must bring saved back.
        boolean saved = !StateStore.isStartupPlayEnabled();
        host.click(R.id.settings_startup_play_switch);
        run(host, R.id.settings_backup_now, R.string.backup_success);
        host.click(R.id.settings_startup_play_switch);
        assertEquals(!saved, StateStore.isStartupPlayEnabled());
        run(host, R.id.settings_restore_now, R.string.restore_success);
        assertEquals(saved, StateStore.isStartupPlayEnabled());
    }

    @Test
    public void localBackupRestoresSettings() {
        AppHost host = settings();
        configure(host, 0);
        backupChangeRestore(host);
        // The local backup is a JSON file at the root of the app's external files dir.
        assertTrue(new File(host.get().getExternalFilesDir(null), "bmusic_backup.json").isFile());
    }

    @Test
    public void webdavBackupRestoresSettings() {
        AppHost host = settings();
        // System.nanoTime gives each run its own remote file, so an earlier run's backup cannot
        // satisfy the restore.
        configure(host, 1, "http://127.0.0.1:4598/bmusic-" + System.nanoTime() + ".json", "tester", "secret");
        backupChangeRestore(host);
        // The user leaves the screen while a backup runs; its end is still told.
        host.click(R.id.settings_backup_now);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        host.back();
        String done = host.get().getString(R.string.backup_success);
        assertTrue(AppHost.waitFor(() -> AppHost.toastIs(done)));
    }

    @Test
    public void s3BackupRestoresSettings() {
        AppHost host = settings();
        // System.nanoTime gives each run its own object key.
        configure(host, 2, "http://127.0.0.1:4568", "bmusic", "", "bmusic-ak", "bmusic-sk", "backups/" + System.nanoTime() + ".json");
        backupChangeRestore(host);
    }

    @Test
    public void failuresAreReported() {
        AppHost host = settings();
        // No local backup yet.
        configure(host, 0);
        host.click(R.id.settings_restore_now);
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith(host.get().getString(R.string.restore_failed, "java.io.IOException: 没有找到本地备份"))));
        // S3 chosen but not configured yet.
        configure(host, 2);
        host.click(R.id.settings_backup_now);
        // The missing config is reported at once, before any confirm dialog, so no button is
        // pressed here.
        assertTrue(AppHost.toastIs("请先完成 S3 配置"));
        // Wrong WebDAV password, and a wrong S3 secret.
        configure(host, 1, "http://127.0.0.1:4598/x.json", "tester", "wrong");
        run(host, R.id.settings_backup_now, R.string.backup_failed, "java.io.IOException: WebDAV 请求失败：HTTP 401");
        configure(host, 2, "http://127.0.0.1:4568", "bmusic", "", "bmusic-ak", "wrong", "k.json");
        run(host, R.id.settings_restore_now, R.string.restore_failed, "java.io.IOException: S3 请求失败：HTTP 403");
    }
}
