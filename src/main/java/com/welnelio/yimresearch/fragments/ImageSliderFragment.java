/*
 * Shows one banner image of a slider and opens its link in a WebViewFragment when tapped.
 * newInstance packs the image URL, link and title into the arguments bundle, onCreate reads them
 * back into fields, and onCreateView loads the image and sets the tap handler.
 */
package com.welnelio.yimresearch.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.requestors.LoadImage;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ImageSliderFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ImageSliderFragment extends Fragment {
    private static final String IMAGE_URL = "url";
    private static final String LINK = "link";
    private static final String TITLE = "title";
    private String url;
    private String link;
    private String title;

    /**
     * Values go in the arguments bundle rather than constructor parameters because the framework
     * restores arguments when it recreates the fragment through the empty constructor.
     */
    public static ImageSliderFragment newInstance(String url, String link, String title) {
        ImageSliderFragment fragment = new ImageSliderFragment();
        Bundle args = new Bundle();
        args.putString(IMAGE_URL, url);
        args.putString(LINK, link);
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }
    public ImageSliderFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, url, link and title stay null and are passed on as null.
        if (getArguments() != null) {
            url = getArguments().getString(IMAGE_URL);
            link = getArguments().getString(LINK);
            title = getArguments().getString(TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_slider, container, false);
        ImageView bannerAvatar = view.findViewById(R.id.banner);
        LoadImage.load(url, bannerAvatar, R.drawable.ic_abstract);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewFragment nextFrag = WebViewFragment.newInstance(link, title);
                // The four animations are enter, exit, pop enter and pop exit: the page slides in
                // from the right, the slider has no exit animation, and on Back the page slides
                // out to the right. addToBackStack makes Back return to the slider.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_fade_in_right, 0,0, R.anim.slide_fade_out_right)
                        .addToBackStack(null)
                        .replace(R.id.fragment_outer, nextFrag)
                        .commit();
            }
        });
        return view;
    }
}
