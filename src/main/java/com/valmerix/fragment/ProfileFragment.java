package com.valmerix.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.valmerix.commerce.R;
import com.valmerix.datamodels.UserData;
import com.valmerix.util.SessionManager;

/**
 * Home's Profile page: the user's name and level. The level is the one Home stores (file
 * user_level, key user_level), else the session's; Home also writes a new level into levelView.
 */
public class ProfileFragment extends Fragment {
    public TextView levelView;
    public AppBarLayout appBarLayout;
    /** The profile has no inner pages here, so this stays null; Home checks for that. */
    public ViewPager viewPager;
    private TextView nameView;

    /** args: "data" (the user id as a String), "isSubscribed", "scrollTo". */
    public static ProfileFragment newInstance(Bundle args) {
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        appBarLayout = view.findViewById(R.id.appBarLayout);
        nameView = view.findViewById(R.id.tvName);
        levelView = view.findViewById(R.id.tvLevel);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshProfile();
    }

    /** Shows the name and level again; a page without its view yet shows them when it resumes. */
    public void refreshProfile() {
        if (nameView == null)
            return;
        SessionManager session = new SessionManager(getContext());
        UserData user = session.getUserData();
        nameView.setText(session.getUserName());
        levelView.setText(String.valueOf(getContext().getSharedPreferences("user_level", Context.MODE_PRIVATE).getInt("user_level", user == null ? 0 : user.getLevelNew())));
    }
}
