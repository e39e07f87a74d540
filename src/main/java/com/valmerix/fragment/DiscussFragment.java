package com.valmerix.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmerix.activity.GroupChatActivity;
import com.valmerix.adapter.AutoCompleteAdapter;
import com.valmerix.commerce.R;

import java.util.ArrayList;

/**
 * Home's Discuss page: the feed of the user's study groups. The app keeps one locally, the group
 * of the user's category (prefs catId, catName; "0" when none), named as on the course screen;
 * a tap opens its chat.
 */
public class DiscussFragment extends Fragment {
    public RecyclerView feedRecyclerView;
    private final ArrayList<String> groupNames = new ArrayList<>();
    private String catId, catName;

    /** args: "data" (the user id as a String), "isSubscribed", "scrollTo". */
    public static DiscussFragment newInstance(Bundle args) {
        DiscussFragment fragment = new DiscussFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        feedRecyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_discuss, container, false);
        feedRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        feedRecyclerView.setAdapter(new AutoCompleteAdapter(getContext(), groupNames, (v, position) -> {
            Bundle bundle = new Bundle();
            bundle.putString("chat_group_id", catId);
            bundle.putString("chat_group_name", catName);
            startActivity(new Intent(getContext(), GroupChatActivity.class).putExtras(bundle));
        }));
        refreshFeed();
        return feedRecyclerView;
    }

    /** Reads the groups again and shows them; a page without its view yet reads them when it is made. */
    public void refreshFeed() {
        if (feedRecyclerView == null)
            return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        catId = prefs.getString("catId", "0");
        catName = prefs.getString("catName", "0");
        groupNames.clear();
        if (!catId.equals("0"))
            groupNames.add(catName + " Study Group");
        feedRecyclerView.getAdapter().notifyDataSetChanged();
    }
}
