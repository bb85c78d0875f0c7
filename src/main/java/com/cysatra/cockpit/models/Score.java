/*
 * Holds one catch: its status code, its length and weight as text, pounds and ounces as numbers,
 * the official date and time, the angler, the score type and the asset URLs. createScore maps one
 * JSON object field by field, using string() so that a JSON null becomes a Java null, and
 * createScores maps an array by calling it for each element. The Parcel constructor and
 * writeToParcel form a pair, so their field order must match. The nested angler and score type
 * travel as Parcelables and may be null.
 */
package com.cysatra.cockpit.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One submitted catch. A new Score (not yet saved) has a null record_id and no assets.
 */
public class Score implements Parcelable {

    public String record_id;
    public int status;
    public String inches;
    public String weight;
    public double pounds;
    public double ounces;
    public String official_date;
    public String official_time;
    public Angler angler;
    public ScoreType scoreType;
    /**
     * Never null. readStringList fills it in place, and createScore only appends to it.
     */
    public ArrayList<String> assets = new ArrayList<>();

    public Score() {}

    public Score(Parcel in) {
        record_id = in.readString();
        status = in.readInt();
        inches = in.readString();
        weight = in.readString();
        pounds = in.readDouble();
        ounces = in.readDouble();
        official_date = in.readString();
        official_time = in.readString();
        // The class loader lets the Parcel find the Angler class by the name written with it. A
        // null written by writeParcelable reads back as null.
        angler = in.readParcelable(Angler.class.getClassLoader());
        scoreType = in.readParcelable(ScoreType.class.getClassLoader());
        in.readStringList(assets);
    }

    /**
     * id is mandatory. Absent or null strings, angler and score_type stay null; absent or null
     * numbers stay 0; assets is a list of URLs and stays empty when absent.
     */
    public static Score createScore(JSONObject scoreJson) throws JSONException {
        Score score = new Score();
        score.record_id = scoreJson.getString("id");
        // org.json coerces a numeric string, so "1" gives 1. An absent, null or non-numeric value
        // gives 0.
        score.status = scoreJson.optInt("status", 0);
        score.inches = string(scoreJson, "inches");
        score.weight = string(scoreJson, "weight");
        // The 0 fallback replaces optDouble's usual NaN, so a score without pounds reads as 0.0,
        // not NaN.
        score.pounds = scoreJson.optDouble("pounds", 0);
        score.ounces = scoreJson.optDouble("ounces", 0);
        score.official_date = string(scoreJson, "official_date");
        score.official_time = string(scoreJson, "official_time");
        if (!scoreJson.isNull("angler")) {
            score.angler = Angler.createAngler(scoreJson.getJSONObject("angler"));
        }
        if (!scoreJson.isNull("score_type")) {
            score.scoreType = ScoreType.createScoreType(scoreJson.getJSONObject("score_type"));
        }
        if (!scoreJson.isNull("assets")) {
            JSONArray assets = scoreJson.getJSONArray("assets");
            for (int i = 0; i < assets.length(); i++) {
                // getString turns a non-string element into its text, so a number in the array
                // still becomes a string entry.
                score.assets.add(assets.getString(i));
            }
        }
        return score;
    }

    /**
     * A single malformed score throws and discards the whole list.
     */
    public static ArrayList<Score> createScores(JSONArray scoresJson) throws JSONException {
        ArrayList<Score> scores = new ArrayList<>();
        for (int i = 0; i < scoresJson.length(); i++) {
            // Throws if an element is not an object. The partly filled list is then dropped.
            scores.add(createScore(scoresJson.getJSONObject(i)));
        }
        return scores;
    }

    // optString would turn a JSON null into "null".
    private static String string(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(record_id);
        dest.writeInt(status);
        dest.writeString(inches);
        dest.writeString(weight);
        dest.writeDouble(pounds);
        dest.writeDouble(ounces);
        dest.writeString(official_date);
        dest.writeString(official_time);
        // writeParcelable records the class name before the contents, which readParcelable needs
        // together with the matching class loader.
        dest.writeParcelable(angler, flags);
        dest.writeParcelable(scoreType, flags);
        dest.writeStringList(assets);
    }

    public static final Creator<Score> CREATOR = new Creator<Score>() {
        @Override
        public Score createFromParcel(Parcel in) {
            return new Score(in);
        }

        @Override
        public Score[] newArray(int size) {
            return new Score[size];
        }
    };
}
