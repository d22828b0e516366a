/*
 * A call lock widget where the user drags one of three buttons (end call, accept call, accept
 * video) sideways to trigger a call action. onTouch runs the whole gesture. On press it shows only
 * the touched button with a hint text and pulsing arrows from createArrowAnimation. On move the
 * button follows the finger and fires the matching listener callback once it crosses a threshold
 * measured against another button. On release it snaps back and restores the idle layout.
 * actionEnabled is one latch shared by all three buttons, so once a callback fires, no other fires
 * unless a caller sets the public field back to true.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callmama.rcs.R;

import lib.voip.log.AppLog;

public class ScreenLock extends RelativeLayout implements View.OnTouchListener {

    /**
     * The default listener does nothing, so drags before setScreenLockListener still run without a
     * null check.
     */
    public ScreenLockListener listener = new ScreenLockListener() {

        @Override
        public void onEndCall() {
        }

        @Override
        public void onAcceptVideo() {
        }

        @Override
        public void onAcceptCall() {
        }
    };

    public TextView statusText;
    public View acceptCallView, acceptVideoView, endCallView;
    public ImageView leftArrow, rightArrow;
    public RelativeLayout rootLayout;

    /**
     * Read on release to decide whether the video button reappears; setVideoEnabled updates it.
     */
    public boolean videoEnabled = true;
    /**
     * One-shot latch: the first threshold crossing clears it and fires a callback, and later
     * crossings only log. This class never sets it back to true.
     */
    public boolean actionEnabled = true;

    /**
     * The button's x at press, where the button snaps back on release or cancel.
     */
    public float originX;
    /**
     * Keeps the grab point under the finger: a button at x 300 pressed at raw x 340 gives -40, so
     * a finger at raw x 250 puts the button at 210.
     */
    public float dragOffsetX;

    public ScreenLock(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor preview nothing is inflated, so every view field stays null there.
        if (!isInEditMode()) {
            LayoutInflater.from(getContext()).inflate(R.layout.new_calling_screenlock, this);

            statusText = (TextView) findViewById(R.id.screen_lock_text);

            rootLayout = (RelativeLayout) findViewById(R.id.layout_root);
            acceptCallView = rootLayout.findViewById(R.id.active_main_accept_call);
            acceptVideoView = rootLayout.findViewById(R.id.active_main_accept_video);
            endCallView = rootLayout.findViewById(R.id.active_main_call_end);

            leftArrow = (ImageView) findViewById(R.id.arrow_left);
            rightArrow = (ImageView) findViewById(R.id.arrow_right);

            // Idle state: the video button and both arrows start hidden, and only setVideoEnabled
            // or a release with videoEnabled true shows the video button.
            acceptVideoView.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
            leftArrow.setVisibility(View.GONE);

            // All three buttons share this class's onTouch, which tells them apart by view id.
            endCallView.setOnTouchListener(this);
            acceptCallView.setOnTouchListener(this);
            acceptVideoView.setOnTouchListener(this);
        }
    }

    /**
     * Builds a looping 1.5 second hint that fades in from transparent while sliding by the arrow's
     * own width, right when forward is true and left otherwise. The two animations run together,
     * and the false argument lets each keep its own interpolator. Each call returns a new set.
     */
    public final AnimationSet createArrowAnimation(boolean forward) {
        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setRepeatMode(Animation.RESTART);
        alpha.setRepeatCount(Animation.INFINITE);
        alpha.setDuration(1500);

        Animation translate = null;
        if (forward) {
            translate = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, 0.0f);
        } else {
            translate = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.ABSOLUTE, 0.0f,
                    Animation.ABSOLUTE, 0.0f);
        }
        translate.setRepeatMode(Animation.RESTART);
        translate.setRepeatCount(Animation.INFINITE);
        translate.setDuration(1500);
        translate.setFillAfter(true);

        AnimationSet textSwitchAnimSet = new AnimationSet(false);
        textSwitchAnimSet.addAnimation(alpha);
        textSwitchAnimSet.addAnimation(translate);
        return textSwitchAnimSet;

    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Masking drops the pointer index bits, so multi-touch action codes still match the plain
        // constants.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Only the touched button stays visible, with arrows pointing where it must go:
                // end call leftward, accept call rightward, video both ways.
                switch (view.getId()) {
                    case R.id.active_main_call_end:
                        statusText.setText(R.string.screen_lock_slide_reject);
                        acceptCallView.setVisibility(View.GONE);
                        acceptVideoView.setVisibility(View.GONE);
                        endCallView.setVisibility(View.VISIBLE);
                        leftArrow.setImageResource(R.drawable.lock_reject);
                        leftArrow.setVisibility(View.VISIBLE);
                        rightArrow.setVisibility(View.GONE);
                        leftArrow.startAnimation(createArrowAnimation(false));
                        break;
                    case R.id.active_main_accept_call:
                        statusText.setText(R.string.screen_lock_slide_answer);
                        acceptCallView.setVisibility(View.VISIBLE);
                        acceptVideoView.setVisibility(View.GONE);
                        endCallView.setVisibility(View.GONE);
                        rightArrow.setImageResource(R.drawable.lock_answer);
                        rightArrow.setVisibility(View.VISIBLE);
                        leftArrow.setVisibility(View.GONE);
                        rightArrow.startAnimation(createArrowAnimation(true));
                        break;
                    case R.id.active_main_accept_video:
                        statusText.setText(R.string.screen_lock_slide_answer);
                        acceptCallView.setVisibility(View.GONE);
                        acceptVideoView.setVisibility(View.VISIBLE);
                        endCallView.setVisibility(View.GONE);
                        rightArrow.setImageResource(R.drawable.lock_video_right);
                        rightArrow.setVisibility(View.VISIBLE);
                        leftArrow.setImageResource(R.drawable.lock_video_left);
                        leftArrow.setVisibility(View.VISIBLE);
                        rightArrow.startAnimation(createArrowAnimation(true));
                        leftArrow.startAnimation(createArrowAnimation(false));

                        break;
                }

                // Both values are taken after the layout switch, from the touched view whatever
                // its id.
                originX = view.getX();
                dragOffsetX = view.getX() - event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:

                // A zero-duration animation moves the button at once to the finger's raw x plus
                // dragOffsetX.
                view.animate().x(event.getRawX() + dragOffsetX).setDuration(0).start();

                float viewX = view.getX();
                switch (view.getId()) {
                    case R.id.active_main_call_end:
                        // End call fires when dragged left past 1.1 times the accept button's x;
                        // for example, accept at x 100 puts the line at 110.
                        if (viewX < 1.1 * acceptCallView.getX()) {
                            AppLog.logger.log("ScreenLock + EndCall ");
                            if (actionEnabled) {
                                actionEnabled = false;
                                listener.onEndCall();
                            }
                        }

                        break;
                    case R.id.active_main_accept_call:
                        // Accept fires when dragged right past 0.9 times the end button's x; for
                        // example, end at 600 puts the line at 540.
                        if (viewX > 0.9 * endCallView.getX()) {
                            AppLog.logger.log("ScreenLock + AcceptCall ");
                            AppLog.logger.log("ScreenLock + acceptAudioCall ");
                            if (actionEnabled) {
                                actionEnabled = false;
                                listener.onAcceptCall();
                            }
                        }
                        break;
                    case R.id.active_main_accept_video:
                        // The video button fires on either threshold, so it can be dragged in both
                        // directions.
                        if (viewX < 1.1 * acceptCallView.getX() || viewX > 0.9 * endCallView.getX()) {
                            AppLog.logger.log("ScreenLock + AcceptVideo ");
                            if (actionEnabled) {
                                actionEnabled = false;
                                listener.onAcceptVideo();
                            }
                        }

                        break;
                }
                break;
            // Release and cancel share the reset path. Clearing the arrows' animations stops the
            // infinitely repeating hints before the arrows are hidden.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.animate().x(originX).setDuration(0).start();

                statusText.setText(R.string.screen_lock_slide_to_answer_or_reject);

                acceptCallView.setVisibility(View.VISIBLE);
                if (videoEnabled) {
                    acceptVideoView.setVisibility(View.VISIBLE);
                } else {
                    acceptVideoView.setVisibility(View.GONE);
                }
                endCallView.setVisibility(View.VISIBLE);

                leftArrow.clearAnimation();
                leftArrow.setVisibility(View.GONE);
                rightArrow.clearAnimation();
                rightArrow.setVisibility(View.GONE);
        }
        // The root layout is redrawn after every event, including actions not handled above.
        rootLayout.invalidate();
        // Returning true consumes the down event, so the button keeps receiving the move and up
        // events of the same gesture.
        return true;
    }

    public void setScreenLockListener(ScreenLockListener listener) {
        this.listener = listener;
    }

    /**
     * Setting true shows the video button at once. Setting false only records the flag, and the
     * button is then hidden at the next release.
     */
    public void setVideoEnabled(boolean enabled) {
        AppLog.logger.log("ScreenLock + setVideoEnabled " + enabled);
        this.videoEnabled = enabled;
        if (videoEnabled) {
            acceptVideoView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from onTouch during a move, at most once per threshold crossing while actionEnabled
     * is true.
     */
    public interface ScreenLockListener {
        public void onEndCall();

        public void onAcceptCall();

        public void onAcceptVideo();
    }
}
