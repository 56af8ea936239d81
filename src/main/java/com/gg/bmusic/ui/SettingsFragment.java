/*
 * Builds the app's settings screen and keeps it in step with StateStore. onViewCreated reads each
 * stored option into its switch or summary and attaches listeners that write changes straight back
 * to StateStore and refresh the matching summary text; choice rows open dialogs that pick from
 * fixed option arrays. Slow work (backup, restore, measuring and clearing the audio cache) goes to
 * one single-thread executor, and results come back to the main thread through a main-looper
 * Handler, so these jobs run one at a time in the order queued. Folder picking uses two
 * activity-result launchers registered in onCreate, and opening a folder tries explicit
 * file-manager intents before falling back to an in-app listing.
 */
package com.gg.bmusic.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.format.Formatter;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.gg.bmusic.MainActivity;
import com.gg.bmusic.R;
import com.gg.bmusic.api.SongLibraryApi;
import com.gg.bmusic.model.BiliFolder;
import com.gg.bmusic.model.BiliMedia;
import com.gg.bmusic.model.BiliUser;
import com.gg.bmusic.player.DesktopLyricsController;
import com.gg.bmusic.player.PlaybackService;
import com.gg.bmusic.storage.AudioCacheManager;
import com.gg.bmusic.storage.SongLibraryStore;
import com.gg.bmusic.storage.StateStore;
import com.gg.bmusic.util.BackupHelper;
import com.gg.bmusic.util.MediaValidator;
import com.gg.bmusic.util.PlayStatistics;
import com.gg.bmusic.util.UpdateHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * View fields are bound in onViewCreated and are null before that, which is why most refresh
 * helpers return early when their view is missing. The executor and handler are created with the
 * fragment and outlive any one view.
 */
public class SettingsFragment extends Fragment {

    private TextView loginSummary;
    private TextView librarySummary;
    private TextView backupOptionSummary;
    private TextView backupConfigSummary;
    private TextView localRegexSummary;
    private SwitchCompat autoLoginSwitch;
    private SwitchCompat startupPlaySwitch;
    private SwitchCompat startupVolumeSwitch;
    private SwitchCompat recordProgressSwitch;
    private View backupConfigRow;
    private SwitchCompat audioCacheSwitch;
    private TextView audioCacheSizeValue;
    private TextView audioCacheClearSummary;
    private SwitchCompat fadeSwitch;
    private SwitchCompat crossfadeSwitch;
    private TextView fadeDurationValue;
    private TextView crossfadeSummary;
    private View crossfadeDurationRow;
    private TextView crossfadeDurationValue;
    private SwitchCompat loudnessSwitch;
    private TextView loudnessSummary;
    private SwitchCompat desktopLyricsSwitch;
    private TextView desktopLyricsSummary;
    private TextView desktopLyricsLinesValue;
    private TextView desktopLyricsFontValue;
    private TextView desktopLyricsAlphaValue;
    private View desktopLyricsPermissionRow;
    private TextView desktopLyricsPermissionSummary;
    private TextView downloadPathSummary;
    /**
     * Filled from UpdateHelper.versionName in onViewCreated and reused by showVersionDialog, so
     * the dialog and the summary row show the same text; it is empty until the view is built.
     */
    private String currentVersion = "";
    private TextView apkPathSummary;
    /**
     * One launcher per target folder: this one stores the picked tree in the download slot and
     * apkDirLauncher stores it in the APK slot. Both are made by createDirLauncher, which only
     * differs in that flag.
     */
    private ActivityResultLauncher<Intent> downloadDirLauncher;
    private ActivityResultLauncher<Intent> apkDirLauncher;
    /**
     * One worker thread for backup, restore and audio-cache jobs, so they never overlap and run in
     * the order they were queued. It is shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so work finished on the executor can touch views and show toasts on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Activity class combined with each package in FILE_APP_PACKAGES to build explicit ACTION_VIEW
     * intents for the system documents UI.
     */
    private static final String FILES_ACTIVITY = "com.android.documentsui.files.FilesActivity";
    /**
     * Tried in array order by openCurrentDirectory; the first intent that starts wins and the rest
     * are skipped.
     */
    private static final String[] FILE_APP_PACKAGES = {
            "com.android.documentsui",
            "com.google.android.documentsui",
    };

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Launchers are registered here because registerForActivityResult must run before the
        // fragment is created; calling it later, for example from a click handler, throws
        // IllegalStateException.
        super.onCreate(savedInstanceState);
        downloadDirLauncher = createDirLauncher(false);
        apkDirLauncher = createDirLauncher(true);
    }

    /**
     * The callback acts only on RESULT_OK with a non-null result Intent and a non-null Uri. It
     * then tries to keep access to the tree, stores the Uri string in the slot chosen by isApk,
     * refreshes both path summaries and shows a toast. A cancelled picker leaves the stored
     * settings untouched.
     */
    private ActivityResultLauncher<Intent> createDirLauncher(boolean isApk) {
        return registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            Uri uri = result.getData().getData();
                            if (uri != null) {
                                // Only the read and write bits the picker granted back are passed
                                // on; for example returned flags of read, write and persistable
                                // become read plus write.
                                int takeFlags = result.getData().getFlags()
                                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                // Any failure while persisting access is swallowed so the Uri is
                                // still stored and shown; the stored string is saved even when
                                // access was not made persistent.
                                try {
                                    takePersistablePermission(uri, takeFlags);
                                } catch (Exception ignored) {}
                                if (isApk) {
                                    StateStore.setApkTreeUri(uri.toString());
                                } else {
                                    StateStore.setDownloadTreeUri(uri.toString());
                                }
                                refreshDownloadPathSummaries();
                                Toast.makeText(getContext(), R.string.settings_download_path_updated, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * 持久化目录授权：仅保留读/写权限位，没有有效权限位时不调用。
     */
    private void takePersistablePermission(Uri uri, int takeFlags) {
        // The mask is applied again here so the method stays correct for any caller, not only the
        // launcher callback that already masks.
        int safeFlags = takeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (safeFlags == 0) {
            return;
        }
        // requireContext throws when the fragment is detached; in the launcher path that exception
        // is caught and ignored by the surrounding try.
        requireContext().getContentResolver().takePersistableUriPermission(uri, safeFlags);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The version text is read once and kept in currentVersion so the version dialog does not
        // have to look it up again.
        currentVersion = UpdateHelper.versionName(getContext());
        TextView tvVersion = view.findViewById(R.id.settings_version_summary);
        tvVersion.setText(currentVersion);

        // Pops the host activity's fragment back stack, taking the user back to the previous
        // screen; with no activity attached nothing happens.
        view.findViewById(R.id.settings_back).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // 视频按钮位置
        View videoBtnPos = view.findViewById(R.id.settings_video_btn_pos);
        videoBtnPos.setOnClickListener(v -> showVideoBtnPosDialog());
        refreshVideoBtnPosSummary(view);

        // Both path summaries are found before the listeners are attached and before
        // refreshDownloadPathSummaries runs, since that method writes to both views.
        downloadPathSummary = view.findViewById(R.id.settings_download_path_summary);
        apkPathSummary = view.findViewById(R.id.settings_apk_download_path_summary);
        view.findViewById(R.id.settings_download_path).setOnClickListener(v -> showDownloadPathDialog(false));
        view.findViewById(R.id.settings_apk_download_path).setOnClickListener(v -> showDownloadPathDialog(true));
        refreshDownloadPathSummaries();

        // 版本信息
        view.findViewById(R.id.settings_version_info).setOnClickListener(v -> showVersionDialog());

        // 退出应用
        view.findViewById(R.id.settings_exit_app).setOnClickListener(v -> confirmExitApp());

        loginSummary = view.findViewById(R.id.settings_login_summary);
        autoLoginSwitch = view.findViewById(R.id.settings_auto_login_switch);
        // Each switch is set from StateStore before its listener is attached, so restoring the
        // saved value does not write it back or show a toast.
        autoLoginSwitch.setChecked(StateStore.isAutoLoginEnabled());
        autoLoginSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            StateStore.setAutoLoginEnabled(isChecked);
            String msg = isChecked ? "已开启启动时登录" : "已关闭启动时登录";
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        });
        // 启动时播放
        startupPlaySwitch = view.findViewById(R.id.settings_startup_play_switch);
        startupPlaySwitch.setChecked(StateStore.isStartupPlayEnabled());
        startupPlaySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            StateStore.setStartupPlayEnabled(isChecked);
            String msg = isChecked ? "已开启启动播放" : "已关闭启动播放";
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        });
        // 启动时恢复音量
        startupVolumeSwitch = view.findViewById(R.id.settings_startup_volume_switch);
        startupVolumeSwitch.setChecked(StateStore.isStartupVolumeEnabled());
        startupVolumeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            StateStore.setStartupVolumeEnabled(isChecked);
            String msg = isChecked ? "已开启启动时恢复音量" : "已关闭启动时恢复音量";
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        });
        // 记录播放进度
        recordProgressSwitch = view.findViewById(R.id.settings_record_progress_switch);
        recordProgressSwitch.setChecked(StateStore.isRecordProgressEnabled());
        recordProgressSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            StateStore.setRecordProgressEnabled(isChecked);
            int msgRes = isChecked ? R.string.settings_record_progress_on : R.string.settings_record_progress_off;
            Toast.makeText(getContext(), getString(msgRes), Toast.LENGTH_SHORT).show();
        });

        // 在线歌曲音频缓存
        audioCacheSwitch = view.findViewById(R.id.settings_audio_cache_switch);
        // Toggling the cache also reruns refreshAudioCacheSummary, which shows the current limit
        // and queues a fresh usage count on the executor.
        audioCacheSwitch.setChecked(StateStore.isAudioCacheEnabled());
        audioCacheSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            StateStore.setAudioCacheEnabled(isChecked);
            refreshAudioCacheSummary();
            int msgRes = isChecked
                    ? R.string.settings_audio_cache_on
                    : R.string.settings_audio_cache_off;
            Toast.makeText(getContext(), getString(msgRes), Toast.LENGTH_SHORT).show();
        });
        audioCacheSizeValue = view.findViewById(R.id.settings_audio_cache_size_value);
        audioCacheClearSummary = view.findViewById(R.id.settings_audio_cache_clear_summary);
        view.findViewById(R.id.settings_audio_cache_size)
                .setOnClickListener(v -> showAudioCacheSizeDialog());
        view.findViewById(R.id.settings_audio_cache_clear)
                .setOnClickListener(v -> confirmClearAudioCache());
        refreshAudioCacheSummary();

        // 进退渐变/交叉渐变
        fadeSwitch = view.findViewById(R.id.settings_fade_switch);
        crossfadeSwitch = view.findViewById(R.id.settings_crossfade_switch);
        crossfadeSummary = view.findViewById(R.id.settings_crossfade_summary);
        // 响度均衡
        loudnessSwitch = view.findViewById(R.id.settings_loudness_switch);
        loudnessSummary = view.findViewById(R.id.settings_loudness_summary);
        // The loudness switch is wired only when the layout contains it; findViewById returns null
        // for a missing id and the guard skips the whole block.
        if (loudnessSwitch != null) {
            loudnessSwitch.setChecked(StateStore.isLoudnessEnabled());
            loudnessSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                StateStore.setLoudnessEnabled(isChecked);
                int msgRes = isChecked
                        ? R.string.settings_loudness_on
                        : R.string.settings_loudness_off;
                Toast.makeText(getContext(), getString(msgRes), Toast.LENGTH_SHORT).show();
            });
        }
        fadeDurationValue = view.findViewById(R.id.settings_fade_duration_value);
        fadeSwitch.setChecked(StateStore.isFadeEnabled());
        // Turning fade off also turns crossfade off in StateStore and in the switch, because
        // crossfade depends on fade. That setChecked(false) fires the crossfade listener with
        // false, which stores false again and refreshes the summary.
        fadeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            StateStore.setFadeEnabled(isChecked);
            // 关闭渐变时同时关闭交叉渐变
            if (!isChecked && StateStore.isCrossfadeEnabled()) {
                StateStore.setCrossfadeEnabled(false);
                if (crossfadeSwitch != null) crossfadeSwitch.setChecked(false);
            }
            refreshFadeSummary();
            int msgRes = isChecked
                    ? R.string.settings_fade_on
                    : R.string.settings_fade_off;
            Toast.makeText(getContext(), getString(msgRes), Toast.LENGTH_SHORT).show();
        });
        crossfadeSwitch.setChecked(StateStore.isCrossfadeEnabled());
        crossfadeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Turning crossfade on while fade is off is undone: setChecked(false) re-enters this
            // listener with false, which stores false and refreshes, and this outer call then
            // returns without storing true. refreshFadeSummary also disables the switch while fade
            // is off.
            if (isChecked && !StateStore.isFadeEnabled()) {
                // 必须先开启进退渐变
                buttonView.setChecked(false);
                Toast.makeText(getContext(),
                        R.string.settings_crossfade_requires_fade,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            StateStore.setCrossfadeEnabled(isChecked);
            refreshFadeSummary();
        });
        view.findViewById(R.id.settings_fade_duration)
                .setOnClickListener(v -> showFadeDurationDialog());
        crossfadeDurationRow = view.findViewById(R.id.settings_crossfade_duration);
        crossfadeDurationValue = view.findViewById(R.id.settings_crossfade_duration_value);
        // The crossfade duration row is optional in the layout, so its click handler is attached
        // only when it exists; refreshFadeSummary checks for null as well.
        if (crossfadeDurationRow != null) {
            crossfadeDurationRow.setOnClickListener(v -> showCrossfadeDurationDialog());
        }
        // Runs after both switches and the duration row are bound so it can set the crossfade
        // switch's enabled state and dim the duration row.
        refreshFadeSummary();

        view.findViewById(R.id.settings_login).setOnClickListener(v -> onLoginRowClick());
        view.findViewById(R.id.settings_logout).setOnClickListener(v -> onLogoutClick());
        // Sets the login line, the startup switches and the logout row visibility from the host
        // activity's current login state.
        refreshLoginState();

        // 曲库
        librarySummary = view.findViewById(R.id.settings_library_summary);
        view.findViewById(R.id.settings_library_sync).setOnClickListener(v -> syncLibrary());
        view.findViewById(R.id.settings_library_reset).setOnClickListener(v -> resetLibrary());
        // Fills the library line with size, source and last update time from SongLibraryStore.
        refreshLibrarySummary();

        // 桌面悬浮歌词
        desktopLyricsSummary = view.findViewById(R.id.settings_desktop_lyrics_summary);
        desktopLyricsSwitch = view.findViewById(R.id.settings_desktop_lyrics_switch);
        desktopLyricsPermissionRow = view.findViewById(R.id.settings_desktop_lyrics_permission);
        desktopLyricsPermissionSummary = view.findViewById(R.id.settings_desktop_lyrics_permission_summary);
        desktopLyricsLinesValue = view.findViewById(R.id.settings_desktop_lyrics_lines_value);
        desktopLyricsFontValue = view.findViewById(R.id.settings_desktop_lyrics_font_value);
        desktopLyricsAlphaValue = view.findViewById(R.id.settings_desktop_lyrics_alpha_value);
        desktopLyricsSwitch.setChecked(StateStore.isDesktopLyricsEnabled());
        // The new value is stored and pushed to the playback service first. When turning on
        // without the permission DesktopLyricsController checks, the system permission screen
        // opens in place of the on/off toast; onResume refreshes and reapplies when the user
        // returns.
        desktopLyricsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            StateStore.setDesktopLyricsEnabled(isChecked);
            refreshDesktopLyricsState();
            applyDesktopLyrics();
            if (isChecked && !DesktopLyricsController.hasPermission(buttonView.getContext())) {
                Toast.makeText(getContext(), R.string.settings_desktop_lyrics_permission_required, Toast.LENGTH_SHORT).show();
                startActivity(DesktopLyricsController.permissionIntent(buttonView.getContext()));
                return;
            }
            Toast.makeText(getContext(), getString(isChecked ? R.string.settings_desktop_lyrics_on : R.string.settings_desktop_lyrics_off), Toast.LENGTH_SHORT).show();
        });
        // The permission row opens the same permission screen directly; refreshDesktopLyricsState
        // shows this row only when lyrics are on and permission is missing.
        desktopLyricsPermissionRow.setOnClickListener(v -> startActivity(DesktopLyricsController.permissionIntent(v.getContext())));
        view.findViewById(R.id.settings_desktop_lyrics_lines).setOnClickListener(v -> showDesktopLyricsLinesDialog());
        view.findViewById(R.id.settings_desktop_lyrics_font).setOnClickListener(v -> showDesktopLyricsFontDialog());
        view.findViewById(R.id.settings_desktop_lyrics_alpha).setOnClickListener(v -> showDesktopLyricsAlphaDialog());
        refreshDesktopLyricsState();

        // 备份与恢复
        backupOptionSummary = view.findViewById(R.id.settings_backup_option_summary);
        backupConfigRow = view.findViewById(R.id.settings_backup_config);
        backupConfigSummary = view.findViewById(R.id.settings_backup_config_summary);
        view.findViewById(R.id.settings_backup_option).setOnClickListener(v -> showBackupOptionDialog());
        view.findViewById(R.id.settings_backup_config).setOnClickListener(v -> showBackupConfigDialog());
        view.findViewById(R.id.settings_backup_now).setOnClickListener(v -> executeBackup());
        view.findViewById(R.id.settings_restore_now).setOnClickListener(v -> executeRestore());
        // Sets the backup type label and shows or hides the config row, which is hidden for local
        // backups.
        refreshBackupSummary();

        // 清理失效内容
        view.findViewById(R.id.settings_clean_invalid).setOnClickListener(v -> showCleanInvalidConfirm());

        // 本地文件正则过滤
        localRegexSummary = view.findViewById(R.id.settings_local_regex_filter_summary);
        view.findViewById(R.id.settings_local_regex_filter)
                .setOnClickListener(v -> showLocalRegexFilterDialog());
        // Shows either the empty text or the number of stored regex filters.
        refreshLocalRegexFilterSummary();

        // 播放统计
        view.findViewById(R.id.settings_statistics).setOnClickListener(v -> {
            // The instanceof check also covers a detached fragment, where getActivity() returns
            // null and no screen is opened.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showStatistics();
            }
        });
        refreshStatisticsSummary(view);
    }

    /**
     * A lifetime listening time of zero or less shows the empty text; otherwise
     * PlayStatistics.formatDuration fills the summary string.
     */
    private void refreshStatisticsSummary(View rootView) {
        TextView summary = rootView.findViewById(R.id.settings_statistics_summary);
        long listenMs = PlayStatistics.lifetimeListenMs();
        if (listenMs <= 0) {
            summary.setText(R.string.settings_statistics_empty);
            return;
        }
        summary.setText(getString(R.string.settings_statistics_summary, PlayStatistics.formatDuration(listenMs)));
    }

    // === 登录行状态 ===
    public void refreshLoginState() {
        if (loginSummary == null) return;
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && activity.isLoggedIn()) {
            loginSummary.setText("已登录: " + activity.getSelfName());
        } else {
            loginSummary.setText(R.string.settings_login_not_login);
        }
        if (autoLoginSwitch != null) {
            autoLoginSwitch.setChecked(StateStore.isAutoLoginEnabled());
        }
        if (startupPlaySwitch != null) {
            startupPlaySwitch.setChecked(StateStore.isStartupPlayEnabled());
        }
        if (startupVolumeSwitch != null) {
            startupVolumeSwitch.setChecked(StateStore.isStartupVolumeEnabled());
        }
        View logoutBtn = getView() == null ? null : getView().findViewById(R.id.settings_logout);
        if (logoutBtn != null) {
            logoutBtn.setVisibility(activity != null && activity.isLoggedIn() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing when there is no activity or no login; otherwise logs out, refreshes the row
     * and confirms with a toast.
     */
    private void onLogoutClick() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null || !activity.isLoggedIn()) return;
        activity.logout();
        refreshLoginState();
        Toast.makeText(getContext(), R.string.settings_login_logout, Toast.LENGTH_SHORT).show();
    }

    /**
     * When logged in, shows a menu whose item order must match the switch cases: 0 opens the
     * user's favourite folders, 1 logs out, 2 starts login again. When not logged in it goes
     * straight to the login screen.
     */
    private void onLoginRowClick() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        if (activity.isLoggedIn()) {
            String[] items = new String[] {
                    getString(R.string.browse_favorites),
                    getString(R.string.settings_login_logout),
                    getString(R.string.settings_login_relogin)
            };
            new AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.settings_login) + " - " + activity.getSelfName())
                    .setItems(items, (dialog, which) -> {
                        switch (which) {
                            case 0:
                                dialog.dismiss();
                                // Builds the user from the activity's own id and name so the
                                // folder screen lists the logged-in user's folders.
                                activity.showFolders(new BiliUser(activity.getSelfMid(), activity.getSelfName()));
                                break;
                            case 1:
                                dialog.dismiss();
                                // Unlike onLogoutClick, this path refreshes the row but shows no
                                // toast.
                                activity.logout();
                                refreshLoginState();
                                break;
                            case 2:
                                dialog.dismiss();
                                activity.showLogin(true);
                                break;
                        }
                    })
                    .setNegativeButton(R.string.close, null)
                    .show();
        } else {
            activity.showLogin(true);
        }
    }

    // === 曲库 ===
    private void refreshLibrarySummary() {
        // Builds the line in parts: the count text from the resource, then " · source" if the
        // source is non-empty, then " · 更新于 MM-dd HH:mm" if updatedAt is above zero. With 120
        // songs and an empty source, only the count part is shown.
        if (librarySummary == null) return;
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.settings_library_summary, SongLibraryStore.size()));
        String source = SongLibraryStore.source();
        if (source != null && !source.isEmpty()) {
            sb.append(" · ").append(source);
        }
        long updatedAt = SongLibraryStore.updatedAt();
        if (updatedAt > 0) {
            SimpleDateFormat fmt = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
            sb.append(" · 更新于 ").append(fmt.format(new Date(updatedAt)));
        }
        librarySummary.setText(sb.toString());
    }

    /**
     * Both callbacks check getContext so a result that arrives after the fragment is detached is
     * dropped rather than shown. On success the summary is rebuilt and the toast shows the count
     * and source the API reported.
     */
    private void syncLibrary() {
        Toast.makeText(getContext(), R.string.settings_library_syncing, Toast.LENGTH_SHORT).show();
        SongLibraryApi.sync(new SongLibraryApi.SyncCallback() {
            @Override
            public void onDone(int count, String source) {
                if (getContext() == null) return;
                refreshLibrarySummary();
                Toast.makeText(getContext(),
                        getString(R.string.settings_library_sync_done, count, source),
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(String message) {
                if (getContext() == null) return;
                Toast.makeText(getContext(),
                        getString(R.string.settings_library_sync_failed, message),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Resetting needs a confirmation; on confirm the store goes back to its seed data and the
     * summary is rebuilt.
     */
    private void resetLibrary() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_library_reset)
                .setMessage(R.string.settings_library_reset_summary)
                .setPositiveButton(R.string.settings_library_reset, (dialog, which) -> {
                    SongLibraryStore.resetToSeed();
                    refreshLibrarySummary();
                    Toast.makeText(getContext(), R.string.settings_library_reset_done, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    // === 备份 ===
    private void showBackupOptionDialog() {
        // types and labels are parallel arrays: choosing list position i stores types[i]. A stored
        // type not found in types leaves checked at 0, so local is preselected.
        final String[] types = {"local", "webdav", "s3"};
        final String[] labels = {
                getString(R.string.settings_backup_local_name),
                getString(R.string.settings_backup_webdav_name),
                getString(R.string.settings_backup_s3_name)
        };
        String current = StateStore.getBackupType();
        int checked = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(current)) { checked = i; break; }
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_backup_option)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    StateStore.setBackupType(types[which]);
                    dialog.dismiss();
                    refreshBackupSummary();
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Any type other than webdav or s3 is shown as local and hides the config row. For s3 with
     * bucket "b" and key "k" the summary reads "b/k"; an empty bucket shows the unconfigured text
     * whatever the key. backupConfigRow and backupConfigSummary are bound next to
     * backupOptionSummary, so the one null check covers them.
     */
    private void refreshBackupSummary() {
        if (backupOptionSummary == null) return;
        String type = StateStore.getBackupType();
        switch (type) {
            case "webdav":
                backupOptionSummary.setText(R.string.settings_backup_webdav_name);
                backupConfigRow.setVisibility(View.VISIBLE);
                String url = StateStore.getWebdavUrl();
                backupConfigSummary.setText(url.isEmpty() ? "未配置" : url);
                break;
            case "s3":
                backupOptionSummary.setText(R.string.settings_backup_s3_name);
                backupConfigRow.setVisibility(View.VISIBLE);
                String bucket = StateStore.getS3Bucket();
                backupConfigSummary.setText(bucket.isEmpty() ? "未配置" : bucket + "/" + StateStore.getS3Key());
                break;
            default:
                backupOptionSummary.setText(R.string.settings_backup_local_name);
                backupConfigRow.setVisibility(View.GONE);
                break;
        }
    }

    private void refreshLocalRegexFilterSummary() {
        if (localRegexSummary == null) return;
        // Summary shows the empty text or the count of stored filters, e.g. three filters give the
        // summary string formatted with 3.
        List<String> filters = StateStore.getLocalFileRegexFilters();
        if (filters.isEmpty()) {
            localRegexSummary.setText(R.string.settings_local_regex_filter_empty);
        } else {
            localRegexSummary.setText(
                    getString(R.string.settings_local_regex_filter_summary, filters.size()));
        }
    }

    private void showLocalRegexFilterDialog() {
        if (getContext() == null) return;
        // The list is read once when the dialog is built; tapping position which deletes
        // filters.get(which) from that snapshot. With no filters a message replaces the list and
        // the clear button is left out; the add button is always there.
        List<String> filters = StateStore.getLocalFileRegexFilters();
        AlertDialog.Builder b = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_local_regex_filter)
                .setPositiveButton(R.string.settings_local_regex_filter_add,
                        (dialog, which) -> { dialog.dismiss(); showAddLocalRegexFilterDialog(); })
                .setNegativeButton(R.string.close, null);
        if (filters.isEmpty()) {
            b.setMessage(R.string.settings_local_regex_filter_empty);
        } else {
            b.setItems(filters.toArray(new String[0]),
                    (dialog, which) -> { dialog.dismiss();
                        showDeleteLocalRegexFilterDialog(filters.get(which)); });
            b.setNeutralButton(R.string.settings_local_regex_filter_clear,
                    (dialog, which) -> { dialog.dismiss(); confirmClearLocalRegexFilters(); });
        }
        b.show();
    }

    /**
     * Empty input after trimming and patterns Pattern.compile rejects are refused with the same
     * toast. AlertDialog buttons dismiss after their listener, so a refused entry still closes
     * this dialog and the typed text is lost.
     */
    private void showAddLocalRegexFilterDialog() {
        if (getContext() == null) return;
        final EditText input = new EditText(requireContext());
        input.setHint(R.string.settings_local_regex_filter_hint);
        input.setSingleLine(true);
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_local_regex_filter_add)
                .setView(input)
                .setPositiveButton(R.string.settings_local_regex_filter_add, (dialog, which) -> {
                    String pattern = input.getText() == null
                            ? "" : input.getText().toString().trim();
                    if (pattern.isEmpty()) {
                        Toast.makeText(getContext(),
                                R.string.settings_local_regex_filter_invalid, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Compiling only validates; the trimmed source text is what gets stored. For
                    // example "[abc" throws PatternSyntaxException and is refused, while
                    // ".*\.tmp$" is accepted and stored.
                    try { Pattern.compile(pattern); }
                catch (PatternSyntaxException e) {
                        Toast.makeText(getContext(),
                                R.string.settings_local_regex_filter_invalid, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    StateStore.addLocalFileRegexFilter(pattern);
                    refreshLocalRegexFilterSummary();
                    Toast.makeText(getContext(),
                            R.string.settings_local_regex_filter_added, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    // Reopens the list dialog so the new entry is visible straight away.
                    showLocalRegexFilterDialog();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Removes the filter by its text, not its position, then reopens the list built from the
     * updated store.
     */
    private void showDeleteLocalRegexFilterDialog(final String pattern) {
        new AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.settings_local_regex_filter_delete_confirm, pattern))
                .setPositiveButton(R.string.settings_local_regex_filter_delete, (dialog, which) -> {
                    StateStore.removeLocalFileRegexFilter(pattern);
                    refreshLocalRegexFilterSummary();
                    Toast.makeText(getContext(),
                            R.string.settings_local_regex_filter_deleted, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    showLocalRegexFilterDialog();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Clears all filters after confirmation and refreshes the summary; the list dialog is not
     * reopened here.
     */
    private void confirmClearLocalRegexFilters() {
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.settings_local_regex_filter_clear_confirm)
                .setPositiveButton(R.string.settings_local_regex_filter_clear, (dialog, which) -> {
                    StateStore.clearLocalFileRegexFilters();
                    refreshLocalRegexFilterSummary();
                    Toast.makeText(getContext(),
                            R.string.settings_local_regex_filter_clear_done, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Counts cached entries first so an empty library gets a toast instead of a confirmation
     * dialog.
     */
    private void showCleanInvalidConfirm() {
        if (getContext() == null) return;
        int total = countCachedMedia();
        if (total <= 0) {
            Toast.makeText(getContext(), "没有可清理的歌单内容（请先导入歌单）",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_clean_invalid)
                .setMessage(R.string.settings_clean_invalid_confirm)
                .setPositiveButton(R.string.settings_clean_invalid, (dialog, which) -> {
                    dialog.dismiss();
                    runCleanInvalidContent();
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Sums the sizes of each playlist's cached media list, skipping playlists whose cache is null.
     * Caches of 3 items, none and 5 items give 8.
     */
    private int countCachedMedia() {
        int total = 0;
        for (BiliFolder folder : StateStore.loadPlaylistLibrary()) {
            List<BiliMedia> media = StateStore.loadFolderCache(folder.id);
            if (media != null) total += media.size();
        }
        return total;
    }

    /**
     * Keeps only playlists with a non-empty cache and totals their sizes; that total is the
     * denominator in the progress text.
     */
    private void runCleanInvalidContent() {
        // 依次检查所有有缓存的歌单，移除失效内容
        List<BiliFolder> folders = StateStore.loadPlaylistLibrary();
        final List<BiliFolder> targetFolders = new ArrayList<>();
        int total = 0;
        for (BiliFolder f : folders) {
            List<BiliMedia> cached = StateStore.loadFolderCache(f.id);
            if (cached != null && !cached.isEmpty()) {
                targetFolders.add(f);
                total += cached.size();
            }
        }
        if (targetFolders.isEmpty()) {
            Toast.makeText(getContext(), "没有可清理的歌单内容（请先导入歌单）",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // setCancelable(false) stops the back key from closing the dialog mid-run; it is dismissed
        // only in finish.
        final ProgressDialog pd = new ProgressDialog(getContext());
        pd.setMessage("正在清理无效内容…");
        pd.setCancelable(false);
        pd.show();

        final int grandTotal = total;
        // One-element arrays act as counters the callbacks can update, since captured locals must
        // be effectively final.
        final int[] totalRemoved = {0};
        final int[] totalUnverified = {0};
        final int[] totalProcessed = {0};

        // Processes playlists strictly one after another: next(idx) starts validation for one
        // playlist and its onDone calls next(idx + 1). When idx passes the last playlist, finish
        // shows the result.
        class Cleaner {
            void next(int idx) {
                if (idx >= targetFolders.size()) {
                    finish();
                    return;
                }
                final BiliFolder folder = targetFolders.get(idx);
                // The cache is read again here instead of reusing the scan, so each playlist is
                // checked against its stored contents at this moment; one that has become empty is
                // skipped.
                final List<BiliMedia> cached = StateStore.loadFolderCache(folder.id);
                if (cached == null || cached.isEmpty()) {
                    next(idx + 1);
                    return;
                }
                if (pd != null) {
                    pd.setMessage("正在检查歌单「" + (folder.title == null ? "" : folder.title) + "」…");
                }
                // Progress adds the items already finished in earlier playlists: after a first
                // playlist of 10 items, item 4 of the second shows 14/grandTotal. The removed
                // count shown is only updated when a playlist completes.
                MediaValidator.filterDead(cached, new MediaValidator.Callback() {
                    @Override public void onProgress(int checked, int targetSize) {
                        if (pd != null && targetSize > 0) {
                            pd.setMessage("正在清理 " + (totalProcessed[0] + checked) + "/"
                                    + grandTotal + "（已移除 " + totalRemoved[0] + " 条失效）…");
                        }
                    }
                    // Stores the filtered list, sets mediaCount to its new size and upserts the
                    // playlist so the stored count matches the cache, then moves to the next
                    // playlist.
                    @Override public void onDone(List<BiliMedia> filtered, int removed, int unverified) {
                        totalProcessed[0] += cached.size();
                        totalRemoved[0] += removed;
                        totalUnverified[0] += unverified;
                        StateStore.saveFolderCache(folder.id, filtered);
                        folder.mediaCount = filtered.size();
                        StateStore.upsertPlaylist(folder);
                        next(idx + 1);
                    }
                });
            }
            /**
             * Closes the progress dialog and, if still attached, toasts the removed count plus the
             * unverified count when it is above zero. The home refresh runs whenever an activity
             * is attached.
             */
            void finish() {
                if (pd != null) pd.dismiss();
                if (getContext() != null) {
                    String message = "清理完成：移除 " + totalRemoved[0] + " 条失效内容";
                    if (totalUnverified[0] > 0) {
                        message += "，" + totalUnverified[0] + " 条因网络问题未校验";
                    }
                    Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                }
                // 通知主界面刷新
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) activity.refreshHome();
            }
        }
        new Cleaner().next(0);
    }

    /**
     * Does nothing for local backups or an unknown type; refreshBackupSummary hides the config row
     * for those anyway.
     */
    private void showBackupConfigDialog() {
        String type = StateStore.getBackupType();
        if ("webdav".equals(type)) {
            showWebdavConfigDialog();
        } else if ("s3".equals(type)) {
            showS3ConfigDialog();
        }
    }

    // === WebDAV 配置 ===
    private void showWebdavConfigDialog() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText edtUrl = new EditText(getContext());
        edtUrl.setHint(R.string.webdav_url);
        EditText edtUser = new EditText(getContext());
        edtUser.setHint(R.string.webdav_user);
        EditText edtPass = new EditText(getContext());
        edtPass.setHint(R.string.webdav_pass);
        edtUrl.setText(StateStore.getWebdavUrl());
        edtUser.setText(StateStore.getWebdavUser());
        edtPass.setText(StateStore.getWebdavPass());
        layout.addView(edtUrl);
        layout.addView(edtUser);
        layout.addView(edtPass);
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_backup_webdav)
                .setView(layout)
                .setPositiveButton(R.string.settings_backup_config_save, (d, w) -> {
                    String url = edtUrl.getText().toString().trim();
                    if (url.isEmpty()) {
                        Toast.makeText(getContext(), "请输入 WebDAV 地址", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    StateStore.saveWebdavConfig(url, edtUser.getText().toString().trim(), edtPass.getText().toString());
                    Toast.makeText(getContext(), "WebDAV 配置已保存", Toast.LENGTH_SHORT).show();
                    refreshBackupSummary();
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    // === S3 配置 ===
    private void showS3ConfigDialog() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText edtEndpoint = new EditText(getContext());
        edtEndpoint.setHint(R.string.s3_endpoint);
        EditText edtBucket = new EditText(getContext());
        edtBucket.setHint(R.string.s3_bucket);
        EditText edtRegion = new EditText(getContext());
        edtRegion.setHint(R.string.s3_region);
        EditText edtAk = new EditText(getContext());
        edtAk.setHint(R.string.s3_ak);
        EditText edtSk = new EditText(getContext());
        edtSk.setHint(R.string.s3_sk);
        EditText edtKey = new EditText(getContext());
        edtKey.setHint(R.string.s3_key);
        edtEndpoint.setText(StateStore.getS3Endpoint());
        edtBucket.setText(StateStore.getS3Bucket());
        edtRegion.setText(StateStore.getS3Region());
        edtAk.setText(StateStore.getS3Ak());
        edtSk.setText(StateStore.getS3Sk());
        edtKey.setText(StateStore.getS3Key());
        layout.addView(edtEndpoint);
        layout.addView(edtBucket);
        layout.addView(edtRegion);
        layout.addView(edtAk);
        layout.addView(edtSk);
        layout.addView(edtKey);
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_backup_s3)
                .setView(layout)
                .setPositiveButton(R.string.settings_backup_config_save, (d, w) -> {
                    String bucket = edtBucket.getText().toString().trim();
                    String ak = edtAk.getText().toString().trim();
                    String sk = edtSk.getText().toString().trim();
                    String key = edtKey.getText().toString().trim();
                    if (bucket.isEmpty() || ak.isEmpty() || sk.isEmpty() || key.isEmpty()) {
                        Toast.makeText(getContext(), "请填写 Bucket / AK / SK / Object Key", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    StateStore.saveS3Config(
                            edtEndpoint.getText().toString().trim(), bucket,
                            edtRegion.getText().toString().trim(), ak, sk, key);
                    Toast.makeText(getContext(), "S3 配置已保存", Toast.LENGTH_SHORT).show();
                    refreshBackupSummary();
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Chooses a task by backup type after checking the minimum config (a URL for WebDAV, a bucket
     * for S3); if it is missing a toast is shown and nothing runs. Checked exceptions are wrapped
     * in RuntimeException so each task fits Runnable, and runBackup catches them.
     */
    private void executeBackup() {
        String type = StateStore.getBackupType();
        Runnable task;
        if ("local".equals(type)) {
            task = () -> { try { BackupHelper.backupLocal(requireContext()); } catch (Exception e) { throw new RuntimeException(e); } };
        } else if ("webdav".equals(type)) {
            // The URL is read now, while the user and password are read when the task runs on the
            // executor.
            String url = StateStore.getWebdavUrl();
            if (url.isEmpty()) { Toast.makeText(getContext(), "请先完成 WebDAV 配置", Toast.LENGTH_SHORT).show(); return; }
            task = () -> {
                try { BackupHelper.backupWebdav(url, StateStore.getWebdavUser(), StateStore.getWebdavPass()); }
                catch (Exception e) { throw new RuntimeException(e); }
            };
        } else if ("s3".equals(type)) {
            if (StateStore.getS3Bucket().isEmpty()) { Toast.makeText(getContext(), "请先完成 S3 配置", Toast.LENGTH_SHORT).show(); return; }
            task = () -> {
                try {
                    BackupHelper.backupS3(StateStore.getS3Endpoint(), StateStore.getS3Bucket(), StateStore.getS3Region(),
                            StateStore.getS3Ak(), StateStore.getS3Sk(), StateStore.getS3Key());
                } catch (Exception e) { throw new RuntimeException(e); }
            };
        } else {
            return;
        }
        confirmBackup(task);
    }

    /**
     * The task runs only after confirmation; closing the dialog drops it.
     */
    private void confirmBackup(Runnable task) {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.backup_confirm_title)
                .setMessage(R.string.backup_confirm_message)
                .setPositiveButton(R.string.import_action, (dialog, which) -> {
                    dialog.dismiss();
                    runBackup(task);
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Mirrors executeBackup with the restore calls and the same config checks.
     */
    private void executeRestore() {
        String type = StateStore.getBackupType();
        Runnable task;
        if ("local".equals(type)) {
            task = () -> { try { BackupHelper.restoreLocal(requireContext()); } catch (Exception e) { throw new RuntimeException(e); } };
        } else if ("webdav".equals(type)) {
            String url = StateStore.getWebdavUrl();
            if (url.isEmpty()) { Toast.makeText(getContext(), "请先完成 WebDAV 配置", Toast.LENGTH_SHORT).show(); return; }
            task = () -> {
                try { BackupHelper.restoreWebdav(url, StateStore.getWebdavUser(), StateStore.getWebdavPass()); }
                catch (Exception e) { throw new RuntimeException(e); }
            };
        } else if ("s3".equals(type)) {
            if (StateStore.getS3Bucket().isEmpty()) { Toast.makeText(getContext(), "请先完成 S3 配置", Toast.LENGTH_SHORT).show(); return; }
            task = () -> {
                try {
                    BackupHelper.restoreS3(StateStore.getS3Endpoint(), StateStore.getS3Bucket(), StateStore.getS3Region(),
                            StateStore.getS3Ak(), StateStore.getS3Sk(), StateStore.getS3Key());
                } catch (Exception e) { throw new RuntimeException(e); }
            };
        } else {
            return;
        }
        confirmRestore(task);
    }

    /**
     * Confirmation before a restore, which then runs through runRestore.
     */
    private void confirmRestore(Runnable task) {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.restore_confirm_title)
                .setMessage(R.string.restore_confirm_message)
                .setPositiveButton(R.string.import_action, (dialog, which) -> {
                    dialog.dismiss();
                    runRestore(task);
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    private void runBackup(Runnable task) {
        // The result is told through the application, which is still there when the user has left
        // this screen before the task ends.
        Context app = requireContext().getApplicationContext();
        // Runs on the shared single executor, so a backup queued after a restore waits until the
        // restore ends.
        executor.execute(() -> {
            try {
                task.run();
                handler.post(() -> Toast.makeText(app, R.string.backup_success, Toast.LENGTH_SHORT).show());
            } catch (Exception e) {
                e.printStackTrace();
                // For an exception wrapped by the tasks above, getMessage returns the cause's
                // toString, e.g. "java.io.IOException: timeout", which is what the toast shows.
                String msg = e.getMessage() == null ? "未知错误" : e.getMessage();
                handler.post(() -> Toast.makeText(app,
                        app.getString(R.string.backup_failed, msg), Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Same flow as runBackup with the application context for toasts. On success it also asks the
     * host activity to refresh home, using getActivity() at that moment, which is null when the
     * fragment is detached, so the refresh is then skipped.
     */
    private void runRestore(Runnable task) {
        Context app = requireContext().getApplicationContext();
        executor.execute(() -> {
            try {
                task.run();
                handler.post(() -> {
                    Toast.makeText(app, R.string.restore_success, Toast.LENGTH_SHORT).show();
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) activity.refreshHome();
                });
            } catch (Exception e) {
                String msg = e.getMessage() == null ? "未知错误" : e.getMessage();
                e.printStackTrace();
                handler.post(() -> Toast.makeText(app,
                        app.getString(R.string.restore_failed, msg), Toast.LENGTH_LONG).show());
            }
        });
    }

    // === 下载目录设置 ===
    private void showDownloadPathDialog(boolean isApk) {
        if (getContext() == null) return;
        String[] items = new String[]{
                getString(R.string.settings_download_path_pick),
                getString(R.string.settings_download_path_open)
        };
        new AlertDialog.Builder(requireContext())
                .setTitle(isApk ? R.string.settings_apk_download_path : R.string.settings_download_path)
                .setItems(items, (dialog, which) -> {
                    dialog.dismiss();
                    if (which == 0) {
                        openDownloadPathPicker(isApk);
                    } else {
                        openCurrentDirectory(isApk);
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Launch errors, such as no app handling the tree picker, are reported as a toast instead of
     * crashing the screen.
     */
    private void openDownloadPathPicker(boolean isApk) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        try {
            if (isApk) {
                apkDirLauncher.launch(intent);
            } else {
                downloadDirLauncher.launch(intent);
            }
        } catch (Exception e) {
            if (getContext() != null) {
                Toast.makeText(getContext(),
                        "无法打开目录选择器：" + e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private void refreshDownloadPathSummaries() {
        refreshPathSummary(apkPathSummary, StateStore.getApkTreeUri());
        refreshPathSummary(downloadPathSummary, StateStore.getDownloadTreeUri());
    }

    /**
     * Shows the default text when nothing is stored; otherwise the decoded last path segment, so a
     * tree whose last segment is primary%3AMusic shows primary:Music. The raw string is kept if
     * parsing throws or there is no segment.
     */
    private void refreshPathSummary(TextView view, String treeUri) {
        if (view == null) return;
        if (treeUri == null || treeUri.isEmpty()) {
            view.setText(R.string.settings_download_path_default);
            return;
        }
        String display = treeUri;
        try {
            String lastPath = Uri.parse(treeUri).getLastPathSegment();
            if (lastPath != null && !lastPath.isEmpty()) {
                display = Uri.decode(lastPath);
            }
        } catch (Exception ignored) {}
        view.setText(display);
    }

    /**
     * 打开当前下载目录。
     *
     * <p>读取保存的目录 URI，依次尝试用系统文件管理器打开；全部失败时回退到应用内目录列表展示。</p>
     */
    private void openCurrentDirectory(boolean isApk) {
        Context context = getContext();
        if (context == null) return;
        String treeUri = isApk ? StateStore.getApkTreeUri() : StateStore.getDownloadTreeUri();
        Uri parsedUri = null;
        String documentId = null;
        // A stored string that is not a tree Uri makes getTreeDocumentId throw; both values are
        // then reset so the local directory is used.
        if (treeUri != null && !treeUri.isEmpty()) {
            try {
                parsedUri = Uri.parse(treeUri);
                documentId = DocumentsContract.getTreeDocumentId(parsedUri);
            } catch (Exception e) {
                Log.w("SettingsFragment", "openCurrentDirectory: SAF tree URI 解析失败，改用本地目录。raw=" + treeUri + ", " + e);
                parsedUri = null;
                documentId = null;
            }
        }
        // The local directory is resolved even when a tree Uri exists, because it is the fallback
        // for building the Uri and for the in-app listing.
        File localDir = resolveLocalDirectory(context, isApk);
        String title = directoryTitle(isApk, parsedUri, localDir);
        List<Intent> fileIntents = buildFilesAppIntents(context, parsedUri, documentId, localDir);
        // The first intent that starts ends the method; if none start, or none could be built, the
        // in-app listing is shown.
        for (Intent fileIntent : fileIntents) {
            if (startActivitySafely(context, fileIntent)) {
                return;
            }
        }
        Log.w("SettingsFragment", "openCurrentDirectory: 外部应用打开未成功，回退内置目录列表。apk=" + isApk
                + ", treeUri=" + parsedUri + ", 候选数=" + fileIntents.size());
        showDirectoryContents(context, title, parsedUri, localDir);
    }

    /**
     * One explicit ACTION_VIEW intent per package, all pointing at the same directory Uri with the
     * directory MIME type and a read grant. An empty list is returned when no Uri can be built,
     * which sends the caller straight to the listing.
     */
    private List<Intent> buildFilesAppIntents(Context context, Uri treeUri, String documentId, File localDir) {
        List<Intent> intents = new ArrayList<>();
        Uri directoryUri = buildDirectoryUri(treeUri, documentId, localDir);
        if (directoryUri == null) {
            return intents;
        }
        for (String pkg : FILE_APP_PACKAGES) {
            Intent filesAppIntent = new Intent(Intent.ACTION_VIEW);
            // 显式指定文件管理器组件
            filesAppIntent.setClassName(pkg, FILES_ACTIVITY);
            filesAppIntent.setDataAndType(directoryUri, DocumentsContract.Document.MIME_TYPE_DIR);
            filesAppIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intents.add(filesAppIntent);
        }
        return intents;
    }

    /**
     * Prefers a document Uri under the chosen tree. Without one it maps an app path on primary
     * storage to an external storage documents Uri: /storage/emulated/0/Android/data/x/files/Music
     * gives document/primary%3AAndroid%2Fdata%2Fx%2Ffiles%2FMusic. Any other path, or an error,
     * returns null.
     */
    private Uri buildDirectoryUri(Uri treeUri, String documentId, File localDir) {
        try {
            if (treeUri != null && documentId != null) {
                return DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
            }
            if (localDir != null && localDir.getAbsolutePath().contains("/Android/data/")) {
                String absolutePath = localDir.getAbsolutePath();
                String primaryPrefix = "/storage/emulated/0/";
                int prefixIndex = absolutePath.indexOf(primaryPrefix);
                if (prefixIndex >= 0) {
                    // 将主存储下的本地路径转换为 externalstorage documents URI
                    return Uri.parse(
                            "content://com.android.externalstorage.documents/document/primary%3A"
                                    + Uri.encode(absolutePath.substring(prefixIndex + primaryPrefix.length()))
                                    .replace("/", "%2F"));
                }
            }
        } catch (Exception e) {
            Log.w("SettingsFragment", "buildDirectoryUri: 构造目录 URI 失败。treeUri=" + treeUri
                    + ", fileDir=" + (localDir == null ? "null" : localDir.getAbsolutePath()), e);
            return null;
        }
        Log.w("SettingsFragment", "buildDirectoryUri: 无法构造目录 URI（无 SAF 目录且本地目录不在 /Android/data/ 与 /storage/emulated/0/ 路径下）。fileDir="
                + (localDir == null ? "null" : localDir.getAbsolutePath()));
        return null;
    }

    /**
     * 启动 intent 并捕获异常。
     *
     * @return true 表示启动成功；false 表示启动失败，调用方应继续尝试下一个候选或回退方案。
     */
    private boolean startActivitySafely(Context context, Intent intent) {
        if (context == null || intent == null) return false;
        try {
            // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity; the flag
            // is added to the caller's intent object itself.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            String componentInfo = intent.getComponent() == null
                    ? "null" : intent.getComponent().flattenToShortString();
            Log.w("SettingsFragment", "startActivitySafely: 启动失败，回退内置目录列表。"
                    + "component=" + componentInfo
                    + ", data=" + intent.getData(), e);
            return false;
        }
    }

    /**
     * For the APK target this is downloads under the app's external files directory, else under
     * internal files. For audio it is the external Music directory, else files/Music;
     * getExternalFilesDir returns null when shared storage is unavailable.
     */
    private File resolveLocalDirectory(Context context, boolean isApk) {
        if (isApk) {
            File dir = context.getExternalFilesDir(null);
            if (dir != null) {
                return new File(dir, "downloads");
            }
            return new File(context.getFilesDir(), "downloads");
        }
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir != null) {
            return dir;
        }
        return new File(context.getFilesDir(), "Music");
    }

    /**
     * Title order: the tree document id (e.g. primary:Music), then the local absolute path, then
     * the row's label.
     */
    private String directoryTitle(boolean isApk, Uri treeUri, File localDir) {
        if (treeUri != null) {
            try {
                String documentId = DocumentsContract.getTreeDocumentId(treeUri);
                if (documentId != null && !documentId.isEmpty()) return documentId;
            } catch (Exception ignored) {}
        }
        if (localDir != null) {
            return localDir.getAbsolutePath();
        }
        return getString(isApk ? R.string.settings_apk_download_path : R.string.settings_download_path);
    }

    /**
     * Lists the tree's children through the documents provider, or the local directory's files
     * sorted case-insensitively; directories get a prefix. Any error is swallowed and the names
     * gathered so far are shown.
     */
    private void showDirectoryContents(Context context, String title, Uri treeUri, File localDir) {
        List<String> names = new ArrayList<>();
        try {
            if (treeUri != null) {
                String documentId = DocumentsContract.getTreeDocumentId(treeUri);
                Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId);
                try (Cursor cursor = context.getContentResolver().query(childrenUri, new String[]{
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE
                }, null, null, null)) {
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            String name = cursor.getString(0);
                            String mimeType = cursor.getString(1);
                            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
                                name = "[目录] " + name;
                            }
                            names.add(name);
                        }
                    }
                }
            } else if (localDir != null) {
                File[] files = localDir.listFiles();
                if (files != null) {
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File left, File right) {
                            String leftName = left == null ? "" : left.getName();
                            String rightName = right == null ? "" : right.getName();
                            return leftName.compareToIgnoreCase(rightName);
                        }
                    });
                    for (File file : files) {
                        if (file == null) continue;
                        String name = file.getName();
                        if (file.isDirectory()) name = "[目录] " + name;
                        names.add(name);
                    }
                }
            }
        } catch (Exception ignored) {
        }

        StringBuilder message = new StringBuilder();
        if (names.isEmpty()) {
            message.append(getString(R.string.settings_download_path_empty));
            // The extra hint is added only when listing the local directory, not when a chosen
            // tree turned out empty.
            if (treeUri == null) {
                message.append('\n').append(getString(R.string.settings_download_path_empty_hint));
            }
        } else {
            // At most 50 names are shown; with 73 entries the first 50 are listed followed by an
            // ellipsis line.
            int limit = Math.min(names.size(), 50);
            for (int i = 0; i < limit; i++) {
                message.append(names.get(i)).append('\n');
            }
            if (names.size() > limit) {
                message.append("…\n");
            }
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message.toString())
                .setPositiveButton(R.string.close, null)
                .show();
    }

    /**
     * Shows the size limit at once with a placeholder usage, then measures used bytes and file
     * count on the executor using the application context. The posted result is dropped if the
     * fragment is no longer added; zero bytes and zero files show the empty text.
     */
    private void refreshAudioCacheSummary() {
        Context ctx = getContext();
        if (ctx == null) return;
        Context appCtx = ctx.getApplicationContext();
        if (audioCacheSizeValue != null) {
            audioCacheSizeValue.setText(getString(
                    R.string.settings_audio_cache_size_option,
                    StateStore.getAudioCacheMaxMb()));
        }
        if (audioCacheClearSummary != null) {
            audioCacheClearSummary.setText(R.string.settings_audio_cache_usage_empty);
        }
        executor.execute(() -> {
            long used = AudioCacheManager.usedBytes(appCtx);
            int count = AudioCacheManager.cachedCount(appCtx);
            handler.post(() -> {
                if (!isAdded() || getContext() == null || audioCacheClearSummary == null) return;
                if (used <= 0 && count <= 0) {
                    audioCacheClearSummary.setText(R.string.settings_audio_cache_usage_empty);
                } else {
                    audioCacheClearSummary.setText(getString(
                            R.string.settings_audio_cache_usage,
                            Formatter.formatFileSize(appCtx, used),
                            count));
                }
            });
        });
    }

    /**
     * The permission row appears only when lyrics are on but permission is missing, while the
     * summary shows the permission-required text whenever permission is missing, even with lyrics
     * off. The three value views are bound together, so checking desktopLyricsLinesValue covers
     * the others.
     */
    private void refreshDesktopLyricsState() {
        if (desktopLyricsLinesValue == null || getContext() == null) return;
        Context context = getContext();
        boolean enabled = StateStore.isDesktopLyricsEnabled();
        boolean hasPermission = DesktopLyricsController.hasPermission(context);
        if (desktopLyricsPermissionRow != null) {
            desktopLyricsPermissionRow.setVisibility(enabled && !hasPermission ? View.VISIBLE : View.GONE);
        }
        if (desktopLyricsPermissionSummary != null) {
            desktopLyricsPermissionSummary.setText(hasPermission
                    ? R.string.settings_desktop_lyrics_permission_granted
                    : R.string.settings_desktop_lyrics_permission_denied);
        }
        if (desktopLyricsSummary != null) {
            desktopLyricsSummary.setText(hasPermission
                    ? R.string.settings_desktop_lyrics_summary
                    : R.string.settings_desktop_lyrics_permission_required);
        }
        desktopLyricsLinesValue.setText(getString(R.string.settings_desktop_lyrics_lines_option, StateStore.getDesktopLyricsLines()));
        desktopLyricsFontValue.setText(getString(R.string.settings_desktop_lyrics_font_option, StateStore.getDesktopLyricsFontSp()));
        desktopLyricsAlphaValue.setText(getString(R.string.settings_desktop_lyrics_alpha_option, StateStore.getDesktopLyricsAlpha()));
    }

    /**
     * Pushes the stored settings to the playback service when the host activity has one running;
     * otherwise the new values stay only in StateStore.
     */
    private void applyDesktopLyrics() {
        PlaybackService service = getActivity() instanceof MainActivity
                ? ((MainActivity) getActivity()).getPlaybackService()
                : null;
        if (service != null) service.updateDesktopLyricsSettings();
    }

    /**
     * Lets the shared choice dialog store the picked value through a method reference to a
     * StateStore setter.
     */
    private interface IntSetter {
        void set(int value);
    }

    /**
     * Labels are optionRes formatted with each option; a current value not found in options
     * preselects the first. Choosing stores the value, refreshes the rows and reapplies to the
     * service before closing.
     */
    private void showDesktopLyricsChoiceDialog(int titleRes, int optionRes, int[] options, int current, IntSetter setter) {
        if (getContext() == null) return;
        String[] labels = new String[options.length];
        int checked = 0;
        for (int i = 0; i < options.length; i++) {
            labels[i] = getString(optionRes, options[i]);
            if (options[i] == current) checked = i;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(titleRes)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    setter.set(options[which]);
                    refreshDesktopLyricsState();
                    applyDesktopLyrics();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Line count choice; options come from StateStore.DESKTOP_LYRICS_LINE_OPTIONS.
     */
    private void showDesktopLyricsLinesDialog() {
        showDesktopLyricsChoiceDialog(R.string.settings_desktop_lyrics_lines,
                R.string.settings_desktop_lyrics_lines_option,
                StateStore.DESKTOP_LYRICS_LINE_OPTIONS,
                StateStore.getDesktopLyricsLines(),
                StateStore::setDesktopLyricsLines);
    }

    /**
     * Font size choice; options come from StateStore.DESKTOP_LYRICS_FONT_OPTIONS.
     */
    private void showDesktopLyricsFontDialog() {
        showDesktopLyricsChoiceDialog(R.string.settings_desktop_lyrics_font,
                R.string.settings_desktop_lyrics_font_option,
                StateStore.DESKTOP_LYRICS_FONT_OPTIONS,
                StateStore.getDesktopLyricsFontSp(),
                StateStore::setDesktopLyricsFontSp);
    }

    /**
     * Transparency choice; options come from StateStore.DESKTOP_LYRICS_ALPHA_OPTIONS.
     */
    private void showDesktopLyricsAlphaDialog() {
        showDesktopLyricsChoiceDialog(R.string.settings_desktop_lyrics_alpha,
                R.string.settings_desktop_lyrics_alpha_option,
                StateStore.DESKTOP_LYRICS_ALPHA_OPTIONS,
                StateStore.getDesktopLyricsAlpha(),
                StateStore::setDesktopLyricsAlpha);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The permission screen is opened with startActivity, not for a result, so coming back is
        // noticed here; a non-null switch means the view has been bound.
        if (desktopLyricsSwitch != null) {
            refreshDesktopLyricsState();
            applyDesktopLyrics();
        }
    }

    /**
     * A stored limit not in AUDIO_CACHE_MAX_MB_OPTIONS preselects the first option. Choosing
     * stores the limit and refreshes both cache rows.
     */
    private void showAudioCacheSizeDialog() {
        if (getContext() == null) return;
        final int[] opts = StateStore.AUDIO_CACHE_MAX_MB_OPTIONS;
        String[] items = new String[opts.length];
        int checked = 0;
        for (int i = 0; i < opts.length; i++) {
            items[i] = getString(R.string.settings_audio_cache_size_option, opts[i]);
            if (opts[i] == StateStore.getAudioCacheMaxMb()) checked = i;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_audio_cache_size)
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    StateStore.setAudioCacheMaxMb(opts[which]);
                    refreshAudioCacheSummary();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Clearing needs confirmation; the actual work runs on the executor.
     */
    private void confirmClearAudioCache() {
        if (getContext() == null) return;
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_audio_cache_clear)
                .setMessage(R.string.settings_audio_cache_clear_confirm)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> clearAudioCacheAsync())
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * The toast depends on whether content existed before clearing and on the value clear returns:
     * below zero means failed, no earlier content means empty, above zero means partial, and zero
     * means cleared. With content present and a return of 2 the partial text is shown.
     */
    private void clearAudioCacheAsync() {
        Context ctx = getContext();
        if (ctx == null) return;
        Context appCtx = ctx.getApplicationContext();
        executor.execute(() -> {
            boolean hadContent = AudioCacheManager.usedBytes(appCtx) > 0
                    || AudioCacheManager.cachedCount(appCtx) > 0;
            int left = AudioCacheManager.clear(appCtx);
            handler.post(() -> {
                if (!isAdded() || getContext() == null) return;
                int msgRes;
                if (left < 0) {
                    msgRes = R.string.settings_audio_cache_clear_failed;
                } else if (!hadContent) {
                    msgRes = R.string.settings_audio_cache_clear_empty;
                } else {
                    msgRes = left > 0
                            ? R.string.settings_audio_cache_clear_partial
                            : R.string.settings_audio_cache_cleared;
                }
                Toast.makeText(getContext(), msgRes, Toast.LENGTH_SHORT).show();
                refreshAudioCacheSummary();
            });
        });
    }

    /**
     * The crossfade switch is enabled only while fade is on. The duration row is enabled and fully
     * opaque only while both are on, otherwise dimmed to half alpha; its text is refreshed either
     * way.
     */
    private void refreshFadeSummary() {
        boolean fadeEnabled = StateStore.isFadeEnabled();
        if (fadeDurationValue != null) {
            fadeDurationValue.setText(getString(R.string.settings_fade_duration_option,
                    StateStore.getFadeDurationMs()));
        }
        if (crossfadeSummary != null) {
            crossfadeSummary.setText(fadeEnabled
                    ? R.string.settings_crossfade_summary
                    : R.string.settings_crossfade_requires_fade);
        }
        if (crossfadeSwitch != null) {
            crossfadeSwitch.setEnabled(fadeEnabled);
        }
        boolean crossfadeOn = fadeEnabled && StateStore.isCrossfadeEnabled();
        if (crossfadeDurationValue != null) {
            crossfadeDurationValue.setText(formatCrossfadeDuration(
                    StateStore.getCrossfadeDurationMs()));
        }
        if (crossfadeDurationRow != null) {
            crossfadeDurationRow.setEnabled(crossfadeOn);
            crossfadeDurationRow.setAlpha(crossfadeOn ? 1f : 0.5f);
        }
    }

    /**
     * Whole seconds print without a decimal, so 2000 gives "2"; other values get one decimal with
     * Locale.US so the separator is a dot, so 1500 gives "1.5".
     */
    private String formatCrossfadeDuration(int ms) {
        if (ms % 1000 == 0) {
            return getString(R.string.settings_crossfade_duration_option, String.valueOf(ms / 1000));
        }
        return getString(R.string.settings_crossfade_duration_option,
                String.format(Locale.US, "%.1f", ms / 1000f));
    }

    /**
     * Labels use formatCrossfadeDuration so list entries match the row text; a stored value not in
     * the options preselects the first.
     */
    private void showCrossfadeDurationDialog() {
        if (getContext() == null) return;
        final int[] opts = StateStore.CROSSFADE_DURATION_OPTIONS_MS;
        String[] items = new String[opts.length];
        int checked = 0;
        for (int i = 0; i < opts.length; i++) {
            items[i] = formatCrossfadeDuration(opts[i]);
            if (opts[i] == StateStore.getCrossfadeDurationMs()) checked = i;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_crossfade_duration)
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    StateStore.setCrossfadeDurationMs(opts[which]);
                    refreshFadeSummary();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * The option value in milliseconds is passed to the format string unchanged; a stored value
     * not in the options preselects the first.
     */
    private void showFadeDurationDialog() {
        if (getContext() == null) return;
        final int[] opts = StateStore.FADE_DURATION_OPTIONS_MS;
        String[] items = new String[opts.length];
        int checked = 0;
        for (int i = 0; i < opts.length; i++) {
            items[i] = getString(R.string.settings_fade_duration_option, opts[i]);
            if (opts[i] == StateStore.getFadeDurationMs()) checked = i;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_fade_duration)
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    StateStore.setFadeDurationMs(opts[which]);
                    refreshFadeSummary();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * The stored value is an index into the video_btn_positions array; an out-of-range index
     * leaves the summary as it was.
     */
    private void refreshVideoBtnPosSummary(View rootView) {
        TextView summary = rootView.findViewById(R.id.settings_video_btn_pos_summary);
        if (summary != null) {
            String[] labels = getResources().getStringArray(R.array.video_btn_positions);
            int pos = StateStore.getVideoBtnPos();
            if (pos >= 0 && pos < labels.length) {
                summary.setText(labels[pos]);
            }
        }
    }

    /**
     * The list position is stored as is, so the order of the resource array defines what each
     * stored number means.
     */
    private void showVideoBtnPosDialog() {
        if (getContext() == null) return;
        String[] labels = getResources().getStringArray(R.array.video_btn_positions);
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_video_btn_pos)
                .setSingleChoiceItems(labels, StateStore.getVideoBtnPos(), (dialog, which) -> {
                    StateStore.setVideoBtnPos(which);
                    if (getView() != null) {
                        refreshVideoBtnPosSummary(getView());
                    }
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * A double tap on the version number runs UpdateHelper.check. The touch listener passes each
     * event to the GestureDetector and calls performClick on ACTION_UP so normal click handling,
     * including accessibility, still gets a click.
     */
    private void showVersionDialog() {
        if (getContext() == null) return;
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_version_info, null);
        TextView tvVersion = view.findViewById(R.id.version_value);
        tvVersion.setText(currentVersion);
        // 双击版本号检查更新
        GestureDetector gd = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDoubleTap(MotionEvent e) {
                UpdateHelper.check(getContext(), false, true);
                return true;
            }
        });
        tvVersion.setClickable(true);
        tvVersion.setOnTouchListener((v, event) -> {
            boolean consumed = gd.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_UP) v.performClick();
            return consumed;
        });
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.version_info_title)
                .setView(view)
                .setPositiveButton(R.string.close, null)
                .show();
    }

    /**
     * Exit is confirmed first and then delegated to the host activity; with no activity attached
     * the dialog is not shown.
     */
    private void confirmExitApp() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_exit_app)
                .setMessage(R.string.settings_exit_app_confirm)
                .setPositiveButton(R.string.settings_exit_app, (d, w) -> {
                    d.dismiss();
                    activity.exitApp();
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    @Override
    public void onDestroy() {
        // shutdown stops the executor from accepting new tasks, while tasks already queued still
        // run to the end.
        executor.shutdown();
        super.onDestroy();
    }
}
