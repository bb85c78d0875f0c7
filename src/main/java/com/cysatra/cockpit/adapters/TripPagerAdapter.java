package com.cysatra.cockpit.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.cysatra.cockpit.fragments.TripAnglersFragment;
import com.cysatra.cockpit.fragments.TripScoresFragment;
import com.cysatra.cockpit.models.Angler;
import com.cysatra.cockpit.models.MyStrings;
import com.cysatra.cockpit.models.Tournament;
import com.cysatra.cockpit.models.Trip;

import java.util.ArrayList;

/**
 * Pages of a trip: the anglers page when the tournament has trip anglers, then, once the trip
 * exists, its scores page. Every page is rebuilt on notifyDataSetChanged, so it shows mTrip.
 */
public class TripPagerAdapter extends FragmentStatePagerAdapter {

    public Trip mTrip;
    public TripAnglersFragment anglersFragment;
    private final Tournament mTournament;
    private final ArrayList<Angler> mAnglers;

    public TripPagerAdapter(FragmentManager fm, Trip trip, Tournament tournament, ArrayList<Angler> anglers, TripPagerListener listener) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mTrip = trip;
        mTournament = tournament;
        mAnglers = anglers;
    }

    private boolean isAnglersPage(int position) {
        return position == 0 && mTournament.hasTripAnglers();
    }

    @Override
    public Fragment getItem(int position) {
        if (isAnglersPage(position)) {
            return TripAnglersFragment.newInstance(mTrip, mAnglers);
        }
        return TripScoresFragment.newInstance(mTrip, mTournament);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object fragment = super.instantiateItem(container, position);
        if (fragment instanceof TripAnglersFragment) {
            anglersFragment = (TripAnglersFragment) fragment;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return (mTournament.hasTripAnglers() ? 1 : 0) + (mTrip != null ? 1 : 0);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return isAnglersPage(position) ? MyStrings.ANGLERS_TITLE : "Scores";
    }

    public interface TripPagerListener {
        void didUpdateTripAnglers(ArrayList<Angler> tripAnglers);

        boolean canEditTripAnglers();
    }
}
