package com.gallavio.android.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.digicel.space.R;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.AccountSettingsScreenController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.controller.TaskListener;
import com.gallavio.client.engine.TasksPriorities;
import com.gallavio.client.ui.Screen;
import com.gallavio.concurrent.TaskType;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ChooseProfilePictureFragment extends Fragment implements TaskListener, BusMessageHandler {
    private static final String TAG_LOG = ChooseProfilePictureFragment.class.getSimpleName();
    /**
     * Set in onCreateView and written by every setPictureProfile path, so it always points at the
     * most recently inflated view.
     */
    private ImageView choosePic;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState){
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.frachooseprofilepicture,
                container, false);

        choosePic              = (ImageView) view.findViewById(R.id.account_imageview);

        // The first image comes from the configuration bytes, not from any file path.
        final Drawable userImage = getUserImageDrawable();

        setPictureProfile(userImage);

        // Registration happens on every view creation; onDestroyView unregisters it.
        Bus.getInstance().registerMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);

        choosePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openChoosePictureProfileScreen();

            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so a destroyed view stops receiving refresh
        // messages.
        Bus.getInstance().unregisterMessageHandler(AccountSettingsScreenController.ProfileUpdatedMessage.class, this);
        super.onDestroyView();
    }

    /**
     * Builds a square drawable from the stored picture bytes, or returns the large placeholder
     * when there are none or they cannot be decoded.
     */
    protected Drawable getUserImageDrawable(){
        Configuration configuration = Controller.getInstance().getConfiguration();
        // Set user picture in profile photo
        Drawable _userImage;
        // Null, empty or one-byte arrays skip decoding and fall through to the placeholder.
        if(configuration.getUserPicture() != null && configuration.getUserPicture().length > 1) {
            Bitmap bmp = BitmapFactory.decodeByteArray(configuration.getUserPicture(), 0, configuration.getUserPicture().length);
            if (bmp != null) {
                // The side is the shorter edge, so a 640x480 picture becomes a 480x480 square
                // cropped from its centre.
                int size = Math.min(bmp.getWidth(), bmp.getHeight());
                _userImage= new BitmapDrawable(getResources(), ThumbnailUtils.extractThumbnail(bmp, size, size));
            } else {
                _userImage = getResources().getDrawable(R.drawable.circle_account_placeholder_large);
            }

        } else {
            _userImage = getResources().getDrawable(R.drawable.circle_account_placeholder_large);
        }

        return _userImage;
    }

    /**
     * When offline, the connection check shows the no_connection_toast text and nothing opens.
     * Otherwise the editor starts with request code 11, the same code onActivityResult checks.
     */
    public void openChoosePictureProfileScreen(){
        // check the connection
        if (Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage((Screen) getActivity(), Controller.getInstance().getLocalization().getLanguage("no_connection_toast"))) {
            Intent intent = new Intent(getActivity(), AndroidEditPictureAccountScreen.class);
            startActivityForResult(intent,11);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked. Only the request code and a non-empty picture_selected_ok
        // extra decide whether anything happens.
        if(requestCode == 11 && data != null){
            String imageUrlPictureProfile = data.getStringExtra("picture_selected_ok");
            if (imageUrlPictureProfile != null && !imageUrlPictureProfile.isEmpty()) {
                if (imageUrlPictureProfile.startsWith("file://")) {
                    imageUrlPictureProfile = imageUrlPictureProfile.substring(7);
                }
                // The preview is shown before the upload starts. If the upload later fails,
                // onTaskFailed restores the stored picture.
                setPictureProfile(imageUrlPictureProfile);
                try {
                    File file = new File(imageUrlPictureProfile);
                    // A path that does not exist is neither uploaded nor previewed, because
                    // setPictureProfile(String) checks existence too.
                    if (file.exists()) {
                        // Set the task
                        ProfileHelper.UploadProfilePictureTask uploadProfilePictureTask =
                                new ProfileHelper.UploadProfilePictureTask(file);
                        uploadProfilePictureTask.setTaskListener(this);

                        // go for it
                        Controller.getInstance().getNetworkTaskExecutor()
                                .scheduleTaskWithPriority(uploadProfilePictureTask, TasksPriorities.MANUAL_UPDATE_PROFILE, TaskType.TYPE_GENERIC_NETWORK_OPERATION);
                    }
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Error decoding file " + e.getLocalizedMessage(), e);
                }
            }
        }
    }

    public void setPictureProfile(String imageUrlPictureProfile) {
        String localPath;
        final Bitmap finalBitmap;

        if (imageUrlPictureProfile != null && !imageUrlPictureProfile.isEmpty()) {
            if (imageUrlPictureProfile.startsWith("file://")) {
                localPath = imageUrlPictureProfile.substring(7);
            } else {
                localPath = imageUrlPictureProfile;

            }

            File imgFile = new File(localPath);
            if (imgFile.exists()){
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap myBitmap = null;
                try {
                    Bitmap bmp = BitmapFactory.decodeStream(new FileInputStream(imgFile), null, options);
                    // decodeStream returns null for content that is not an image, and myBitmap
                    // then stays null.
                    if (bmp != null) {
                        int size = Math.min(bmp.getWidth(), bmp.getHeight());
                        myBitmap = ThumbnailUtils.extractThumbnail(bmp, size, size);
                    }
                } catch (FileNotFoundException e) {
                    Log.debug(TAG_LOG, "Error decode stream to bitmap.");
                }
                finalBitmap = myBitmap;

                if (finalBitmap != null) {
                    setPictureProfile(finalBitmap);
                }

            }
        }

    }

    /**
     * Posts to the UI thread because bus and task callbacks can run on other threads.
     * getActivity() is null once detached, in which case nothing is shown.
     */
    private void setPictureProfile(final Drawable pictureDrawable) {
        final android.app.Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null drawable leaves the image view as it was.
                if (pictureDrawable != null) {
                    choosePic.setImageDrawable(pictureDrawable);

                }
            }
        });
    }

    private void setPictureProfile(Bitmap picture) {
        // Wrapping the bitmap with the fragment's resources lets the drawable use the display
        // density.
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), picture);
        setPictureProfile(bitmapDrawable);
    }


    @Override
    public void receiveMessage(BusMessage message) {
        if (message instanceof AccountSettingsScreenController.ProfileUpdatedMessage) {
            // Reloads from the configuration rather than reading anything from the message itself.
            setPictureProfile(getUserImageDrawable());
        }
    }

    @Override
    public boolean runOnSeparateThread() {
        // Returning true asks for task callbacks on a separate thread. The picture restore in
        // onTaskFailed therefore depends on setPictureProfile(Drawable) posting to the UI thread.
        return true;
    }

    @Override
    public void onTaskStarted() {
        Log.debug(TAG_LOG, "upload picture started");
    }

    @Override
    public void onTaskCompleted(Result result) {
        // Completion only logs. The preview shown in onActivityResult stays as the displayed
        // picture.
        Log.debug(TAG_LOG, "upload picture completed");
    }

    @Override
    public void onTaskFailed() {
        // Shows the localized error first, then replaces the preview with the picture still held
        // in the configuration.
        Controller.getInstance().getDisplayManager().showMessage((Screen) getActivity(), Controller.getInstance().getLocalization().getLanguage("error_updating_profile_picture_error"));

        // restore the stored picture
        setPictureProfile(getUserImageDrawable());
    }
}
