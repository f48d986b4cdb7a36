/*
 * Runs a full-screen ad from a cached file. onCreate reads the asset, the local path, an optional
 * link override and an optional forced orientation from the intent, then shows the ad as a video,
 * a playable or an image. Each display path ends in onAdVisible, which records when the ad was
 * shown, creates and reports the impression hash, and starts the close countdown on the
 * main-thread handler. The countdown, click handling and closing share fields on that one thread.
 * Once closeAd has run, the closed flag stops every later tick, reveal and click.
 */
package com.bellaren.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.bellaren.sdk.model.AdAsset;
import com.bellaren.sdk.playable.PlayableView;
import com.bellaren.sdk.util.ImpressionHasher;
import com.bellaren.sdk.util.SingularLinkPopulator;
import com.bellaren.sdk.util.ViewThroughTracker;

import java.io.File;

/**
 * Full-screen ad screen started by DonkeyAdSdk.displayAd. Shows an image, a video or a playable
 * from the cached file, reports the impression once the ad is on screen, counts down
 * asset.getCloseTimeout() seconds before the close button appears, and opens the click-through
 * link (after the click guard) with the impression hash attached.
 */
public class AdDisplayActivity extends Activity {
    private static final String TAG = "AdDisplayActivity";

    /**
     * Bound to the main looper, so posted ticks, reveals and SDK runnables run on the UI thread
     * alongside the lifecycle callbacks, and the fields need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Kind 0 ticks the countdown every second; kind 1 reveals the close button.
    private final Runnable countdownTask = new AdDisplayRunnable(this, 0);
    private final Runnable revealCloseTask = new AdDisplayRunnable(this, 1);

    private AdAsset asset;
    private String localPath;
    private String overrideUrl;
    /**
     * Null until onAdVisible runs, so it also marks that the impression was reported; onAdVisible,
     * clicks and closeAd all test it.
     */
    private String impressionHash;
    /**
     * Uptime rather than wall-clock time, so the click-guard interval is not affected by clock
     * changes.
     */
    private long shownAtUptime;
    private int secondsLeft;
    /**
     * Set once by closeAd and never cleared; every handler path checks it first.
     */
    private boolean closed;

    private View closeButton;
    private ProgressBar closeProgressBar;
    private TextView closeCountdownNumber;
    private VideoView videoView;
    private PlayableView playableView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        asset = intent.getParcelableExtra("ad_asset");
        localPath = intent.getStringExtra("local_path");
        overrideUrl = intent.getStringExtra("override_url");
        // Applied before the asset check, so the requested orientation is set even when the screen
        // then closes at once.
        int orientation = intent.getIntExtra("force_orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(orientation);
        }
        // Without both extras nothing can be shown, so the activity finishes before inflating the
        // layout; closeButton then stays null, which onBackPressed checks for.
        if (asset == null || localPath == null) {
            Log.e(TAG, "Missing ad asset or local path, closing");
            finish();
            return;
        }

        setContentView(R.layout.activity_ad_display);
        closeButton = findViewById(R.id.closeButton);
        closeProgressBar = findViewById(R.id.closeProgressBar);
        closeCountdownNumber = findViewById(R.id.closeCountdownNumber);
        closeButton.setOnClickListener(new AdDisplayClickListener(this, 1));

        String type = asset.getType();
        // The type is checked before isPlayable, so an asset typed video plays as a video even if
        // it is also marked playable.
        if ("video".equalsIgnoreCase(type)) {
            showVideo();
        } else if (asset.isPlayable()) {
            showPlayable();
        } else {
            showImage();
        }
    }

    private void showImage() {
        ImageView imageView = findViewById(R.id.imageViewAd);
        Bitmap bitmap = BitmapFactory.decodeFile(localPath);
        // decodeFile gives null for a missing or undecodable file; finishing here skips
        // onAdVisible, so no impression is reported.
        if (bitmap == null) {
            Log.e(TAG, "Could not decode ad image " + localPath);
            Toast.makeText(this, R.string.bellaren_error_display_image, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(new AdDisplayClickListener(this, 0));
        onAdVisible();
    }

    private void showVideo() {
        videoView = findViewById(R.id.playerViewAd);
        videoView.setVisibility(View.VISIBLE);
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own; the close button is offered at once instead.
        videoView.setOnErrorListener((player, what, extra) -> {
            Log.e(TAG, "Video playback failed: " + what + "/" + extra);
            Toast.makeText(this, R.string.bellaren_error_play_video, Toast.LENGTH_SHORT).show();
            revealCloseButton(this);
            return true;
        });
        // The close button appears at the end of the video at the latest.
        videoView.setOnCompletionListener(player -> revealCloseButton(this));
        videoView.setOnClickListener(new AdDisplayClickListener(this, 0));
        videoView.setVideoURI(Uri.fromFile(new File(localPath)));
        videoView.start();
        // The impression is counted right after start is requested, not when the first frame
        // appears.
        onAdVisible();
    }

    private void showPlayable() {
        playableView = new PlayableView(this, asset, new File(localPath), new PlayableView.Listener() {
            @Override
            public void ready() {
                // A repeated ready is ignored by the guard at the top of onAdVisible.
                onAdVisible();
            }

            @Override
            public void open() {
                onAdClicked(AdDisplayActivity.this, playableView);
            }

            @Override
            public void failed() {
                Log.e(TAG, "Playable " + asset.getId() + " failed");
                // Goes through closeAd rather than finish, so the playable is disposed and pending
                // countdown work is removed.
                closeAd();
            }

            @Override
            public void event(String type) {
                Log.i(TAG, "Playable " + asset.getId() + " event: " + type);
            }
        });
        ViewGroup container = findViewById(R.id.ad_container);
        // Index 0 draws the playable beneath the container's existing children; the impression and
        // countdown wait for its ready callback.
        container.addView(playableView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // Runs once, when the ad is on screen: impression report, listener, view-through, countdown.
    private void onAdVisible() {
        // The guard keeps this to once per screen, and it stops a ready that arrives after closing
        // from reporting anything.
        if (impressionHash != null || closed) return;
        shownAtUptime = SystemClock.uptimeMillis();
        impressionHash = ImpressionHasher.generateImpressionHash(DonkeyAdSdk.getClientToken(), System.currentTimeMillis());
        DonkeyAdSdk.reportImpressionInternal(asset, impressionHash);
        handler.post(new DonkeyAdSdkRunnable(asset, impressionHash, 0));
        ViewThroughTracker.fireViewThroughUrl(asset.getViewThroughLink(), asset.getId(), getApplicationContext());
        // A negative timeout counts as zero, and the bar's max is kept at least 1. Example: a
        // timeout of 5 shows 5, 4, 3, 2, 1 one second apart with progress 0 to 4, and the tick
        // five seconds in reveals the button; a timeout of 0 reveals the button on the first tick.
        secondsLeft = Math.max(0, asset.getCloseTimeout());
        closeProgressBar.setMax(Math.max(1, secondsLeft));
        handler.post(countdownTask);
    }

    /** Countdown tick: shows the seconds left and reveals the close button at zero. */
    public static void tickCountdown(AdDisplayActivity activity) {
        if (activity.closed) return;
        if (activity.secondsLeft <= 0) {
            // Posted as revealCloseTask rather than run inline, so closeAd can still remove it.
            activity.handler.post(activity.revealCloseTask);
            return;
        }
        activity.closeCountdownNumber.setText(String.valueOf(activity.secondsLeft));
        activity.closeProgressBar.setProgress(activity.closeProgressBar.getMax() - activity.secondsLeft);
        // Decremented after display, so the number shown is the count before this second elapses.
        activity.secondsLeft--;
        activity.handler.postDelayed(activity.countdownTask, 1000L);
    }

    /** Hides the countdown and shows the close button. */
    public static void revealCloseButton(AdDisplayActivity activity) {
        if (activity.closed) return;
        // Stops the countdown when a video ends or fails before reaching zero, so no further ticks
        // run.
        activity.handler.removeCallbacks(activity.countdownTask);
        activity.closeProgressBar.setVisibility(View.GONE);
        activity.closeCountdownNumber.setVisibility(View.GONE);
        activity.closeButton.setVisibility(View.VISIBLE);
    }

    /** Click-through: ignored before the ad is shown and during the click guard. */
    public static void onAdClicked(AdDisplayActivity activity, View view) {
        AdAsset asset = activity.asset;
        String hash = activity.impressionHash;
        if (hash == null || activity.closed) return;
        // Within getClickGuardMs of the impression, a tap does nothing: the link is not opened and
        // the click is not reported.
        if (SystemClock.uptimeMillis() - activity.shownAtUptime < asset.getClickGuardMs()) {
            Log.d(TAG, "Click ignored during the click guard");
            return;
        }
        // Fallback order is the intent override, then the asset's override, then the asset link;
        // null or blank values are skipped.
        String url = activity.overrideUrl;
        if (url == null || url.trim().isEmpty()) url = asset.getOverrideUrl();
        if (url == null || url.trim().isEmpty()) url = asset.getLink();
        if (url != null && !url.trim().isEmpty()) {
            // The trimmed link is filled in by the populator first, and the impression hash is
            // appended afterwards.
            url = SingularLinkPopulator.populateLink(url.trim(), activity.getApplicationContext());
            url = SingularLinkPopulator.appendImpressionHash(url, hash);
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                Log.e(TAG, "Could not open " + url, e);
                Toast.makeText(activity, R.string.bellaren_error_open_link, Toast.LENGTH_SHORT).show();
            }
        }
        // Reported whether or not a link existed or opened.
        DonkeyAdSdk.reportClickInternal(asset, hash);
        activity.handler.post(new DonkeyAdSdkRunnable(asset, hash, 1));
    }

    public static void onCloseClicked(AdDisplayActivity activity, View view) {
        activity.closeAd();
    }

    /**
     * super is never called, so back never finishes the activity by default; closing happens only
     * through closeAd.
     */
    @Override
    public void onBackPressed() {
        // Back closes the ad only once the close button is offered.
        if (closeButton != null && closeButton.getVisibility() == View.VISIBLE) {
            closeAd();
        }
    }

    private void closeAd() {
        if (closed) return;
        // Set before any cleanup, so a re-entrant closeAd returns at once.
        closed = true;
        handler.removeCallbacks(countdownTask);
        handler.removeCallbacks(revealCloseTask);
        // The closing runnable is posted only when an impression was reported.
        if (impressionHash != null) {
            handler.post(new DonkeyAdSdkRunnable(asset, impressionHash, 2));
        }
        if (videoView != null) videoView.stopPlayback();
        if (playableView != null) {
            playableView.dispose();
            // Nulled so that onDestroy does not dispose it a second time.
            playableView = null;
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (playableView != null) playableView.setVisible(true);
    }

    @Override
    protected void onPause() {
        if (playableView != null) playableView.setVisible(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Repeats closeAd's cleanup for a destruction that skips it, so no tick or reveal runs
        // against a destroyed activity.
        handler.removeCallbacks(countdownTask);
        handler.removeCallbacks(revealCloseTask);
        if (playableView != null) {
            playableView.dispose();
            playableView = null;
        }
        super.onDestroy();
    }
}
