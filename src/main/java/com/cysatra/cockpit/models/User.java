package com.cysatra.cockpit.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user. Their boat and team are read separately by whoever loads the user.
 */
public class User implements Parcelable {

    public String userId;
    public boolean isAdmin;

    public User() {}

    public User(Parcel in) {
        userId = in.readString();
        isAdmin = in.readInt() != 0;
    }

    /**
     * id is mandatory; an absent or null is_admin counts as false.
     */
    public static User createUser(JSONObject userJson) throws JSONException {
        User user = new User();
        user.userId = userJson.getString("id");
        user.isAdmin = userJson.optBoolean("is_admin", false);
        return user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeInt(isAdmin ? 1 : 0);
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
