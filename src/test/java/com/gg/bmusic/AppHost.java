package com.gg.bmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.gg.bmusic.api.BiliApi;
import com.gg.bmusic.player.PlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;
import okio.Okio;

import stubs.StubServer;

/**
 * The host's part of a launch, as the phone does it: the launcher intent creates, starts and
 * resumes MainActivity, and the system creates PlaybackService, hands its binder to bindService
 * and delivers the startService intent.
 */
public final class AppHost {
    public final ActivityController<MainActivity> activity;
    public final ServiceController<PlaybackService> service;
    private static AppHost last;

    private AppHost(ActivityController<MainActivity> activity, ServiceController<PlaybackService> service) {
        this.activity = activity;
        this.service = service;
    }

    /** Launches with the quiet update check done recently, so no update dialog comes up. */
    public static AppHost launch() {
        return launch(false);
    }

    public static AppHost launch(boolean updateCheckDue) {
        // Tests of one class share their static state, as one process would: the previous test's
        // service is stopped first so that its player no longer writes into this test's store.
        if (last != null) {
            try {
                last.service.destroy();
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            } catch (RuntimeException ignored) {
                // Destroyed by the test itself, or a late callback of the stopped player.
            }
        }
        StubServer.ensure(System.getProperty("stub.dir"));
        Application app = RuntimeEnvironment.getApplication();
        if (!updateCheckDue) {
            app.getSharedPreferences("update_check", 0).edit().putLong("last_check", System.currentTimeMillis()).commit();
        }
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlaybackService.class), service.get().onBind(null));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) service.withIntent(started).startCommand(0, 1);
        idle();
        last = new AppHost(activity, service);
        return last;
    }

    public MainActivity get() {
        return activity.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, as replies from the network arrive. The
     * device clock moves on with real time, so the player's timed work runs too.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /**
     * The line's part: the next count requests whose address holds part lose their connection,
     * before the answer comes or while its body is read.
     */
    public static void lose(String part, int count, boolean beforeAnswer) {
        AtomicInteger left = new AtomicInteger(count);
        try {
            Field field = BiliApi.class.getDeclaredField("client");
            field.setAccessible(true);
            OkHttpClient client = (OkHttpClient) field.get(null);
            field.set(null, client.newBuilder().addInterceptor(chain -> {
                if (!chain.request().url().toString().contains(part) || left.getAndDecrement() <= 0) {
                    return chain.proceed(chain.request());
                }
                if (beforeAnswer) throw new SocketException("Connection reset");
                Response response = chain.proceed(chain.request());
                response.close();
                return response.newBuilder().body(new ResponseBody() {
                    @Override public MediaType contentType() { return null; }
                    @Override public long contentLength() { return -1; }
                    @Override public BufferedSource source() {
                        return Okio.buffer(Okio.source(new InputStream() {
                            @Override public int read() throws IOException {
                                throw new SocketException("Connection reset");
                            }
                        }));
                    }
                }).build();
            }).build());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps a view of the current screen. */
    public void click(int id) {
        View view = get().findViewById(id);
        if (view == null) throw new AssertionError("no view " + get().getResources().getResourceEntryName(id));
        view.performClick();
        idle();
    }

    /** The dialog the app shows last. */
    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Fills the dialog's text fields in order, as the user types them. */
    public static void type(String... values) {
        int i = 0;
        for (EditText edit : all(dialog().getWindow().getDecorView(), EditText.class, new ArrayList<>())) {
            edit.setText(values[i++]);
        }
    }

    /** The views of a type under root, in layout order. */
    private static <T extends View> List<T> all(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) all(group.getChildAt(i), type, out);
        }
        return out;
    }

    /** Taps a view whose dialog asks for text, types it and confirms. */
    public void enter(int id, String... values) {
        click(id);
        type(values);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Presses a dialog button (AlertDialog.BUTTON_POSITIVE and so on). */
    public static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** Picks an item of the dialog's list. */
    public static void choose(int position) {
        ListView list = dialog().getListView();
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        idle();
    }

    public static boolean toastIs(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** Lays out a list of the current screen, scrolled to position, and returns that row. */
    public View row(int listId, int position) {
        RecyclerView list = get().findViewById(listId);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        layOut(list);
        list.scrollToPosition(position);
        layOut(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    public void tapRow(int listId, int position) {
        row(listId, position).performClick();
        idle();
    }

    /** Home, search by UID, the user's folder at folderRow: the path to a folder's songs. */
    public void openFolder(String uid, int folderRow) {
        click(R.id.folder_search);
        ((EditText) get().findViewById(R.id.search_input)).setText(uid);
        click(R.id.search_btn);
        tapRow(R.id.folder_list, folderRow);
    }

    /** Opens folder 2001 of user 1001 and plays its song at position. */
    public PlaybackService play(int position) {
        openFolder("1001", 0);
        waitFor(() -> count(R.id.media_list) == 25);
        tapRow(R.id.media_list, position);
        PlaybackService service = get().getPlaybackService();
        waitFor(() -> service.isPlaying() && service.getPosition() > 0);
        return service;
    }

    /** Picks an entry of the popup menu the app shows last. */
    public static void popup(int position) {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = all(window.getContentView(), ListView.class, new ArrayList<>()).get(0);
        list.performItemClick(null, position, 0);
        idle();
    }

    public int count(int listId) {
        RecyclerView list = get().findViewById(listId);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    public String text(int id) {
        return String.valueOf(((TextView) get().findViewById(id)).getText());
    }

    public void back() {
        get().getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    /** Presses back until the home list shows. */
    public void home() {
        for (int i = 0; i < 8 && get().getSupportFragmentManager().getBackStackEntryCount() > 0; i++) back();
    }

    /** The content of the dialog the app shows last (a bottom sheet, say). */
    public static View dialogView() {
        return ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
    }
}
