package com.cysatra.cockpit.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A score's review status: a numeric code and its label. toString gives the code, which is what
 * the score form sends as score[status].
 */
public class ScoreStatus implements Parcelable {

    public int code;
    public String name;

    public ScoreStatus() {}

    public ScoreStatus(Parcel in) {
        code = in.readInt();
        name = in.readString();
    }

    /**
     * 1 is "Pending", 3 "Weight Verified", 9 "Length Verified"; any other code is "Status <code>".
     */
    public static ScoreStatus createStatus(int code) {
        ScoreStatus status = new ScoreStatus();
        status.code = code;
        switch (code) {
            case 1: status.name = "Pending"; break;
            case 3: status.name = "Weight Verified"; break;
            case 9: status.name = "Length Verified"; break;
            default: status.name = "Status " + code;
        }
        return status;
    }

    /**
     * Each string is a numeric code, e.g. "1". An entry that is not a number is skipped, so the
     * list can be shorter than the input.
     */
    public static ArrayList<ScoreStatus> createStatuses(List<String> codes) {
        ArrayList<ScoreStatus> statuses = new ArrayList<>();
        for (String code : codes) {
            try {
                statuses.add(createStatus(Integer.parseInt(code.trim())));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return statuses;
    }

    @Override
    public String toString() {
        return String.valueOf(code);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(name);
    }

    public static final Creator<ScoreStatus> CREATOR = new Creator<ScoreStatus>() {
        @Override
        public ScoreStatus createFromParcel(Parcel in) {
            return new ScoreStatus(in);
        }

        @Override
        public ScoreStatus[] newArray(int size) {
            return new ScoreStatus[size];
        }
    };
}
