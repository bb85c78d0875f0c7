/*
 * Shows an onboarding screen that loads one tournament from the API at startup, displays its logo,
 * and passes it on to MainActivity when the user continues. onCreate wires the button and starts
 * the request. The response callback parses the "data" object into the tournament field, passes
 * its colours to MyConstants and loads the logo. showTournament reads that same field, so
 * MainActivity receives whatever it holds at the moment of the tap.
 */
package com.cysatra.cockpit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseAndJSONObjectRequestListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.cysatra.cockpit.BuildConfig;
import com.cysatra.cockpit.R;
import com.cysatra.cockpit.helpers.MyConstants;
import com.cysatra.cockpit.models.Tournament;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OnboardingActivity extends BaseActivity {
    private SimpleDraweeView draweeView;
    /**
     * Assigned only by a successful response callback and read by showTournament; it stays null
     * until then.
     */
    private Tournament tournament;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        draweeView = findViewById(R.id.logo_drawee_view);

        Button continueButton = findViewById(R.id.continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTournament();
            }
        });

        getTournament(getResources().getString(R.string.tournament_id));
    }

    private void getTournament(String tournamentId){
        // No separator is added before "tournaments/", so the base URL must end with a slash: a
        // base ending in "/" and id "7" give base + "tournaments/7.json".
        String apiUrl = getResources().getString(R.string.api_base_url) + "tournaments/"+ tournamentId +".json";
        String apiKey = "Token " + getResources().getString(R.string.api_key);
        AndroidNetworking.get(apiUrl).setPriority(Priority.HIGH)
                .addHeaders("Authorization", apiKey)
                .addHeaders("app-version", BuildConfig.VERSION_NAME)
                .addHeaders("app-platform", "android")
                .build()
                .getAsOkHttpResponseAndJSONObject(new OkHttpResponseAndJSONObjectRequestListener() {
                    @Override
                    public void onResponse(Response response, JSONObject jsonObject) {
                        Log.d("Get tournament", jsonObject.toString());
                        try {
                            // If "data" is missing or not an object, getJSONObject throws and the
                            // catch only prints the trace, leaving the field, colours and logo
                            // unchanged.
                            tournament = Tournament.createTournament(jsonObject.getJSONObject("data"));
                            MyConstants.setPrimaryColor(tournament.getPrimaryColor());
                            MyConstants.setAccentColor(tournament.getAccentColor());
                            MyConstants.setTextColor(tournament.getTextColor());

                            draweeView.setImageURI(tournament.logoUri());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A failed request is only logged, so the screen keeps its layout and the
                        // field keeps its previous value.
                        Log.d("Get tournament", "onError: ");
                    }
                });
    }

    private void showTournament(){
        preferencesManager.setOnboardingShown(true);

        Intent i = new Intent(this, MainActivity.class);
        // putExtra accepts this object only because Tournament is Serializable or Parcelable.
        i.putExtra("tournament", tournament);
        startActivity(i);
        // Finishing removes onboarding from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }
}
