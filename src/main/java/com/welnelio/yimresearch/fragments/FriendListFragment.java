/*
 * Loads a list of friends from the server and shows it in a RecyclerView. onCreateView sets up the
 * list, a titled action bar and a loading spinner, then getFriendList sends a GET request. Both
 * callbacks stop the spinner. An error response has its message shown through L.T; otherwise each
 * entry of data becomes a FriendList appended to the data field, and the whole list is handed to
 * the adapter. onResume reports the screen to analytics.
 */
package com.welnelio.yimresearch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.adapters.FriendListAdapter;
import com.welnelio.yimresearch.extras.CustomActionBar;
import com.welnelio.yimresearch.extras.LoadingSpinner;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.logging.L;
import com.welnelio.yimresearch.pojo.FriendList;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.Requestor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FriendListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FriendListFragment extends Fragment {
    private FirebaseAnalytics mFirebaseAnalytics;
    RecyclerView recyclerView;
    FriendListAdapter adapter;
    //    Show progressBar
    CircularProgressView spinner;
    LoadingSpinner loadingSpinner;
//    Define data
    final String UID = "uid";
    final String FULLNAME = "fullname";
    final String EMAIL = "email";
    final String URL_AVATAR = "image";

    /**
     * Never cleared here, so each successful response appends its friends after those of earlier
     * responses.
     */
    private ArrayList<FriendList> data = new ArrayList<>();

    public static FriendListFragment newInstance() {
        return new FriendListFragment();
    }
    public FriendListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend_list, container, false);
        adapter = new FriendListAdapter(getActivity());
        recyclerView = view.findViewById(R.id.recycler_friendlist);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        spinner = view.findViewById(R.id.quick_spinner);
        CustomActionBar customActionBar = new CustomActionBar(view, getActivity());
        customActionBar.setTitle(getString(R.string.title_friend_list));
        customActionBar.setBackgroundColor(Utils.getColor(getContext(), R.color.color_info));
        // loading() is called before the request and loaded() first thing in both callbacks, so
        // the spinner is stopped however the request ends, including on a malformed response.
        loadingSpinner = new LoadingSpinner(recyclerView, spinner);
        loadingSpinner.loading();

        getFriendList();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics instance is fetched on the first resume and reused after.
        if (mFirebaseAnalytics == null){
            mFirebaseAnalytics = MyApplication.getDefaultFirebaseAnalytics();
        }
        Utils.GATracker(mFirebaseAnalytics, FirebaseAnalytics.Param.SCREEN_NAME, "Friend list screen");
    }


    private void getFriendList(){
        Requestor.get("https://survey-app.example/public/api/user/friends", null, getContext(), new JsonRequestCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                loadingSpinner.loaded();
                try {
                    // Only the presence of an error key is checked, whatever its value; its
                    // message is then shown instead of the list.
                    if (Utils.contains(response, "error")){
                        L.T(getActivity(), response.getString("message"));
                    } else {
                        JSONArray arrFriendList = response.getJSONArray("data");
                        for(int i = 0; i < arrFriendList.length(); i++){
                            JSONObject friendInfo = arrFriendList.getJSONObject(i);
                            FriendList friend = new FriendList();
                            // Missing fields fall back to 0 for the id and null for the strings,
                            // so an entry is never skipped for lacking them.
                            int uid = Utils.contains(friendInfo, UID) ? friendInfo.getInt(UID) : 0;
                            String fullname = Utils.contains(friendInfo, FULLNAME) ? friendInfo.getString(FULLNAME) : null;
                            String email = Utils.contains(friendInfo, EMAIL) ? friendInfo.getString(EMAIL) : null;
                            String urlAvatar = Utils.contains(friendInfo, URL_AVATAR) ? friendInfo.getString(URL_AVATAR) : null;
                            friend.setFullname(fullname);
                            friend.setId(uid);
                            friend.setEmail(email);
                            friend.setUrlAvatar(urlAvatar);
                            data.add(friend);
                        }
                        // The adapter is updated once after the loop; a JSONException part way
                        // through leaves the adapter unchanged while data keeps the entries parsed
                        // so far.
                        adapter.setData(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onError(VolleyError error) {
                loadingSpinner.loaded();
            }
        });
    }
}
