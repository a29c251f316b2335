/*
 * Startup screen that first obtains location and storage permissions, asking for them one request
 * at a time and resuming from the permission callback, and then routes the user. With a stored
 * user id it schedules MainActivity after two seconds. In the background it reloads the Firebase
 * user, records whether that user counts as verified and stores its ID token, then signs in to the
 * app's server, fetches remote config and loads fish types. Without a user id it opens sign-up
 * after the same delay. Camera permission is asked for but does not hold up startup.
 */
package com.pellarel.eco_popper.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.util.Base64;
import android.util.Log;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.managers.RemoteConfigManager;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.serverapi.auth.ApiSignIn;
import com.pellarel.eco_popper.framework.serverapi.fishing_areas.ApiGetFishTypes;
import com.pellarel.eco_popper.framework.serverapi.fishing_areas.ApiGetFishingSpots;
import com.pellarel.eco_popper.ui.activities.abs.BaseActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class SplashActivity extends BaseActivity {

    /**
     * Request codes that tell the three permission answers apart in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 121;
    private static final int REQUEST_WRITE = 122;
    private static final int REQUEST_CAMERA = 123;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    protected int getLayout() {
        return R.layout.activity_splash;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When something is missing, permissionsGranted has already raised a request, and startup
        // continues from onRequestPermissionsResult instead.
        if (permissionsGranted()) {
            UserManager.getInstance().loadAll();
            initUi();
        }
    }

    /**
     * Checks in a fixed order (coarse location, fine location, then storage) and, at the first one
     * missing, asks for it and returns false, so each call raises at most one request for these. A
     * missing camera is asked for too, but the method still returns true. E.g. with location
     * granted and storage denied, it requests WRITE_EXTERNAL_STORAGE and returns false.
     */
    private boolean permissionsGranted() {
        int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);


        if (coarseLocationPermission != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermissions();
            return false;
        }

        if (fineLocationPermission != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermissions();
            return false;
        }

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            requestWritePermissions();
            return false;
        }

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissionForCamera();
        }
        return true;
    }

    private void requestWritePermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE);
    }

    private void requestLocationPermissions() {
        // Both location permissions go in one request, so a single dialog covers them.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
    }

    public void requestPermissionForCamera() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    private void initUi() {
        // getUserId must not be null here because isEmpty is called on it directly; both branches
        // wait two seconds so the splash stays on screen.
        if(!UserManager.getInstance().getUserId().isEmpty()) {
            startApp();
            // Started after startApp schedules the move, so the Firebase work overlaps the splash
            // delay rather than holding it up.
            new handleNetworkTask().execute();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SplashActivity.this, SignUpActivity.class));
                    finish();
                }
            }, 2000);
        }
    }

    /**
     * A denial of location or storage calls permissionsGranted again, which asks again, so the app
     * keeps asking until they are granted; once the system no longer shows its dialog (denied for
     * good) the splash closes instead. A denied camera is not asked for again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    {
                        // Only grantResults[0], the coarse location answer, is read;
                        // permissionsGranted then checks fine location again and goes on to
                        // request storage if that is missing.
                        if (permissionsGranted()) {
                            UserManager.getInstance().loadAll();
                            initUi();
                        }
                    }
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    permissionsGranted();
                } else {
                    finish();
                }
            }
            break;
            case REQUEST_WRITE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    {
                        // Once storage is granted the recheck may still ask for the camera, but it
                        // returns true and startup goes ahead.
                        if (permissionsGranted()) {
                            UserManager.getInstance().loadAll();
                            initUi();
                        }
                    }
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionsGranted();
                } else {
                    finish();
                }

            }
            break;
            case REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The camera is asked for only once startup has already gone on, so its
                    // answer starts nothing.
                } else {
                    // The camera is optional: a denial is kept, as asking again would loop.
                }

            }
            break;
        }
    }

    private void fishingSpots(){
        new ApiGetFishingSpots(this).request(null, null);
    }

    /**
     * Fetches fish types with null arguments; it runs only from the token callback in
     * handleNetworkTask, after signIn.
     */
    private void fishTypes(){
        new ApiGetFishTypes(this).request(null, null);

    }

    /**
     * Runs from the token callback after the token step, whether or not that step succeeded;
     * remote config is fetched right after the sign-in request is started.
     */
    private void signIn(){
        new ApiSignIn(this).request(null, null);
        RemoteConfigManager.getInstance().fetchData(SplashActivity.this);
    }

    private void startApp() {
        // The two-second delay keeps the splash visible; finish removes it, so Back from
        // MainActivity does not return here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            }
        }, 2000);
    }

    /**
     * Deletes children depth-first before the file or directory itself, since a directory must be
     * empty before it can be removed; a path that does not exist is ignored.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (!fileOrDirectory.exists()) {
            return;
        }

        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }


    /**
     * doInBackground only registers Firebase callbacks; the reload, the token fetch and the calls
     * they trigger finish later through those listeners, which Firebase Tasks run on the main
     * thread by default.
     */
    class handleNetworkTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try{
                FirebaseAuth mAuth = FirebaseAuth.getInstance();
                // With no signed-in user, getCurrentUser returns null, the reload call throws, and
                // the catch below logs it, so none of the later steps run.
                mAuth.getCurrentUser().reload().addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        FirebaseUser user = mAuth.getCurrentUser();
                        if (user != null) {
                            // A user counts as verified with a confirmed email or, failing that,
                            // any linked facebook.com provider; neither case sets the flag to
                            // false.
                            if (user.isEmailVerified()) {
                                UserManager.getInstance().setUserVerified(true);
                            } else {
                                List<? extends UserInfo> infoList = user.getProviderData();
                                for (UserInfo userInfo : infoList) {
                                    if (userInfo.getProviderId().equals("facebook.com")) {
                                        UserManager.getInstance().setUserVerified(true);
                                    }
                                }
                            }
                            // false reuses the cached ID token unless it has expired. The token is
                            // stored and verification checked before signIn and fishTypes run, and
                            // those two run even when getting the token throws, leaving only a
                            // debug log.
                            user.getIdToken(false)
                                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                                            try{
                                                String idToken = task.getResult().getToken();
                                                UserManager.getInstance().setFireBaseToken(idToken);
                                                UserManager.getInstance().checkUserVerification();

                                            } catch (Exception e) {
                                                Log.d("LogE", "fireBaseNetworkException");
                                            }
                                            signIn();
                                            fishTypes();
                                        }
                                    });
                        } else {
                            UserManager.getInstance().setUserVerified(false);
                        }
                    }
                });
            }catch (Exception e) {
                Log.d("wowServer", "handleNetworkTask failed: " + e.getMessage());
            }
            return null;
        }
    }
    /**
     * Logs the Base64 SHA-1 digest of each signing certificate of this package; both exceptions
     * are swallowed, so nothing is logged if the lookup or the digest fails.
     */
    public void getKeyHash() {

        try {
            PackageInfo info = getPackageManager().getPackageInfo("com.pellarel.eco_popper", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

}
