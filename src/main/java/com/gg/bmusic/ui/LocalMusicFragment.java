/*
 * Shows local audio files, either from a fresh device scan or from the one saved local playlist,
 * and lets the user search them, play them, select rows to remove or block, and save a scan as
 * that playlist. In browser mode the flow runs from onViewCreated through
 * ensurePermissionThenScan, promptScanScope and the optional directory picker. It continues
 * through promptFilterThenScan and startScan to scan, which runs LocalMusicScanner on a single
 * background thread and posts the result back to showSongs. In playlist mode onViewCreated loads
 * the stored playlist instead. allSongs holds the unfiltered list, and applyFilter derives the
 * adapter's visible list from it. The scanning and scanChoicePending flags stop overlapping scans
 * and duplicate dialogs, and selectionMode switches the toolbar, the back handling and the adapter
 * together.
 */
package com.gg.bmusic.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gg.bmusic.MainActivity;
import com.gg.bmusic.R;
import com.gg.bmusic.model.BiliFolder;
import com.gg.bmusic.model.BiliMedia;
import com.gg.bmusic.player.PlaybackService;
import com.gg.bmusic.storage.StateStore;
import com.gg.bmusic.util.LocalMusicScanner;
import com.gg.bmusic.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local music browser and simple playlist editor.
 *
 * Direct local play starts a temporary queue. Saving the queue writes a single local playlist and updates Home.
 */
public class LocalMusicFragment extends Fragment {
    /**
     * Argument key read in onViewCreated; it chooses between browsing scanned audio and editing
     * the saved local playlist.
     */
    private static final String ARG_LOCAL_PLAYLIST = "local_playlist";
    /**
     * Item ids for the selection popup built in showSelectionMenu; they are also its switch cases,
     * so the four values must stay distinct.
     */
    private static final int MENU_BLOCK = 3;
    private static final int MENU_DETAILS = 4;
    private static final int MENU_REMOVE = 2;
    private static final int MENU_SELECT_ALL = 1;
    /**
     * Request code checked in onRequestPermissionsResult; results for any other code are ignored
     * there.
     */
    private static final int REQ_AUDIO_PERMISSION = 513;
    private RecyclerView list;
    private EditText searchInput;
    private TextView empty;
    private TextView titleView;
    private ProgressBar loading;
    private View addPlaylistButton;
    private View optionsButton;
    private View scanButton;
    private View locateBtn;
    private ActivityResultLauncher<Intent> scanDirLauncher;
    private MediaAdapter adapter;
    private OnBackPressedCallback selectionBackCallback;
    /**
     * Unfiltered source list. showSongs replaces it whole, removeSelected edits it in place, and
     * applyFilter builds the visible list from it.
     */
    private List<BiliMedia> allSongs = new ArrayList<>();
    private String searchQuery = "";
    /**
     * True only after a non-empty scan in browser mode; it decides whether the add-as-playlist
     * button can appear.
     */
    private boolean canAddAsPlaylist = false;

    private boolean playlistMode = false;
    private boolean selectionMode = false;
    /**
     * Scan options are staged in this field and the next one by startScan, and scan reads them
     * just before handing work to the executor.
     */
    private boolean filterDefaultsOnScan = true;
    /**
     * Null means the whole audio library; otherwise it holds the directory path parsed from the
     * picked tree.
     */
    private String pendingScanDirectoryPath = null;
    /**
     * True while the scope dialog is open; it stops ensurePermissionThenScan and onResume from
     * opening a second one.
     */
    private boolean scanChoicePending = false;
    /**
     * A single thread runs scans and playlist loads one at a time, in the order they were
     * submitted; it is shut down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler that carries background results back to the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set on the main thread in scan and cleared in the posted result, so a second scan cannot
     * start while one is running.
     */
    private boolean scanning = false;

    /**
     * Open the local browser.
     */
    public static LocalMusicFragment newInstance() {
        // Passing false opens the browser rather than the saved playlist.
        return newInstance(false);
    }

    /**
     * Open as the saved local playlist when playlistMode is true.
     */
    public static LocalMusicFragment newInstance(boolean playlistMode) {
        // The mode goes into the arguments bundle so it is still there when the system recreates
        // the fragment.
        LocalMusicFragment fragment = new LocalMusicFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_LOCAL_PLAYLIST, playlistMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Register the document-tree picker used by the scan directory option.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launcher is registered in onCreate because the Activity Result API requires
        // registration before the fragment is started.
        scanDirLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // A cancelled picker or an empty result stores nothing and starts no scan.
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            Uri treeUri = result.getData().getData();
                            if (treeUri != null) {
                                // Only the read and write bits of the returned intent flags are
                                // kept, since these are the bits a persistable grant can take.
                                int flags = result.getData().getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                try {
                                    // Any failure here is swallowed, so the directory is still
                                    // recorded and scanned even without a lasting grant.
                                    takePersistableReadPermission(treeUri, flags);
                                } catch (Exception ignored) {
                                    // Record the selected path even when the persistable grant cannot be retained.
                                }
                                // For a tree whose document id is "primary:Music/Rock" this gives
                                // "Music/Rock", and the name below becomes "Rock".
                                String treePath = parseTreeDirectoryPath(treeUri);
                                String treeName = parseTreeDirectoryName(treeUri, treePath);
                                // The stored name later labels the "last directory" option in
                                // promptScanScope.
                                StateStore.setLocalScanDirectory(treeUri.toString(), treeName, treePath);
                                // A picked directory goes through the same filter step and scan
                                // path as a whole-library scan.
                                promptFilterThenScan(treePath);
                            }
                        }
                    }
                }
        );
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local_music, container, false);
    }

    /**
     * Persist the read/write grant returned by the picker, if any.
     */
    private void takePersistableReadPermission(Uri treeUri, int flags) {
        // The call is skipped when neither the read nor the write bit was granted.
        int grantFlags = flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (grantFlags == 0) return;
        requireContext().getContentResolver().takePersistableUriPermission(treeUri, grantFlags);
    }

    /**
     * Bind the browser views, then start the initial load or scan.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The mode is read here, before the title is set and before the initial load is chosen at
        // the end of this method.
        playlistMode = getArguments() != null && getArguments().getBoolean(ARG_LOCAL_PLAYLIST, false);
        list = view.findViewById(R.id.local_list);
        searchInput = view.findViewById(R.id.local_search);
        empty = view.findViewById(R.id.local_empty);
        titleView = view.findViewById(R.id.local_title);
        loading = view.findViewById(R.id.local_loading);
        addPlaylistButton = view.findViewById(R.id.local_add_playlist);
        locateBtn = view.findViewById(R.id.local_locate);
        // The locate button scrolls to the row of the track now playing, if that row is in the
        // visible list.
        locateBtn.setOnClickListener(v -> scrollToCurrent());
        // This uses the same title rule that updateSelectionUi applies outside selection mode.
        titleView.setText(playlistMode ? localPlaylistTitle() : getString(R.string.local_music_title));
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Search filtering starts after the current text has settled.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // No incremental state is needed while the user is typing.
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit filters again from allSongs right away; there is no delay or
                // debounce.
                searchQuery = s == null ? "" : s.toString();
                applyFilter();
            }
        });
        adapter = new MediaAdapter(new MediaAdapter.OnMediaClickListener() {
            @Override
            public void onMediaClick(BiliMedia media, int position) {
                // A tap is ignored while the fragment is detached, and it shows a toast when the
                // playback service is not bound yet.
                if (getActivity() == null) return;
                MainActivity activity = (MainActivity) getActivity();
                PlaybackService player = activity.getPlaybackService();
                if (player == null) {
                    Toast.makeText(getContext(), R.string.not_ready, Toast.LENGTH_SHORT).show();
                    return;
                }
                // In playlist mode the queue is tagged with the saved playlist's id; in browser
                // mode id 0 and the browser title mark it as a temporary queue.
                player.setCurrentFolder(playlistMode ? FavoritesFragment.LOCAL_PLAYLIST_ID : 0L, playlistMode ? localPlaylistTitle() : getString(R.string.local_music_title));
                // The adapter's current, possibly filtered, list becomes the queue, so position
                // indexes into exactly what the user sees.
                player.playMedia(media, adapter.getData(), position, true, 0L);
                activity.showPlayer();
            }
        });
        adapter.setOnMediaLongClickListener(new MediaAdapter.OnMediaLongClickListener() {
            @Override
            public void onMediaLongClick(BiliMedia media, int position) {
                // A long press enters selection mode and selects the pressed row in one gesture;
                // the toggle runs after the adapter is already in selection mode.
                if (!selectionMode) enterSelectionMode();
                adapter.toggleSelectionAt(position);
            }
        });
        adapter.setOnSelectionChangedListener(new MediaAdapter.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int count) {
                // The count argument is not used, because updateSelectionUi reads the selected
                // count from the adapter itself.
                updateSelectionUi();
            }
        });
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // With no item animator, replaceAll and selection changes redraw at once without
        // animating.
        list.setItemAnimator(null);
        list.setAdapter(adapter);

        view.findViewById(R.id.local_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back button first leaves selection mode; only a tap outside
                // selection pops the back stack.
                if (selectionMode) {
                    exitSelectionMode();
                    return;
                }
                if (getActivity() != null) getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // The callback starts disabled. enterSelectionMode and exitSelectionMode turn it on and
        // off, so system back only reaches it while rows are selected.
        selectionBackCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                if (selectionMode) {
                    exitSelectionMode();
                    return;
                }
                // The callback disables itself before it re-dispatches, so the dispatcher passes
                // this back press to the next handler instead of calling it again.
                setEnabled(false);
                if (getActivity() != null) getActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        };
        // The callback is bound to the view lifecycle, so it is removed when the view is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), selectionBackCallback);

        scanButton = view.findViewById(R.id.local_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ensurePermissionThenScan();
            }
        });

        optionsButton = view.findViewById(R.id.local_options);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectionMenu();
            }
        });

        addPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmAddLocalPlaylist();
            }
        });
        empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty text retries the permission-and-scan flow, which is how a user
                // recovers after denying permission.
                ensurePermissionThenScan();
            }
        });

        // Playlist mode never scans on its own; it only loads what was saved.
        if (playlistMode) {
            loadSavedPlaylistAsync();
        } else {
            ensurePermissionThenScan();
        }
    }

    /**
     * Loads the saved playlist on the executor and drops every entry LocalMusicScanner treats as a
     * likely call recording. Storage is rewritten only when something was dropped. The result is
     * then shown with fromScan false, so it is neither saved again nor announced with a toast.
     */
    private void loadSavedPlaylistAsync() {
        Context context = getContext();
        if (context == null) return;
        loading.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<BiliMedia> saved = StateStore.loadLocalPlaylist();
                final List<BiliMedia> cleaned = new ArrayList<>();
                boolean changed = false;
                for (BiliMedia media : saved) {
                    if (LocalMusicScanner.isLikelyCallRecording(media)) {
                        changed = true;
                        continue;
                    }
                    cleaned.add(media);
                }
                // If no entry was dropped, storage is not written.
                if (changed) StateStore.saveLocalPlaylist(cleaned);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may be detached, or its view destroyed, by the time this
                        // runs; the result is then dropped.
                        if (!isAdded() || list == null || adapter == null) return;
                        loading.setVisibility(View.GONE);
                        showSongs(cleaned, false);
                    }
                });
            }
        });
    }

    /**
     * Re-scan on return only while nothing has been loaded yet.
     */
    @Override
    public void onResume() {
        super.onResume();
        // This runs only in browser mode, with permission granted, with nothing loaded and with no
        // scan or scope dialog in progress. An empty scan result also meets these conditions, so
        // the scope dialog appears again on each resume.
        if (!playlistMode && hasAudioPermission() && adapter != null && allSongs.isEmpty() && !scanning && !scanChoicePending) {
            ensurePermissionThenScan();
        }
        // Playback may have changed while the fragment was paused, so the now-playing highlight
        // and the locate button are refreshed.
        if (adapter != null) syncCurrent();
    }

    /** Ask for audio permission before running a scan. */
    private void ensurePermissionThenScan() {
        // Returns at once while a scan runs or the scope dialog is open, which keeps repeated taps
        // from stacking work.
        if (scanning || scanChoicePending || getContext() == null) return;
        if (!hasAudioPermission()) {
            // The answer arrives in onRequestPermissionsResult, which calls this method again when
            // the permission is granted.
            requestPermissions(new String[]{audioPermission()}, REQ_AUDIO_PERMISSION);
            return;
        }
        promptScanScope();
    }

    /** Ask the user whether to scan the whole audio library or a picked directory. */
    private void promptScanScope() {
        Context context = getContext();
        if (context == null || scanChoicePending) return;

        // The flag is set before the dialog shows. Choosing an item, closing and cancelling each
        // clear it again.
        scanChoicePending = true;
        String lastName = StateStore.getLocalScanDirectoryName();
        // The directory option names the last stored directory when there is one.
        String lastScope = TextUtils.isEmpty(lastName)
                ? getString(R.string.local_scan_scope_directory)
                : getString(R.string.local_scan_scope_directory_last, lastName);
        String[] options = new String[]{
                getString(R.string.local_scan_scope_all),
                lastScope
        };

        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.local_scan_scope_title)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        scanChoicePending = false;
                        // Index 0 scans the whole library with a null path. Index 1 always opens
                        // the picker; the stored directory only labels that option.
                        if (which == 0) {
                            promptFilterThenScan(null);
                        } else {
                            launchScanDirectoryPicker();
                        }
                    }
                })
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        scanChoicePending = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        scanChoicePending = false;
                    }
                })
                .show();
    }

    /** Open the SAF picker for selecting a scan directory. */
    private void launchScanDirectoryPicker() {
        if (scanDirLauncher == null || getContext() == null) return;
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Read access, a persistable grant and a grant covering the whole prefix of the tree
            // are requested from the picker.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            scanDirLauncher.launch(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), R.string.local_scan_directory_pick_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /** Ask whether files in the filtered list should be excluded during the scan. */
    private void promptFilterThenScan(@Nullable String directoryPath) {
        // In browser mode no dialog is shown, and every scan filters.
        if (!playlistMode) {
            startScan(directoryPath, true);
            return;
        }
        Context context = getContext();
        if (context == null) return;
        // When blocked entries exist, their count is shown in the dialog message.
        List<BiliMedia> blocked = StateStore.loadBlockedLocalMedia();
        String message = blocked.isEmpty()
                ? getString(R.string.local_scan_filter_message)
                : getString(R.string.local_scan_filter_message_blocked, blocked.size());
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.local_scan_filter_title)
                .setMessage(message)
                .setPositiveButton(R.string.local_scan_filter_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startScan(directoryPath, true);
                    }
                })
                .setNegativeButton(R.string.local_scan_filter_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startScan(directoryPath, false);
                    }
                })
                .show();
    }

    /** Start one scan with deterministic local scope and filtering options. */
    private void startScan(@Nullable String directoryPath, boolean filtering) {
        // The flag is cleared again because the picker path reaches here without passing through
        // the dialog's handlers.
        scanChoicePending = false;
        pendingScanDirectoryPath = directoryPath;
        filterDefaultsOnScan = filtering;
        scan();
    }

    /** Scan local audio off the main thread, then render the scan result once. */
    private void scan() {
        // A call made while a scan runs is ignored, but the options staged by startScan stay in
        // the fields.
        if (scanning || getContext() == null) return;
        // Any selection refers to rows that are about to be replaced, so it is dropped first.
        if (selectionMode) exitSelectionMode();
        scanning = true;
        loading.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);

        // The options are copied into finals, so later writes to the fields cannot change the scan
        // already handed to the executor.
        final boolean filtering = filterDefaultsOnScan;
        final String directoryPath = pendingScanDirectoryPath;
        // The application context keeps the background work from holding the fragment's activity.
        final Context appContext = getContext().getApplicationContext();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<BiliMedia> songs = LocalMusicScanner.scan(appContext, true, filtering, directoryPath);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before the isAdded check, so a detached fragment
                        // does not keep blocking later scans.
                        scanning = false;
                        if (!isAdded() || list == null || adapter == null) return;
                        loading.setVisibility(View.GONE);
                        showSongs(songs, true);
                    }
                });
            }
        });
    }

    /** Replace the full song list, then apply the current search filter once. */
    private void showSongs(List<BiliMedia> songs, boolean fromScan) {
        if (adapter == null) return;
        // The given list is kept by reference and not copied; a null list becomes an empty one.
        allSongs = songs == null ? new ArrayList<BiliMedia>() : songs;
        // For example, a browser scan that finds 3 songs gives true, while any playlist-mode load
        // or any empty result gives false.
        canAddAsPlaylist = !playlistMode && fromScan && !allSongs.isEmpty();
        applyFilter();
        // In playlist mode a scan overwrites the saved playlist straight away; in browser mode
        // saving waits for the add button.
        if (playlistMode && fromScan) {
            persistLocalPlaylist(allSongs);
            if (getContext() != null) Toast.makeText(getContext(), R.string.local_playlist_updated, Toast.LENGTH_SHORT).show();
        }
        // Refreshes the title and button visibility, including the add button that
        // canAddAsPlaylist controls.
        updateSelectionUi();
    }

    /** Apply local search text and update dependent list, search and empty state once. */
    private void applyFilter() {
        if (adapter == null) return;
        // The query is trimmed and lowercased once, and each field is lowercased per song; for
        // example "  Rock " matches the title "Hard ROCK".
        String query = searchQuery == null ? "" : searchQuery.trim().toLowerCase(Locale.ROOT);
        // An empty query shows allSongs unchanged; null entries are skipped only on the filtered
        // path below.
        if (query.isEmpty()) {
            adapter.replaceAll(allSongs);
        } else {
            List<BiliMedia> filtered = new ArrayList<>();
            for (BiliMedia media : allSongs) {
                if (media == null) continue;
                if (containsIgnoreCase(media.title, query)
                        || containsIgnoreCase(media.upper, query)
                        || containsIgnoreCase(media.fileName, query)
                        || containsIgnoreCase(media.filePath, query)) {
                    filtered.add(media);
                }
            }
            adapter.replaceAll(filtered);
        }
        // Both updates run after every filter, so the empty text and the search box follow the new
        // item count.
        updateEmptyState();
        updateSearchVisibility();
    }

    private static boolean containsIgnoreCase(@Nullable String value, @NonNull String lowerNeedle) {
        // Locale.ROOT keeps case mapping the same in every device language, so a Turkish locale
        // cannot change how 'I' lowercases.
        return value != null && value.toLowerCase(Locale.ROOT).contains(lowerNeedle);
    }

    /** Switch between list empty state and actionable empty/loading copy. */
    private void updateEmptyState() {
        if (list == null || empty == null) return;
        boolean has = adapter != null && adapter.getItemCount() > 0;
        list.setVisibility(has ? View.VISIBLE : View.GONE);
        empty.setVisibility(has ? View.GONE : View.VISIBLE);
        if (has) return;

        // Checked in order: a search that hides every song, then an empty saved playlist, then
        // either no files found or missing permission.
        if (!TextUtils.isEmpty(searchQuery) && !allSongs.isEmpty()) {
            empty.setText(R.string.local_search_empty);
        } else if (playlistMode) {
            empty.setText(R.string.local_playlist_empty);
        } else {
            empty.setText(hasAudioPermission() ? R.string.local_music_empty : R.string.local_music_permission_hint);
        }
    }

    private void updateSearchVisibility() {
        if (searchInput == null) return;
        // The search box stays visible while a query is set, even when nothing matches, so the
        // user can clear it; it is hidden during selection.
        boolean visible = !selectionMode && (!allSongs.isEmpty() || !TextUtils.isEmpty(searchQuery));
        searchInput.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Persist the fixed local playlist that appears on Home.
     *
     * @param songs current playlist songs
     */
    private void persistLocalPlaylist(List<BiliMedia> songs) {
        if (getContext() == null) return;
        // Storage receives a new list and never allSongs itself; a null list is saved as empty.
        List<BiliMedia> snapshot = songs == null ? new ArrayList<BiliMedia>() : new ArrayList<>(songs);
        StateStore.saveLocalPlaylist(snapshot);
        BiliFolder playlist = new BiliFolder();
        // Using the fixed local id means every save targets the same playlist entry, with its
        // count taken from the snapshot.
        playlist.id = StateStore.LOCAL_PLAYLIST_ID;
        playlist.title = localPlaylistTitle();
        playlist.mediaCount = snapshot.size();
        playlist.cover = "";
        StateStore.upsertPlaylist(playlist);
        // Home is refreshed only when the fragment is hosted by MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).refreshHome();
        }
    }

    private String localPlaylistTitle() {
        String title = StateStore.getLocalPlaylistTitle();
        // A non-empty stored title wins; an empty one falls back to the resource title.
        return title.isEmpty() ? getString(R.string.local_playlist_title) : title;
    }

    /** Ask before overwriting the saved local playlist with the current scan result. */
    private void confirmAddLocalPlaylist() {
        // Does nothing when there is nothing to save or the fragment is detached.
        if (allSongs.isEmpty() || getContext() == null) return;
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.add_as_local_playlist)
                .setMessage(getString(R.string.add_local_playlist_confirm, allSongs.size()))
                .setPositiveButton(R.string.add_to_playlist, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        addCurrentScanAsLocalPlaylist();
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /** Store the current scan list as the fixed local playlist. */
    private void addCurrentScanAsLocalPlaylist() {
        // canAddAsPlaylist is left unchanged, so the button stays and the same scan can be saved
        // again.
        if (allSongs.isEmpty()) return;
        persistLocalPlaylist(allSongs);
        Toast.makeText(getContext(), R.string.local_playlist_added, Toast.LENGTH_SHORT).show();
    }

    private void enterSelectionMode() {
        if (selectionMode) return;
        selectionMode = true;
        if (adapter != null) adapter.setSelectionMode(true);
        // Enabling the back callback makes system back leave selection before it navigates.
        if (selectionBackCallback != null) selectionBackCallback.setEnabled(true);
        updateSelectionUi();
    }

    private void exitSelectionMode() {
        if (!selectionMode) return;
        selectionMode = false;
        if (adapter != null) adapter.setSelectionMode(false);
        if (selectionBackCallback != null) selectionBackCallback.setEnabled(false);
        updateSelectionUi();
    }

    private void updateSelectionUi() {
        if (titleView != null) {
            if (selectionMode && adapter != null) {
                // While rows are selected, the title shows the selected count in place of the list
                // name.
                titleView.setText(getString(R.string.selected_count, adapter.getSelectedCount()));
            } else {
                titleView.setText(playlistMode ? localPlaylistTitle() : getString(R.string.local_music_title));
            }
        }
        if (optionsButton != null) optionsButton.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        if (scanButton != null) scanButton.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        // The add button is hidden during selection and whenever there is no scan result that can
        // be saved.
        if (addPlaylistButton != null) addPlaylistButton.setVisibility(selectionMode || !canAddAsPlaylist ? View.GONE : View.VISIBLE);
        updateSearchVisibility();

        // The locate button is hidden while selecting; outside selection, syncCurrent decides
        // whether it shows.
        if (selectionMode) {
            if (locateBtn != null) locateBtn.setVisibility(View.GONE);
        } else if (adapter != null) {
            syncCurrent();
        }
    }

    private void showSelectionMenu() {
        if (optionsButton == null || getContext() == null || adapter == null) return;
        int selected = adapter.getSelectedCount();
        PopupMenu menu = new PopupMenu(requireContext(), optionsButton);
        // The order values 0 to 3 fix the menu order: select all, remove, block, then details.
        MenuItem selectAll = menu.getMenu().add(0, MENU_SELECT_ALL, 0, R.string.select_all);
        MenuItem remove = menu.getMenu().add(0, MENU_REMOVE, 1, R.string.local_remove);
        MenuItem block = menu.getMenu().add(0, MENU_BLOCK, 2, R.string.local_block);
        // Select all stays enabled whenever there are rows, because a second use of it clears the
        // selection.
        selectAll.setEnabled(adapter.getItemCount() > 0);
        remove.setEnabled(selected > 0);
        block.setEnabled(selected > 0);
        // Details are offered only when exactly one row is selected.
        if (selected == 1) menu.getMenu().add(0, MENU_DETAILS, 3, R.string.local_details);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case MENU_SELECT_ALL:
                        if (adapter.isAllSelected()) adapter.clearSelection();
                        else adapter.selectAll();
                        updateSelectionUi();
                        return true;
                    case MENU_REMOVE:
                        removeSelected(false);
                        return true;
                    case MENU_BLOCK:
                        removeSelected(true);
                        return true;
                    case MENU_DETAILS:
                        showSelectedDetails();
                        return true;
                    default:
                        return false;
                }
            }
        });
        menu.show();
    }

    /**
     * Removes the selected rows from allSongs, and with blockSelected also records them as blocked
     * first. In playlist mode the shorter list is saved and Home refreshed. In browser mode only
     * the list shown in this session changes.
     */
    private void removeSelected(boolean blockSelected) {
        if (adapter == null) return;
        List<BiliMedia> selected = adapter.getSelectedItems();
        if (selected.isEmpty()) {
            Toast.makeText(getContext(), R.string.local_select_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        // Blocked entries are kept in StateStore; the scan filter dialog reports how many there
        // are.
        if (blockSelected) StateStore.addBlockedLocalMedia(selected);
        // The selected items were captured above, so leaving selection mode here does not lose
        // them.
        exitSelectionMode();
        // List.remove(Object) drops the first element equal to each item, so a duplicate beyond
        // the first stays in the list.
        for (BiliMedia media : selected) allSongs.remove(media);
        // An emptied browser list can no longer be saved, so the add button goes away.
        if (!playlistMode && allSongs.isEmpty()) canAddAsPlaylist = false;
        if (playlistMode) persistLocalPlaylist(allSongs);
        applyFilter();
        updateSelectionUi();
        updateEmptyState();

        if (getContext() != null) {
            int message = blockSelected ? R.string.local_block_done : R.string.local_remove_done;
            // The count in the toast comes from the captured selection, not from the list left
            // afterwards.
            Toast.makeText(getContext(), getString(message, selected.size()), Toast.LENGTH_SHORT).show();
        }
    }

    private void showSelectedDetails() {
        if (adapter == null || getContext() == null) return;
        List<BiliMedia> selected = adapter.getSelectedItems();
        if (selected.size() != 1) return;
        BiliMedia media = selected.get(0);
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.local_detail_title, valueOrUnknown(media.title))).append('\n');
        builder.append(getString(R.string.local_detail_artist, valueOrUnknown(media.upper))).append('\n');
        // Duration is held in seconds and formatted from milliseconds; a negative value is
        // clamped, so 215 becomes 215000 and -5 becomes 0.
        builder.append(getString(R.string.local_detail_duration, Utils.formatTime(Math.max(0L, media.duration) * 1000L))).append('\n');
        builder.append(getString(R.string.local_detail_format, valueOrUnknown(media.mimeType))).append('\n');
        builder.append(getString(R.string.local_detail_file_name, valueOrUnknown(media.fileName))).append('\n');
        builder.append(getString(R.string.local_detail_path, valueOrUnknown(media.filePath))).append('\n');
        // A size of zero or less is shown as unknown instead of being formatted.
        String size = media.size > 0L ? Formatter.formatFileSize(requireContext(), media.size) : getString(R.string.local_unknown);
        builder.append(getString(R.string.local_detail_size, size)).append('\n');
        builder.append(getString(R.string.local_detail_id, media.localId));
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.local_file_details)
                .setMessage(builder.toString())
                .setPositiveButton(R.string.close, null)
                .show();
    }

    private String valueOrUnknown(String value) {
        // Null, empty and whitespace-only values all show the unknown label.
        return value == null || value.trim().isEmpty() ? getString(R.string.local_unknown) : value;
    }

    /**
     * Marks the playing row in the adapter and shows the locate button only when that row is in
     * the current, possibly filtered, list.
     */
    public void syncCurrent() {
        if (adapter == null) return;
        int index = indexOfCurrentLocal();
        adapter.setCurrentIndex(index);
        if (locateBtn != null) locateBtn.setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
    }

    private int indexOfCurrentLocal() {
        if (adapter == null) return -1;
        // With no activity or no bound service, no row matches and the result is -1.
        MainActivity activity = (MainActivity) getActivity();
        PlaybackService player = activity == null ? null : activity.getPlaybackService();
        BiliMedia current = player == null ? null : player.getCurrent();
        // Only a local track can match a row in this list.
        if (current == null || !current.isLocal()) return -1;
        List<BiliMedia> songs = adapter.getData();
        for (int i = 0; i < songs.size(); i++) {
            BiliMedia media = songs.get(i);
            // A row matches by localId or by an equal file path, and the first match wins; a
            // playing song hidden by the search gives -1.
            if (media != null && (media.localId == current.localId || (media.filePath != null && media.filePath.equals(current.filePath)))) return i;
        }
        return -1;
    }

    private void scrollToCurrent() {
        if (list == null || !(list.getLayoutManager() instanceof LinearLayoutManager)) return;
        int index = indexOfCurrentLocal();
        // An offset of 0 puts the playing row at the top of the list.
        if (index >= 0) ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(index, 0);
    }

    @Nullable
    private static String parseTreeDirectoryPath(@NonNull Uri treeUri) {
        try {
            String documentId = DocumentsContract.getTreeDocumentId(treeUri);
            // Document ids have the form volume, colon, path, and everything after the first colon
            // is kept. An id with no colon is returned whole, and any exception gives "".
            int colonIndex = documentId.indexOf(':');
            String path = colonIndex >= 0 ? documentId.substring(colonIndex + 1) : documentId;
            return path == null ? "" : path;
        } catch (Exception ignored) {
            return "";
        }
    }

    @Nullable
    private static String parseTreeDirectoryName(@Nullable Uri treeUri, @Nullable String treePath) {
        if (!TextUtils.isEmpty(treePath)) {
            String normalized = treePath;
            // One trailing slash is removed and the last segment kept, so "Music/Rock/" gives
            // "Rock". An empty path falls back to the URI's last path segment, then to a fixed
            // label.
            if (normalized.endsWith("/")) normalized = normalized.substring(0, normalized.length() - 1);
            int slash = normalized.lastIndexOf('/');
            if (slash >= 0) normalized = normalized.substring(slash + 1);
            if (!TextUtils.isEmpty(normalized)) return normalized;
        }
        String lastSegment = treeUri == null ? "" : treeUri.getLastPathSegment();
        return TextUtils.isEmpty(lastSegment) ? "指定目录" : lastSegment;
    }

    private static String audioPermission() {
        // Android 13 (API 33) replaced broad storage reads with READ_MEDIA_AUDIO for audio files;
        // earlier versions need READ_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private boolean hasAudioPermission() {
        return getContext() != null && ContextCompat.checkSelfPermission(getContext(), audioPermission()) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_AUDIO_PERMISSION) return;
        // Only the first result is checked because exactly one permission is requested.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ensurePermissionThenScan();
        } else {
            // On denial the hint stays on screen, and tapping it runs the request again through
            // ensurePermissionThenScan.
            empty.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            empty.setText(R.string.local_music_permission_hint);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running scan, and clearing the handler drops queued result
        // posts so they cannot reach views that no longer exist.
        executor.shutdownNow();
        handler.removeCallbacksAndMessages(null);
    }
}
