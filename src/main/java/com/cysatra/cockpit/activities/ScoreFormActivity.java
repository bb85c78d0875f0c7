/*
 * Lets a user create, edit or delete one tournament score. It reads the tournament, the score and
 * an optional boat, team, trip and user from the launching intent, fills a form, and sends the
 * result to the tournament server over HTTP. onCreate reads the intent first, then binds the views
 * and starts background loads of anglers and score types. Their callbacks fill the chooser dialogs
 * and pick defaults. Photos and videos come back through onActivityResult into attachmentImages
 * and attachmentVideo. The action button then posts a new score, or updates an existing one by PUT
 * or multipart upload, all built from the field map in parameters().
 */
package com.cysatra.cockpit.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.cysatra.cockpit.R;
import com.cysatra.cockpit.fragments.DatePickerFragment;
import com.cysatra.cockpit.fragments.TimePickerFragment;
import com.cysatra.cockpit.helpers.FileHelpers;
import com.cysatra.cockpit.helpers.MyConstants;
import com.cysatra.cockpit.models.Angler;
import com.cysatra.cockpit.models.Boat;
import com.cysatra.cockpit.models.Score;
import com.cysatra.cockpit.models.ScoreStatus;
import com.cysatra.cockpit.models.ScoreType;
import com.cysatra.cockpit.models.Team;
import com.cysatra.cockpit.models.Tournament;
import com.cysatra.cockpit.models.Trip;
import com.cysatra.cockpit.models.User;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the date and time picker callbacks so the pickers write straight into mSelectedDate
 * and mSelectedTime. It also implements DialogInterface.OnClickListener, which receives the row
 * taps of both single-choice chooser dialogs.
 */
public class ScoreFormActivity extends BaseActivity
        implements DatePickerFragment.OnDateSelectedListener,
        TimePickerFragment.OnTimeSelectedListener, DialogInterface.OnClickListener {

    NestedScrollView mScrollView;
    /**
     * Copied from the tournament in onCreate. When true, the angler, score-type, weight and length
     * rows are hidden and the date, time and chooser dialogs do nothing. At least one attachment
     * is then needed to submit.
     */
    boolean allowUploadsOnly;

    Team team;
    /**
     * Kept as two separate Dates. parameters() takes only the calendar day from mSelectedDate and
     * only the clock time from mSelectedTime, so the other part of each value is ignored.
     */
    Date mSelectedDate;
    Date mSelectedTime;

    List<Angler> mAnglers;
    ProgressBar mProgressBar;
    Boat mSelectedBoat;
    Tournament mTournament;
    /**
     * Sent as score[status] through String.valueOf, so a null status is sent as the text null. It
     * is set from an existing score, from the chosen score type, or by the admin overrides.
     */
    ScoreStatus selectedStatus;
    /**
     * Stays empty when the score-type request fails.
     */
    ArrayList<ScoreType> scoreTypes = new ArrayList<>();
    boolean isAdmin = false;
    /**
     * A null record_id means a new score. The action button then saves instead of updating,
     * scoresPath posts to the collection URL, and the delete menu is not inflated.
     */
    Score mScore;
    User mUser;
    /**
     * Assigned only by Save in the angler dialog. Preselecting an existing score's angler sets the
     * label and index but leaves this null.
     */
    Angler mSelectedAngler;
    File attachmentVideo;
    ScoreType mSelectedScoreType;
    /**
     * Sent as score assets. Images are numbered first and the video takes the next index.
     */
    ArrayList<File> attachmentImages;
    Boat boat;
    Trip mTrip;

    //UI
    Button mDateButton;
    Button mTimeButton;
    Button actionButton;
    TextView boatTextView;
    TextView statusTextView;
    TextView anglerLabel;
    TextView scoreTypeLabel;
    TextView uploadLabel;
    TextView photoAttachmentLabel;
    TextView videoAttachmentLabel;
    EditText weightField;
    EditText lengthField;
    EditText poundsField;
    EditText ouncesField;
    LinearLayout statusContainer;
    LinearLayout boatContainer;
    LinearLayout anglerContainer;
    LinearLayout scoreTypeContainer;
    LinearLayout weightContainer;
    LinearLayout poundsContainer;
    LinearLayout lengthContainer;
    LinearLayout photoAttachmentContainer;
    LinearLayout videoAttachmentContainer;


    private static final int VIDEO_CHOOSER = 1111;
    private static final int PHOTO_CHOOSER = 1112;
    /**
     * Set by each chooser dialog before it opens, so the shared onClick knows which index field a
     * tap updates.
     */
    int currentChooser;
    int SCORE_TYPE_CHOOSER = 102;
    int ANGLER_CHOOSER = 202;

    /**
     * Positions in scoreTypes and mAnglers. They become the checked row when a dialog opens and
     * are read by its Save button.
     */
    int selectedScoreTypeIndex = 0;
    int selectedAnglerIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score_form);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Add Score");
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(MyConstants.primaryColor);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }




        // processIntent must run first: mTournament is dereferenced on the following lines and
        // throughout setupViews, so the launching intent has to carry a tournament.
        processIntent(getIntent());
        // Created before any result handler or reset can add to it.
        attachmentImages = new ArrayList<File>();
        allowUploadsOnly = mTournament.allowsUserScoreUploadsOnly;
        // A score from the intent means editing: its stored status becomes the current one and the
        // title changes.
        if (mScore == null) {
            mScore = new Score();
        } else {
            selectedStatus = ScoreStatus.createStatus(mScore.status);
            toolbar.setTitle("Manage Score");
        }
        // setupViews binds the views every later step uses, so it must come before setupAnglers,
        // the loads and the date setup.
        setupViews();
        setupAnglers();
        // This load is asynchronous. setupScoreTypes runs later from the response, after the hide
        // calls below, and may then show rows those calls hide.
        loadScoreTypes();
        setupDateAndTime();
        // Each measurement and attachment row starts hidden. setupSelectedScoreType reveals the
        // rows the chosen score type asks for.
        hideWeight();
        hidePounds();
        hideLength();
        hidePhotoAttachment();
        hideVideoAttachment();


        // Prefills the fields from an existing score; pounds and ounces were already filled in
        // setupViews.
        if (mScore.weight != null) {
            weightField.setText(mScore.weight);
        }
        if (mScore.inches != null) {
            lengthField.setText(mScore.inches);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled results change nothing, not even the labels. Codes 1000 and 1001 read the
        // inherited paths mCurrentPhotoPath and mCurrentVideoPath. Codes 2000 and 2001 copy the
        // returned content URI into a file through FileHelpers.createFile.
        if (resultCode == RESULT_OK) {
            //this is a photo
            if (requestCode == 1000) {
                try {
                    File photo = new File(mCurrentPhotoPath);
                    attachmentImages.add(photo);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (requestCode == 2000) {
                // Closes any activity still open for this request code before the picked content
                // is copied.
                finishActivity(2000);
                File photo = FileHelpers.createFile(intent.getData(), this);
                attachmentImages.add(photo);
            } else if (requestCode == 1001) {

                if (intent != null && intent.getData() != null) {
                    String mimeType = getContentResolver().getType(intent.getData());
                    // A type the resolver cannot tell, as for a file URI, is taken from the name
                    // of the file the camera was given.
                    if (mimeType == null) {
                        mimeType = getMimeType(mCurrentVideoPath);
                    }

                    // Only the part before the slash is compared. So video/mp4 gives video and is
                    // kept, while image/jpeg gives image and is refused with an alert.
                    String mimeTypeFamily = mimeType.split("/")[0];

                    if (mimeTypeFamily.equals("video")) {

                        attachmentVideo = new File(mCurrentVideoPath);
                    } else {


                        showAlertDialog("You must upload a video not a photo.");
                    }
                } else {
                    // With no data URI, the video is taken to be at mCurrentVideoPath.
                    attachmentVideo = new File(mCurrentVideoPath);

                }


            } else if (requestCode == 2001) {
                finishActivity(2001);
                attachmentVideo = FileHelpers.createFile(intent.getData(), this);
            }

            // The labels are refreshed after every accepted result. One image reads 1 Photo
            // Attached and three read 3 Photos Attached; nothing is written while the list is
            // empty.
            int attachmentCount = attachmentImages.size();

            if (attachmentCount > 0) {
                photoAttachmentLabel.setText(String.format("%s Photo%s Attached", attachmentCount, attachmentCount > 1 ? "s" : ""));
            }
            if (attachmentVideo != null) {
                videoAttachmentLabel.setText("Video Attached");
            }

        }
    }

    /**
     * Binds every view, applies the tournament colours, prefills pounds and ounces, and wires the
     * attachment rows and the action button. It reads mTournament, mScore, isAdmin and
     * allowUploadsOnly, so onCreate must have set them first.
     */
    private void setupViews() {

        mDateButton = findViewById(R.id.select_date_button);
        mTimeButton = findViewById(R.id.select_time_button);
        videoAttachmentLabel = findViewById(R.id.video_attachment_label);
        photoAttachmentLabel = findViewById(R.id.photo_attachment_label);
        uploadLabel = findViewById(R.id.upload_label);
        weightField = findViewById(R.id.weight_field);
        lengthField = findViewById(R.id.length_field);
        poundsField = findViewById(R.id.pounds_field);
        ouncesField = findViewById(R.id.ounces_field);
        scoreTypeLabel = findViewById(R.id.score_types_label);
        anglerLabel = findViewById(R.id.anglers_label);

        mDateButton.setTextColor(MyConstants.primaryColor);
        mTimeButton.setTextColor(MyConstants.primaryColor);
        photoAttachmentLabel.setTextColor(MyConstants.primaryColor);
        videoAttachmentLabel.setTextColor(MyConstants.primaryColor);
        uploadLabel.setTextColor(MyConstants.primaryColor);
        lengthField.setTextColor(MyConstants.primaryColor);
        weightField.setTextColor(MyConstants.primaryColor);
        poundsField.setTextColor(MyConstants.primaryColor);
        ouncesField.setTextColor(MyConstants.primaryColor);
        scoreTypeLabel.setTextColor(MyConstants.primaryColor);
        anglerLabel.setTextColor(MyConstants.primaryColor);


        mScrollView = findViewById(R.id.scroll_view);
        mProgressBar = findViewById(R.id.progressBar);
        boatContainer = findViewById(R.id.boat_container);
        anglerContainer = findViewById(R.id.angler_container);
        scoreTypeContainer = findViewById(R.id.score_type_container);
        weightContainer = findViewById(R.id.weight_container);
        lengthContainer = findViewById(R.id.length_container);
        poundsContainer = findViewById(R.id.pounds_container);
        photoAttachmentContainer = findViewById(R.id.photo_attachment_container);
        videoAttachmentContainer = findViewById(R.id.video_attachment_container);

        actionButton = findViewById(R.id.action_button);
        statusTextView = findViewById(R.id.status_textview);

        // The boat row shows only for admins in tournaments that have boat participants.
        boatContainer.setVisibility(mTournament.hasBoatParticipants() && isAdmin ? View.VISIBLE : View.GONE);
        actionButton.setBackgroundColor(MyConstants.accentColor);
        // Starts with the form visible; the loads started in onCreate show progress again.
        hideProgress();
        setupPhotosBottomSheet();
        mProgressBar.setMax(100);
        // Whole-pound tournaments show the stored pounds and ounces cast to int, so 3.0 appears as
        // 3. Decimal tournaments use weightField, which onCreate fills instead.
        if (!mTournament.decimalWeight) {
            poundsField.setText(String.valueOf((int) mScore.pounds));
            ouncesField.setText(String.valueOf((int) mScore.ounces));
        }
        if (allowUploadsOnly) {
            setupUploadOnlyMode();
        }

        // Both attachment rows open the same bottom sheet and rebind its camera_roll and
        // open_camera buttons. Those buttons therefore act for whichever row was tapped last:
        // photo actions after the photo row, video actions after the video row.
        photoAttachmentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                TextView cameraRollButton = findViewById(R.id.camera_roll);
                cameraRollButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        chooseFromCameraRoll();

                    }
                });


                TextView openCameraButton = findViewById(R.id.open_camera);
                openCameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        takeAPicture();
                    }
                });
                showPhotosBottomSheet();


            }
        });


        videoAttachmentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                TextView cameraRollButton = findViewById(R.id.camera_roll);
                cameraRollButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        chooseVideoFromCameraRoll();

                    }
                });


                TextView openCameraButton = findViewById(R.id.open_camera);
                openCameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        takeAVideo();
                    }
                });
                showPhotosBottomSheet();


            }
        });


        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A score without a server record id is created; any other is updated.
                if (mScore.record_id == null) {
                    saveScore();
                } else {
                    updateScore();
                }
            }
        });
    }

    /**
     * Pulls every input from the launching intent. Absent parcelables stay null and is_admin
     * defaults to false. Later code tests boat, team, mTrip and mScore for null, but onCreate
     * dereferences mTournament at once.
     */
    private void processIntent(Intent intent) {
        this.boat = intent.getParcelableExtra("boat");
        this.team = intent.getParcelableExtra("team");
        this.mTrip = intent.getParcelableExtra("trip");
        this.mUser = intent.getParcelableExtra("user");
        this.mScore = intent.getParcelableExtra("score");
        this.mTournament = intent.getParcelableExtra("tournament");
        this.isAdmin = intent.getBooleanExtra("is_admin", false);
    }

    /**
     * Chooses the starting date and time. An existing score uses its stored date and time;
     * otherwise a trip gives one day after its end. Failing both, the default is one day after the
     * tournament start at the current clock time.
     */
    private void setupDateAndTime() {
        if (mScore.official_date != null) {
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

            try {
                // The stored time is read as 12-hour with AM/PM and the date as year-month-day. A
                // parse failure is only printed: a time parsed before it stays in mSelectedTime,
                // but neither button is updated.
                mSelectedTime = timeFormat.parse(mScore.official_time);
                mSelectedDate = dateFormat.parse(mScore.official_date);
                onDateSet(mSelectedDate);
                updateTimeButton(mSelectedTime);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }


        } else if (mTrip != null) {
            try {
                // The trip end is read as a timestamp with milliseconds and a zone offset. Date
                // and time both take the same instant one day later, so the time shown is the trip
                // end's clock time in the device zone. A parse failure leaves both unset, and
                // saveScore then asks for a date.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
                Date date = dateFormat.parse(mTrip.endDate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.add(Calendar.DATE, 1);
                onDateSet(calendar.getTime());
                onTimeSet(calendar.getTime());
            } catch (java.text.ParseException e) {
            }
        } else {
            //We default to 1 day after the tournament start date

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(mTournament.getStartDate());
            calendar.add(Calendar.DATE, 1);
            onDateSet(calendar.getTime());
            onTimeSet(new Date());

        }

    }

    /**
     * Anglers come from the trip first, then from the boat, and only otherwise from the server.
     * The server path fills mAnglers later, in the loadAnglers callback.
     */
    private void setupAnglers() {
        // Tournaments without angler participants hide the row and leave mAnglers null.
        if (!mTournament.hasAnglerParticipants()) {
            hideAnglers();
            return;
        }

        if (mTrip != null) {
            mAnglers = mTrip.anglers;
        } else if (boat != null) {
            mAnglers = boat.anglers;
        } else {
            loadAnglers();
        }

        // For an existing score, finds its angler by ID to set the label and the dialog's checked
        // row. With no match, both keep their defaults. While a server load is pending mAnglers is
        // null here, so the callback repeats this search.
        if (mScore.angler != null && mAnglers != null) {
            for (int i = 0; i < mAnglers.size(); i++) {
                Angler angler = mAnglers.get(i);
                if (angler.anglerID.equals(mScore.angler.anglerID)) {
                    anglerLabel.setText(angler.getName());
                    selectedAnglerIndex = i;
                    break;
                }
            }
        }


    }

    /**
     * Runs only from the score-type response. An existing score keeps its own type and status.
     * Otherwise a type is preselected only when there is exactly one, or when there is at least
     * one in upload-only mode. It takes the type's first status; admins instead get status 3 for
     * weight-required types or 9 for length-required ones, and weight wins when both are set.
     */
    private void setupScoreTypes() {

        if (mScore.scoreType != null) {
            mSelectedScoreType = mScore.scoreType;
        } else if (scoreTypes.size() == 1 || (allowUploadsOnly && scoreTypes.size() > 0)) {
            mSelectedScoreType = scoreTypes.get(0);
            selectedStatus = mSelectedScoreType.statuses.get(0);
            if (isAdmin) {
                if (mSelectedScoreType.weightRequired) {
                    selectedStatus = ScoreStatus.createStatus(3);
                } else if (mSelectedScoreType.lengthRequired) {
                    selectedStatus = ScoreStatus.createStatus(9);
                }
            }
        }
        setupSelectedScoreType();
    }

    /**
     * Reports whether saveScore may skip the score-type checks: always in upload-only mode,
     * otherwise only when no loaded type has isRequired set. The loop stops at the first required
     * type. An empty list, as after a failed load, counts as optional.
     */
    private boolean isScoreTypeOptional() {
        if (allowUploadsOnly) {
            return true;
        }
        boolean allAreOptional = true;

        for (int i = 0; i < scoreTypes.size(); i++) {
            ScoreType type = scoreTypes.get(i);
            allAreOptional = !type.isRequired;
            if (!allAreOptional) {
                break;
            }
        }
        return allAreOptional;
    }

    /**
     * Shows the rows the chosen type asks for: weight for decimal tournaments, pounds for
     * whole-pound ones, and length, none of them in upload-only mode. Photo and video rows follow
     * the type even in upload-only mode. Row colours are set last because they depend on the
     * visibilities just applied.
     */
    private void setupSelectedScoreType() {
        if (mSelectedScoreType == null) {
            return;
        }
        scoreTypeLabel.setText(mSelectedScoreType.title);
        weightContainer.setVisibility(mSelectedScoreType.showWeight && mTournament.decimalWeight && !allowUploadsOnly?View.VISIBLE:View.GONE);
        poundsContainer.setVisibility(mSelectedScoreType.showWeight  && !mTournament.decimalWeight && !allowUploadsOnly ?View.VISIBLE:View.GONE);
        lengthContainer.setVisibility(mSelectedScoreType.showLength && !allowUploadsOnly?View.VISIBLE:View.GONE);
        photoAttachmentContainer.setVisibility(mSelectedScoreType.uploadPhoto ?View.VISIBLE:View.GONE);
        videoAttachmentContainer.setVisibility(mSelectedScoreType.uploadVideo?View.VISIBLE:View.GONE);
        if (selectedStatus != null) {
            statusTextView.setText(selectedStatus.name);
        }
        setupRowColors();
    }

    /**
     * Stripes the visible rows, alternating tinted and white, with the angler row counted as
     * tinted. With angler, weight and length visible, the score type is tinted, weight white and
     * length tinted. Without the angler row the score type is white and does not flip, so weight
     * is tinted and length white.
     */
    private void setupRowColors() {
        int white = getResources().getColor(R.color.white);
        int colorPrimary = getResources().getColor(R.color.colorPrimaryExtraLight);
        boolean lightBackground = true;

        if (anglerContainer.getVisibility() == View.VISIBLE) {
            scoreTypeContainer.setBackgroundColor(lightBackground ? colorPrimary : white);
            lightBackground = !lightBackground;
        } else {
            scoreTypeContainer.setBackgroundColor(lightBackground ? white : colorPrimary);
        }

        // One slot serves both weight layouts, since setupSelectedScoreType makes at most one of
        // them visible.
        if (weightContainer.getVisibility() == View.VISIBLE || poundsContainer.getVisibility() == View.VISIBLE) {
            weightContainer.setBackgroundColor(lightBackground ? colorPrimary : white);
            weightField.setBackgroundColor(lightBackground ? colorPrimary : white);
            poundsContainer.setBackgroundColor(lightBackground ? colorPrimary : white);

            lightBackground = !lightBackground;
        }
        if (lengthContainer.getVisibility() == View.VISIBLE) {
            lengthContainer.setBackgroundColor(lightBackground ? colorPrimary : white);
            lengthField.setBackgroundColor(lightBackground ? colorPrimary : white);
            lightBackground = !lightBackground;

        }


        if (photoAttachmentContainer.getVisibility() == View.VISIBLE) {
            photoAttachmentContainer.setBackgroundColor(lightBackground ? colorPrimary : white);
            lightBackground = !lightBackground;

        }

        if (videoAttachmentContainer.getVisibility() == View.VISIBLE) {
            videoAttachmentContainer.setBackgroundColor(lightBackground ? colorPrimary : white);

        }
    }

    /**
     * Hides the rows upload-only mode never uses. The photo and video rows are left for
     * setupSelectedScoreType to decide.
     */
    private void setupUploadOnlyMode() {
        hideAnglers();
        hideScoreTypes();
        hideWeight();
        hideLength();
    }

    private void hideAnglers() {
        anglerContainer.setVisibility(View.GONE);
    }

    private void hideScoreTypes() {
        scoreTypeContainer.setVisibility(View.GONE);
    }

    private void hideWeight() {
        weightContainer.setVisibility(View.GONE);
    }

    private void hidePounds() {
        poundsContainer.setVisibility(View.GONE);
    }

    private void hideLength() {
        lengthContainer.setVisibility(View.GONE);
    }

    private void hidePhotoAttachment() {
        photoAttachmentContainer.setVisibility(View.GONE);
    }

    private void showPhotoAttachment() {
        photoAttachmentContainer.setVisibility(View.VISIBLE);
    }

    private void hideVideoAttachment() {
        videoAttachmentContainer.setVisibility(View.GONE);
    }

    private void showVideoAttachment() {
        videoAttachmentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the score-type chooser with the stored index checked. Taps only move
     * selectedScoreTypeIndex through onClick; the type is applied when Save is pressed.
     */
    public void showScoreTypes(View view) {

        if (allowUploadsOnly) {
            return;
        }
        currentChooser = SCORE_TYPE_CHOOSER;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(scoreTypesList().toArray(new CharSequence[scoreTypesList().size()]), selectedScoreTypeIndex, this);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                // Save with an empty score-type list leaves the selection unchanged.
                if (scoreTypes.size() == 0) {
                    return;
                }
                mSelectedScoreType = scoreTypes.get(selectedScoreTypeIndex);
                // A new score takes its status from the chosen type, by the same rule as in
                // setupScoreTypes. A score being edited keeps its own.
                if (mScore.record_id == null) {
                    selectedStatus = mSelectedScoreType.statuses.get(0);
                    if (isAdmin && mSelectedScoreType.weightRequired) {
                        selectedStatus = ScoreStatus.createStatus(3);
                    } else if (isAdmin && mSelectedScoreType.lengthRequired) {
                        selectedStatus = ScoreStatus.createStatus(9);
                    }
                }
                setupSelectedScoreType();
            }
        });
        builder.show();
    }

    /**
     * Titles in scoreTypes order, so a dialog position is also an index into scoreTypes.
     */
    public List<String> scoreTypesList() {
        List<String> list = new ArrayList<>();
        for (ScoreType type : scoreTypes) {
            list.add(type.title);
        }
        return list;
    }

    /**
     * Works like showScoreTypes, but for anglers. The list shows reversed names, while Save writes
     * the chosen angler's normal name to the label and sets mSelectedAngler.
     */
    public void showAnglers(View view) {

        if (allowUploadsOnly) {
            return;
        }
        currentChooser = ANGLER_CHOOSER;
        List<String> list = anglersNameList();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setSingleChoiceItems(list.toArray(new CharSequence[list.size()]), selectedAnglerIndex, this);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();

                if (mAnglers.size() > 0) {
                    mSelectedAngler = mAnglers.get(selectedAnglerIndex);
                    anglerLabel.setText(mSelectedAngler.getName());
                }


            }
        });
        builder.show();

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (currentChooser == SCORE_TYPE_CHOOSER) {
            selectedScoreTypeIndex = i;
        } else {
            selectedAnglerIndex = i;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The delete action is inflated only for a score with a record id, outside upload-only
        // mode.
        if (mScore.record_id != null && !allowUploadsOnly) {
            inflater.inflate(R.menu.menu_score_form, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Delete asks for confirmation first, and Dismiss closes the dialog without acting. Every
        // item, delete included, is also passed to the superclass.
        if (id == R.id.action_delete) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to delete this score?");
            builder.setPositiveButton("Delete Score", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteScore();
                }
            });
            builder.setNegativeButton("Dismiss",null);
            androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes the tournament and this activity as listener; the choice comes back through
     * onDateSet. In upload-only mode the default date stands.
     */
    public void showDatePickerDialog(View v) {
        if (allowUploadsOnly) {
            return;
        }
        DatePickerFragment.newInstance(mTournament, this).show(getFragmentManager(), "datePicker");
    }

    /**
     * The picker reports through onTimeSet via its mListener field. In upload-only mode the
     * default time stands.
     */
    public void showTimePickerDialog(View v) {
        if (allowUploadsOnly) {
            return;
        }
        TimePickerFragment timePicker = new TimePickerFragment();
        timePicker.mListener = this;
        timePicker.show(getFragmentManager(), "timePicker");
    }

    /**
     * Layout click handler; it always starts the video picker.
     */
    public void attachmentClicked(View view) {
        pickVideoFromStorage();
    }


    private void pickVideoFromStorage() {

        chooseVideoFromCameraRoll();
    }

    /**
     * Launches a system chooser for any image, but only when checkStoragePermission(2321) returns
     * true; otherwise nothing is launched.
     */
    private void pickPhotoFromStorage() {
        if (checkStoragePermission(2321)) {

            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Photo"), PHOTO_CHOOSER);
        }
    }

    /**
     * Fetches the tournament's anglers with a page size of 10000, so one page holds them all. With
     * a team or boat it calls the v1 endpoint, filtered by team_id or boat_id, with authHeader.
     * With neither it calls the v2 user-scoped endpoint with the bearer header.
     */
    private void loadAnglers() {
        showProgress();
        String url = v1BaseUrl + "tournaments/" + mTournament.getTournamentId() + "/anglers.json?per_page=10000";
        String param = "";
        String objectId = "";
        if (team != null) {
            objectId = team.teamID;
            param = "team_id";
        } else if (boat != null) {
            objectId = boat.boatID;
            param = "boat_id";
        } else {
            url = v2BaseUrl + "tournaments/" + mTournament.getTournamentId() + "/users/" + mUser.userId + "/anglers.json?per_page=10000";
        }


        ANRequest.GetRequestBuilder getRequestBuilder = new ANRequest.GetRequestBuilder(url);
        getRequestBuilder.setPriority(Priority.HIGH);
        if (team == null && boat == null) {
            getRequestBuilder.addHeaders("Authorization", bearerHeader());
        } else {
            getRequestBuilder.addHeaders("Authorization", authHeader);
            getRequestBuilder.addQueryParameter(param, objectId);
        }
        ANRequest request = getRequestBuilder.build();
        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Anglers", response.toString());
                hideProgress();
                try {
                    // A body without a data array is only printed, and mAnglers keeps its previous
                    // value. The matching loop repeats the search in setupAnglers for this delayed
                    // list.
                    JSONArray array = response.getJSONArray("data");
                    mAnglers = Angler.createAnglers(array);
                    if (mScore.angler != null) {
                        for (int i = 0; i < mAnglers.size(); i++) {
                            Angler angler = mAnglers.get(i);
                            if (angler.anglerID.equals(mScore.angler.anglerID)) {
                                anglerLabel.setText(angler.getName());
                                selectedAnglerIndex = i;
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ANError anError) {
                // A failed request only hides the progress view; mAnglers stays as it was.
                hideProgress();
            }
        });
    }


    private void loadScoreTypes() {
        // Both loads in onCreate can show progress, and whichever answers first hides it. The form
        // may therefore reappear while the other load is still pending.
        showProgress();
        String url = v2BaseUrl + "tournaments/" + mTournament.getTournamentId() + "/score_types.json";
        ANRequest.GetRequestBuilder getRequestBuilder = new ANRequest.GetRequestBuilder(url);
        getRequestBuilder.setPriority(Priority.HIGH);
        getRequestBuilder.addHeaders("Authorization", bearerHeader());
        ANRequest request = getRequestBuilder.build();
        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Score Types", response.toString());
                hideProgress();
                try {
                    JSONArray array = response.getJSONArray("data");
                    // Replaces the list wholesale and then applies the default selection.
                    scoreTypes = ScoreType.createScoreTypes(array);
                    setupScoreTypes();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ANError anError) {
                hideProgress();
            }
        });
    }


    /**
     * Reversed names in mAnglers order, so positions match selectedAnglerIndex.
     */
    List<String> anglersNameList() {
        List<String> names = new ArrayList<>();
        for (Angler angler : mAnglers) {
            names.add(angler.getReversedName());
        }
        return names;
    }

    /**
     * Creates a new score. Checks run in order, and the first failure shows its message and stops:
     * date, time, an attachment in upload-only mode, then, unless types are optional, type,
     * weight, length, photo and video. The angler check comes next, then the attachment check
     * again. Only then is the multipart request sent.
     */
    void saveScore() {
        double enteredWeight = 0;
        double pounds = 0;
        double inches = 0;
        // Empty fields and a lone dot count as 0, which the weight and length checks treat as
        // missing. For example, a blank or . weight fails a weight-required type.
        if (weightField.getText().toString().length() > 0 && !weightField.getText().toString().equals(".")) {
            enteredWeight = Float.parseFloat(weightField.getText().toString());
        }
        if (poundsField.getText().toString().length() > 0 && !poundsField.getText().toString().equals(".")) {
            pounds = Float.parseFloat(poundsField.getText().toString());
        }
        if (lengthField.getText().toString().length() > 0 && !lengthField.getText().toString().equals(".")) {
            inches = Float.parseFloat(lengthField.getText().toString());
        }

        if (mSelectedDate == null) {
            showAlertDialog("Date is required");
            return;
        }

        if (mSelectedTime == null) {
            showAlertDialog("Time is required");
            return;
        }

        if (allowUploadsOnly && attachmentVideo == null && attachmentImages.size() == 0) {
            showAlertDialog("You must attach an upload first.");
            return;
        }

        if (!isScoreTypeOptional()) {
            if (mSelectedScoreType == null) {
                showAlertDialog("Score Type is required");
                return;
            } else if (mSelectedScoreType.weightRequired && mTournament.decimalWeight && enteredWeight == 0) {
                showAlertDialog("A valid weight is required");
                return;
            } else if (mSelectedScoreType.weightRequired && !mTournament.decimalWeight && pounds == 0) {
                showAlertDialog("A valid weight is required");
                return;
            } else if (mSelectedScoreType.lengthRequired && inches == 0) {
                showAlertDialog("A valid length is required");
                return;
            } else if (mSelectedScoreType.photoRequired && mSelectedScoreType.uploadPhoto && attachmentImages.size() == 0) {
                showAlertDialog("A photo is required");
                return;
            }
            if (mSelectedScoreType.videoRequired && mSelectedScoreType.uploadVideo && attachmentVideo == null) {
                showAlertDialog("A video is required");
                return;
            }
        }

        // Runs even when score types are optional, but only when a type is selected.
        if (mSelectedAngler == null && mSelectedScoreType != null && mSelectedScoreType.anglerRequired && !allowUploadsOnly) {
            showAlertDialog("Angler is required");
            return;
        }
        if (allowUploadsOnly && attachmentVideo == null && attachmentImages.size() == 0) {
            showAlertDialog("An attachment is required");
            return;
        }


        Map<String, File> multiPartFileMap = new HashMap<>();
        // Each image gets its own asset index and the video takes the next one. Two photos and a
        // video give indexes 0, 1 and 2.
        for (int i = 0; i < attachmentImages.size(); i++) {
            File file = attachmentImages.get(i);
            String fileKey = String.format("score[score_assets_attributes][%s][file]", i);
            multiPartFileMap.put(fileKey, file);
        }
        if (attachmentVideo != null) {
            String fileKey = String.format("score[score_assets_attributes][%s][file]", attachmentImages.size());
            multiPartFileMap.put(fileKey, attachmentVideo);
        }



        showProgress();
        ANRequest request = AndroidNetworking.upload(scoresPath())
                .setPriority(Priority.HIGH)
                .addHeaders("Authorization", bearerHeader())
                .addMultipartParameter(parameters())
                .addMultipartFile(multiPartFileMap)
                .build().setUploadProgressListener(new UploadProgressListener() {
                    @Override
                    public void onProgress(long bytesUploaded, long totalBytes) {

                        // Progress in percent, so 512 of 2048 bytes gives 25. The label reads
                        // Uploading when files are attached and Submitting for a request without
                        // files.
                        int progress = (int)( (bytesUploaded / (float)totalBytes) * 100);
                        mProgressBar.setProgress(progress);
                        if(multiPartFileMap.size() > 0){
                            uploadLabel.setText(String.format("Uploading %s%%", progress));
                        }else {
                            uploadLabel.setText(String.format("Submitting %s%%", progress));

                        }

                    }
                });
        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("save score", response.toString());
                hideProgress();
                showAlertDialog("Your score was successfully submitted", "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // After success, admins get a cleared form for the next entry and everyone
                        // else leaves the activity.
                        if (isAdmin) {
                            resetForm();
                        } else {
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onError(ANError anError) {
                hideProgress();
                showErrorDialog(anError);
            }
        });
    }

    /**
     * Clears the entry for another score, keeping the chosen score type, status, boat, team and
     * trip. A fresh Score has no record id, so the next press saves again. The date returns to one
     * day after the tournament start, at the current time.
     */
    void resetForm() {
        mSelectedAngler = null;
        this.selectedAnglerIndex = 0;
        weightField.setText("");
        poundsField.setText("");
        ouncesField.setText("");
        lengthField.setText("");
        anglerLabel.setText("");
        photoAttachmentLabel.setText("");
        videoAttachmentLabel.setText("");
        attachmentVideo = null;
        attachmentImages = new ArrayList<>();
        mScore = new Score();


        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mTournament.getStartDate());
        calendar.add(Calendar.DATE, 1);
        onDateSet(calendar.getTime());
        onTimeSet(new Date());
    }

    void updateScore() {
        // With no new files outside upload-only mode, the score fields go as a form-encoded PUT to
        // the score's own URL. Otherwise everything goes through uploadFile as multipart.
        if (attachmentVideo == null && attachmentImages.size() == 0 && !allowUploadsOnly) {
            showProgress();

            ANRequest request = AndroidNetworking.put(scoresPath())
                    .setPriority(Priority.HIGH)
                    .addHeaders("Authorization", bearerHeader())
                    .addBodyParameter(parameters())
                    .build();
            request.getAsJSONObject(new JSONObjectRequestListener() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("Update Score", response.toString());
                    // On success the activity closes; on error it stays open with an error dialog.
                    finish();
                    hideProgress();
                }

                @Override
                public void onError(ANError anError) {
                    showErrorDialog(anError);
                    hideProgress();
                }
            });
        } else {
            uploadFile();
        }
    }

    /**
     * Sends DELETE to the score's URL with the same body fields as an update. The activity closes
     * on success; on error it stays open with an error dialog.
     */
    void deleteScore() {
        showProgress();

        ANRequest request = AndroidNetworking.delete(scoresPath())
                .setPriority(Priority.HIGH)
                .addHeaders("Authorization", bearerHeader())
                .addBodyParameter(parameters())
                .build();
        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                hideProgress();
                finish();
            }

            @Override
            public void onError(ANError anError) {
                hideProgress();
                showErrorDialog(anError);
            }
        });
    }

    /**
     * Multipart update of an existing score to its upload_file endpoint. It carries the score
     * fields plus any attachments.
     */
    void uploadFile() {
        // Only upload-only mode reaches here without files, and that case is refused.
        if (attachmentVideo == null && attachmentImages.size() == 0 && allowUploadsOnly) {
            showAlertDialog("A video is required.");
            return;
        }
        showProgress();
        String urlString = v2BaseUrl + "tournaments/" + mTournament.getTournamentId() + "/scores/%s/upload_file.json";
        // record_id fills the %s, so id 42 gives scores/42/upload_file.json under the tournament.
        String scoreID = mScore.record_id;
        String url = String.format(urlString, scoreID);


        ANRequest.MultiPartBuilder multiPartBuilder = new ANRequest.MultiPartBuilder(url).
                setPriority(Priority.HIGH).
                addHeaders("Authorization", bearerHeader()).
                // The same fields as a plain update: date, time, tournament, status, trip, and the
                // edited angler, score type and measurements.
                addMultipartParameter(parameters());

        // Set by any image or the video; only then is the file map attached to the request.
        boolean needsFileUpload = false;
        Map<String, File> multiPartFileMap = new HashMap<>();
        for (int i = 0; i < attachmentImages.size(); i++) {
            File file = attachmentImages.get(i);
            String fileKey = String.format("score[score_assets_attributes][%s][file]", i);
            multiPartFileMap.put(fileKey, file);
            needsFileUpload = true;
        }
        if (attachmentVideo != null) {
            String fileKey = String.format("score[score_assets_attributes][%s][file]", attachmentImages.size());
            multiPartFileMap.put(fileKey, attachmentVideo);
            needsFileUpload = true;
        }

        if (needsFileUpload) {
            multiPartBuilder.addMultipartFile(multiPartFileMap);
        }
        ANRequest request = multiPartBuilder.build();

        //Report upload progress if files are attached
        if (needsFileUpload) {
            request.setUploadProgressListener(new UploadProgressListener() {
                @Override
                public void onProgress(long bytesUploaded, long totalBytes) {
                    int progress = (int)((bytesUploaded / (float)totalBytes) * 100);
                    mProgressBar.setProgress(progress);
                    uploadLabel.setText(String.format("Uploading %s%%", progress));
                }
            });
        }

        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Upload file", response.toString());
                finish();
                hideProgress();
            }

            @Override
            public void onError(ANError anError) {
                showErrorDialog(anError);
                hideProgress();
            }
        });
    }

    /**
     * Swaps the form for the progress bar and upload label, so nothing can be edited while a
     * request runs.
     */
    void showProgress() {
        mScrollView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        uploadLabel.setVisibility(View.VISIBLE);

    }

    /**
     * Reverse of showProgress; every request callback calls it on both success and failure.
     */
    void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
        mScrollView.setVisibility(View.VISIBLE);
        uploadLabel.setVisibility(View.GONE);

    }

    /**
     * Builds the score fields shared by create, update, upload and delete. Date and time use the
     * US locale as year-month-day and 24-hour time. So 2:05 PM is sent as 14:05:00, though the
     * button shows 02:05 PM.
     */
    Map<String, String> parameters() {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.US);

        Map<String, String> map = new HashMap<>();
        map.put("score[official_date]", dateFormatter.format(mSelectedDate));
        map.put("score[official_time]", timeFormatter.format(mSelectedTime));
        map.put("score[tournament_id]", mTournament.getTournamentId());
        map.put("score[status]", String.valueOf(selectedStatus));
        // The angler's team is sent when known, but a team from the intent is put later and
        // overwrites it.
        if (mSelectedAngler != null) {
            map.put("score[angler_id]", mSelectedAngler.anglerID);
            if (mSelectedAngler.team != null) {
                map.put("score[team_id]", mSelectedAngler.team.teamID);
            }
        }
        if (boat != null) {
            map.put("score[boat_id]", boat.boatID);
        }
        if (team != null) {
            map.put("score[team_id]", team.teamID);
        }

        if (mTrip != null) {
            map.put("score[trip_id]", mTrip.tripId);
        }

        // Without a selected type, no type, length or weight fields are sent. Weight goes as
        // score[weight] only when a decimal tournament's type shows weight. Every other case,
        // including types that hide weight, sends pounds and ounces as typed.
        if (mSelectedScoreType != null) {
            map.put("score[score_type_id]", mSelectedScoreType.typeId);
            if (mSelectedScoreType.showLength) {
                map.put("score[inches]", lengthField.getText().toString());
            }
            if (mSelectedScoreType.showWeight && mTournament.decimalWeight) {
                map.put("score[weight]", weightField.getText().toString());
            }else {
                map.put("score[pounds]", poundsField.getText().toString());
                map.put("score[ounces]", ouncesField.getText().toString());
            }
        }
        return map;
    }

    /**
     * An existing score is addressed under its tournament by record id; a new one is posted to the
     * top-level scores collection.
     */
    String scoresPath() {
        if (mScore.record_id != null) {
            return String.format(v2BaseUrl + "tournaments/" + mTournament.getTournamentId() + "/scores/%s.json", mScore.record_id);
        }
        return v2BaseUrl + "scores.json";
    }


    /**
     * Full month name, two-digit day and four-digit year. This is display only; the value sent
     * comes from parameters().
     */
    void updateDateButton(Date date) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM dd, yyyy");
        mDateButton.setText(dateFormatter.format(date));
    }

    /**
     * 12-hour clock with an AM/PM marker, the same pattern setupDateAndTime uses to read a stored
     * time.
     */
    void updateTimeButton(Date date) {
        SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm a");
        mTimeButton.setText(timeFormatter.format(date));
    }


    @Override
    public void onDateSet(Date date) {
        mSelectedDate = date;
        updateDateButton(date);
    }

    @Override
    public void onTimeSet(Date date) {
        mSelectedTime = date;
        updateTimeButton(date);
    }
}
