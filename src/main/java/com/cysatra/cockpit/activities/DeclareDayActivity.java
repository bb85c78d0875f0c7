/*
 * Form for declaring a fishing day for one boat in one tournament, both read from the launching
 * intent. The date starts as tomorrow and can be changed through a date picker that reports back
 * through onDateSet. The trip type is chosen in a single-choice dialog whose taps land in this
 * activity's onClick and are kept only when Save is pressed. Submitting goes through a
 * confirmation, checks that a type was saved, then posts the trip to the v2 API with the bearer
 * header. On success it shows the new trip number and, once that is acknowledged, finishes with
 * result code 1.
 */
package com.cysatra.cockpit.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.cysatra.cockpit.R;
import com.cysatra.cockpit.fragments.DatePickerFragment;
import com.cysatra.cockpit.helpers.MyConstants;
import com.cysatra.cockpit.models.Boat;
import com.cysatra.cockpit.models.Tournament;
import com.cysatra.cockpit.models.Trip;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeclareDayActivity extends BaseActivity implements DatePickerFragment.OnDateSelectedListener,
        DialogInterface.OnClickListener
{

    Tournament tournament;
    Boat boat;
    Button dateButton;
    Button typeButton;

    Date selectedDate;
    String selectedTripType;
    ArrayList<String> tripTypes;
    /**
     * Index of the checked row in the trip type dialog; it moves on every tap, while
     * selectedTripType changes only on Save.
     */
    int selectedTripTypeIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layday_form);



        // The order here sets the indexes the dialog and selectedTripTypeIndex use: 0 is the
        // single day trip and 1 the overnight trip.
        tripTypes = new ArrayList<>();
        tripTypes.add("Single Day Trip");
        tripTypes.add("Overnight Trip");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Declare Fishing Day");
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(MyConstants.primaryColor);
        TextView tv = findViewById(R.id.placeholder);
        tv.setText("Select the date you would like to fish");
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        dateButton = findViewById(R.id.select_date_button);
        typeButton = findViewById(R.id.select_type_button);
        typeButton.setText("Tap to Select Trip Type");
        typeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTripType();
            }
        });
        tv = findViewById(R.id.type_placeholder);
        tv.setText("Select the type of trip.");

        // Must run before the date picker or createTrip is used, since both read tournament and
        // boat.
        processIntent(getIntent());
        setupDateAndTime();

        findViewById(R.id.action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmLaydayDialog();
            }
        });
    }

    private void processIntent(Intent intent){
        boat = intent.getParcelableExtra("boat");
        tournament = intent.getParcelableExtra("tournament");
    }

    private void setupDateAndTime(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());

//        Set Calendar for tomorrow date
        calendar.add(Calendar.DATE, 1);
        // Calls onDateSet directly so the field and the button both show tomorrow before the user
        // picks anything; calendar.add rolls over month and year ends.
        onDateSet(calendar.getTime());
    }

    @Override
    public void onDateSet(Date dateSelected) {


        selectedDate = dateSelected;
        updateDateButton(dateSelected);

    }

    void updateDateButton(Date dateSelected) {
        // Uses the default locale for the month name; the server gets its own yyyy-MM-dd format
        // from parameters.
        SimpleDateFormat df = new SimpleDateFormat("MMMM dd, yyyy");

        dateButton.setText(df.format(dateSelected));
    }

//    Show the trip type dialog to let the user choose a type for the trip
    private void showTripType(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Taps on a row go to this activity's onClick, which only stores the index; closing
        // without Save leaves the type unsaved but the index moved, so the next opening pre-checks
        // that row.
        builder.setSingleChoiceItems
                (
                        tripTypes.toArray(new CharSequence[tripTypes.size()]),
                        selectedTripTypeIndex,
                        this
                );
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Save keeps whatever row was last tapped, or row 0 if none was.
                selectedTripType = tripTypes.get(selectedTripTypeIndex);
                typeButton.setText(selectedTripType);
            }
        });
        builder.show();
    }

    public void showDatePickerDialog(View v) {


        // The fragment gets the tournament and this activity as its listener; the picked date
        // arrives in onDateSet.
        DatePickerFragment newFragment = DatePickerFragment.newInstance(tournament, this);
        newFragment.show(getFragmentManager(), "datePicker");


    }


    private void showConfirmLaydayDialog() {
        showConfirmDialog(
                "Are you sure you want to declare you a fishing for this date?",
                "Yes, Submit",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createTrip();
                    }
                });
    }

    private void createTrip(){
        // selectedTripType is null until Save is pressed, and both listed types are longer than
        // three characters, so this stops only the unsaved case.
        if(selectedTripType == null || selectedTripType.length() <= 3){
            showAlertDialog("Select the type of your trip.");
            return;
        }

        // With tournament id 7 and boat id 42 this yields v2BaseUrl followed by
        // tournaments/7/boats/42/trips.json.
        String requestURL = String.format((v2BaseUrl + "tournaments/%s/boats/%s/trips.json"),
                        tournament.getTournamentId(),
                        boat.getBoatID()
                );

        AndroidNetworking.post(requestURL)
                .setPriority(Priority.HIGH)
                .addHeaders("Authorization",bearerHeader())
                .addJSONObjectBody(parameters())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Save Day",response.toString());

                       try{
                           // The trip is read from the response's data object; if data is missing,
                           // the JSONException is only logged and no confirmation appears.
                           Trip trip = Trip.createTrip(response.getJSONObject("data"));
                           String msg = String.format("Fishing day was successfully submitted. Your Trip # is %s",trip.tripNumber);
                           showAlertDialog(msg, "OK", new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   // Result code 1 tells the launching screen that a trip was
                                   // created; it is set just before finish so the caller receives
                                   // it.
                                   setResult(1);
                                   finish();
                               }
                           });

                       }
                       catch(JSONException e){
                           e.printStackTrace();
                       }

                    }

                    @Override
                    public void onError(ANError error) {
                        showErrorDialog(error);
                    }
                });
    }

//   Return parameters for saving the date
    JSONObject parameters(){
        // Produces {"trip":{"start_date":"yyyy-MM-dd","status":"declared"},"trip_type":...}, with
        // trip_type placed beside trip rather than inside it.
        JSONObject params = new JSONObject();
//        Add trip parameters to the final params object
        JSONObject tripParams = new JSONObject();

        try {

            // Locale.US keeps the digits and separators fixed whatever the device language.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

            tripParams.put("start_date", df.format(selectedDate));

//            Set Status to declared
            tripParams.put("status", "declared");

            params.put("trip", tripParams);

            if (selectedTripType != null) {
                params.put("trip_type", selectedTripType);
            }

        } catch (JSONException e) {}

        // Any JSONException is swallowed, and whatever was filled in so far is sent.
        return params;
    }


    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Called for every row tap in the trip type dialog; which is the index of the tapped row.
        selectedTripTypeIndex = which;
    }
}
