package com.cysatra.cockpit.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person fishing in a tournament, with the team they belong to, if any.
 */
public class Angler implements Parcelable {

    public String anglerID;
    public String firstName = "";
    public String lastName = "";
    public Team team;

    public Angler() {}

    public Angler(Parcel in) {
        anglerID = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        team = in.readParcelable(Team.class.getClassLoader());
    }

    /**
     * id is mandatory. An absent or null name part stays "", and an absent or null team stays null.
     */
    public static Angler createAngler(JSONObject anglerJson) throws JSONException {
        Angler angler = new Angler();
        angler.anglerID = anglerJson.getString("id");
        if (!anglerJson.isNull("first_name")) {
            angler.firstName = anglerJson.getString("first_name");
        }
        if (!anglerJson.isNull("last_name")) {
            angler.lastName = anglerJson.getString("last_name");
        }
        if (!anglerJson.isNull("team")) {
            angler.team = Team.createTeam(anglerJson.getJSONObject("team"));
        }
        return angler;
    }

    /**
     * A single malformed angler throws and discards the whole list.
     */
    public static ArrayList<Angler> createAnglers(JSONArray anglersJson) throws JSONException {
        ArrayList<Angler> anglers = new ArrayList<>();
        for (int i = 0; i < anglersJson.length(); i++) {
            anglers.add(createAngler(anglersJson.getJSONObject(i)));
        }
        return anglers;
    }

    /**
     * "Ann Lee".
     */
    public String getName() {
        return (firstName + " " + lastName).trim();
    }

    /**
     * "Lee, Ann"; the comma is left out when either part is empty.
     */
    public String getReversedName() {
        if (firstName.isEmpty() || lastName.isEmpty()) {
            return getName();
        }
        return lastName + ", " + firstName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(anglerID);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeParcelable(team, flags);
    }

    public static final Creator<Angler> CREATOR = new Creator<Angler>() {
        @Override
        public Angler createFromParcel(Parcel in) {
            return new Angler(in);
        }

        @Override
        public Angler[] newArray(int size) {
            return new Angler[size];
        }
    };
}
