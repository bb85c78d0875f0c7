/*
 * Checks that a Trip survives a Parcel round trip. The trip is fetched over HTTP with the captain
 * token, after the seed data gains a score asset and a score type date so those lists are not
 * empty. It is then written, rewound and read back with Trip.CREATOR. The copy must use every byte
 * written and match the original field for field, and a few nested values are checked by name.
 */
package com.cysatra.cockpit.models;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.cysatra.cockpit.JobTestBase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TripParcelTest extends JobTestBase {

    /**
     * Compares lists element by element, objects of the app's own com.cysatra classes through
     * their public non-static fields recursively, and anything else, including null, with equals;
     * private fields are not reached.
     */
    static void same(Object a, Object b) throws Exception {
        if (a instanceof List) {
            assertEquals(((List<?>) a).size(), ((List<?>) b).size());
            for (int i = 0; i < ((List<?>) a).size(); i++) same(((List<?>) a).get(i), ((List<?>) b).get(i));
        } else if (a == null || !a.getClass().getName().startsWith("com.cysatra")) {
            assertEquals(a, b);
        } else {
            for (Field f : a.getClass().getFields()) if (!Modifier.isStatic(f.getModifiers())) same(f.get(a), f.get(b));
        }
    }

    @Test
    public void tripFromTheServerComesBackFromAParcelFieldForField() throws Exception {
        server.state.getJSONArray("scores").getJSONObject(0).getJSONArray("assets").put("http://localhost:8315/uploads/31/fish.jpg");
        server.state.getJSONArray("score_types").getJSONObject(0).put("dates", new JSONArray().put("2021-06-15"));
        String body = new OkHttpClient().newCall(new Request.Builder().url("http://localhost:8315/api/v2/tournaments/315/boats/12/trips.json")
                .header("Authorization", "Bearer captain-token").build()).execute().body().string();
        Trip trip = Trip.createTrip(new JSONObject(body).getJSONArray("data").getJSONObject(0));
        Parcel parcel = Parcel.obtain();
        trip.writeToParcel(parcel, 0);
        // Rewinding to 0 is needed before reading, since writing leaves the position at the end.
        parcel.setDataPosition(0);
        Trip copy = Trip.CREATOR.createFromParcel(parcel);
        assertEquals(0, parcel.dataAvail());
        same(trip, copy);
        Score score = copy.scores.get(0);
        assertEquals("Pending", score.scoreType.statuses.get(0).name);
        assertEquals("Ann Lee", score.angler.getName());
        assertEquals(1, score.assets.size());
        assertEquals(2, copy.boat.anglers.size());
        assertEquals(2, copy.anglers.size());
    }
}
