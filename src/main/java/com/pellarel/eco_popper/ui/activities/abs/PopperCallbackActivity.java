/*
 * Lets a screen react to broadcasts with the action "popper_status_changed" while it is resumed.
 * Each broadcast reads the connection state from UserManager and calls onPopperConnected or
 * onPopperDisconnected. Both callbacks set the text of a banner and slide it down, then slide it
 * back up and hide it after 2.5 seconds. Screens whose layout has no popper_message_layout still
 * get the callbacks but show nothing. Registration in onResume and unregistration in onPause must
 * stay paired, because unregisterReceiver throws for a receiver that is not registered.
 */
package com.pellarel.eco_popper.ui.activities.abs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.managers.UserManager;
import com.monkeytechy.commonutils.DpUtils;

public abstract class PopperCallbackActivity extends BaseActivity {

    /**
     * One instance per activity. The same object must be passed to both registerReceiver and
     * unregisterReceiver.
     */
    StatusChangedReceiver statusChangedReceiver = new StatusChangedReceiver();

    /**
     * Registers on every resume and unregisters on every pause, so only the screen in front
     * listens.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerToReceiver();
    }

    private void registerToReceiver() {
        Log.d("wowStatus - PopperCallback", "registerToReciever");
        IntentFilter filter = new IntentFilter();
        filter.addAction("popper_status_changed");
        registerReceiver(statusChangedReceiver, filter);
    }

    public class StatusChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("wowStatus - PopperCallback", "StatusChangedReciever");
            // The state comes from UserManager, not from the intent, so any extras on the
            // broadcast are ignored.
            if (UserManager.getInstance().isPopperConnected()) {
                onPopperConnected();
            } else {
                onPopperDisconnected();
            }
        }
    }

    protected void onPopperDisconnected() {
        Log.d("wowStatus - PopperCallback", "----onPopperDisconnected----");
        // Returns before touching connected_text, so layouts without the banner do not reach a
        // null view.
        if (findViewById(R.id.popper_message_layout) == null) {
            return;
        }
        // The stored popper MAC is cleared only past the banner check. On a screen without the
        // banner, the early return leaves it as it was.
        UserManager.getInstance().setCurrentPopperMac("");
        TextView textView = (TextView) findViewById(R.id.connected_text);
        textView.setText("Eco-Popper Disconnected");
        showMessage();
    }

    protected void showMessage() {
        // The banner starts 44 dp above its resting place, converted to pixels by DpUtils, and
        // slides down to it over 500 ms.
        Animation showAnimation = new TranslateAnimation(0, 0, -DpUtils.getPixelsFromDP(this, 44), 0);
        showAnimation.setDuration(500);
        // fillAfter keeps the final offset after the animation ends. Without it the view would
        // snap back.
        showAnimation.setFillAfter(true);

        final Animation hideAnimation = new TranslateAnimation(0, 0, 0, -DpUtils.getPixelsFromDP(this, 44));
        hideAnimation.setDuration(500);
        hideAnimation.setFillAfter(true);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the filled-after animation and setting GONE removes the off-screen
                // transform and lets the banner stop taking space in the layout.
                findViewById(R.id.popper_message_layout).clearAnimation();
                findViewById(R.id.popper_message_layout).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The hide is posted 2500 ms after the show starts. With the 500 ms slide-in, the banner
        // rests in place for about 2 seconds. Each call posts its own hide.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.popper_message_layout).clearAnimation();
                findViewById(R.id.popper_message_layout).startAnimation(hideAnimation);
            }
        }, 2500);

        // The show animation starts first and visibility is set after it, so the view's first
        // drawn frame is already offset above.
        findViewById(R.id.popper_message_layout).startAnimation(showAnimation);
        findViewById(R.id.popper_message_layout).setVisibility(View.VISIBLE);
    }

    protected void onPopperConnected() {
        Log.d("wowStatus - PopperCallback", "----onPopperConnected----");
        if (findViewById(R.id.popper_message_layout) == null) {
            return;
        }

        TextView textView = (TextView) findViewById(R.id.connected_text);
        textView.setText("Eco-Popper Connected");
        showMessage();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterToReceiver();
    }

    @Override
    protected void onDestroy() {
        Log.d("wowStatus - PopperCallback", "onDestroy");
        super.onDestroy();
    }

    private void unregisterToReceiver() {
        Log.d("wowStatus - PopperCallback", "unregisterToReciever");
        unregisterReceiver(statusChangedReceiver);
    }

}
