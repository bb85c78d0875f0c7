/*
 * Shared base for the app's screens: on creation it reads the API base URLs and key from string
 * resources, builds the auth header strings, opens the preferences manager, tints the bars and
 * looks up a system camera app. Subclasses use its dialog helpers, including one that turns a
 * server error body into a list of messages, and its media helpers. The media flow runs from the
 * bottom sheet through a permission check to a picker or camera intent. When a permission prompt
 * ends in a grant, onRequestPermissionsResult re-enters the same helper by request code. The
 * capture helpers store the target file path or URI in fields for the later result.
 */
package com.cysatra.cockpit.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.error.ANError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.cysatra.cockpit.R;
import com.cysatra.cockpit.helpers.MyConstants;
import com.cysatra.cockpit.models.PreferencesManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity{
//  Common methods used throughout the app
    
//  Reference to the sharedPreferences manager
    public PreferencesManager preferencesManager;

//    The path to the latest photo captured
    public String mCurrentPhotoPath;
    /**
     * Absolute path of the last file made by createVideoFile; like mCurrentPhotoPath it is
     * overwritten on each new capture.
     */
    public String mCurrentVideoPath;

//    User Photos / Media
    public BottomSheetBehavior photosBottomSheetBehavior;

//    App Configuration
    public String v1BaseUrl, v2BaseUrl;
    /**
     * v2ApiKey is a ready query fragment of the form api_key=<key>, while authHeader carries the
     * same key as Token <key>; both are filled in onCreate.
     */
    public String v2ApiKey,authHeader;

//    Video Capture
    public Uri fileUri;
    /**
     * Package of the first system app labelled Camera, found in onCreate; it stays null when none
     * matches, and takeAVideo passes it to Intent.setPackage.
     */
    public String defaultCameraPackage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // All four values come from string resources, so they are ready for any subclass once
        // super.onCreate returns.
        v1BaseUrl = getResources().getString(R.string.api_base_url);
        v2BaseUrl = getResources().getString(R.string.v2_base_url);
        v2ApiKey = String.format("api_key=%s",getResources().getString(R.string.api_key));
        authHeader = "Token "+getResources().getString(R.string.api_key);
    
        preferencesManager = new PreferencesManager(getApplication());

        
        // Runs before a subclass has set its layout or toolbar, so the action bar may not exist
        // yet; setupTopBars checks for that and still tints the window bars.
        setupTopBars();

        PackageManager pm = getPackageManager();
// get a list of installed apps.
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES);

        // Scans installed apps, including those MATCH_UNINSTALLED_PACKAGES adds, and keeps the
        // first system app whose label equals Camera ignoring case; the break stops at that first
        // match.
        for (int i=0;i<packages.size();i++) {
            // FLAG_SYSTEM is the bit value 1, so the masked result is 1 exactly for system apps.
            if ((packages.get(i).flags & ApplicationInfo.FLAG_SYSTEM)==1) {
                Log.d("TAG", "Installed Applications  : " + packages.get(i).loadLabel(pm).toString());
                Log.d("TAG", "package name  : " + packages.get(i).packageName);

                if (packages.get(i).loadLabel(pm).toString().equalsIgnoreCase("Camera")) {
                    defaultCameraPackage = packages.get(i).packageName;
                    break;

                }
            }
        }

    }

    /**
     * Builds the Authorization value from the access token saved in preferences; it is read at
     * call time, so a token stored after onCreate is used.
     */
    public String bearerHeader(){
        return "Bearer "+preferencesManager.getAccessToken();
    }

    /**
     * Request code for the write-storage prompt; onRequestPermissionsResult has no branch for it,
     * so answering that prompt starts nothing.
     */
    int WRITE_STORAGE_REQUEST_CODE = 1;

//    Show alert dialog
    public void showAlertDialog(String dialogMessage){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(dialogMessage);
        alertDialog.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = alertDialog.create();
        dialog.show();
    }


    /**
     * The single button is placed as the negative button, so the caller's listener runs on the
     * only choice the dialog offers.
     */
    public void showAlertDialog(String dialogMessage,String okButtonTitle,DialogInterface.OnClickListener onClickListener){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(dialogMessage);
        alertDialog.setNegativeButton(okButtonTitle,onClickListener);
        final AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Dismiss closes the dialog without a listener; only the positive button runs
     * onAcceptButtonClicked.
     */
    public void showConfirmDialog(String dialogMessage,String okButtonTitle,DialogInterface.OnClickListener onAcceptButtonClicked){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(dialogMessage);
        alertDialog.setNegativeButton("Dismiss", null);
        alertDialog.setPositiveButton(okButtonTitle, onAcceptButtonClicked );
        final AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    //    Show Error Dialog if there is an error message
    public void showErrorDialog(ANError error){
        // Only a body shaped like {"errors": {field: [messages]}} produces a dialog. A missing
        // "errors" key, a JSON array under it, an empty message list or unparsable text all end in
        // the catch, and nothing is shown. No body at all (no answer came) shows nothing either.
        if (error.getErrorBody() == null) {
            return;
        }
        try{
            JSONObject jsonError = new JSONObject(error.getErrorBody());
            Object errors = jsonError.get("errors");
            if(errors instanceof JSONObject){
                JSONObject errorObj = (JSONObject)errors;
                String finalErrorMsg = "";
                
                for (Iterator<String> iter = errorObj.keys(); iter.hasNext();) {
                    String key = iter.next();

                    JSONArray messageArray = errorObj.getJSONArray(key);
                    String msg = messageArray.getString(0);

                    // Each key adds a line with its first letter upper-cased and only its first
                    // message; {"errors":{"name":["is taken"]}} gives a newline followed by Name
                    // is taken, the leading newline coming from the empty starting value.
                    finalErrorMsg = String.format("%s\n%s %s",
                            finalErrorMsg,
                            (Character.toUpperCase(key.charAt(0)) + key.substring(1)),
                            msg
                            );
                }


                // Reached only after every key has parsed; a failure on any later key drops the
                // whole dialog.
                this.showAlertDialog(finalErrorMsg);
            }
        }
        catch (JSONException e1) {
            e1.printStackTrace();
        }
        
    }
    
    /**
     * Returns false after asking for the permission. The requestCode decides what
     * onRequestPermissionsResult resumes after a grant: 9999 resumes the photo and 9998 the video.
     * checkStoragePermission takes its code the same way: 2321 for a photo, 2322 for a video.
     */
    public boolean checkCameraPermission(int requestCode){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, requestCode);
            return false;
        }

        return true;
    }

    //    Check READ_EXTERNAL_STORAGE permission
    public boolean checkStoragePermission(int requestCode) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The code must match a check in onRequestPermissionsResult: a grant under 2321 opens
            // the photo picker and under 2322 the video picker.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
            return false;

        }

        return true;
    }

    //    Check WRITE_EXTERNAL_STORAGE permission
    private boolean checkWriteStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_REQUEST_CODE);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each branch resumes the action that asked for the permission, so a grant leads straight
        // into the picker or camera without a second tap; a denial, or an empty result array from
        // a cancelled prompt, does nothing.
        if (requestCode == 2322) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                chooseVideoFromCameraRoll();
            }
        }
        else if(requestCode == 2321){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                chooseFromCameraRoll();
            }
        }
        else if(requestCode == 9999){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                takeAPicture();
            }
        }
        else if(requestCode == 9998){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                takeAVideo();
            }
        }
    }

//    Launch Camera Roll for choosing an photo
    public void chooseFromCameraRoll(){
        // When permission is missing this returns at once, and the flow continues from
        // onRequestPermissionsResult under 2321.
        if(checkStoragePermission(2321)){
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // The chosen image comes back to onActivityResult under request code 2000; the bottom
            // sheet is hidden only once the picker is launched.
            startActivityForResult(Intent.createChooser(intent,"Select Photo"), 2000);

            hidePhotosBottomSheet();
        }
    }

//    Launch Camera Roll for choosing a video
    public void chooseVideoFromCameraRoll(){
        if(checkStoragePermission(2322)){

            Intent intent = new Intent();
            intent.setType("video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Video picks return under request code 2001.
            startActivityForResult(Intent.createChooser(intent,"Select Video"), 2001);

            hidePhotosBottomSheet();

        }
    }

    /**
     * Looks the type up from the URL's extension, so clip.mp4 gives video/mp4; an unknown or
     * missing extension yields null.
     */
    public String getMimeType(String url){
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

//    Launch the Camera App to take a picture
    public void takeAPicture(){
        if(checkCameraPermission(9999)){
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (intent.resolveActivity(getPackageManager()) != null) {
                File image = null;
                try {
                    image = createImageFile(this);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if(image != null){
                    // The authority must match the FileProvider declared for the app; the camera
                    // app writes the photo into this content URI, and the result returns under
                    // 1000 with the file path kept in mCurrentPhotoPath.
                    Uri photoURI = FileProvider.getUriForFile(this, getPackageName()+ ".cockpit.fileprovider", image);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(intent,1000);
                }
            }

            // Hidden whenever the permission is held, even if no camera app resolved or the file
            // could not be made.
            hidePhotosBottomSheet();

        }
    }

//    Launch camera app to take a video
    public void takeAVideo(){
        if (checkCameraPermission(9998)) {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

            if (intent.resolveActivity(getPackageManager()) != null) {
                // Restricts the intent to the camera found in onCreate; when that is null the
                // intent stays open to any handler.
                intent.setPackage(defaultCameraPackage);
                File videoFile = null;
                try {
                    videoFile = createVideoFile(this);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (videoFile != null) {
                    // Kept in fileUri so the result handler for request code 1001 can find the
                    // recorded video.
                    fileUri = FileProvider.getUriForFile(this, getPackageName() + ".cockpit.fileprovider", videoFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                    startActivityForResult(intent,1001);

                }
            }

            hidePhotosBottomSheet();

        }
    }

    public File createImageFile(Context context) throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        
        // createTempFile inserts a unique number between prefix and suffix, so two captures in the
        // same second still get distinct names of the form JPEG_yyyyMMdd_HHmmss_<digits>.jpg in
        // the app's Pictures folder.
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Recorded for the capture result handler, since a camera given EXTRA_OUTPUT may return no
        // data of its own.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }
    
    public File createVideoFile(Context context) throws IOException {
        // Create a video file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    
        // Same naming scheme as createImageFile, with a VIDEO_ prefix, an .mp4 suffix and the
        // app's Movies folder.
        String videoFileName = "VIDEO_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
    
        File video = File.createTempFile(
                videoFileName,  /* prefix */
                ".mp4",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentVideoPath = video.getAbsolutePath();
        return video;
    }

//    Initialize the User Photos bottom sheet
    public void setupPhotosBottomSheet(){
        // Must run after setContentView with a layout holding photos_bottom_sheet, close_button,
        // camera_roll and open_camera; the sheet starts hidden until showPhotosBottomSheet.
        RelativeLayout bottomsheet = findViewById(R.id.photos_bottom_sheet);
        photosBottomSheetBehavior = BottomSheetBehavior.from(bottomsheet);
        photosBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        photosBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {

            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        TextView closeBtn = findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            hidePhotosBottomSheet();
        }
        });


        TextView cameraRollBtn = findViewById(R.id.camera_roll);
        cameraRollBtn.setTextColor(MyConstants.primaryColor);
        cameraRollBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFromCameraRoll();
            }
        });

        TextView takePhotoBtn = findViewById(R.id.open_camera);
        takePhotoBtn.setTextColor(MyConstants.primaryColor);
        takePhotoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeAPicture();
            }
        });

    }

    //    Show the photos bottom sheet
    public void showPhotosBottomSheet(){
        // Needs setupPhotosBottomSheet to have run first; unlike hidePhotosBottomSheet, this does
        // not check for a missing behavior.
        photosBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

//    Hide the photos bottom sheet
    public void hidePhotosBottomSheet(){
        // The null check lets the media helpers call this on screens that never set up the sheet.
        if(photosBottomSheetBehavior != null){
            photosBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    public void setupTopBars(){
        
        if(getSupportActionBar() != null){
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(MyConstants.primaryColor));
        }
        
        getWindow().setNavigationBarColor(MyConstants.primaryColor);
        getWindow().setStatusBarColor(MyConstants.primaryColor);
    }

    public void setupViewPager(ViewPager viewPager, TabLayout tabLayout){

        // Marks the selected tab by recolouring the tab views directly: accent for the selected
        // position, primary for the rest.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                tabLayout.setBackgroundColor(MyConstants.primaryColor);

                for(int i=0; i < tabLayout.getTabCount(); i++) {
                    // Treats the TabLayout's first child as the strip whose children are the
                    // single tab views, indexed like the pages.
                    View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(i);

                    if(i == position){

                        tab.setBackgroundColor(MyConstants.accentColor);
                    }
                    else{

                        tab.setBackgroundColor(MyConstants.primaryColor);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Sets the starting colours before any page change: with two or more tabs the first tab is
        // accented on a primary bar; with one tab or none, the whole bar takes the accent colour.
        if(tabLayout.getTabCount() > 1){
            tabLayout.setBackgroundColor(MyConstants.primaryColor);
            View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(0);
            tab.setBackgroundColor(MyConstants.accentColor);

        }
        else{
            tabLayout.setBackgroundColor(MyConstants.accentColor);
        }

        // Normal and selected text share one colour, so the selection shows only through the
        // background.
        tabLayout.setTabTextColors(Color.WHITE,Color.WHITE);
    }



}
