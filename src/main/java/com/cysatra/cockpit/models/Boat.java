/*
 * Models a boat as an id, an optional name and the anglers aboard it. createBoat builds one from a
 * server JSON object, and the Parcel constructor rebuilds one written by writeToParcel, which lets
 * a Boat travel as an intent extra. The constructor must read the fields in the same order that
 * writeToParcel writes them.
 */
package com.cysatra.cockpit.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A boat in a tournament with the anglers aboard it.
 */
public class Boat implements Parcelable {

    public String boatID;
    public String name;
    /**
     * Starts empty rather than null. readTypedList can then fill it in place, and a boat whose
     * JSON has no anglers still has a usable list.
     */
    public ArrayList<Angler> anglers = new ArrayList<>();

    public Boat() {}

    public Boat(Parcel in) {
        boatID = in.readString();
        name = in.readString();
        // Appends into the list created by the field initialiser, and must stay third to match
        // writeToParcel.
        in.readTypedList(anglers, Angler.CREATOR);
    }

    /**
     * id is mandatory. An absent or null anglers key leaves the list empty, not null.
     */
    public static Boat createBoat(JSONObject boatJson) throws JSONException {
        Boat boat = new Boat();
        boat.boatID = boatJson.getString("id");
        if (!boatJson.isNull("name")) {
            boat.name = boatJson.getString("name");
        }
        if (!boatJson.isNull("anglers")) {
            // Replaces the empty default list with a new one. A malformed angler entry throws out
            // of createBoat.
            boat.anglers = Angler.createAnglers(boatJson.getJSONArray("anglers"));
        }
        return boat;
    }

    public String getBoatID() {
        return boatID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(boatID);
        dest.writeString(name);
        dest.writeTypedList(anglers);
    }

    public static final Creator<Boat> CREATOR = new Creator<Boat>() {
        @Override
        public Boat createFromParcel(Parcel in) {
            return new Boat(in);
        }

        @Override
        public Boat[] newArray(int size) {
            return new Boat[size];
        }
    };
}
