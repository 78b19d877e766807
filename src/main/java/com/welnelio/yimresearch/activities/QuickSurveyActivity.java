/*
 * Shows the quick-survey screen: a coloured status bar, a toolbar with an up button, and tabs
 * bound to a view pager of quick-survey types. A floating button slides a creation form over the
 * screen into a separate container, pushed onto the back stack so back returns to the tabs.
 */
package com.welnelio.yimresearch.activities;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.welnelio.yimresearch.R;
import com.welnelio.yimresearch.adapters.QuickTypesViewPagerAdapter;
import com.welnelio.yimresearch.extras.Utils;
import com.welnelio.yimresearch.fragments.CreateQuickSurveyFragment;

public class QuickSurveyActivity extends AppCompatActivity {
    TabLayout tabLayout;
    /********************
     * For storing the state
     */
    private static final String STATE_SURVEY = "state_survey";
    FragmentManager fragmentManager;
    /************
     * View Pager
     *************/
    private ViewPager mViewPager;
    private QuickTypesViewPagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_survey);

        Window window = this.getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // finally change the color
        window.setStatusBarColor(Utils.getColor(this, R.color.colorPrimaryDark));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar is non-null here because the toolbar was just installed as the
        // action bar.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fragmentManager = getSupportFragmentManager();
        mViewPager = findViewById(R.id.quick_viewpager_types);

        mAdapter = new QuickTypesViewPagerAdapter(QuickSurveyActivity.this, getSupportFragmentManager());

        tabLayout = findViewById(R.id.tabs);

        setupTabs();

        FloatingActionButton btnCreate = findViewById(R.id.quick_fab_create);
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same bottom slide animations play on push and pop, and addToBackStack lets
                // back close the form.
                fragmentManager.beginTransaction()
                        .addToBackStack(null)
                        .setCustomAnimations(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom,
                                R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom)
                        .replace(R.id.fragment_outer, CreateQuickSurveyFragment.newInstance())
                        .commit();
            }
        });
    }

    private void setupTabs() {
        // The adapter must be set before setupWithViewPager, which builds the tabs from the
        // adapter's pages.
        mViewPager.setAdapter(mAdapter);
        tabLayout.setupWithViewPager(mViewPager);
    }
}
