/*
 * Fixed display titles for the app's screens and actions, kept as constants so that fragments and
 * adapters share one spelling.
 */
package com.cysatra.cockpit.models;

public class MyStrings {

    public static final String ANGLERS_TITLE = "Anglers";
    public static final String VIEW_PAYOUTS_TITLE = "Calcutta's & Prizes";
    public static final String BOATS_TITLE = "Boats";
    public static final String CREW_TITLE = "Crew";
    public static final String TEAMS_TITLE = "Teams";
    public static final String DIVISIONS_TITLE = "Divisions";
    public static final String SUBMIT_PHOTO_TITLE = "Submit A Tournament Photo";
    public static final String SUBMIT_RELEASE_FORM_TITLE = "Submit Release Form";
    public static final String DECLARE_FISHING_DAY_TITLE = "Declare a Fishing Day";
    public static final String TRIPS_TITLE = "Trips";
    public static final String SUBMIT_LAYDAY_TITLE = "Submit a Layday";
    /**
     * UserScoresFragment returns this from createScoresTitle.
     */
    public static final String SUBMIT_SCORE_TITLE = "Submit A Score";
    public static final String MANAGE_ANGLERS_TITLE = "Manage Anglers";
    public static final String MANAGE_BOAT_TITLE = "Manage Boat";
    public static final String MANAGE_TRIPS_TITLE = "Manage Trips";
    /**
     * UserScoresFragment.onCreate sets the same text as a literal, so editing this constant does
     * not change that title.
     */
    public static final String MANAGE_SCORES_TITLE = "Manage Scores";
    public static final String MANAGE_PRODUCTS_TITLE = "Manage Products";

}
