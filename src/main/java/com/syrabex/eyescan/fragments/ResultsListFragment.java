/*
 * Hosts a toolbar with a back arrow and a send action above a two-tab pager of new and sent
 * results. ResultsActivity drives it through updateViewPager, which swaps the second tab between a
 * sent-results list and the subscription offer, and through setCanSend, which decides whether
 * sending may start. The instance is retained across recreation, so its fields persist while the
 * view and the activity reference are rebuilt on each attach.
 */
package com.syrabex.eyescan.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.Toolbar;

import com.syrabex.eyescan.R;
import com.syrabex.eyescan.ResultsActivity;
import com.syrabex.eyescan.views.NoSwipeViewPager;

/**
 * The fragment has a role to show results of captured scans.
 */
public class ResultsListFragment extends Fragment
        implements Toolbar.OnMenuItemClickListener, ResultsActivity.RefreshSentResultsListListener {

    private ResultsActivity mActivity;
    private SectionPagerAdapter mTabsAdapter;
    /**
     * Remains false until setCanSend is called, so the send action shows a toast until then.
     */
    private boolean mCanSend;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (ResultsActivity) activity;
        // A retained instance keeps mCanSend across activity recreation. onCreateView still builds
        // a new view and a new adapter.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_results_list, container, false);
        Toolbar toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setTitle(R.string.results);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back finishes the whole activity instead of popping a fragment.
                mActivity.finish();
            }
        });
        toolbar.inflateMenu(R.menu.menu_final_result);
        toolbar.setOnMenuItemClickListener(this);

        TabLayout tabLayout = (TabLayout) fragmentView.findViewById(R.id.tabs);

        NoSwipeViewPager viewPager = (NoSwipeViewPager) fragmentView.findViewById(R.id.viewpager_container);
        // Uses the child manager, so the tab fragments are nested inside this fragment's
        // lifecycle.
        mTabsAdapter = new SectionPagerAdapter(getChildFragmentManager());

        viewPager.setAdapter(mTabsAdapter);
        tabLayout.setupWithViewPager(viewPager);

        return fragmentView;
    }

    @Override
    public void updateViewPager(boolean hasSentScans) {
        // The adapter exists only after onCreateView, so this must not be called before the view
        // is built.
        mTabsAdapter.setHasSentScans(hasSentScans);
    }

    public void setCanSend(boolean canSend) {
        mCanSend = canSend;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.send_action :

                if (mCanSend) {
                    mActivity.goToMultiselectionForSending();
                } else {
                    Toast.makeText(mActivity, R.string.no_scans_to_send, Toast.LENGTH_SHORT)
                            .show();
                }
                // The send item counts as handled whether sending starts or only the toast
                // appears.
                consumed = true;
                break;
        }

        return consumed;
    }

    /**
     * A sub class represents an adapter for viewpager in this fragment which displays two tabs:
     * "new" and "sent" results.
     */
    public class SectionPagerAdapter extends FragmentStatePagerAdapter {

        private boolean mHasSentScans;

        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);

            // Starts by assuming sent scans exist, so tab 1 shows the sent list until told
            // otherwise.
            mHasSentScans = true;
        }

        public void setHasSentScans(boolean hasSentScans) {

            // Notifies only on an actual change, so repeated calls with the same value do not
            // rebuild the pages.
            if (mHasSentScans != hasSentScans) {
                mHasSentScans = hasSentScans;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged,
            // which lets tab 1 switch to a different fragment class.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                // Position 1 is the sent tab. Any other position, in practice 0, gets the
                // new-results list.
                case 1:

                    if (mHasSentScans) {
                        fragment = NewResultsFragment.create(true);
                    } else {
                        fragment = new NoSentResultsFragment();
                    }
                    break;
                // create(false) builds the list of new results, and create(true) in the branch
                // above builds the list of sent ones.
                default: fragment = NewResultsFragment.create(false);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String tabTitle;
            switch (position) {
                case 1:
                    tabTitle  = getString(R.string.sent_label);
                    break;
                default: tabTitle  = getString(R.string.new_label);
            }
            return tabTitle;
        }
    }
}
