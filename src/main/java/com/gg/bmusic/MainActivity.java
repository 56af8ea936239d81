/*
 * Hosts one content container whose fragments are swapped by tag, plus a mini player bar that
 * mirrors a bound PlaybackService. onCreate sets up the stores and the API, wires the mini bar,
 * optionally checks the login, shows the home root, and then starts and binds the service. When
 * the connection arrives, it registers playbackListener, restores the last session if saved state
 * existed, and refreshes every view. Service callbacks are posted to the UI thread and passed on
 * to the mini bar and to whichever tagged fragments exist. The login identity lives here and is
 * handed to the home fragment; the foreground state controls desktop lyric suppression.
 */
package com.gg.bmusic;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gg.bmusic.api.BiliApi;
import com.gg.bmusic.model.BiliFolder;
import com.gg.bmusic.model.BiliMedia;
import com.gg.bmusic.model.BiliUser;
import com.gg.bmusic.player.PlaybackService;
import com.gg.bmusic.storage.LyricsStore;
import com.gg.bmusic.storage.PlayHistoryStore;
import com.gg.bmusic.storage.SongLibraryStore;
import com.gg.bmusic.storage.StateStore;
import com.gg.bmusic.ui.FavoritesFragment;
import com.gg.bmusic.ui.LocalMusicFragment;
import com.gg.bmusic.ui.LoginFragment;
import com.gg.bmusic.ui.MediaAdapter;
import com.gg.bmusic.ui.MediaListFragment;
import com.gg.bmusic.ui.PlayerFragment;
import com.gg.bmusic.ui.SearchFragment;
import com.gg.bmusic.ui.SettingsFragment;
import com.gg.bmusic.ui.StatisticsFragment;
import com.gg.bmusic.util.CoverLoader;
import com.gg.bmusic.util.UpdateHelper;
import com.gg.bmusic.util.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so every click handler
     * and key path checks it first and silently ignores input before binding.
     */
    private PlaybackService service;
    /**
     * Becomes true only in onServiceConnected and false on disconnect; onDestroy unbinds only
     * while it is true.
     */
    private boolean bound = false;
    /**
     * Set in onCreate from StateStore.hasSavedState() and cleared the first time the service
     * connects, so restoreLast runs at most once even if the service reconnects later.
     */
    private boolean restorePending = false;
    /**
     * Zero means no logged-in account; isLoggedIn tests for a value above zero.
     */
    private long selfMid = 0;
    private String selfName = "";
    /**
     * Set by showLogin and read once in onLoginSuccess to choose between popping back to settings
     * and rebuilding home.
     */
    private boolean loginReturnToSettings = false;

    private View miniRoot;
    private ImageView miniCover;
    private TextView miniTitle, miniSubtitle;
    private TextView miniTimeNow, miniTimeTotal;
    private SeekBar miniSeek;
    /**
     * True while the user drags the mini seek bar; updateMiniSeek then leaves the bar alone so
     * progress callbacks do not pull the thumb away from the finger.
     */
    private boolean miniSeeking = false;
    private ImageButton miniPlayPause, miniPrev, miniMode, miniQuality, miniPlaylist;

    /**
     * Starts true because the activity is being created for display; it is copied to the service
     * on connect because onResume may run before the service exists.
     */
    private boolean inForeground = true;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((PlaybackService.LocalBinder) binder).getService();
            bound = true;
            service.setListener(playbackListener);
            // Applies the current foreground state, since onResume and onPause skip the service
            // call while service is still null.
            service.setDesktopLyricsSuppressed(inForeground);
            if (restorePending) {
                // Cleared before restoreLast, so a later reconnect does not restore the session a
                // second time.
                restorePending = false;
                service.restoreLast();
            }
            // Pulls the full state, because any listener callbacks fired before setListener were
            // never delivered here.
            refreshAll();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            // With bound false, onDestroy will not call unbindService for this connection.
            bound = false;
        }
    };

    /**
     * Every callback wraps its work in runOnUiThread, so views are touched on the UI thread
     * whichever thread the service calls from; each fragment lookup may return null when that
     * screen is not in the fragment manager.
     */
    private final PlaybackService.PlaybackListener playbackListener = new PlaybackService.PlaybackListener() {
        @Override
        public void onTrackChanged(BiliMedia media, int index) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateMini();
                    PlayerFragment fragment = findPlayer();
                    if (fragment != null) fragment.updateTrack(media, index);
                    MediaListFragment mediaList = findMediaList();
                    // The list-style screens each resync their highlighted item so the new current
                    // track is marked wherever it appears.
                    if (mediaList != null) mediaList.syncCurrent();
                    FavoritesFragment favorites = findFavorites();
                    if (favorites != null) favorites.syncCurrent();
                    LocalMusicFragment local = findLocalMusic();
                    if (local != null) local.syncCurrent();
                }
            });
        }

        @Override
        public void onPlayingChanged(boolean playing) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateMini();
                    PlayerFragment fragment = findPlayer();
                    if (fragment != null) fragment.updatePlaying(playing);
                }
            });
        }

        @Override
        public void onProgress(long position, long duration) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PlayerFragment fragment = findPlayer();
                    if (fragment != null) fragment.updateProgress(position, duration);
                    // Both the full player and the mini bar follow progress; the mini bar ignores
                    // it while the user is dragging.
                    updateMiniSeek(position, duration);
                }
            });
        }

        @Override
        public void onModeChanged(int mode) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateMiniMode(mode);
                    PlayerFragment fragment = findPlayer();
                    if (fragment != null) fragment.updateMode(mode);
                }
            });
        }

        @Override
        public void onQualityChanged(int index, String label, int count) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The mini bar uses only the label, which updateMiniQuality reads back from
                    // the service; index and count go to the player screen.
                    updateMiniQuality(index);
                    PlayerFragment fragment = findPlayer();
                    if (fragment != null) fragment.updateQuality(index, label, count);
                }
            });
        }

        @Override
        public void onVideoChanged(boolean enabled) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PlayerFragment fragment = findPlayer();
                    if (fragment != null) fragment.updateVideo(enabled);
                }
            });
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PlayerFragment fragment = findPlayer();
                    if (fragment != null) fragment.updateVideoSize(width, height);
                }
            });
        }

        @Override
        public void onError(String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The message is shown as a long toast even when the player screen is closed,
                    // and the player screen also gets it if present.
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    PlayerFragment fragment = findPlayer();
                    if (fragment != null) fragment.updateError(message);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stores and the API are initialised before setContentView and before hasSavedState or
        // isAutoLoginEnabled are read further down.
        StateStore.init(this);
        LyricsStore.init(this);
        SongLibraryStore.init(this);
        PlayHistoryStore.init(this);
        BiliApi.init(this);
        CoverLoader.init(this);
        setContentView(R.layout.activity_main);

        miniRoot = findViewById(R.id.mini_root);
        miniCover = findViewById(R.id.mini_cover);
        miniTitle = findViewById(R.id.mini_title);
        miniSubtitle = findViewById(R.id.mini_subtitle);
        miniPlayPause = findViewById(R.id.mini_play_pause);
        miniPrev = findViewById(R.id.mini_prev);
        miniMode = findViewById(R.id.mini_mode);
        miniQuality = findViewById(R.id.mini_quality);
        miniPlaylist = findViewById(R.id.mini_playlist);
        miniSeek = findViewById(R.id.mini_seek);
        miniTimeNow = findViewById(R.id.mini_time_now);
        miniTimeTotal = findViewById(R.id.mini_time_total);

        miniRoot.setOnClickListener(new View.OnClickListener() {
            // Tapping anywhere on the mini bar outside its buttons opens the full player.
            @Override public void onClick(View v) { showPlayer(); }
        });
        miniPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (service != null) service.toggle();
            }
        });
        miniPrev.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (service != null) service.previous(true);
            }
        });
        findViewById(R.id.mini_next).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (service != null) service.next(true);
            }
        });
        miniMode.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The mode returned by cycleMode updates the icon at once, without waiting for
                // onModeChanged.
                if (service != null) updateMiniMode(service.cycleMode());
            }
        });
        miniQuality.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showQualityDialog();
            }
        });
        miniPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showPlaylistDialog();
            }
        });
        // Progress uses the same units as the duration given to setMax in updateMiniSeek, so the
        // raw progress is passed to seekTo. For example, a duration of 200000 sets the max to
        // 200000, and a release at 50000 calls seekTo(50000).
        miniSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user-driven changes raise the flag, so setProgress calls from
                // updateMiniSeek do not block later updates.
                if (fromUser) miniSeeking = true;
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { miniSeeking = true; }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is committed first, and then the flag is cleared so the next onProgress
                // can move the bar again.
                if (service != null) service.seekTo(seekBar.getProgress());
                miniSeeking = false;
            }
        });

        requestNotificationPermission();
        setupBackPress();
        UpdateHelper.check(this, true, false);
        // Recorded before bindService so onServiceConnected knows whether to restore.
        restorePending = StateStore.hasSavedState();

        if (StateStore.isAutoLoginEnabled()) {
            // The check is asynchronous, and the identity fields are filled in only when the
            // response reports a login; on error they keep their initial values.
            BiliApi.checkLogin(new BiliApi.DataCallback() {
                @Override public void onData(JSONObject data) {
                    if (data.optBoolean("isLogin", false)) {
                        selfMid = data.optLong("mid", 0);
                        selfName = data.optString("uname", "");
                    }
                }
                @Override public void onError(String message) { }
            });
        } else {
            // With auto-login off, stored cookies are dropped and the identity is reset, so API
            // calls run without an account.
            BiliApi.clearLoginCookies();
            selfMid = 0;
            selfName = "";
        }
        // The home root is built with whatever identity is known at this moment.
        showHomeRoot();

        Intent serviceIntent = new Intent(this, PlaybackService.class);
        // Starting the service before binding keeps it running after this activity unbinds, until
        // stopService is called in exitApp or onDestroy.
        startService(serviceIntent);
        bindService(serviceIntent, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
        // Desktop lyrics are suppressed while the activity is visible and allowed again in
        // onPause.
        if (service != null) service.setDesktopLyricsSuppressed(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        inForeground = false;
        if (service != null) service.setDesktopLyricsSuppressed(false);
    }

    private void requestNotificationPermission() {
        // The notification permission is requested at runtime only on API 33 and above; the result
        // is not handled in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 100);
            }
        }
    }

    /**
     * Called after a successful login. When the login came from settings and a "settings"
     * back-stack entry exists, popBackStackImmediate pops down to that entry, leaving it on top,
     * and that screen refreshes its login display. If no such entry exists, the home root is
     * rebuilt with the new identity.
     */
    public void onLoginSuccess(long mid, String uname) {
        this.selfMid = mid;
        this.selfName = uname == null ? "" : uname;
        if (loginReturnToSettings) {
            loginReturnToSettings = false;
            if (getSupportFragmentManager().popBackStackImmediate("settings", 0)) {
                SettingsFragment settings = findSettings();
                if (settings != null) settings.refreshLoginState();
                return;
            }
        }
        showHomeRoot();
    }

    public boolean isLoggedIn() { return selfMid > 0; }

    /**
     * Clears cookies and identity but does not rebuild any screen; callers must refresh the UI
     * themselves.
     */
    public void logout() {
        BiliApi.clearLoginCookies();
        selfMid = 0;
        selfName = "";
    }

    public void exitApp() {
        // Stops the service before finishing every activity in the task; onDestroy still unbinds
        // the connection.
        stopService(new Intent(this, PlaybackService.class));
        finishAffinity();
    }

    public void refreshHome() {
        // The cast holds because only showHomeRoot uses the "home" tag, and it always supplies a
        // FavoritesFragment.
        FavoritesFragment current = (FavoritesFragment) getSupportFragmentManager().findFragmentByTag("home");
        if (current != null) current.reloadLibrary();
    }

    public String getSelfName() { return selfName; }
    public long getSelfMid() { return selfMid; }

    public void showLogin(boolean fromSettings) {
        // The flag must be set before switching, because onLoginSuccess reads it when the login
        // screen reports back.
        loginReturnToSettings = fromSettings;
        switchTo(LoginFragment.newInstance(), "login");
    }

    public void showSearch() { switchTo(SearchFragment.newInstance(), "search"); }

    public void showHomeRoot() {
        // Builds the home screen from the current identity and clears the back stack. The boolean
        // is true here and false in showFolders.
        replaceRoot(FavoritesFragment.newInstance(new BiliUser(selfMid, selfName), true), "home");
    }

    public void showFolders(BiliUser user) { switchTo(FavoritesFragment.newInstance(user, false), "folders"); }

    public void showMediaList(BiliFolder folder) { switchTo(MediaListFragment.newInstance(folder), "media"); }

    public void showLocalMusic() { switchTo(LocalMusicFragment.newInstance(false), "local_music"); }

    public void showLocalPlaylist() { switchTo(LocalMusicFragment.newInstance(true), "local_playlist"); }

    public void showPlayer() { switchTo(PlayerFragment.newInstance(), "player"); }

    public void showStatistics() { switchTo(StatisticsFragment.newInstance(), "statistics"); }

    public void showSettings() {
        switchTo(SettingsFragment.newInstance(), "settings");
    }

    private SettingsFragment findSettings() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("settings");
        return fragment instanceof SettingsFragment ? (SettingsFragment) fragment : null;
    }

    /**
     * Handles three cases. If the fragment on top already has this tag, nothing happens. If an
     * entry with this tag is on the back stack, popping to it (not inclusive) brings back the
     * existing instance. Otherwise the new fragment replaces the content and is pushed under the
     * tag. In both early returns the passed fragment and its arguments are discarded; for example,
     * with home→media→player, showMediaList pops the player and shows the earlier media list
     * again.
     */
    private void switchTo(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment current = fragmentManager.findFragmentById(R.id.content);
        if (current != null && tag.equals(current.getTag())) {
            return;
        }
        if (fragmentManager.popBackStackImmediate(tag, 0)) {
            return;
        }
        fragmentManager.beginTransaction()
                .replace(R.id.content, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    private void replaceRoot(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStack is queued rather than immediate; it removes every entry, including the
        // first, before the root transaction runs.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The root is not added to the back stack, so the entry count is zero on the home screen
        // and the back callback moves the task to the background.
        fragmentManager.beginTransaction().replace(R.id.content, fragment, tag).commit();
    }

    private void updateMini() {
        // Does nothing until the service is bound and the views exist.
        if (service == null || miniRoot == null) return;
        BiliMedia current = service.getCurrent();
        if (current == null) {
            // With nothing loaded, the bar is hidden completely rather than shown empty.
            miniRoot.setVisibility(View.GONE);
            return;
        }
        miniRoot.setVisibility(View.VISIBLE);
        miniTitle.setText(current.title);
        // When the uploader is null or empty, a fixed label for the source (local or online) is
        // used, and a loading suffix is appended while the service is loading.
        String subtitle = current.isLocal()
                ? (current.upper == null || current.upper.isEmpty() ? "本地音乐" : current.upper)
                : ((current.upper == null || current.upper.isEmpty() ? "哔哩哔哩" : current.upper));
        miniSubtitle.setText(subtitle + (service.isLoading() ? " · 加载中…" : ""));
        // Local tracks have no quality choice, so the quality button is hidden for them.
        miniQuality.setVisibility(current.isLocal() ? View.GONE : View.VISIBLE);
        miniPlayPause.setImageResource(service.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play_arrow);
        updateMiniMode(service.getMode());
        if (current.cover != null && !current.cover.isEmpty()) {
            CoverLoader.load(current.cover, miniCover);
        } else {
            miniCover.setImageResource(R.drawable.ic_music_note);
        }
        updateMiniSeek(service.getPosition(), service.getDuration());
    }

    private void updateMiniMode(int mode) {
        if (miniMode == null) return;
        // Only single and shuffle get their own icons; any other value, including unknown ones,
        // shows the repeat icon.
        switch (mode) {
            case StateStore.MODE_SINGLE:
                miniMode.setImageResource(R.drawable.ic_repeat_one);
                break;
            case StateStore.MODE_SHUFFLE:
                miniMode.setImageResource(R.drawable.ic_shuffle);
                break;
            default:
                miniMode.setImageResource(R.drawable.ic_repeat);
                break;
        }
    }

    private void updateMiniQuality(int index) {
        if (miniQuality == null) return;
        // The index argument is unused; the label is read from the service, or a generic label is
        // used when unbound.
        String label = service == null ? "音质" : "音质 " + service.getQualityLabel();
        miniQuality.setContentDescription(label);
    }

    /**
     * Checks run in order: service bound, current track not local, and at least one quality label
     * available; each failure shows a short toast and returns.
     */
    private void showQualityDialog() {
        if (service == null) {
            Toast.makeText(this, "服务未就绪", Toast.LENGTH_SHORT).show();
            return;
        }
        if (service.getCurrent() != null && service.getCurrent().isLocal()) {
            Toast.makeText(this, "本地音乐无需选择音质", Toast.LENGTH_SHORT).show();
            return;
        }
        final String[] labels = service.getQualityLabels();
        if (labels == null || labels.length == 0) {
            Toast.makeText(this, "暂无可用音质", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("选择音质")
                .setSingleChoiceItems(labels, service.getQualityIndex(), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        service.setQualityIndex(which);
                        Toast.makeText(MainActivity.this, "音质: " + service.getQualityLabel(), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void showPlaylistDialog() {
        if (service == null) {
            Toast.makeText(this, R.string.not_ready, Toast.LENGTH_SHORT).show();
            return;
        }
        // The queue is captured once, so the dialog does not follow queue changes while open, and
        // the positions clicked refer to this snapshot.
        final PlaybackService.QueueSnapshot snapshot = service.getQueueSnapshot();
        if (snapshot.items == null || snapshot.items.isEmpty()) {
            Toast.makeText(this, R.string.playlist_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        View content = getLayoutInflater().inflate(R.layout.dialog_playlist, null);
        TextView title = content.findViewById(R.id.queue_title);
        TextView subtitle = content.findViewById(R.id.queue_subtitle);
        final RecyclerView recyclerView = content.findViewById(R.id.queue_list);
        title.setText(queueTitle(snapshot.mode));
        subtitle.setText(getString(R.string.playlist_count, snapshot.items.size()));

        // Caps the list at 60% of the screen height. A positive fixed layout height is kept if it
        // is smaller, while MATCH_PARENT or WRAP_CONTENT (negative constants) fall back to the
        // cap. For example, on a 2400-pixel screen the cap is 1440, so a height of 1000 stays 1000
        // and WRAP_CONTENT becomes 1440.
        int maxHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.60f);
        ViewGroup.LayoutParams listParams = recyclerView.getLayoutParams();
        if (listParams != null) {
            listParams.height = Math.min(listParams.height > 0 ? listParams.height : maxHeight, maxHeight);
            recyclerView.setLayoutParams(listParams);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        MediaAdapter adapter = new MediaAdapter(new MediaAdapter.OnMediaClickListener() {
            @Override public void onMediaClick(BiliMedia item, int position) {
                // Plays by queue position rather than by item, and the sheet closes on every tap
                // even if the service has gone.
                if (service != null) service.playQueuePosition(position);
                dialog.dismiss();
            }
        });
        adapter.replaceAll(snapshot.items);
        adapter.setCurrentIndex(snapshot.currentPosition);
        recyclerView.setAdapter(adapter);

        ImageButton locate = content.findViewById(R.id.queue_locate_btn);
        // A negative current position means no item is current, so the locate button is hidden.
        locate.setVisibility(snapshot.currentPosition < 0 ? View.GONE : View.VISIBLE);
        locate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                scrollQueueToCurrent(recyclerView, snapshot.currentPosition, true);
            }
        });
        dialog.setContentView(content);
        dialog.show();
        // Posted so the scroll runs after layout, when getHeight returns the real list height used
        // for the offset.
        recyclerView.post(new Runnable() {
            @Override public void run() {
                scrollQueueToCurrent(recyclerView, snapshot.currentPosition, false);
            }
        });
    }

    /**
     * Ignores a missing list or adapter and any position outside the item range. The smooth scroll
     * is used by the locate button. The instant scroll places the item one third of the way down;
     * for example, a list 900 pixels tall gets an offset of 300.
     */
    private void scrollQueueToCurrent(RecyclerView recyclerView, int position, boolean smooth) {
        if (recyclerView == null || position < 0
                || recyclerView.getAdapter() == null
                || position >= recyclerView.getAdapter().getItemCount()) return;
        if (smooth) {
            recyclerView.smoothScrollToPosition(position);
        } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            int offset = Math.max(0, recyclerView.getHeight() / 3);
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, offset);
        } else {
            recyclerView.scrollToPosition(position);
        }
    }

    /**
     * Any mode other than shuffle or single uses the default queue title, as in updateMiniMode.
     */
    private String queueTitle(int mode) {
        if (mode == StateStore.MODE_SHUFFLE) return getString(R.string.playlist_shuffle);
        if (mode == StateStore.MODE_SINGLE) return getString(R.string.playlist_single);
        return getString(R.string.playlist_current);
    }

    private void updateMiniSeek(long position, long duration) {
        // The time labels always update, even while the user drags the bar.
        if (miniTimeNow != null) miniTimeNow.setText(Utils.formatTime(position));
        if (miniTimeTotal != null) miniTimeTotal.setText(Utils.formatTime(duration));
        if (miniSeek == null || miniSeeking) return;
        // Values are cast to int; the max is reset only when the duration changes, and a duration
        // of zero or less leaves the bar unchanged.
        if (duration > 0 && miniSeek.getMax() != (int) duration) miniSeek.setMax((int) duration);
        // Progress is applied only when position does not exceed duration, so a position past the
        // end is skipped.
        if (duration > 0 && position <= duration) miniSeek.setProgress((int) position);
    }

    /**
     * Pushes the service's full current state to the mini bar and to every screen present; the
     * player screen is updated only while the service is bound.
     */
    private void refreshAll() {
        updateMini();
        PlayerFragment fragment = findPlayer();
        if (fragment != null && service != null) {
            if (service.getCurrent() != null) fragment.updateTrack(service.getCurrent(), service.getIndex());
            fragment.updatePlaying(service.isPlaying());
            fragment.updateMode(service.getMode());
            fragment.updateQuality(service.getQualityIndex(), service.getQualityLabel(), service.getQualityCount());
            fragment.updateVideo(service.isVideoEnabled());
        }
        MediaListFragment mediaList = findMediaList();
        if (mediaList != null) mediaList.syncCurrent();
        FavoritesFragment favorites = findFavorites();
        if (favorites != null) favorites.syncCurrent();
        LocalMusicFragment local = findLocalMusic();
        if (local != null) local.syncCurrent();
    }

    private FavoritesFragment findFavorites() {
        // Prefers the home screen and falls back to a folders screen; both use FavoritesFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("home");
        if (!(fragment instanceof FavoritesFragment)) {
            fragment = getSupportFragmentManager().findFragmentByTag("folders");
        }
        return fragment instanceof FavoritesFragment ? (FavoritesFragment) fragment : null;
    }

    private PlayerFragment findPlayer() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("player");
        return fragment instanceof PlayerFragment ? (PlayerFragment) fragment : null;
    }

    private MediaListFragment findMediaList() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("media");
        return fragment instanceof MediaListFragment ? (MediaListFragment) fragment : null;
    }

    private LocalMusicFragment findLocalMusic() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("local_music");
        // Looks for either local-music variant, since both tags hold a LocalMusicFragment.
        if (!(fragment instanceof LocalMusicFragment)) fragment = getSupportFragmentManager().findFragmentByTag("local_playlist");
        return fragment instanceof LocalMusicFragment ? (LocalMusicFragment) fragment : null;
    }

    /**
     * May return null before binding or after a disconnect.
     */
    public PlaybackService getPlaybackService() { return service; }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Media keys are handled only while bound; otherwise every key goes to the default
        // handling.
        if (service != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_SPACE:
                    // Leave the space key to text fields
                    if (!(getCurrentFocus() instanceof EditText)) {
                        service.toggle();
                        return true;
                    }
                    // Breaking here passes the space key to super, so an EditText with focus still
                    // receives it.
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    service.toggle();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    service.play();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // Stop is treated as pause, so the current track stays loaded.
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    service.pause();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    service.next(true);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    service.previous(true);
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setupBackPress() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // At the root, the task is sent to the background instead of finishing the
                // activity, so playback and the bound service keep running.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    moveTaskToBack(true);
                } else {
                    // Disables this callback and dispatches again, so the next handler in line,
                    // such as the fragment back stack, handles this press; then enables it again
                    // for the next press.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    @Override protected void onDestroy() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        // The service is stopped only when nothing is loaded; otherwise the started service keeps
        // playing after the activity is gone.
        if (service != null && service.getCurrent() == null) {
            stopService(new Intent(this, PlaybackService.class));
        }
        super.onDestroy();
    }
}
