/*
 * Shows a rating overlay where the user picks stars, can add a comment and sends both to the
 * rating endpoint. A star change stores the rounded rating and shows its label. Sending is refused
 * while no star is chosen. When the response reports success, the fragment stores the "isRating"
 * preference, removes itself and shows a thanks toast. For 4 or 5 stars it also opens the store
 * page after a delay. Tapping the surrounding body removes the overlay without sending anything.
 */
package com.welnelio.yimresearch.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pkmmte.view.CircularImageView;
import com.welnelio.yimresearch.MyApplication;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.logging.L;
import com.welnelio.yimresearch.requestors.JsonRequestCallback;
import com.welnelio.yimresearch.requestors.LoadImage;
import com.welnelio.yimresearch.requestors.Requestor;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingFragment extends Fragment {

    RatingBar ratingBar;
    RelativeLayout bodyLayout;
    TextView tvRating, txtComment, tvSendRating;
    CircularImageView civAvatar;

    /**
     * 0 means no star was chosen, and the send button refuses to post in that state.
     */
    private int ratingPoint = 0;
    private String feedback = null;

    public RatingFragment() {
    }

    public static RatingFragment newInstance() {
        return new RatingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rating, container, false);
        ratingBar = view.findViewById(R.id.ratingBar);
        bodyLayout = view.findViewById(R.id.bodyLayout);
        tvRating = view.findViewById(R.id.tvRating);
        txtComment = view.findViewById(R.id.txtComment);
        tvSendRating = view.findViewById(R.id.sendRating);
        civAvatar = view.findViewById(R.id.rating_avatar);

        // The avatar loads only when a locally stored URL exists. Otherwise the layout's own image
        // stays.
        String avatarUrl = Utils.getAvatarFromLocal();
        if (avatarUrl != null) {
            LoadImage.load(avatarUrl, civAvatar, R.drawable.no_image);
        }

        final String[] arrRating = MyApplication.getAppContext().getResources().getStringArray(R.array.rating);
        bodyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the overlay without sending a rating.
                getActivity().getSupportFragmentManager().beginTransaction().remove(RatingFragment.this).commit();
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                tvRating.setVisibility(View.VISIBLE);
                // The rounded rating indexes the rating label array. For example, 3.5 rounds to 4
                // and shows arrRating[4], so the array needs an entry for every whole value from 0
                // to the star count.
                ratingPoint = Math.round(rating);
                tvRating.setText(arrRating[ratingPoint]);
                txtComment.setFocusable(true);
            }
        });

        tvSendRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ratingPoint == 0) {
                    Utils.createSnackBar(getView(), R.string.error_choose_star).show();
                    return;
                }
                // String.valueOf() always returns a non-null string, so feedback is always sent,
                // possibly empty.
                feedback = String.valueOf(txtComment.getText());
                HashMap<String, String> params = new HashMap<>();
                // Fixed platform and codeVersion values go with every rating.
                params.put("platform", "1");
                params.put("codeVersion", String.valueOf(226));
                params.put("point", String.valueOf(ratingPoint));
                if (feedback != null) {
                    params.put("feedback", feedback);
                }
                Requestor.post("https://survey-api.example/public/api/extra/rating-feedback", params, getContext(), new JsonRequestCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // Nothing happens unless the response has a "success" key set to true,
                            // so on any other answer the overlay stays open.
                            if (Utils.contains(response, "success")) {
                                if (response.getBoolean("success")) {
                                    MyApplication.saveToPreferences(MyApplication.getAppContext(), "isRating", true);
                                    // Only ratings of 4 or 5 lead to the store page.
                                    if (ratingPoint >= 4) {
                                        openPlayStore();
                                    }
                                    if (getActivity() != null) {
                                        getActivity().getSupportFragmentManager().beginTransaction().remove(RatingFragment.this).commit();
                                    }
                                    if (getContext() != null) {
                                        L.t(getContext(), getContext().getResources().getString(R.string.message_rating_thanks));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }

                    // Errors are ignored, and the overlay stays open so the user can press send
                    // again.
                    @Override
                    public void onError(VolleyError error) {

                    }
                });
            }
        });

        return view;
    }

    public void openPlayStore() {
        // The task runs 3000 ms later and starts the store only if the fragment still has a
        // context at that moment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) {
                    Intent appStoreIntent = new Intent(Intent.ACTION_VIEW);
                    appStoreIntent.setData(Uri.parse("market://details?id=" + getContext().getPackageName()));
                    startActivity(appStoreIntent);
                }
            }
        }, 3000);
    }

}
