package com.cysatra.cockpit.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.error.ANError;
import com.cysatra.cockpit.R;
import com.cysatra.cockpit.activities.BaseActivity;
import com.cysatra.cockpit.helpers.MyConstants;
import com.cysatra.cockpit.models.Tournament;

/**
 * Base for the app's list screens. It must be hosted by a BaseActivity, which supplies the token
 * and the dialogs.
 */
public class BaseFragment extends Fragment {

    public Tournament tournament;
    public ProgressBar progressBar;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set in onAttach, so it is ready from onCreate on.
     */
    public String v2BaseUrl;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        v2BaseUrl = context.getString(R.string.v2_base_url);
    }

    /**
     * Finds the swipe_refresh_layout in the given view; pulling it down calls refreshData, which
     * must end the refresh with swipeRefreshLayout.setRefreshing(false).
     */
    public void setupSwipeRefreshLayout(View rootView) {
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(MyConstants.primaryColor);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
    }

    /**
     * Subclasses reload their data here.
     */
    public void refreshData() {
    }

    public String bearerHeader() {
        return host().bearerHeader();
    }

    /**
     * A response that arrives after the fragment has left its activity shows nothing.
     */
    public void showErrorDialog(ANError error) {
        if (host() != null) {
            host().showErrorDialog(error);
        }
    }

    public void showConfirmDialog(String message, String okButtonTitle, DialogInterface.OnClickListener onAccept) {
        if (host() != null) {
            host().showConfirmDialog(message, okButtonTitle, onAccept);
        }
    }

    private BaseActivity host() {
        return (BaseActivity) getActivity();
    }

    public interface OnFragmentInteractionListener {
        void showDrawerToggle(boolean show);
    }
}
