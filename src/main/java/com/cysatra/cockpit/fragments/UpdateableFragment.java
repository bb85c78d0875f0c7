package com.cysatra.cockpit.fragments;

/**
 * A screen that can be told to refresh itself when something it shows changes.
 */
public interface UpdateableFragment {

    void update(String keyValue);

    void updateLeaderboard(String keyValue);
}
