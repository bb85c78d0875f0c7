package com.cysatra.cockpit.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A team in a tournament. Only its id is kept; it comes from JSON or a Parcel.
 */
public class Team implements Parcelable {

    public String teamID;

    public Team() {}

    public Team(Parcel in) {
        teamID = in.readString();
    }

    /**
     * id is mandatory, and a missing key throws JSONException.
     */
    public static Team createTeam(JSONObject teamJson) throws JSONException {
        Team team = new Team();
        team.teamID = teamJson.getString("id");
        return team;
    }

    public String getTeamID() {
        return teamID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(teamID);
    }

    public static final Creator<Team> CREATOR = new Creator<Team>() {
        @Override
        public Team createFromParcel(Parcel in) {
            return new Team(in);
        }

        @Override
        public Team[] newArray(int size) {
            return new Team[size];
        }
    };
}
