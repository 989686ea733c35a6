/*
 * Shows live memory figures for the device and this process, and runs background loops that call
 * native fill routines step by step on four buttons. onCreate builds the wrapped layout, reads
 * total RAM once and starts ad loading. onResume starts a timer whose ticks refresh the shared
 * ActivityManager.MemoryInfo and update the views and progress wheel. The fill loop on a worker
 * thread reads that same MemoryInfo's lowMemory flag to slow its pace. Each click first lets App
 * count toward an interstitial, then locks all buttons until its loop ends. The options menu opens
 * a mail chooser or a help dialog.
 */
package me.empirical.android.application.fillmemory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Debug;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity implements ActivityWrapper
{
    private static final String LOG_TAG = "MainActivity";
    /**
     * Set in onCreate. getActivity returns it to App, and the dialogs and banner code use it as
     * their Context.
     */
    public static Activity activity;

    private ProgressBar mProgress;
    private Button button1;
    private Button button10;
    private Button button50;
    private Button button100;
    private TextView totalInfo;
    private TextView appMemInfo;
    private TextView freeInfo;
    private TextView lowMemInfo;
    private ProgressWheel pw;

    private ActivityManager activityManager;
    private ActivityManager.MemoryInfo memoryInfo;
    private Debug.MemoryInfo debugMemoryInfo;
    /**
     * Timer that refreshes memory readings. onPause cancels it and sets it to null, and onResume
     * creates it when it is null.
     */
    private CountDownTimer mTimer;
    private String acrMegaByte;
    /**
     * Total RAM in MB, fixed in onCreate and used as the denominator of the percentage in the
     * timer.
     */
    private long totalRam;
    private Boolean showedOnce= false;

    /**
     * Loads the native library when the class initializes, so the native methods below can be
     * bound before any click calls them.
     */
    static
    {
        System.loadLibrary("fillmem");
    }

    /**
     * Native entry points from the loaded library. Of these, the shown code calls only fill1mb,
     * once per loop step in runBigApplication.
     */
    public native static String fill10mb();

    public native static String fill1mb();

    public native static String fill100mb();

    public native static String fill50mb();

    public native static String stringFromJNI();

    /**
     * Both overrides put the caller's content inside activity_frame of the progress layout, so the
     * shared progress bar surrounds every screen layout.
     */
    @Override
    public void setContentView(View view)
    {
        ViewGroup frame = init();
        frame.addView(view);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        final ViewGroup frame = init();
        getLayoutInflater().inflate(layoutResID, frame, true);
    }

    /**
     * Installs the progress layout as the real content view through super, so the overrides do not
     * recurse. It binds mProgress as a side effect, which is why mProgress is usable only after
     * setContentView.
     */
    private ViewGroup init()
    {
        super.setContentView(R.layout.progress);
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        return (ViewGroup) findViewById(R.id.activity_frame);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = this;
        // A window feature has to be requested before any content is set, so this call comes
        // before setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        acrMegaByte = getResources().getString(R.string.acrMegaByte);

        debugMemoryInfo = new Debug.MemoryInfo();
        memoryInfo = new ActivityManager.MemoryInfo();
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        setContentView(R.layout.activity_main);
        totalInfo = (TextView) findViewById(R.id.totalInfo);
        appMemInfo = (TextView) findViewById(R.id.appMemInfo);
        freeInfo = (TextView) findViewById(R.id.freeInfo);
        lowMemInfo = (TextView) findViewById(R.id.lowMemInfo);
        pw = (ProgressWheel) findViewById(R.id.pw_spinner);

        addListenerOnButton();

        // One initial reading. Later readings come from the onResume timer.
        Debug.getMemoryInfo(debugMemoryInfo);
        activityManager.getMemoryInfo(memoryInfo);

        // From Jelly Bean on, totalMem is given in bytes. For example, 2147483648 / 1048576 = 2048
        // MB. Older versions fall back to parsing /proc/meminfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            totalRam = memoryInfo.totalMem / 1048576L;
        else
            totalRam = getTotalRAM();
        totalInfo.setText(Long.toString(totalRam) + " " + acrMegaByte);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
            toolbar.setTitle(R.string.app_name);
        }

        // Tints both the indeterminate and the determinate drawables, because the 1 MB button uses
        // indeterminate mode and the other buttons use determinate progress.
        mProgress.getIndeterminateDrawable().setColorFilter(
                    Color.YELLOW, PorterDuff.Mode.SRC_IN);
        mProgress.getProgressDrawable().setColorFilter(
                    Color.YELLOW, PorterDuff.Mode.SRC_IN);

        loadAds();
    }

    /**
     * Shows the count followed by a localized message. The positive button only dismisses the
     * dialog, and the negative button leaves the activity through onBackPressed. Being
     * non-cancelable, the dialog closes only through a button.
     */
    private void showDialogCleaned(int im_counted) {
        String title = activity.getString(R.string.titleCleanDialog);
        String counted = Integer.toString(im_counted);
        String message = counted + " " + activity.getString(R.string.messageCleanDialog);

        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.closeDialog, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton(R.string.closeApp, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        activity.onBackPressed();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * loadAmazonAd registers the App interstitial with the full-screen ad unit id. loadGoogleAd
     * makes the banner container visible and loads the banner.
     */
    private void loadAds()
    {
        loadAmazonAd();
        loadGoogleAd();
    }

    private void loadAmazonAd()
    {
        ((App) getApplication()).registerAndLoadAd(this, getResources().getString(R.string.admob_publisher_id_full_Screen));
    }

    private void loadGoogleAd()
    {
        activity.findViewById(R.id.forAdGoogle).setVisibility(View.VISIBLE);

        AdView mAdView = (AdView) activity.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("75167D7DB46D90E147983645FA49C6F8")
                .build();
        mAdView.loadAd(adRequest);
    }


    /**
     * Parses the first line of /proc/meminfo and takes its first run of digits, which is in kB, as
     * the total. For example, "MemTotal: 2048000 kB" gives 2048000 / 1024 = 2000 MB. It returns 0
     * when no digits are found.
     */
    private static long getTotalRAM()
    {
        RandomAccessFile reader = null;
        String load = null;
        try
        {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();
            reader.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        long totalRam = 0;
        Matcher m = Pattern.compile("[0-9]+").matcher(load);
        if(m.find())
        {
            totalRam = Long.parseLong(m.group()) / 1024;
        }

        return totalRam;
    }

    /**
     * All four handlers follow one pattern. Each calls App.showAd, prepares the progress bar,
     * colors its button and starts a new Thread that runs runBigApplication with a step count.
     * They differ only in the count and the progress mode.
     */
    public void addListenerOnButton() {

        button1 = (Button) findViewById(R.id.button1);
        button10 = (Button) findViewById(R.id.button10);
        button50 = (Button) findViewById(R.id.button50);
        button100 = (Button) findViewById(R.id.button100);

        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                App.showAd();

                Runnable messageSender = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (this)
                        {
                            try
                            {
                                // With 1000000000 steps, the loop runs far longer than a
                                // determinate bar could usefully show, so this handler switches
                                // the bar to indeterminate mode.
                                runBigApplication(1000000000, button1);
                            } catch (Exception e) {}
                        }
                    }
                };
                mProgress.setVisibility(View.VISIBLE);
                mProgress.setIndeterminate(true);
                button1.setTextColor(getResources().getColor(R.color.buttonClicked));
                (new Thread(messageSender)).start();
            }
        });

        button10.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                App.showAd();

                Runnable messageSender = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (this)
                        {
                            try
                            {
                                runBigApplication(10, button10);
                            }
                            catch (Exception e) {}
                        }
                    }
                };

                // The maximum equals the step count, so each loop iteration advances the bar one
                // unit: 10 steps fill a bar whose maximum is 10.
                mProgress.setProgress(0);
                mProgress.setMax(10);
                mProgress.setVisibility(View.VISIBLE);
                button10.setTextColor(Color.YELLOW);
                (new Thread(messageSender)).start();
            }
        });

        button50.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                App.showAd();

                Runnable messageSender = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (this)
                        {
                            try
                            {
                                runBigApplication(50, button50);
                            }
                            catch (Exception e) {}
                        }
                    }
                };

                mProgress.setProgress(0);
                mProgress.setMax(50);
                mProgress.setVisibility(View.VISIBLE);
                button50.setTextColor(Color.YELLOW);
                (new Thread(messageSender)).start();
            }
        });

        button100.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {

                App.showAd();

                Runnable messageSender = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (this)
                        {
                            try
                            {
                                runBigApplication(100, button100);
                            } catch (Exception e) {}
                        }
                    }
                };

                mProgress.setProgress(0);
                mProgress.setMax(100);
                mProgress.setVisibility(View.VISIBLE);
                button100.setTextColor(Color.YELLOW);
                (new Thread(messageSender)).start();
            }
        });
    }

    /**
     * Runs on a worker thread. It locks all buttons, performs mb steps that each post progress and
     * call fill1mb, paces itself with sleeps, and finally posts a UI update that unlocks the
     * buttons, hides the bar and resets the button color. Because every view change is posted
     * through runOnUiThread, the loop itself never touches views.
     */
    @SuppressLint("NewApi")
    private void runBigApplication(int mb, final Button button)
    {

        int j = 0;
        Boolean wasIncreased = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                blockAllButtons();
            }
        });
        while (j < mb)
        {
            j++;

            try
            {
                // A final copy of j is needed because the anonymous Runnable captures it, and j
                // changes on every iteration.
                final int progress = j;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setProgress(progress);
                    }
                });
            }
            catch (Exception e) {}

            fill1mb();

            // This MemoryInfo is refreshed only by the onResume timer's ticks, so the loop sees
            // the latest value that the timer read.
            if (!memoryInfo.lowMemory)
            {
                try
                {
                    // Pacing example: with no low-memory reading, 100 steps sleep 25 ms each,
                    // about 2.5 s in total. After the first low reading, normal steps sleep 100 ms
                    // instead.
                    if (wasIncreased)
                        Thread.sleep(100);
                    else
                        Thread.sleep(25);
                }
                catch (Exception | Error e)
                { }
            }
            else
            {
                try
                {
                    Thread.sleep(200);
                }
                catch (Exception | Error e)
                { }
                // The flag is never cleared inside the loop, so one low-memory reading slows every
                // later step of this run.
                wasIncreased = true;
            }
        }

        try
        {
            // Buttons, visibility and text color are changed on the UI thread, as all view updates
            // must be.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    releaseAllButtons();
                    mProgress.setVisibility(View.INVISIBLE);
                    button.setTextColor(Color.WHITE);
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Makes all buttons non-clickable so a second run cannot start while one is in progress.
     * releaseAllButtons undoes this at the end of the run.
     */
    private void blockAllButtons()
    {
        button1.setClickable(false);
        button10.setClickable(false);
        button50.setClickable(false);
        button100.setClickable(false);
    }

    private void releaseAllButtons()
    {
        button1.setClickable(true);
        button10.setClickable(true);
        button50.setClickable(true);
        button100.setClickable(true);
    }

    /**
     * Returns false instead of throwing when no activity can handle the intent.
     */
    private static boolean myStartActivity(Context context, Intent aIntent)
    {
        try
        {
            context.startActivity(aIntent);
            return true;
        }
        catch (ActivityNotFoundException e) {return false;}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.menu_actions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        Log.d("onDestroy", "called");

        super.onDestroy();
    }

    @Override
    public Activity getActivity()
    {
        return activity;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the two menu items itself and passes any other item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);

        if  (item.getItemId() == R.id.action_contact_developer)
        {
            showSendDialog(this);
            return true;
        }

        if  (item.getItemId() == R.id.help_menu_button)
        {
            openHelpMenuDialog(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a mailto URI with an encoded subject and empty body. ACTION_SENDTO with that data
     * offers only mail apps in the chooser.
     */
    private void showSendDialog(Context context)
    {
        String subject = context.getString(R.string.subjectEmail);
        String mailto = "mailto:" +  Uri.encode("support@app.example") + "?subject=" + Uri.encode(subject) +
                "&body=" + Uri.encode("");

        Intent send_intent = new Intent(Intent.ACTION_SENDTO);
        send_intent.setData(Uri.parse(mailto));

        startActivity(Intent.createChooser(send_intent, context.getString(R.string.activitySendName)));
    }


    private void openHelpMenuDialog(Context context)
    {
        String title = context.getString(R.string.titleHelpDialog);
        String message = context.getString(R.string.messageHelpDialog);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.okButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Stops the polling while the activity is hidden. Setting the field to null makes the next
     * onResume create a new timer.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // If timer was created, start it
        if (mTimer != null)
        {
            mTimer.start();
        }
        // otherwise - create new one
        else
        {
            // Runs for 60000000 ms, about 16.7 hours, with a 1 ms interval, so ticks arrive as
            // fast as the main looper delivers them. Every tick re-reads memory and rewrites the
            // views.
            mTimer = new CountDownTimer(60000000, 1) {
                @SuppressLint("NewApi")
                @Override
                public void onTick(long millisUntilFinished) {

                    Debug.getMemoryInfo(debugMemoryInfo);
                    activityManager.getMemoryInfo(memoryInfo);

                    // getTotalPss reports kB, so dividing by 1024 gives MB for this process.
                    Integer appMemAvail = debugMemoryInfo.getTotalPss()/1024; //in KB->MB
                    Long memoryAvail = memoryInfo.availMem/1048576L;

                    // The value shown is the used share. For example, 512 MB available of 2048 MB
                    // total gives 100 - 25 = 75%, and the wheel angle is 360 * 75 / 100 = 270
                    // degrees.
                    int availMemPercents = (int)(100 - 100*memoryAvail/totalRam);
                    int availMemPercentsAngle = 360*availMemPercents/100;
                    pw.setText(availMemPercents + "%");
                    pw.setProgress(availMemPercentsAngle);

                    // The same flag that runBigApplication reads for pacing is shown here as red
                    // or white text.
                    Boolean lowState = memoryInfo.lowMemory;

                    freeInfo.setText(memoryAvail + " " + acrMegaByte);
                    appMemInfo.setText(appMemAvail + " " + acrMegaByte);
                    if (lowState)
                    {
                        lowMemInfo.setText(R.string.lowState);
                        lowMemInfo.setTextColor(Color.RED);
                    }
                    else
                    {
                        lowMemInfo.setText(R.string.nonLowState);
                        lowMemInfo.setTextColor(Color.WHITE);
                    }

                }

                @Override
                public void onFinish() {

                }
            }.start();
        }
    }
}
