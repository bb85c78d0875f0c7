/*
 * Models one trip: its dates, status, trip number, start and end videos, cover images and photos,
 * a point total, its boat, its anglers and its scores. createTrip fills a Trip from a JSON object
 * and builds the nested boat, angler and score objects through their own factories; createTrips
 * maps an array. The Parcelable side carries a trip through intents, with the constructor reading
 * fields in the order writeToParcel writes them. The is… predicates classify the server's status
 * text.
 */
package com.cysatra.cockpit.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Trip implements Parcelable {

    public String tripId;
    public String startDate;
    public String endDate;
    public String status;
    public String tripNumber;
    public String startVideo;
    public String endVideo;
    public String startVideoCoverUrl;
    public String endVideoCoverUrl;
    public String message;
    public String startPhoto;
    public String endPhoto;
    /**
     * Stays 0 when the JSON lacks "points" or has it as null.
     */
    public int points = 0;
    public Boat boat;
    /**
     * Null when the JSON had no anglers; after a trip passes through a Parcel, a null list comes
     * back empty because readTypedList fills a fresh list.
     */
    public ArrayList<Angler> anglers;
    public ArrayList<Score> scores;

    public Trip() {}

    /**
     * The order must match writeToParcel exactly; both put startVideoCoverUrl right after
     * startVideo, which differs from the order of the field declarations.
     */
    public Trip(Parcel in) {
        tripId = in.readString();
        startDate = in.readString();
        endDate = in.readString();
        status = in.readString();
        tripNumber = in.readString();
        startVideo = in.readString();
        startVideoCoverUrl = in.readString();
        endVideo = in.readString();
        endVideoCoverUrl = in.readString();
        message = in.readString();
        startPhoto = in.readString();
        endPhoto = in.readString();
        points = in.readInt();
        // The boat is read with Boat's class loader; a null boat is written as null and comes back
        // as null.
        boat = in.readParcelable(Boat.class.getClassLoader());
        anglers = new ArrayList<>();
        in.readTypedList(anglers, Angler.CREATOR);
        scores = new ArrayList<>();
        in.readTypedList(scores, Score.CREATOR);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTripNumber() {
        return tripNumber;
    }

    public void setTripNumber(String tripNumber) {
        this.tripNumber = tripNumber;
    }

    public String getStartVideo() {
        return startVideo;
    }

    public void setStartVideo(String startVideo) {
        this.startVideo = startVideo;
    }

    public String getEndVideo() {
        return endVideo;
    }

    public void setEndVideo(String endVideo) {
        this.endVideo = endVideo;
    }

    public ArrayList<Angler> getAnglers() {
        return anglers;
    }

    public void setAnglers(ArrayList<Angler> anglers) {
        this.anglers = anglers;
    }

    public ArrayList<Score> getScores() {
        return scores;
    }

    public void setScores(ArrayList<Score> scores) {
        this.scores = scores;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Boat getBoat() {
        return boat;
    }

    public void setBoat(Boat boat) {
        this.boat = boat;
    }

    public String getStartVideoCoverUrl() {
        return startVideoCoverUrl;
    }

    public void setStartVideoCoverUrl(String startVideoCoverUrl) {
        this.startVideoCoverUrl = startVideoCoverUrl;
    }

    public String getEndVideoCoverUrl() {
        return endVideoCoverUrl;
    }

    public void setEndVideoCoverUrl(String endVideoCoverUrl) {
        this.endVideoCoverUrl = endVideoCoverUrl;
    }

    /**
     * id, trip_number, start_date, start_video, end_video, status, start_video_cover and
     * end_video_cover are required and throw JSONException if missing. A JSON null in one of them
     * becomes the four-letter text "null", because getString turns JSON null into that string.
     */
    public static Trip createTrip(JSONObject tripJson) throws JSONException {
        Trip trip = new Trip();
        trip.setTripId(tripJson.getString("id"));
        trip.setTripNumber(tripJson.getString("trip_number"));
        trip.setStartDate(tripJson.getString("start_date"));
        // Absent or null leaves endDate null; this applies to every field read behind a has/isNull
        // check below.
        if (tripJson.has("end_date") && !tripJson.isNull("end_date")) {
            trip.setEndDate(tripJson.getString("end_date"));
        }
        trip.setStartVideo(tripJson.getString("start_video"));
        trip.setEndVideo(tripJson.getString("end_video"));
        trip.setStatus(tripJson.getString("status"));
        if (tripJson.has("message") && !tripJson.isNull("message")) {
            trip.setMessage(tripJson.getString("message"));
        }

        if (tripJson.has("points") && !tripJson.isNull("points")) {
            trip.points = tripJson.getInt("points");
        }
        if (tripJson.has("start_photo") && !tripJson.isNull("start_photo")) {
            trip.startPhoto = tripJson.getString("start_photo");
        }
        if (tripJson.has("end_photo") && !tripJson.isNull("end_photo")) {
            trip.endPhoto = tripJson.getString("end_photo");
        }
        trip.setStartVideoCoverUrl(tripJson.getString("start_video_cover"));
        trip.setEndVideoCoverUrl(tripJson.getString("end_video_cover"));
        // Nested arrays and the boat go through the Angler, Score and Boat factories, and an error
        // inside one of them fails the whole trip.
        if (tripJson.has("anglers") && !tripJson.isNull("anglers")) {
            trip.setAnglers(Angler.createAnglers(tripJson.getJSONArray("anglers")));
        }
        if (tripJson.has("scores") && !tripJson.isNull("scores")) {
            trip.setScores(Score.createScores(tripJson.getJSONArray("scores")));
        }
        if (tripJson.has("boat") && !tripJson.isNull("boat")) {
            trip.setBoat(Boat.createBoat(tripJson.getJSONObject("boat")));
        }
        return trip;
    }

    public static ArrayList<Trip> createTrips(JSONArray tripJsonArray) throws JSONException {
        ArrayList<Trip> trips = new ArrayList<>();
        for (int i = 0; i < tripJsonArray.length(); i++) {
            trips.add(createTrip(tripJsonArray.getJSONObject(i)));
        }
        return trips;
    }

    /**
     * Status checks ignore case and need a non-null status, which createTrip always sets; on a
     * Trip made by the no-argument constructor, status is null and these calls throw.
     */
    public boolean isStarted() {
        return status.equalsIgnoreCase("started");
    }

    public boolean isActive() {
        // Two server values count as active: "Active" and "DECLARED" both return true, while
        // "started" does not.
        return status.equalsIgnoreCase("active") || status.equalsIgnoreCase("declared");
    }

    public boolean isEnded() {
        return status.equalsIgnoreCase("ended");
    }

    public boolean isCompleted() {
        return status.equalsIgnoreCase("completed");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tripId);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(status);
        dest.writeString(tripNumber);
        dest.writeString(startVideo);
        dest.writeString(startVideoCoverUrl);
        dest.writeString(endVideo);
        dest.writeString(endVideoCoverUrl);
        dest.writeString(message);
        dest.writeString(startPhoto);
        dest.writeString(endPhoto);
        dest.writeInt(points);
        // Nested objects use the same flags, and the lists below are written with their own
        // CREATORs' counterpart, writeTypedList.
        dest.writeParcelable(boat, flags);
        dest.writeTypedList(anglers);
        dest.writeTypedList(scores);
    }

    public static final Creator<Trip> CREATOR = new Creator<Trip>() {
        @Override
        public Trip createFromParcel(Parcel in) {
            return new Trip(in);
        }

        @Override
        public Trip[] newArray(int size) {
            return new Trip[size];
        }
    };
}
