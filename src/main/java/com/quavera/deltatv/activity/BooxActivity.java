package com.quavera.deltatv.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.quavera.deltatv.MainApplication;
import com.quavera.deltatv.util.EventBus;
import com.quavera.deltatv.util.ImageService;

import java.util.TimeZone;

import nl.delta.android.tv.R;

/**
 * all your activity extends this one class
 */
public abstract class BooxActivity extends AppCompatActivity implements Handler.Callback {
    /**
     * Base activity that listens to the EventBus for its whole lifetime and keeps track of whether
     * it is paused.
     */
    private final String LOG_TAG = BooxActivity.class.getSimpleName();

    protected static final ImageService is = ImageService.getInstance();
    protected static final EventBus eb = EventBus.getInstance();

    private Handler ebHandler = null;

    protected boolean paused = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.paused = false;

        // Registration here is paired with removal in onDestroy. Messages therefore keep arriving
        // while paused, and the paused flag tells the two states apart.
        this.ebHandler = eb.addCallback(this);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so no further messages reach this activity.
        eb.removeCallback(this.ebHandler);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Use the application time zone as the default time zone.
        TimeZone.setDefault(MainApplication.FINNISH_TZ);
        this.paused = false;

        // The MAIN action is cleared after the first resume, so later resumes of the same intent
        // no longer see it.
        if (Intent.ACTION_MAIN.equals(this.getIntent().getAction())) {
            getIntent().setAction(null);
        }
    }

    @Override
    protected void onPause() {
        this.paused = true;
        super.onPause();
    }

    /**
     * The default returns false and leaves the message unconsumed. Subclasses override it to react
     * to Events codes.
     */
    public boolean handleMessage(Message msg) {
        Log.v(this.LOG_TAG, "Handle message: " + msg);

        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Shows a dialog with an optional message and view, and positive and negative buttons.
     *
     * @param view          view put into dialog
     * @param title         int from strings.xml
     * @param message       int, -1 for no message
     * @param positiveText int
     * @param pOcl          positive onclick listener
     * @param negativeText  int from strings.xml
     * @param nOcl          negative onclick listener
     * @param adjustPan     always show the soft keyboard
     */
    protected void makeInputDialog(View view, int title, int message,
                                   int positiveText, DialogInterface.OnClickListener pOcl, int negativeText,
                                   DialogInterface.OnClickListener nOcl, boolean adjustPan) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // -1 means no message. Any other value must be a valid string resource id.
        if (message != -1) {
            builder.setMessage(message);
        }
        if (view != null) {
            builder.setView(view);
        }
        builder.setPositiveButton(positiveText, pOcl);
        builder.setNegativeButton(negativeText, nOcl);

        AlertDialog dialog = builder.show();
        if (adjustPan) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Uses the base context, so the toast is not tied to this activity's window.
     */
    protected void showFastForwardDisableToast() {
        Toast.makeText(getBaseContext(), R.string.fastforward_disable_message, Toast.LENGTH_LONG).show();
    }
}
