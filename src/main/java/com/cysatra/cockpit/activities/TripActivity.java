/*
 * Runs the screen that starts, ends and completes one tournament trip for a boat, using the trip,
 * tournament, boat and anglers passed in the launching intent. A null trip means nothing exists on
 * the server yet; the single action button then steps the trip from creation to active, ended and
 * completed. Starting or ending first fetches the device location (asking for permission if
 * needed) and, for tournaments needing evidence, a recorded video, before a multipart request is
 * sent. Every successful server reply replaces mTrip and calls setupTrip, which redraws the
 * header, pager and button for the new status. userLocation, videoFile and mCurrentVideoPath are
 * filled step by step along that path and cleared after a successful upload.
 */
package com.cysatra.cockpit.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.iceteck.silicompressorr.SiliCompressor;
import com.cysatra.cockpit.R;
import com.cysatra.cockpit.adapters.TripPagerAdapter;
import com.cysatra.cockpit.helpers.MyConstants;
import com.cysatra.cockpit.models.Angler;
import com.cysatra.cockpit.models.Boat;
import com.cysatra.cockpit.models.Score;
import com.cysatra.cockpit.models.Tournament;
import com.cysatra.cockpit.models.Trip;

import java.io.File;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the pager listener so the pager's fragments can report which anglers were picked and
 * ask whether picking is still allowed.
 */
public class TripActivity extends BaseActivity implements TripPagerAdapter.TripPagerListener{

  /**
   * Null until a trip is created or passed in; most branches below choose between create and
   * manage behaviour by testing this field.
   */
  Trip mTrip;
  Tournament mTournament;
  Boat mBoat;
  ArrayList<Angler> mAnglers;
  ArrayList<Score> mScores;

  TextView mStartDateView;
  TextView mEndDateView;
  TextView mTripNumberView;
  ViewPager mViewPager;
  TabLayout mTabLayout;
  TripPagerAdapter mPagerAdapter;
  Button mActionButton;
  ActionBar actionBar;
  /**
   * Replaced by didUpdateTripAnglers and only read when createTrip builds the angler id list.
   */
  ArrayList<Angler> selectedAnglers;

  ProgressBar mProgressBar;
  LinearLayout progressLayout;
  TextView uploadLabel;

  private FusedLocationProviderClient fusedLocationProviderClient;
  /**
   * These request codes let onRequestPermissionsResult tell a location answer from a storage
   * answer.
   */
  private int LOCATION_REQUEST_CODE = 233;
  private int WRITE_STORAGE_REQUEST_CODE = 333;
  /**
   * Set by the location callback, read by createTrip and endTrip, and reset to null after each
   * successful request so a later step must fetch a fresh fix.
   */
  Location userLocation;
  private static final int START_VIDEO_CHOOSER = 1111;
  private static final int END_VIDEO_CHOOSER = 2222;
  /**
   * When non-null it is attached as the start or end video; otherwise the request goes out without
   * a file.
   */
  File videoFile;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_trip);

    // Enable back button
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setElevation(0);
      actionBar = getSupportActionBar();
    }

    // Get a fused location provider to try to get the user's location
    fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

    // Init list of selected anglers
    selectedAnglers = new ArrayList<>();

    // Views
    mProgressBar = findViewById(R.id.progressBar);
    mTripNumberView = findViewById(R.id.trip_number);
    mStartDateView = findViewById(R.id.start_date);
    mEndDateView = findViewById(R.id.end_date);
    uploadLabel = findViewById(R.id.upload_label);
    progressLayout = findViewById(R.id.progress_container);
    // A maximum of 100 matches the whole-number percentage the upload listeners compute.
    mProgressBar.setMax(100);


    // Check startup data
    Intent intent = getIntent();
    // A missing extra yields null here; mTournament is read unconditionally below, so callers must
    // always supply the tournament.
    mTrip = intent.getParcelableExtra("trip");
    mTournament = intent.getParcelableExtra("tournament");
    mBoat = intent.getParcelableExtra("boat");
    mAnglers = intent.getParcelableArrayListExtra("anglers");

    // Styles
    mStartDateView.setTextColor(MyConstants.textColor);
    mEndDateView.setTextColor(MyConstants.textColor);

    // View Pager Setup Logic
    mViewPager = findViewById(R.id.viewPager);
    mTabLayout = findViewById(R.id.tabs);
    mTabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
    mActionButton = findViewById(R.id.action_button);
    mActionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        handleActionClick();
      }
    });


    if (mTrip != null) {
      setupTrip();
    } else {
      actionBar.setTitle("Create a New Trip");
      int accentColor = ContextCompat.getColor(TripActivity.this, R.color.colorAccentDark);
      // Without trip anglers there is nothing to choose, so the tabs are hidden; with them, the
      // pager opens so anglers can be chosen before the trip is created.
      if(!mTournament.hasTripAnglers()) {
        // Start the trip
        if (mTournament.requiresTripEvidence()) {
          mStartDateView.setText("Trip not started yet, upload a start video now");
          mActionButton.setText("Start Trip & Upload Video");
        } else {
          mStartDateView.setText("Trip not started yet.");
          mActionButton.setText("Start Trip");
        }
        mTabLayout.setVisibility(View.GONE);
        mActionButton.setBackgroundColor(accentColor);
      } else {
        // Allow angler selection
        int redColor = ContextCompat.getColor(TripActivity.this, R.color.red);
        mActionButton.setBackgroundColor(redColor);
        mTripNumberView.setTextColor(MyConstants.primaryColor);
        mActionButton.setText("Start Trip");
        setupTripPager();
      }
    }

    // With mTrip still null, hideProgress makes the action button visible.
    hideProgress();

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data){
    super.onActivityResult(requestCode, resultCode, data);

    // Only a successful result for request code 1001 is handled; any other code or a cancelled
    // capture is ignored.
    if(resultCode == Activity.RESULT_OK && requestCode == 1001){

      // Make sure video and not a photo was successfully taken
      String mimeType = getContentResolver().getType(fileUri);
      // The first half of the MIME type decides the kind, e.g. "video/mp4" gives "video" and
      // "image/jpeg" gives "image".
      String fileExt = mimeType.split("/")[0];
      // video or image
      if(fileExt.equals("video")){
        // The recorded file is used as is here; only the storage-permission path runs compression.
        videoFile = new File(mCurrentVideoPath);
        if(mTrip == null){
          createTrip();
        } else {
          endTrip();
        }
      } else {
        showAlertDialog("You must upload a video not a photo.");
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Granting location resumes the flow that checkPermission interrupted by calling
    // getCurrentLocation again.
    if(requestCode == LOCATION_REQUEST_CODE){ // Check if permissions were granted
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
        // Go start a trip
        getCurrentLocation();
      } else {
        showConfirmDialog("Location services are turned off. You must turn them on to continue.", "Go to Settings", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
          }
        });
      }
    } else if(requestCode == WRITE_STORAGE_REQUEST_CODE){
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
        // Compress the video before uploading
        compressVideo();
      } else {
        showAlertDialog("Uploads may take a long time since we cannot compress the video for you first.");
      }
    }
  }

  /**
   * Entry step of both the start and end flows. If permission is missing, checkPermission triggers
   * the system prompt and the flow resumes in onRequestPermissionsResult. Evidence tournaments go
   * on to record a video, whose result returns through onActivityResult; others send the trip
   * request straight away, creating or ending depending on whether mTrip exists.
   */
  private void getCurrentLocation(){
    // Permission Check
    if(checkPermission()){
      fusedLocationProviderClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
        @Override
        public void onSuccess(Location location) {
          // Got last known location. In some rare situations this can be null.
          if (location != null) {
            userLocation = location;
            // Logic to handle location object
            if(mTournament.requiresTripEvidence()){
              if(mTournament.hasTripVideoEvidence()){
                // Take or upload a video, we waited to get the location before we go get the video.
                takeAVideo();
              }
            } else {
              // Just send the trip as it stands
              if(mTrip != null){
                // Finish the trip
                endTrip();
              } else {
                // Start the trip as normal
                createTrip();
              }
            }
          } else {
            showAlertDialog("Unable to get your location. Please try again, or another device.");
          }
        }
      });
    }
  }

  /**
   * Returns true only when fine location is already granted; a false result means a request dialog
   * is now showing and its answer arrives asynchronously.
   */
  private boolean checkPermission(){
    // First check if we are already allowed to use location
    if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
      // Not granted, request permission
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
      return false;
    } else {
      return true;
    }
  }

  private boolean checkWriteStoragePermission(){
    // First check if we are already allowed to write to storage
    if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
      // Not granted, request permission
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_REQUEST_CODE);
      return false;
    } else {
      return true;
    }
  }


  /**
   * Creates the output folder under external storage, named after the package; mkdirs returns
   * false when the folder already exists, so isDirectory lets compression go ahead in that case
   * too.
   */
  void compressVideo(){
    String OUTPUT_DIR =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
        + getPackageName() + "/media/videos";

    File f = new File(OUTPUT_DIR);
    showProgress();
    if (f.mkdirs() || f.isDirectory()) {
      //Start Compression
      new VideoCompressAsyncTask(this).execute(mCurrentVideoPath, f.getPath());
    }
  }

  /**
   * Declared as an inner class so onPostExecute can set the activity's videoFile and call
   * createTrip or endTrip directly.
   */
  class VideoCompressAsyncTask extends AsyncTask<String, String, String> {

    Context mContext;

    public VideoCompressAsyncTask(Context context){
      mContext = context;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... paths) {
      // If the compressor throws URISyntaxException, the task returns null instead of a path, and
      // the recorded video is sent uncompressed.
      String filePath = null;
      try {

        // paths[0] is the recorded video and paths[1] the output folder, in the order
        // compressVideo passes them.
        filePath = SiliCompressor.with(mContext).compressVideo(paths[0], paths[1]);

      } catch (URISyntaxException e) {
        e.printStackTrace();
      }
      return  filePath;

    }


    @Override
    protected void onPostExecute(String compressedFilePath) {
      super.onPostExecute(compressedFilePath);
      // Falls back to the original recording when compression produced no path.
      videoFile = new File(compressedFilePath != null ? compressedFilePath : mCurrentVideoPath);
      if(mTrip == null){
        createTrip();
      } else {
        endTrip();
      }
    }
  }

  /**
   * Chooses what the button does from the trip state: no trip starts one, an active trip ends, an
   * ended trip completes; other states fall through with no action.
   */
  void handleActionClick(){
    // Same view to start a trip, and to end it
    if(mTrip != null){
      // Check the status of the trip. We use the same top button to start/end a trip
      if(mTrip.isActive()){
        // Check if this tournament requires file uploads to end the trip
        if(mTournament.requiresTripEvidence()){
          showConfirmDialog("Uploading an end video will automatically stop your trip.", "End Trip", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Take a video to upload as evidence of the end of a trip
              getCurrentLocation();
            }
          });
        } else {
          // In the no-evidence case the confirm usually calls endTrip directly, so no location is
          // fetched and endTrip omits the end coordinates.
          showConfirmDialog("Are you sure you want to end your trip?.", "End Trip", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if(mTournament.requiresTripEvidence()){
                // Take a video to upload evidence of a completed trip
                getCurrentLocation();
              } else {
                // Update that the trip is ending
                endTrip();
              }
            }
          });
        }

      } else if(mTrip.isEnded()){
        // Flag trip as done!
        completeTrip();
      }
    } else {
      // Start the trip!
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setMessage("Are you sure you want to start your trip?");
      alert.setPositiveButton("Start Trip", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Create the trip
          // check if we've gotten the location
          getCurrentLocation();
        }
      });

      alert.setNegativeButton("Dismiss", null);
      AlertDialog dialog = alert.create();
      dialog.show();

    }
  }

  /**
   * Builds a fresh adapter holding the current mTrip each time, and hides the tab strip when the
   * adapter produces no tabs.
   */
  void setupTripPager(){
    // Setup the view pager
    mPagerAdapter = new TripPagerAdapter(getSupportFragmentManager(), mTrip, mTournament, mAnglers, this);
    mViewPager.setAdapter(mPagerAdapter);
    mTabLayout.setupWithViewPager(mViewPager);
    mTabLayout.setVisibility(mTabLayout.getTabCount() == 0 ? View.GONE : View.VISIBLE);
    setupViewPager(mViewPager, mTabLayout);
  }


  /**
   * Sends a multipart POST creating an active trip for the boat. userLocation is read without a
   * check, so callers reach this only after the location callback has stored a fix.
   */
  void createTrip(){
    // Show the progress circle
    showProgress();
    // Start the trip
    // Build the initial request
    String url = String.format(v2BaseUrl + "tournaments/" + mTournament.getTournamentId() + "/boats/%s/trips.json", mBoat.boatID);
    ANRequest.MultiPartBuilder builder = new ANRequest.MultiPartBuilder(url);
    builder.setPriority(Priority.HIGH);
    builder.addHeaders("Authorization", bearerHeader());
    builder.addMultipartParameter("trip[status]", "active");
    builder.addMultipartParameter("trip[start_date]", railsFormattedDateTime());
    builder.addMultipartParameter("trip[start_longitude]", String.valueOf(userLocation.getLongitude()));
    builder.addMultipartParameter("trip[start_latitude]", String.valueOf(userLocation.getLatitude()));
    // Loop through the selectedAnglers from the pager
    String anglerIds = "";
    for(int i = 0; i < selectedAnglers.size(); i++){
      Angler angler = selectedAnglers.get(i);
      if(anglerIds.length() == 0){
        anglerIds = angler.anglerID;
      } else {
        anglerIds = String.format("%s,%s", anglerIds, angler.anglerID);
      }
    }
    builder.addMultipartParameter("trip[angler_ids]", anglerIds);
    if(videoFile != null){
      builder.addMultipartFile("trip[start_video]", videoFile);
    }

    ANRequest request = builder.build();
    if(videoFile != null){
      request.setUploadProgressListener(new UploadProgressListener() {
        @Override
        public void onProgress(long bytesUploaded, long totalBytes) {
          // Example: 512 of 2048 bytes gives 0.25 × 100 = 25, shown as "Uploading 25%"; the
          // doubled percent sign prints a literal one.
          mProgressBar.setProgress((int) (((float) bytesUploaded / totalBytes) * 100f));
          uploadLabel.setText(String.format("Uploading %s%%", (int) (((float) bytesUploaded / totalBytes) * 100f)));
        }
      });
    }
    request.getAsJSONObject(new JSONObjectRequestListener() {
      @Override
      public void onResponse(JSONObject response) {
        Log.d("Create trip", response.toString());
        hideProgress();
        try {
          // If "data" is absent the JSONException path shows the server's "error" message instead,
          // when one exists.
          mTrip = Trip.createTrip(response.getJSONObject("data"));
          // Clear the local variables
          mCurrentVideoPath = null;
          userLocation = null;
          videoFile = null;
          // Update the Adapter since we messed with the trip!
          if(mPagerAdapter != null){
            mPagerAdapter.notifyDataSetChanged();
          }
          // Update the view
          setupTrip();

        } catch (JSONException e) {
          try {
            showAlertDialog(response.getString("error"));
          } catch (JSONException error){
            error.printStackTrace();
          }
          e.printStackTrace();
        }
      }

      @Override
      public void onError(ANError anError) {
        hideProgress();
        showAlertDialog("There was an issue starting your trip");

      }
    });

  }

  /**
   * Posts the ended status and end time; coordinates and video are added only when they were
   * gathered, so a trip can end without either.
   */
  void endTrip(){
    // Update UI
    showProgress();
    // Build the initial request
    String url = String.format(v2BaseUrl + "tournaments/" + mTournament.getTournamentId() + "/trips/%s/upload_end_video.json", mTrip.tripId);
    ANRequest.MultiPartBuilder builder = new ANRequest.MultiPartBuilder(url);
    builder.setPriority(Priority.HIGH);
    builder.addHeaders("Authorization", bearerHeader());
    builder.addMultipartParameter("trip[status]", "ended");
    String endDate = railsFormattedDateTime();
    builder.addMultipartParameter("trip[end_date]", endDate);
    if(userLocation != null) {
      builder.addMultipartParameter("trip[end_longitude]", String.valueOf(userLocation.getLongitude()));
      builder.addMultipartParameter("trip[end_latitude]", String.valueOf(userLocation.getLatitude()));
    }
    if(videoFile != null){
      builder.addMultipartFile("trip[end_video]", videoFile);
    }
    ANRequest request = builder.build();
    if(videoFile != null){
      request.setUploadProgressListener(new UploadProgressListener() {
        @Override
        public void onProgress(long bytesUploaded, long totalBytes) {
          mProgressBar.setProgress((int) (((float) bytesUploaded / totalBytes) * 100f));
          uploadLabel.setText(String.format("Uploading %s%%", (int) (((float) bytesUploaded / totalBytes) * 100f)));
        }
      });
    }
    request.getAsJSONObject(new JSONObjectRequestListener() {
      @Override
      public void onResponse(JSONObject response) {
        Log.d("End trip", response.toString());
        try {
          mTrip = Trip.createTrip(response.getJSONObject("data"));

          // An existing pager gets the new trip in place; when none exists yet (no pager was built
          // before starting), one is built now.
          if(mPagerAdapter != null){
            mPagerAdapter.mTrip = mTrip; // update the history pager
            if(mPagerAdapter.anglersFragment != null){
              mPagerAdapter.anglersFragment.updateTrip(mTrip); // Update the list from the trip
            }
          } else {
            setupTripPager();
          }

          // Clear the local variables
          mCurrentVideoPath = null;
          userLocation = null;
          videoFile = null;

          // Update the view
          setupTrip();

        } catch (JSONException e) {
          try {
            showAlertDialog(response.getString("error"));
          } catch (JSONException error){
            error.printStackTrace();
          }
          e.printStackTrace();
        }
        // Runs after setupTrip so the new status decides whether the action button reappears.
        hideProgress();
      }

      @Override
      public void onError(ANError anError) {
        hideProgress();
        showAlertDialog("There was an issue ending your trip");
      }
    });
  }

  /**
   * When players may enter scores, a confirm dialog warns first, because a completed trip no
   * longer accepts scores; otherwise the status change is sent at once.
   */
  void completeTrip(){
    if (mTournament.allowsUserScores){
      AlertDialog.Builder alert = new AlertDialog.Builder(this);
      alert.setMessage("By completing the trip you will no longer be able to add scores to your trip. Please double check you have submitted all your catches.");
      alert.setPositiveButton("Complete Trip", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Complete the trip
          JSONObject data = new JSONObject();
          try {
            data.put("status", "completed");
            // put with a string value and a literal key does not throw, so the empty catch only
            // satisfies the checked exception.
            updateTrip(data);
          } catch (JSONException ignore){}
        }
      });
      alert.setNegativeButton("Dismiss", null);
      AlertDialog dialog = alert.create();
      dialog.show();

    } else {
      JSONObject data = new JSONObject();
      try {
        data.put("status", "completed");
        updateTrip(data);
      } catch (JSONException ignore){}
    }


  }

  /**
   * Sends the given fields as a JSON PUT for the current trip and, on success, swaps in the
   * returned trip and redraws. It is reached from the ended state, by which point setupTrip has
   * built the pager adapter read below.
   */
  void updateTrip(JSONObject data){
    showProgress();

    AndroidNetworking.put(String.format(v2BaseUrl + "tournaments/" + mTournament.getTournamentId() + "/trips/%s.json", mTrip.tripId))
        .setPriority(Priority.HIGH)
        .addHeaders("Authorization", bearerHeader())
        .addJSONObjectBody(data)
        .build()
        .getAsJSONObject(new JSONObjectRequestListener() {
          @Override
          public void onResponse(JSONObject response) {
            Log.d("Update trip", response.toString());
            try {
              mTrip = Trip.createTrip(response.getJSONObject("data"));

              // Update the Adapter since we messed with the trip!
              mPagerAdapter.mTrip = mTrip;
              mPagerAdapter.notifyDataSetChanged();

              // Update the view
              setupTrip();

            } catch (JSONException e) {
              e.printStackTrace();
            }
            hideProgress();
          }

          @Override
          public void onError(ANError anError) {

            hideProgress();
            showAlertDialog("There was an issue updating your trip");
          }
        });
  }

  void setupTrip(){
    actionBar.setTitle("Manage Trip");
    int accentColor = ContextCompat.getColor(TripActivity.this, R.color.colorAccentDark);
    int redColor = ContextCompat.getColor(TripActivity.this, R.color.red);
    // Update the status of the current trip
    mTripNumberView.setText(String.format("%s -  %s", mTrip.status.toUpperCase(), mTrip.getTripNumber()));
    try{
      // Server timestamps use the same pattern railsFormattedDateTime sends; a value that does not
      // parse leaves the date text unchanged.
      DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
      DateFormat formatDate = new SimpleDateFormat("MMM dd, yyyy @ hh:mm a");
      Date startDate = df.parse(mTrip.startDate);
      mStartDateView.setText(String.format("Start Time: %s", formatDate.format(startDate)));
      // The end time is shown only once the server has set one.
      if(mTrip.endDate != null){
        Date endDate = df.parse(mTrip.endDate);
        mEndDateView.setText(String.format("End Time: %s", formatDate.format(endDate)));
      }
    } catch (ParseException ignore){}

    boolean requiresEvidence = mTournament.requiresTripEvidence();
    if(this.mPagerAdapter != null){
      mPagerAdapter.mTrip = mTrip;
      mPagerAdapter.notifyDataSetChanged();
    }

    // Update the status
    if(mTrip.isStarted()) {
      setupTripPager();
      mActionButton.setBackgroundColor(accentColor);
      if (requiresEvidence) {
        mActionButton.setText("Upload Start Video");
      }
    } else if(mTrip.isActive()){
      setupTripPager();
      mActionButton.setBackgroundColor(redColor);
      mTripNumberView.setTextColor(MyConstants.primaryColor);
      if (requiresEvidence) {
        mActionButton.setText("End Trip & Upload End Video");
      } else {
        mActionButton.setText("End Trip");
      }
    } else if(mTrip.isEnded()){
      setupTripPager();
      mActionButton.setBackgroundColor(redColor);
      mTripNumberView.setTextColor(redColor);
      mActionButton.setText("Complete Trip");
      if(mTournament.hasTripAnglers()) {
        // Scroll to the score tab to score anglers
        mViewPager.setCurrentItem(1);
      }
    } else if(mTrip.isCompleted()){
      setupTripPager();
      // A completed trip has no further action, so the button is hidden, and hideProgress keeps it
      // hidden too.
      mActionButton.setVisibility(View.GONE);
      mTripNumberView.setTextColor(MyConstants.primaryColor);
      if(mTournament.hasTripAnglers()) {
        // Scroll to the score tab to score anglers
        mViewPager.setCurrentItem(1);
      }
      mPagerAdapter.notifyDataSetChanged();
    }

  }

  /**
   * The button is hidden while a request runs, so it cannot start a second request until
   * hideProgress runs.
   */
  void showProgress(){
    progressLayout.setVisibility(View.VISIBLE);
    mActionButton.setVisibility(View.GONE);
  }

  void hideProgress(){
    progressLayout.setVisibility(View.GONE);
    // Shows the button for a missing or unfinished trip only; a completed trip keeps it hidden.
    if(mTrip != null && !mTrip.isCompleted()){
      mActionButton.setVisibility(View.VISIBLE);
    } else if(mTrip == null){
      mActionButton.setVisibility(View.VISIBLE);
    }

  }

  /**
   * Formats the current moment with milliseconds and the device's time-zone offset; Locale.US
   * keeps the digits and separators fixed whatever the device language.
   */
  String railsFormattedDateTime(){
    Date currentTime = new Date();
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
    return dateFormat.format(currentTime);
  }

  @Override
  public void didUpdateTripAnglers(ArrayList<Angler> tripAnglers) {
    selectedAnglers = tripAnglers;
  }

  @Override
  public boolean canEditTripAnglers() {
    return mTrip == null;
  }
}
