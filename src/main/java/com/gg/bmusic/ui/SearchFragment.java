/*
 * Lets the user find a Bilibili user and open that user's folders through
 * MainActivity.showFolders. The search button and the keyboard's search action both call doSearch.
 * doSearch hides the keyboard, then either builds a BiliUser from a numeric UID straight away or
 * calls BiliApi.searchUsers. Search results are parsed into a list and given to the UserAdapter,
 * whose clicks also lead to showFolders, and the list and the empty view swap visibility depending
 * on whether anything was found. Opening folders does nothing when the host activity is not a
 * MainActivity.
 */
package com.gg.bmusic.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gg.bmusic.MainActivity;
import com.gg.bmusic.R;
import com.gg.bmusic.api.BiliApi;
import com.gg.bmusic.model.BiliUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User search page.
 * A numeric UID opens the folder list of that user directly; any other
 * input searches users by name and lists the results.
 */
public class SearchFragment extends Fragment {
    private EditText input;
    private RecyclerView list;
    private TextView empty;
    private UserAdapter adapter;

    public static SearchFragment newInstance() { return new SearchFragment(); }

    @Override public View onCreateView(@NonNull LayoutInflater inflater,
                                       @Nullable ViewGroup container,
                                       @Nullable Bundle state) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle state) {
        input = view.findViewById(R.id.search_input);
        list = view.findViewById(R.id.search_list);
        empty = view.findViewById(R.id.search_empty);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // A tapped result opens folders only when the fragment is hosted by MainActivity.
        adapter = new UserAdapter(new UserAdapter.OnUserClickListener() {
            @Override public void onUserClick(BiliUser user) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showFolders(user);
                }
            }
        });
        list.setAdapter(adapter);

        view.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { doSearch(); }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled. Other actions return false so the editor's
                // default handling goes ahead.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch();
                    return true;
                }
                return false;
            }
        });
    }

    private void doSearch() {
        // Surrounding spaces are trimmed, so input of only spaces counts as empty.
        String keyword = input.getText().toString().trim();
        // Hide the soft keyboard before handling the input.
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && input.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
        // Empty input shows a prompt and sends no request.
        if (keyword.isEmpty()) {
            Toast.makeText(getContext(), "请输入用户名或 UID", Toast.LENGTH_SHORT).show();
            return;
        }
        // Pure numeric input that fits a long is treated as UID: show folders directly, no search
        // request. Longer digit strings are searched as names.
        if (keyword.matches("\\d{1,18}")) {
            // Eighteen digits always fit in a long, so parseLong cannot overflow here. For
            // example, 12345 opens BiliUser 12345 with the name UID 12345.
            long mid = Long.parseLong(keyword);
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showFolders(new BiliUser(mid, "UID " + mid));
            }
            return;
        }
        Toast.makeText(getContext(), "正在搜索: " + keyword, Toast.LENGTH_SHORT).show();
        // The second argument is fixed at 1, and nothing here asks for further results.
        BiliApi.searchUsers(keyword, 1, new BiliApi.DataCallback() {
            @Override public void onData(JSONObject data) {
                List<BiliUser> users = new ArrayList<>();
                // The response's result array holds groups, and only groups whose result_type is
                // bili_user contribute. Null or empty groups and null items are skipped.
                JSONArray result = data.optJSONArray("result");
                if (result != null) {
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject group = result.optJSONObject(i);
                        if (group == null) continue;
                        if (!"bili_user".equals(group.optString("result_type"))) continue;
                        JSONArray items = group.optJSONArray("data");
                        if (items == null || items.length() == 0) continue;
                        for (int j = 0; j < items.length(); j++) {
                            JSONObject item = items.optJSONObject(j);
                            if (item != null) users.add(BiliUser.fromSearchItem(item));
                        }
                    }
                }
                // The adapter is given the new list even when it is empty, so old results
                // disappear and the empty view takes their place.
                adapter.submit(users);
                boolean showEmpty = users.isEmpty();
                list.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
                empty.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
                if (showEmpty) Toast.makeText(getContext(),
                        "没有找到用户，可直接输入 UID", Toast.LENGTH_SHORT).show();
            }
            @Override public void onError(String message) {
                // On failure the previous results stay on screen and only a toast is shown.
                Toast.makeText(getContext(), "搜索失败: " + message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
