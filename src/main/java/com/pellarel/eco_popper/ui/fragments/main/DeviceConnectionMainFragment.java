/*
 * Shows the progress of connecting to the device and moves on to the live screen once it connects.
 * On load it wires the retry and go-live buttons, then shows the connecting state, which also asks
 * UserManager to connect. While the fragment is resumed, StatusChangedReceiver handles each
 * "popper_status_changed" broadcast by reading UserManager's connection flag: if connected it
 * shows the connected state and registers the device, otherwise it shows the failure state. The
 * connected state schedules startLive, which can also be reached from the go-live button;
 * isLiveStarted keeps the two paths from opening the live screen twice.
 */
package com.pellarel.eco_popper.ui.fragments.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pellarel.eco_popper.EcoApplication;
import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.pellarel.eco_popper.framework.models.Popper;
import com.pellarel.eco_popper.ui.activities.LiveActivity;
import com.pellarel.eco_popper.ui.activities.MainActivity;
import com.pellarel.eco_popper.ui.fragments.abs.BaseFragment;
import com.pellarel.popperapilib.PopperInfo;

public class DeviceConnectionMainFragment extends BaseFragment {

    /**
     * Created once per fragment so that the object unregistered in onPause is the same one
     * registered in onResume.
     */
    StatusChangedReceiver statusChangedReceiver = new StatusChangedReceiver();

    /**
     * Set when this fragment opens the live screen, so a later delayed run does not open it again.
     */
    private boolean isLiveStarted = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_device_connection,container,false);
    }

    /**
     * Button listeners are bound before showConnecting, because showConnecting also sends the
     * connect request.
     */
    @Override
    public void onLoaded() {
        loadConnectedLayout();
        loadFailedLayout();
        showConnecting();
    }

    /**
     * Hiding the progress bar and showing the cross icon marks failure; the connecting text is
     * made INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    private void showFailed() {
        if (getActivity() == null )
            return;
        getView().findViewById(R.id.device_failed_layout).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.device_detected_layout).setVisibility(View.GONE);
        getView().findViewById(R.id.pb).setVisibility(View.GONE);
        getView().findViewById(R.id.v_icon).setVisibility(View.GONE);
        getView().findViewById(R.id.x_icon).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.connecting_text).setVisibility(View.INVISIBLE);
    }

    /**
     * Resets every status view to the spinner state and then calls connectToPopper; the outcome
     * comes back later as a broadcast to StatusChangedReceiver. Each retry press comes here, so
     * each one issues a new connect request.
     */
    private void showConnecting() {
        if (getActivity() == null )
            return;
        getView().findViewById(R.id.device_failed_layout).setVisibility(View.GONE);
        getView().findViewById(R.id.device_detected_layout).setVisibility(View.GONE);
        getView().findViewById(R.id.pb).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.v_icon).setVisibility(View.GONE);
        getView().findViewById(R.id.x_icon).setVisibility(View.GONE);
        getView().findViewById(R.id.connecting_text).setVisibility(View.VISIBLE);
        UserManager.getInstance().connectToPopper();
    }

    private void loadFailedLayout() {
        if (getActivity() == null )
            return;
        // The retry button lives inside device_failed_layout, so it can only be pressed while
        // showFailed has that layout visible.
        getView().findViewById(R.id.try_again_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConnecting();
            }
        });
    }

    /**
     * After one second the live screen is opened, unless this fragment already opened it, and
     * after one more second the menu is loaded behind it, so returning from the live screen lands
     * on the menu.
     */
    private void showConnected(){
        if (getActivity() == null )
            return;
        getView().findViewById(R.id.device_failed_layout).setVisibility(View.GONE);
        getView().findViewById(R.id.device_detected_layout).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.pb).setVisibility(View.GONE);
        getView().findViewById(R.id.v_icon).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.x_icon).setVisibility(View.GONE);
        getView().findViewById(R.id.connecting_text).setVisibility(View.INVISIBLE);
        // Posting on a view runs the Runnable on the UI thread after 1000 ms, so the connected
        // state stays on screen for about one second first.
        getView().findViewById(R.id.connecting_text).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may be detached or the activity closing by the time the delayed run
                // fires, or an earlier broadcast or the go-live button may have opened the live
                // screen.
                if (getActivity() == null || getActivity().isFinishing() || isLiveStarted)
                    return;
                startLive();
            }
        },1000);
    }

    /**
     * Opens the live screen, and after one second loads the menu behind it, so returning from the
     * live screen lands on the menu.
     */
    private void startLive(){
        // Set before the activity starts, so the delayed run scheduled by showConnected returns
        // early when the go-live button got there first.
        isLiveStarted = true;
        getActivity().startActivity(new Intent(getActivity(),LiveActivity.class));
        // Only MainActivity offers loadMenuFragment; under any other host only the live screen is
        // opened.
        if (getActivity() instanceof MainActivity){
            // A Handler built without a Looper binds to the calling thread's looper, here the main
            // thread, so the menu swap runs on the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A back press may have replaced this fragment in the meantime.
                    if (getActivity() == null)
                        return;
                    ((MainActivity)getActivity()).loadMenuFragment(new MenuMainFragment(),MainActivity.MAIN_FRAGMENT);
                }
            },1000);
        }
    }

    /**
     * The go-live button lets the user open the live screen without waiting out the one-second
     * delay in showConnected.
     */
    private void loadConnectedLayout(){
        if (getView() == null )
            return;

        getView().findViewById(R.id.go_live_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLive();
            }
        });
    }

    /**
     * Back always loads a fresh menu fragment through MainActivity under the MAIN_FRAGMENT key.
     */
    @Override
    public boolean onBackPressed() {
        ((MainActivity)getActivity()).loadMenuFragment(new MenuMainFragment(),MainActivity.MAIN_FRAGMENT);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is only registered between onResume and onPause, so status broadcasts sent
        // while the fragment is paused are not seen.
        registerToReceiver();
    }
    private void registerToReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // This action string has to match the one the status broadcast is sent with, or onReceive
        // never runs.
        intentFilter.addAction("popper_status_changed");
        getView().getContext().registerReceiver(statusChangedReceiver,intentFilter);
    }

    /**
     * Runs only when PopperInfo exists and reports itself set. It builds the MAC string, saves or
     * updates a Popper record with it, registers that Popper, and stores the same string as the
     * current device MAC in UserManager.
     */
    private void registerPopper() {
        String tag = "wowRegister - DeviceConnection";
        Log.d(tag,"registerPopper start");
        PopperInfo info = UserManager.getInstance().getPopperManager().getPopperInfo();
        if (info != null && info.isInfoSet()){
            byte[] mac = info.getMacAddress();
            // Each of the first six bytes is formatted as two uppercase hex digits, and Java's %X
            // gives a negative byte its unsigned value. For example, bytes 0x0A, (byte)0xFF, 0x00,
            // 0x12, 0x3B, 0xC4 give "0A:FF:00:12:3B:C4".
            String macAddress = String.format("%02X", mac[0]) +":"+ String.format("%02X", mac[1]) +":"+ String.format("%02X", mac[2]) +":"+ String.format("%02X", mac[3]) +":"+ String.format("%02X", mac[4]) +":"+ String.format("%02X", mac[5]) ;
            Log.d(tag,"popperInfo mac: "+ macAddress);
            Popper popper = new Popper();
            popper.setMacAddress(macAddress);
            popper.addPopperIfNewToDbElseUpdate();
            popper.registerPopper(EcoApplication.getContext());
            UserManager.getInstance().setCurrentPopperMac(macAddress);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is never left registered after
        // the fragment pauses.
        unregisterToReceiver();
    }
    private void unregisterToReceiver() {
        getView().getContext().unregisterReceiver(statusChangedReceiver);
    }

    /**
     * A non-static inner class, so onReceive can call the fragment's show methods directly; it is
     * registered without a Handler, so it runs on the main thread. It ignores the Intent's
     * contents and reads UserManager's connection flag instead, so every connected broadcast
     * repeats both showConnected and registerPopper.
     */
    public class StatusChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tag = "wowStatus - DeviceConnection";
            Log.d(tag,"popper connection - StatusChangedReciever");
            if (UserManager.getInstance().isPopperConnected()){
                showConnected();
                registerPopper();
            }else{
                showFailed();
            }
        }
    }

}
