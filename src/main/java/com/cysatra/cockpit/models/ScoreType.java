/*
 * Holds the settings of one score category: which of length, weight, girth, photo and video are
 * shown or required, whether an angler is needed, the allowed dates and the possible statuses.
 * createScoreType maps one JSON object onto these fields, and createScoreTypes does the same for
 * an array. The Parcelable side lets instances travel in intents and bundles. writeToParcel and
 * the Parcel constructor must handle the fields in exactly the same order, with each boolean
 * stored as an int.
 */
package com.cysatra.cockpit.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreType implements Parcelable {
    public String typeId;
    public String title;
    public int sortOrder;
    public boolean showLength;
    public boolean showWeight;
    public boolean uploadPhoto;
    public boolean uploadVideo;
    public boolean lengthRequired;
    public boolean weightRequired;
    public boolean photoRequired;
    public boolean videoRequired;
    public boolean isRequired;
    public boolean showGirth;
    public boolean girthRequired;
    public boolean anglerRequired;
    public boolean allowMultipleUploads;
    /**
     * Null unless the JSON had a non-null "dates" array; each entry is a yyyy-MM-dd day.
     */
    public List<Date> dates;
    /**
     * Null unless the JSON had a non-null "statuses" array.
     */
    public List<ScoreStatus> statuses;

    public ScoreType() {}

    /**
     * Reads in the exact order writeToParcel writes, so a new field has to be added at the same
     * position in both methods or every later value shifts.
     */
    public ScoreType(Parcel in) {
        typeId = in.readString();
        title = in.readString();
        sortOrder = in.readInt();
        // Booleans come back from the 1 or 0 ints writeToParcel stores; any nonzero value reads as
        // true.
        showLength = in.readInt() != 0;
        showWeight = in.readInt() != 0;
        uploadPhoto = in.readInt() != 0;
        uploadVideo = in.readInt() != 0;
        lengthRequired = in.readInt() != 0;
        weightRequired = in.readInt() != 0;
        photoRequired = in.readInt() != 0;
        videoRequired = in.readInt() != 0;
        isRequired = in.readInt() != 0;
        showGirth = in.readInt() != 0;
        girthRequired = in.readInt() != 0;
        anglerRequired = in.readInt() != 0;
        allowMultipleUploads = in.readInt() != 0;
        dates = new ArrayList<>();
        // Reads into a fresh list, so a dates field that was null when written comes back as an
        // empty list, not as null.
        in.readList(dates, null);
        // ScoreStatus is an app class, so it needs the app's class loader, not the default one.
        statuses = new ArrayList<>();
        in.readList(statuses, ScoreStatus.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every key read with a plain getter is required, and a missing one throws JSONException; only
     * is_length, dates and statuses are optional.
     */
    static public ScoreType createScoreType (JSONObject jsonScoreType) throws JSONException {
        ScoreType scoreType = new ScoreType();
        scoreType.typeId = jsonScoreType.getString("id");
        scoreType.title = jsonScoreType.getString("name");
        scoreType.sortOrder = jsonScoreType.getInt("sort_order");
        // Absent or JSON null leaves showLength at its default of false.
        if (jsonScoreType.has("is_length") && !jsonScoreType.isNull("is_length")) {
            scoreType.showLength = jsonScoreType.getBoolean("is_length");
        }
        scoreType.showWeight = jsonScoreType.getBoolean("is_weight");
        scoreType.uploadPhoto = jsonScoreType.getBoolean("upload_photo");
        scoreType.uploadVideo = jsonScoreType.getBoolean("upload_video");
        scoreType.lengthRequired = jsonScoreType.getBoolean("length_required");
        scoreType.weightRequired = jsonScoreType.getBoolean("weight_required");
        scoreType.girthRequired = jsonScoreType.getBoolean("require_girth");
        scoreType.anglerRequired = jsonScoreType.getBoolean("require_angler");
        scoreType.showGirth = jsonScoreType.getBoolean("show_girth");
        scoreType.photoRequired = jsonScoreType.getBoolean("photo_required");
        scoreType.videoRequired = jsonScoreType.getBoolean("video_required");
        scoreType.allowMultipleUploads = jsonScoreType.getBoolean("allow_multiple_uploads");
        scoreType.isRequired = jsonScoreType.getBoolean("is_required");
        if (jsonScoreType.has("dates") && !jsonScoreType.isNull("dates")) {
            JSONArray dates = jsonScoreType.getJSONArray("dates");
            ArrayList<Date> dateList = new ArrayList<>();
            // The pattern is parsed in the device's default time zone, so each date is midnight
            // local time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            for (int index = 0; index < dates.length(); index++) {
                try {
                    // A string that does not parse is logged and skipped: for three strings with
                    // one malformed, the list holds two dates.
                    dateList.add(dateFormat.parse(dates.getString(index)));
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }
            }
            scoreType.dates = dateList;
        }
        if (jsonScoreType.has("statuses") && !jsonScoreType.isNull("statuses")) {
            JSONArray statuses = jsonScoreType.getJSONArray("statuses");
            // The status names are gathered as plain strings first and then turned into
            // ScoreStatus objects in one call.
            ArrayList<String> scoreStatuses = new ArrayList<>();
            for (int index = 0; index < statuses.length(); index++) {
                scoreStatuses.add(statuses.getString(index));
            }
            scoreType.statuses = ScoreStatus.createStatuses(scoreStatuses);
        }
        return scoreType;
    }

    /**
     * One malformed element aborts the whole list by throwing, and no partial list is returned.
     */
    static public ArrayList<ScoreType> createScoreTypes (JSONArray jsonScoreTypes) throws JSONException {
        ArrayList<ScoreType> scoreTypes = new ArrayList<>();
        for (int index = 0; index < jsonScoreTypes.length(); index++) {
            scoreTypes.add(createScoreType(jsonScoreTypes.getJSONObject(index)));
        }
        return scoreTypes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is what the Parcel constructor reads back.
        dest.writeString(typeId);
        dest.writeString(title);
        dest.writeInt(sortOrder);
        dest.writeInt(showLength ? 1 : 0);
        dest.writeInt(showWeight ? 1 : 0);
        dest.writeInt(uploadPhoto ? 1 : 0);
        dest.writeInt(uploadVideo ? 1 : 0);
        dest.writeInt(lengthRequired ? 1 : 0);
        dest.writeInt(weightRequired ? 1 : 0);
        dest.writeInt(photoRequired ? 1 : 0);
        dest.writeInt(videoRequired ? 1 : 0);
        dest.writeInt(isRequired ? 1 : 0);
        dest.writeInt(showGirth ? 1 : 0);
        dest.writeInt(girthRequired ? 1 : 0);
        dest.writeInt(anglerRequired ? 1 : 0);
        dest.writeInt(allowMultipleUploads ? 1 : 0);
        dest.writeList(dates);
        dest.writeList(statuses);
    }

    public static final Creator<ScoreType> CREATOR = new Creator<ScoreType>() {
        @Override
        public ScoreType createFromParcel(Parcel in) {
            return new ScoreType(in);
        }

        @Override
        public ScoreType[] newArray(int size) {
            return new ScoreType[size];
        }
    };

    @Override
    public String toString() {
        // Returns the title, so any view that renders items with toString shows the type's name.
        return title;
    }
}
