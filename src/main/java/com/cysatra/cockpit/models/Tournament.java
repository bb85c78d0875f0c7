/*
 * Carries a tournament's settings as received from the server: the colour, logo and start-date
 * strings kept raw, plus eight feature flags. createTournament maps each JSON key to a field;
 * several key names differ from their field names. The colour and date getters convert the raw
 * strings again on each call, falling back instead of throwing. The Parcel constructor and
 * writeToParcel share one fixed order: six strings, then eight booleans carried as ints.
 */
package com.cysatra.cockpit.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.cysatra.cockpit.helpers.MyConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tournament's look (colours, logo), start date and the rules that decide which screens and
 * fields the app offers.
 */
public class Tournament implements Parcelable {

    public String tournamentId;
    public String primaryColor;
    public String accentColor;
    public String textColor;
    public String logoUrl;
    /**
     * Kept as the server's text. getStartDate parses it on each call, so a bad value only shows up
     * there.
     */
    public String startDate;
    public boolean decimalWeight;
    public boolean allowsUserScores;
    public boolean allowsUserScoreUploadsOnly;
    public boolean boatParticipants;
    public boolean anglerParticipants;
    public boolean tripAnglers;
    public boolean tripEvidence;
    public boolean tripVideoEvidence;

    public Tournament() {}

    /**
     * Reads must follow the exact order of writeToParcel; booleans travel as ints.
     */
    public Tournament(Parcel in) {
        tournamentId = in.readString();
        primaryColor = in.readString();
        accentColor = in.readString();
        textColor = in.readString();
        logoUrl = in.readString();
        startDate = in.readString();
        // Any non-zero int is true; writeToParcel writes only 1 or 0. From here the reads must
        // follow the same flag order as the writes.
        decimalWeight = in.readInt() != 0;
        allowsUserScores = in.readInt() != 0;
        allowsUserScoreUploadsOnly = in.readInt() != 0;
        boatParticipants = in.readInt() != 0;
        anglerParticipants = in.readInt() != 0;
        tripAnglers = in.readInt() != 0;
        tripEvidence = in.readInt() != 0;
        tripVideoEvidence = in.readInt() != 0;
    }

    /**
     * id is mandatory. Absent or null strings stay null and absent or null flags count as false.
     */
    public static Tournament createTournament(JSONObject json) throws JSONException {
        Tournament tournament = new Tournament();
        tournament.tournamentId = json.getString("id");
        tournament.primaryColor = string(json, "primary_color");
        tournament.accentColor = string(json, "accent_color");
        tournament.textColor = string(json, "text_color");
        tournament.logoUrl = string(json, "logo_url");
        tournament.startDate = string(json, "start_date");
        tournament.decimalWeight = json.optBoolean("decimal_weight", false);
        tournament.allowsUserScores = json.optBoolean("allows_user_scores", false);
        tournament.allowsUserScoreUploadsOnly = json.optBoolean("allows_user_score_uploads_only", false);
        // The JSON key has a "has_" prefix that the field drops, and requires_trip_evidence maps
        // to tripEvidence. Renaming either side breaks the mapping silently and the flag reads as
        // false.
        tournament.boatParticipants = json.optBoolean("has_boat_participants", false);
        tournament.anglerParticipants = json.optBoolean("has_angler_participants", false);
        tournament.tripAnglers = json.optBoolean("has_trip_anglers", false);
        tournament.tripEvidence = json.optBoolean("requires_trip_evidence", false);
        tournament.tripVideoEvidence = json.optBoolean("trip_video_evidence", false);
        return tournament;
    }

    // optString would turn a JSON null into "null".
    private static String string(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    /**
     * A missing or malformed colour ("#RRGGBB" expected) falls back to the colour in use now.
     */
    private static int color(String hex, int fallback) {
        try {
            // parseColor also accepts "#AARRGGBB" and colour names such as "red"; for example,
            // "#1A2B3C" gives 0xFF1A2B3C. An unknown string throws IllegalArgumentException, which
            // the RuntimeException catch turns into the fallback.
            return Color.parseColor(hex);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    public String getTournamentId() {
        return tournamentId;
    }

    public int getPrimaryColor() {
        // Parsed again on every call, so a changed primaryColor takes effect at once. An unusable
        // value yields MyConstants.primaryColor.
        return color(primaryColor, MyConstants.primaryColor);
    }

    public int getAccentColor() {
        return color(accentColor, MyConstants.accentColor);
    }

    public int getTextColor() {
        return color(textColor, MyConstants.textColor);
    }

    public String logoUri() {
        return logoUrl;
    }

    /**
     * start_date ("yyyy-MM-dd") as local midnight; null when absent or unparseable.
     */
    public Date getStartDate() {
        if (startDate == null) {
            return null;
        }
        try {
            // A new formatter is made on each call, so no formatter instance is shared between
            // threads. It uses the default time zone and is lenient: "2021-06-31" rolls over to 1
            // July. parse reads only from the start of the text, so "2021-06-21T10:00" also gives
            // 21 June.
            return new SimpleDateFormat("yyyy-MM-dd").parse(startDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean hasBoatParticipants() {
        return boatParticipants;
    }

    public boolean hasAnglerParticipants() {
        return anglerParticipants;
    }

    public boolean hasTripAnglers() {
        return tripAnglers;
    }

    public boolean requiresTripEvidence() {
        return tripEvidence;
    }

    public boolean hasTripVideoEvidence() {
        return tripVideoEvidence;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor. Adding a field means adding it at the
        // same position in both.
        dest.writeString(tournamentId);
        dest.writeString(primaryColor);
        dest.writeString(accentColor);
        dest.writeString(textColor);
        dest.writeString(logoUrl);
        dest.writeString(startDate);
        dest.writeInt(decimalWeight ? 1 : 0);
        dest.writeInt(allowsUserScores ? 1 : 0);
        dest.writeInt(allowsUserScoreUploadsOnly ? 1 : 0);
        dest.writeInt(boatParticipants ? 1 : 0);
        dest.writeInt(anglerParticipants ? 1 : 0);
        dest.writeInt(tripAnglers ? 1 : 0);
        dest.writeInt(tripEvidence ? 1 : 0);
        dest.writeInt(tripVideoEvidence ? 1 : 0);
    }

    public static final Creator<Tournament> CREATOR = new Creator<Tournament>() {
        @Override
        public Tournament createFromParcel(Parcel in) {
            return new Tournament(in);
        }

        @Override
        public Tournament[] newArray(int size) {
            return new Tournament[size];
        }
    };
}
