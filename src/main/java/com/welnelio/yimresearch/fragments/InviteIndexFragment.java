/*
 * Shows a list of invite options and acts on a tap by its row position. Row 0 opens a friend-list
 * screen, row 1 opens an email form, row 2 copies an invite link to the clipboard, and row 3 opens
 * the system share chooser. onCreate gets the analytics instance. onCreateView inflates the
 * layout, builds the adapter, and either builds a custom action bar or hides the included one,
 * depending on the host activity. It then calls setupList to wire the RecyclerView and its touch
 * listener. Every option logs an analytics event.
 */
package com.welnelio.yimresearch.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.adapters.InviteAdapter;
import com.welnelio.yimresearch.events.OnTouchRecyclerItem;
import com.welnelio.yimresearch.extras.CustomActionBar;
import com.welnelio.yimresearch.extras.Url;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.logging.L;
import com.welnelio.yimresearch.pojo.InviteItem;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link InviteIndexFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InviteIndexFragment extends Fragment
{
    /**
     * Created in onCreateView; the click listener reads the tapped item from its inviteItems list.
     */
    InviteAdapter inviteAdapter;
    RecyclerView  recyclerView;
    private FirebaseAnalytics mFirebaseAnalytics;

    public static InviteIndexFragment newInstance()
    {
        return new InviteIndexFragment();
    }

    public InviteIndexFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite_index, container, false);
        inviteAdapter  = new InviteAdapter(getActivity());
        recyclerView   = view.findViewById(R.id.recycler_invite);

        // getLocalClassName gives the activity name relative to the package. A result of -1 means
        // the host's name does not contain "MainActivity", so the fragment supplies its own titled
        // bar.
        int mainActivityIndex = getActivity().getLocalClassName().indexOf("MainActivity");

        if (mainActivityIndex == -1)
        {

            String title = getString(R.string.drawer_intro_friend);
            CustomActionBar customActionBar = new CustomActionBar(view, getActivity(), title);

        } else {
            // Under MainActivity, the included bar view is hidden instead.
            view.findViewById(R.id.include).setVisibility(View.GONE);
        }

        // Must run after inviteAdapter and recyclerView are assigned above, since setupList uses
        // both.
        setupList();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Falls back to the application-wide analytics instance if the field is still null, so the
        // screen-view log below has an instance to use.
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }
        // GAnalytics
        Utils.GATracker(mFirebaseAnalytics, "screen_name", "Invite friend screen");
    }

    private void setupList() {
        recyclerView.setAdapter(inviteAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // event click
        recyclerView.addOnItemTouchListener(new OnTouchRecyclerItem(getActivity(), recyclerView, new OnTouchRecyclerItem.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                Fragment fragment;
                InviteItem inviteItem = inviteAdapter.inviteItems.get(position);
                // The branch depends only on the row position, not on the item, so the adapter's
                // row order must match cases 0 to 3. Any other position does nothing.
                switch (position)
                {
                    case 0: // invite from friend lists
                        Utils.GATracker(mFirebaseAnalytics,"invite", "friend list");
                        fragment = FriendListFragment.newInstance();
                        // Replaces the fragment_outer container and adds the transaction to the
                        // back stack, so Back returns to this list. The enter animation slides in
                        // from the right, and the pop-exit animation slides out to the right.
                        getActivity().getSupportFragmentManager().
                                beginTransaction().
                                setCustomAnimations(R.anim.slide_fade_in_right, 0,
                                        0, R.anim.slide_fade_out_right)
                                .addToBackStack(null).replace(R.id.fragment_outer, fragment)
                                .commit();
                        break;
                    case 1: // invite from email
                        Utils.GATracker(mFirebaseAnalytics,"invite", "email");
                        fragment = InviteSendMailFragment.newInstance();
                        // Same replace-and-back-stack step as row 0, but the email form slides in
                        // from and out to the bottom.
                        getActivity().getSupportFragmentManager().
                                beginTransaction().
                                setCustomAnimations(R.anim.abc_slide_in_bottom, 0, 0, R.anim.abc_slide_out_bottom)
                                .addToBackStack(null).replace(R.id.fragment_outer, fragment)
                                .commit();
                        break;
                    case 2:  // invite from copy link
                        Utils.GATracker(mFirebaseAnalytics,"invite", "copy link");
                        copyLink();
                        // Setup bundle for firebase GA
                        Bundle bCLink = new Bundle();
                        bCLink.putString(FirebaseAnalytics.Param.METHOD, "Copy Link");
                        mFirebaseAnalytics.logEvent("invite", bCLink);
                        break;
                    case 3: // invite from share button
                        Utils.GATracker(mFirebaseAnalytics,"invite", "share");
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        // The shared text is the invite URL with the user name appended directly,
                        // the same string that copyLink builds.
                        sendIntent.putExtra(Intent.EXTRA_TEXT, Url.URL_INVITE_FRIEND + Utils.getUserName());
                        // createChooser shows the app picker on every tap, titled "Share".
                        startActivity(Intent.createChooser(sendIntent, "Share"));

                        // Setup bundle for firebase GA
                        Bundle b = new Bundle();
                        b.putString(FirebaseAnalytics.Param.METHOD, "Social Networks");
                        mFirebaseAnalytics.logEvent("invite", b);
                        break;
                }
            }
            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    /**
     * Puts the invite URL plus the user name on the clipboard as a plain-text clip labelled
     * "invite_link". It then passes the link-copied string resource to L.t.
     */
    private void copyLink() {
        ClipboardManager clipboardManager = (ClipboardManager)getActivity().getSystemService(android.content.Context
                .CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText("invite_link", Url.URL_INVITE_FRIEND + Utils.getUserName());
        clipboardManager.setPrimaryClip(data);
        L.t(getContext(), getContext().getResources().getString(R.string.message_link_copied));
    }
}
