/*
 * Binds stream details and playback state to a player controller view and animates its control
 * bars in and out. The first call for a controller view looks up its child views by resource name
 * and keeps them in a ViewHolder, stored weakly per view. Public entry points may be called from
 * any thread: they check for the main looper and either run at once or post a Runnable to the
 * Activity's UI thread, where the apply and Internal methods read and write the holder. The holder
 * also keeps the last position, duration, play state, buffer percent and logo URL it applied, so
 * repeated updates skip view work that would change nothing. The show and hide helpers move the
 * top bar, bottom container, center controls and scrims with ViewPropertyAnimator.
 */
package com.galrezo.cordova.plugins.mkEXO;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evdelia.R;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.manager.RequestManagerRetriever;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class LayoutProvider {

	public final static String TAG = "ExoPlayerPlugin";
    public static final int timeZone = 0;

    // resolved view ids, keyed by "package:name"
    private static final Map<String, Integer> ID_CACHE = new ConcurrentHashMap<String, Integer>(96);

    // one cached holder per controller view
    private static final WeakHashMap<View, ViewHolder> VIEW_VH = new WeakHashMap<View, ViewHolder>();
    private static final int TAG_KEY_VH = 1296785153;

    public enum BUTTON {
        exo_prev,
        exo_rew,
        exo_play,
        exo_pause,
        exo_ffwd,
        exo_next
	}

    /**
     * Holds the controller's child views together with the last values written to them. A field
     * whose view is missing from the layout stays null; the text and visibility helpers tolerate
     * null views, but the hide methods below do not.
     */
    public static final class ViewHolder {
        public ImageView image;
    	public TextView title;
        public TextView subtitle;
        public TextView epgDesc;

        public View topControlBar;
        public View bottomControlContainer;
        public View centerControls;

        public View topScrim;
        public View bottomScrim;

        public TextView progressTime;
        public TextView durationTime;

        public View seekbarContainer;
        public LinearLayout playbackControls;
        public SeekBar seekBar;

        public TextView infoSub;
        public TextView infoAudio;
        public TextView infoCodecVideo;
        public TextView infoCodecAudio;
        public TextView infoResolution;

        public ImageButton playPauseButton;

        public ImageButton castButton;
        public ImageButton pipButton;

        public View subtitlesLayout;
        public View audioLayout;

        public View vodTimeGroup;
        public View liveGroup;
        public View tvButtonsRow;
        public View bottomSpacer;

        public LinearLayout loadingContainer;
        public ProgressBar spinnerVideoDetails;
        public TextView spinnerText;

        /**
         * Holds the last flag passed to showPlayPauseStateInternal, which uses it to skip icon changes
         * that would repeat the current one.
         */
        public boolean paused;
        /**
         * Set when the controls start to slide out; the next show ends that hide at once, so its
         * end actions cannot set the parts GONE after they are shown again.
         */
        public boolean hiding;
        /**
         * Raw millisecond values last pushed to the seek bar. The starting value of -1 means
         * nothing has been applied yet, so any first non-negative value counts as a change.
         */
        public long durationMs;
        public long positionMs;
        /**
         * Whole seconds last rendered as text, with -1 also standing for any non-positive time.
         * The label is redrawn only when the shown second changes.
         */
        public long lastDurationSec;
        public long lastPositionSec;
        /**
         * Rounded buffer percent last written to spinnerText, or -1 before the first write.
         */
        public int lastBufferPercent;

        /**
         * URL of the logo last requested. bindChannelLogo compares against it to avoid reloading
         * the same image.
         */
        public String lastImageUrl;

        /**
         * Returns the single holder for a controller view, creating it on first use. The get and
         * put run under the map's lock, so two threads cannot create two holders. The findViewById
         * binding runs after the lock is released and only for a new holder. Later calls return
         * the cached instance without searching the tree again, so views added to the controller
         * after the first call are never picked up.
         */
        public static ViewHolder obtain(View controllerView, Activity activity) {
            if (controllerView == null || activity == null) {
                return null;
            }

            ViewHolder holder;
            synchronized (LayoutProvider.getViewHolders()) {
                holder = (ViewHolder) LayoutProvider.getViewHolders().get(controllerView);

                if (holder != null) {
                    return holder;
                }

                holder = new ViewHolder();
                holder.paused = false;
                // The -1 sentinels ensure the first real update of each cached value always
                // differs from the cache and is applied.
                holder.durationMs = -1L;
                holder.positionMs = -1L;
                holder.lastDurationSec = -1L;
                holder.lastPositionSec = -1L;
                holder.lastBufferPercent = -1;
                LayoutProvider.getViewHolders().put(controllerView, holder);
            }

            // Each lookup resolves a name through the id cache. Each field assumes the named view
            // is that widget type; a view of another type throws ClassCastException here.
            holder.image = controllerView.findViewById(resourceId(activity, "exo_image"));
            holder.title = controllerView.findViewById(resourceId(activity, "exo_title"));
            holder.subtitle = controllerView.findViewById(resourceId(activity, "exo_subtitle"));
            holder.epgDesc = controllerView.findViewById(resourceId(activity, "exo_epg_desc"));

            holder.castButton = controllerView.findViewById(resourceId(activity, "btn_cast"));
            holder.pipButton = controllerView.findViewById(resourceId(activity, "btn_pip"));

            holder.seekBar = controllerView.findViewById(resourceId(activity, "seekbar_progress"));
            holder.progressTime = controllerView.findViewById(resourceId(activity, "progress_time"));
            holder.durationTime = controllerView.findViewById(resourceId(activity, "duration_time"));

            holder.infoSub = controllerView.findViewById(resourceId(activity, "info_sub"));
            holder.infoAudio = controllerView.findViewById(resourceId(activity, "info_audio"));
            holder.infoCodecVideo = controllerView.findViewById(resourceId(activity, "info_codec_video"));
            holder.infoCodecAudio = controllerView.findViewById(resourceId(activity, "info_codec_audio"));
            holder.infoResolution = controllerView.findViewById(resourceId(activity, "info_resolution"));

            holder.playPauseButton = controllerView.findViewById(resourceId(activity, "play_pause"));

            holder.seekbarContainer = controllerView.findViewById(resourceId(activity, "seekbar_container"));
            holder.playbackControls = controllerView.findViewById(resourceId(activity, "playback_controls"));
            holder.subtitlesLayout = controllerView.findViewById(resourceId(activity, "subtitles_layout"));
            holder.audioLayout = controllerView.findViewById(resourceId(activity, "audio_layout"));

            holder.centerControls = controllerView.findViewById(resourceId(activity, "center_controls"));

            holder.vodTimeGroup = controllerView.findViewById(resourceId(activity, "vod_time_group"));
            holder.liveGroup = controllerView.findViewById(resourceId(activity, "live_group"));
            holder.tvButtonsRow = controllerView.findViewById(resourceId(activity, "tv_buttons_row"));
            holder.bottomSpacer = controllerView.findViewById(resourceId(activity, "bottom_spacer"));

            holder.topControlBar = controllerView.findViewById(resourceId(activity, "top_control_bar"));
            holder.bottomControlContainer = controllerView.findViewById(resourceId(activity, "bottom_control_container"));

            holder.topScrim = controllerView.findViewById(resourceId(activity, "top_scrim"));
            holder.bottomScrim = controllerView.findViewById(resourceId(activity, "bottom_scrim"));

            holder.loadingContainer = controllerView.findViewById(resourceId(activity, "loading_container"));
            holder.spinnerVideoDetails = controllerView.findViewById(resourceId(activity, "spinnerVideoDetails"));
            holder.spinnerText = controllerView.findViewById(resourceId(activity, "spinnerTxt"));

            return holder;
        }
    }

    /**
     * Exposes the raw holder map. Any code that touches it must synchronize on this same object,
     * as obtain does.
     */
    public static WeakHashMap getViewHolders() {
        return VIEW_VH;
    }

    /**
     * The name is resolved as an id resource. The result is 0 for a null Activity, a null name or
     * an unknown name.
     */
    public static int resourceId(Activity activity, String name) {
        return idFor(activity, name);
    }

    /**
     * Runs the runnable inline when already on the main looper, so the views are updated before
     * this returns. From any other thread it is queued on the Activity's UI thread instead. A null
     * Activity or runnable does nothing.
     */
    private static void runOnUiThread(Activity activity, Runnable runnable) {
        if (activity == null || runnable == null) {
            return;
        }

        if (isMainThread()) {
            runnable.run();
        } else {
            activity.runOnUiThread(runnable);
        }
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Builds the cache key from the package name and the id name, for example "pkg:exo_title". The
     * key keeps ids from different package names apart. getIdentifier searches resources by name,
     * so caching saves that search on every later call.
     */
    private static int idFor(Activity activity, String name) {
        if (activity == null || name == null) {
            return 0;
        }

        final String key = activity.getPackageName() + ":" + name;

        Integer cached = ID_CACHE.get(key);
        if (cached != null) {
            return cached.intValue();
        }

        int res = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        ID_CACHE.put(key, Integer.valueOf(res));
        return res;
    }

    /**
     * Returns null instead of searching when any argument is null or the name has no id (0).
     */
    private static View findView(View view, Activity activity, String name) {
        if (view == null || activity == null || name == null) {
            return null;
        }

        int id = idFor(activity, name);
        if (id == 0) {
            return null;
        }
        return view.findViewById(id);
    }

    /**
     * A null value is written as an empty string. When the current text already equals the new
     * value, setText is skipped, which avoids a text change and the layout pass it can cause.
     */
    private static void setTextIfChanged(TextView view, CharSequence value) {
        if (view == null) {
            return;
        }

        CharSequence current = view.getText();
        CharSequence next = (value == null) ? "" : value;

        if (current == null || !current.equals(next)) {
            view.setText(next);
        }
    }

    /**
     * Calls setVisibility only when the visibility differs, so repeated identical calls do no
     * work. A null view does nothing.
     */
    private static void setVisibilityIfChanged(View view, int visibility) {
        if (view == null) {
            return;
        }
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Counts the controls as shown when either the top bar or the bottom container is VISIBLE.
     * INVISIBLE and GONE both count as hidden, and so does a controller with no holder.
     */
    public static boolean isControlPlayerVisible(View controllerView, Activity activity) {
        ViewHolder viewHolder = ViewHolder.obtain(controllerView, activity);

        if (viewHolder == null) {
            return false;
        }

        if (viewHolder.topControlBar != null && viewHolder.topControlBar.getVisibility() == View.VISIBLE) {
            return true;
        }

        return viewHolder.bottomControlContainer != null && viewHolder.bottomControlContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * With animate false, every part is stopped and set GONE at once, with no animation. Otherwise
     * each part that is currently VISIBLE slides or fades out over the exit duration, and a
     * ViewHolderRunnable tagged with that part's index (0 to 4) is attached as its end action.
     * Parts that are already hidden are left untouched.
     */
    public static void animateControlsVisibility(final View controllerView,  final Activity activity, boolean animate) {
        ViewHolder viewHolder = ViewHolder.obtain(controllerView, activity);

        if (viewHolder == null) {
            return;
        }

        // Exit animations last 180 ms, shorter than the 220 ms used by showControlsAnimated.
        final int duration = 180;

        if (!animate) {

            // Cancelling first keeps a running show or hide animation from moving or fading the
            // views after they have been set GONE.
            cancelAnim(viewHolder.topControlBar);
            cancelAnim(viewHolder.bottomControlContainer);
            cancelAnim(viewHolder.topScrim);
            cancelAnim(viewHolder.bottomScrim);
            cancelAnim(viewHolder.centerControls);

            setVisibilityIfChanged(viewHolder.centerControls, View.GONE);

            setVisibilityIfChanged(viewHolder.topScrim, View.GONE);
            setVisibilityIfChanged(viewHolder.bottomScrim, View.GONE);
            setVisibilityIfChanged(viewHolder.topControlBar, View.GONE);
            setVisibilityIfChanged(viewHolder.bottomControlContainer, View.GONE);
            return;
        }
        viewHolder.hiding = true;

        if (viewHolder.topControlBar != null && viewHolder.topControlBar.getVisibility() == View.VISIBLE) {
            cancelAnim(viewHolder.topControlBar);

            // The bar moves up by its full height, for example a 96 px bar goes to translationY
            // -96. The larger of the laid-out and measured heights is used, so an offset is still
            // found when one of them is 0.
            int topOut = -Math.max(viewHolder.topControlBar.getHeight(), viewHolder.topControlBar.getMeasuredHeight());

            viewHolder.topControlBar.animate()
                    .translationY(topOut)
                    .alpha(0f)
                    .setDuration(duration)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(new ViewHolderRunnable(viewHolder, 0))
                    .start();
        }

        if (viewHolder.bottomControlContainer != null && viewHolder.bottomControlContainer.getVisibility() == View.VISIBLE) {
            cancelAnim(viewHolder.bottomControlContainer);

            // A positive offset pushes the bottom container down out of view by its own height.
            int bottomOut = Math.max(viewHolder.bottomControlContainer.getHeight(), viewHolder.bottomControlContainer.getMeasuredHeight());

            viewHolder.bottomControlContainer.animate()
                    .translationY(bottomOut)
                    .alpha(0f)
                    .setDuration(duration)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(new ViewHolderRunnable(viewHolder, 1))
                    .start();
        }

        if (viewHolder.centerControls != null && viewHolder.centerControls.getVisibility() == View.VISIBLE) {
            cancelAnim(viewHolder.centerControls);

            // The center controls fade out while shrinking to 92 percent, which mirrors the scale
            // they start from in showControlsAnimated.
            viewHolder.centerControls.animate()
                    .alpha(0f)
                    .scaleX(0.92f)
                    .scaleY(0.92f)
                    .setDuration(duration)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(new ViewHolderRunnable(viewHolder, 2))
                    .start();
        }

        if (viewHolder.topScrim != null && viewHolder.topScrim.getVisibility() == View.VISIBLE) {
            cancelAnim(viewHolder.topScrim);

            viewHolder.topScrim.animate()
                    .alpha(0f)
                    .setDuration(duration)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(new ViewHolderRunnable(viewHolder, 3))
                    .start();
        }

        if (viewHolder.bottomScrim != null && viewHolder.bottomScrim.getVisibility() == View.VISIBLE) {
            cancelAnim(viewHolder.bottomScrim);

            viewHolder.bottomScrim.animate()
                    .alpha(0f)
                    .setDuration(duration)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .withEndAction(new ViewHolderRunnable(viewHolder, 4))
                    .start();
        }
    }

    /**
     * Animates in only the parts that are GONE, once a hide still sliding out has been ended.
     * Parts that are VISIBLE or INVISIBLE are not touched, so calling this while the controls are
     * already shown does nothing to them.
     */
    public static void showControlsAnimated(final View controllerView, final Activity activity) {
        ViewHolder viewHolder = ViewHolder.obtain(controllerView, activity);

        if (viewHolder == null) {
            return;
        }

        final int duration = 220;

        // Parts still sliding out are VISIBLE: they are set GONE now, so they animate in below.
        if (viewHolder.hiding) {
            viewHolder.hiding = false;
            animateControlsVisibility(controllerView, activity, false);
        }

        if (viewHolder.topControlBar != null && viewHolder.topControlBar.getVisibility() == View.GONE) {
            cancelAnim(viewHolder.topControlBar);
            setVisibilityIfChanged(viewHolder.topControlBar, View.VISIBLE);
            // Alpha and offset are set before animate() so the first drawn frame is already
            // transparent and off to the side. Without this the bar would flash at full opacity in
            // its resting place before sliding.
            viewHolder.topControlBar.setAlpha(0f);
            // Example: a top bar 96 px tall starts at translationY -96 and slides down to 0.
            int topOffset = Math.max(viewHolder.topControlBar.getHeight(), viewHolder.topControlBar.getMeasuredHeight());
            viewHolder.topControlBar.setTranslationY(-topOffset);

            viewHolder.topControlBar.animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(duration)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        }

        if (viewHolder.bottomControlContainer != null && viewHolder.bottomControlContainer.getVisibility() == View.GONE) {
            cancelAnim(viewHolder.bottomControlContainer);
            setVisibilityIfChanged(viewHolder.bottomControlContainer, View.VISIBLE);
            viewHolder.bottomControlContainer.setAlpha(0f);
            int bottomOffset = Math.max(viewHolder.bottomControlContainer.getHeight(), viewHolder.bottomControlContainer.getMeasuredHeight());
            // The bottom container starts below its resting place by its own height and slides up
            // to 0.
            viewHolder.bottomControlContainer.setTranslationY(bottomOffset);

            viewHolder.bottomControlContainer.animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(duration)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        }

        if (viewHolder.centerControls != null && viewHolder.centerControls.getVisibility() == View.GONE) {
            cancelAnim(viewHolder.centerControls);
            setVisibilityIfChanged(viewHolder.centerControls, View.VISIBLE);
            viewHolder.centerControls.setAlpha(0f);
            // Starting at 0.92 scale matches the end state of the exit animation, so hiding and
            // then showing looks symmetric.
            viewHolder.centerControls.setScaleX(0.92f);
            viewHolder.centerControls.setScaleY(0.92f);

            viewHolder.centerControls.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(duration)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        }

        if (viewHolder.topScrim != null && viewHolder.topScrim.getVisibility() == View.GONE) {
            cancelAnim(viewHolder.topScrim);
            setVisibilityIfChanged(viewHolder.topScrim, View.VISIBLE);
            viewHolder.topScrim.setAlpha(0f);
            viewHolder.topScrim.animate()
                    .alpha(1f)
                    .setDuration(duration)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        }

        if (viewHolder.bottomScrim != null && viewHolder.bottomScrim.getVisibility() == View.GONE) {
            cancelAnim(viewHolder.bottomScrim);
            setVisibilityIfChanged(viewHolder.bottomScrim, View.VISIBLE);
            viewHolder.bottomScrim.setAlpha(0f);
            viewHolder.bottomScrim.animate()
                    .alpha(1f)
                    .setDuration(duration)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        }
    }

    /**
     * Stops both the ViewPropertyAnimator and any legacy Animation on the view, so a new animation
     * starts from the view's current property values. A null view does nothing.
     */
    private static void cancelAnim(View view) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        view.clearAnimation();
    }

    /**
     * The holder and its topControlBar must be non-null: the null-tolerant visibility call is
     * followed by direct calls on the view.
     */
    public static void hideTopControlBar(ViewHolder viewHolder) {
        setVisibilityIfChanged(viewHolder.topControlBar, View.GONE);
        // reset for next show
        viewHolder.topControlBar.setTranslationY(0f);
        viewHolder.topControlBar.setAlpha(1f);
    }

    /**
     * Requires a non-null topScrim, which is dereferenced directly after it is set GONE.
     */
    public static void hideTopScrim(ViewHolder viewHolder) {
        setVisibilityIfChanged(viewHolder.topScrim, View.GONE);
        // reset for next show
        viewHolder.topScrim.setAlpha(1f);
    }

    /**
     * Requires a non-null bottomControlContainer. Its translation and alpha are put back to rest
     * values after it is set GONE.
     */
    public static void hideBottomControls(ViewHolder viewHolder) {
        setVisibilityIfChanged(viewHolder.bottomControlContainer, View.GONE);
        // reset for next show
        viewHolder.bottomControlContainer.setTranslationY(0f);
        viewHolder.bottomControlContainer.setAlpha(1f);
    }

    /**
     * Requires a non-null bottomScrim, which is dereferenced directly after it is set GONE.
     */
    public static void hideBottomScrim(ViewHolder viewHolder) {
        setVisibilityIfChanged(viewHolder.bottomScrim, View.GONE);
        // reset for next show
        viewHolder.bottomScrim.setAlpha(1f);
    }

    /**
     * Requires non-null centerControls. Alpha and both scales go back to 1 after the view is set
     * GONE.
     */
    public static void hideCenterControls(ViewHolder viewHolder) {
        setVisibilityIfChanged(viewHolder.centerControls, View.GONE);
        // reset for next show
        viewHolder.centerControls.setAlpha(1f);
        viewHolder.centerControls.setScaleX(1f);
        viewHolder.centerControls.setScaleY(1f);
    }

    /**
     * Rejects null, the empty string and the literal word null in any letter case, so such values
     * are never shown as text.
     */
    private static boolean isValidText(String s) {
        return s != null && !s.isEmpty() && !"null".equalsIgnoreCase(s);
    }

    /**
     * Same acceptance rule as isValidText, applied to logo URLs.
     */
    private static boolean isValidImage(String s) {
        return s != null && !s.isEmpty() && !"null".equalsIgnoreCase(s);
    }

    /**
     * Reports TV only when the UI mode service returns the television mode type. A null Activity,
     * a null service or any exception counts as not TV.
     */
    private static boolean isTv(Activity activity) {
        if (activity == null) return false;

        try {
            final UiModeManager uiModeManager =
                    (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);

            return uiModeManager != null
                    && uiModeManager.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Hides the logo for timeshift playback or when the URL fails isValidImage. Otherwise it shows
     * the logo and starts a load only when the URL differs from lastImageUrl. A holder without an
     * image view skips everything.
     */
    private static void bindChannelLogo(final Activity activity, ViewHolder viewHolder, String streamImage, boolean isTimeshift) {
        if (viewHolder.image == null) return;

        if (!isTimeshift && isValidImage(streamImage)) {
            setVisibilityIfChanged(viewHolder.image, View.VISIBLE);

            // lastImageUrl is not cleared when the logo is hidden, so showing the same URL again
            // after a hide does not start a second load.
            if (viewHolder.lastImageUrl == null || !viewHolder.lastImageUrl.equals(streamImage)) {
                viewHolder.lastImageUrl = streamImage;

                DrawableTypeRequest<String> requestBuilder =
                        RequestManagerRetriever.get().get(activity).fromString();

                requestBuilder.load(streamImage);
                requestBuilder.fitCenter();
                requestBuilder.into(viewHolder.image);
            }
        } else {
            setVisibilityIfChanged(viewHolder.image, View.GONE);
        }
    }

    /**
     * Drops the call when any input is null. Otherwise the work goes to a LayoutJsonRunnable with
     * isTimeshift and mode 1, run inline or posted to the UI thread.
     */
    public static void setupController(final View controllerView, final Activity activity, final JSONObject streamObj, final boolean isTimeshift) {
        if (controllerView == null || activity == null || streamObj == null) {
            return;
        }

        runOnUiThread(activity, new LayoutJsonRunnable(controllerView, activity, streamObj, isTimeshift, 1));
    }

    /**
     * Touches views directly, so it must run on the UI thread. Missing JSON keys default to empty
     * strings, which then fail isValidText.
     */
    public static void applyControllerInfo(View controllerView, Activity activity, JSONObject streamObj, boolean isTimeshift) {
        ViewHolder viewHolder = ViewHolder.obtain(controllerView, activity);

        if (viewHolder == null) {
            return;
        }

        final String streamTitle = streamObj.optString("streamTitle", "");
        final String streamEpg = streamObj.optString("streamEpg", "");
        final String streamDesc = streamObj.optString("streamDescription", "");
        final String streamImage = streamObj.optString("streamImage", "");

        bindChannelLogo(activity, viewHolder, streamImage, isTimeshift);

        // An invalid title keeps whatever title is already shown, while an invalid EPG line or
        // description hides its view.
        if (isValidText(streamTitle)) {
            setTextIfChanged(viewHolder.title, streamTitle);
        }

        if (viewHolder.subtitle != null) {
            if (isValidText(streamEpg)) {
                setTextIfChanged(viewHolder.subtitle, streamEpg);
                setVisibilityIfChanged(viewHolder.subtitle, View.VISIBLE);
            } else {
                setVisibilityIfChanged(viewHolder.subtitle, View.GONE);
            }
        }

        if (viewHolder.epgDesc != null) {
            if (isValidText(streamDesc)) {
                setTextIfChanged(viewHolder.epgDesc, streamDesc);
                setVisibilityIfChanged(viewHolder.epgDesc, View.VISIBLE);
            } else {
                setVisibilityIfChanged(viewHolder.epgDesc, View.GONE);
            }
        }
    }

    /**
     * Drops the call when any input is null. Only isDvr is forwarded to the LayoutJsonRunnable,
     * with mode 0.
     */
    public static void setupBar(final View controllerView, final Activity activity, final JSONObject streamObj, final boolean isDvr, final boolean isLive) {
        if (controllerView == null || activity == null || streamObj == null) {
            return;
        }

        runOnUiThread(activity, new LayoutJsonRunnable(controllerView, activity, streamObj, isDvr, 0));
    }

    /**
     * Applies the same title, EPG, description and logo rules as applyControllerInfo, then
     * switches the bar layout on isDvr. Touches views, so it must run on the UI thread.
     */
    public static void applyBarInfo(View controllerView, Activity activity, JSONObject streamObj, boolean isDvr) {
        ViewHolder viewHolder = ViewHolder.obtain(controllerView, activity);

        if (viewHolder == null) {
            return;
        }

        final String streamTitle = streamObj.optString("streamTitle", "");
        final String streamEpg = streamObj.optString("streamEpg", "");
        final String streamDesc = streamObj.optString("streamDescription", "");
        final String streamImage = streamObj.optString("streamImage", "");

        // Cast and picture-in-picture buttons are hidden on television UI mode and shown
        // everywhere else.
        setVisibilityIfChanged(viewHolder.castButton, isTv(activity) ? View.GONE : View.VISIBLE);

        setVisibilityIfChanged(viewHolder.pipButton, isTv(activity) ? View.GONE : View.VISIBLE);

        bindChannelLogo(activity, viewHolder, streamImage, isDvr);

        if (isValidText(streamTitle)) {
            setTextIfChanged(viewHolder.title, streamTitle);
        }

        if (viewHolder.subtitle != null) {
            if (isValidText(streamEpg)) {
                setTextIfChanged(viewHolder.subtitle, streamEpg);
                setVisibilityIfChanged(viewHolder.subtitle, View.VISIBLE);
            } else {
                setVisibilityIfChanged(viewHolder.subtitle, View.GONE);
            }
        }

        if (viewHolder.epgDesc != null) {
            if (isValidText(streamDesc)) {
                setTextIfChanged(viewHolder.epgDesc, streamDesc);
                setVisibilityIfChanged(viewHolder.epgDesc, View.VISIBLE);
            } else {
                setVisibilityIfChanged(viewHolder.epgDesc, View.GONE);
            }
        }

        // isDvr shows the seek bar, playback controls, VOD time group, spacer and TV button row.
        // It also hides the live group, so exactly one of vodTimeGroup and liveGroup is ever
        // visible.
        setVisibilityIfChanged(viewHolder.seekbarContainer, isDvr ? View.VISIBLE : View.GONE);
        setVisibilityIfChanged(viewHolder.playbackControls, isDvr ? View.VISIBLE : View.GONE);

        setVisibilityIfChanged(viewHolder.vodTimeGroup, isDvr ? View.VISIBLE : View.GONE);
        setVisibilityIfChanged(viewHolder.liveGroup, isDvr ? View.GONE : View.VISIBLE);

        setVisibilityIfChanged(viewHolder.bottomSpacer, isDvr ? View.VISIBLE : View.GONE);

        setVisibilityIfChanged(viewHolder.tvButtonsRow, isDvr ? View.VISIBLE : View.GONE);

        // The subtitle and audio layouts are shown in both modes.
        setVisibilityIfChanged(viewHolder.subtitlesLayout, View.VISIBLE);
        setVisibilityIfChanged(viewHolder.audioLayout, View.VISIBLE);
    }

    /**
     * Writes both codec labels, where null becomes empty text, and the resolution label on the UI
     * thread. Example: width 1920 and height 1080 give "1920 x 1080".
     */
    public static void showInfoResoltion(final View controllerView, final Activity activity, final int width, final int height, final String videoCodec, final String audioCodec) {
        if (controllerView == null || activity == null) {
            return;
        }

        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                ViewHolder viewHolder = ViewHolder.obtain(controllerView, activity);

                if (viewHolder == null) {
                    return;
                }

                setTextIfChanged(viewHolder.infoCodecVideo, videoCodec);
                setTextIfChanged(viewHolder.infoCodecAudio, audioCodec);

                if (viewHolder.infoResolution != null) {
                    setTextIfChanged(viewHolder.infoResolution, buildResolution(width, height, 0, 0));
                }
            }
        });
    }

    /**
     * Same codec label update as showInfoResoltion, without touching the resolution label.
     */
    public static void updateCodecInfo(final View controllerView, final Activity activity, final String videoCodec, final String audioCodec){
        if (controllerView == null || activity == null) {
            return;
        }

        runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                ViewHolder viewHolder = ViewHolder.obtain(controllerView, activity);

                if (viewHolder == null) {
                    return;
                }

                setTextIfChanged(viewHolder.infoCodecVideo, videoCodec);
                setTextIfChanged(viewHolder.infoCodecAudio, audioCodec);
            }
        });
    }

    /**
     * Drops the call for a null view or Activity. Otherwise the counts go to a
     * LayoutPlayerRunnable on the UI thread.
     */
    public static void showInfoVod(final View controllerView, final Activity activity, final int subCount, final int audioCount) {
        if (controllerView == null || activity == null) {
            return;
        }

        runOnUiThread(activity, new LayoutPlayerRunnable(controllerView, activity, subCount, audioCount));
    }

    /**
     * Shows both count labels as plain decimals, for example 3 subtitle tracks give "3". The 12 px
     * top padding is added only while the top padding is 0, so repeated calls do not keep setting
     * it.
     */
    public static void applyVodInfo(View controllerView, Activity activity, int subCount, int audioCount) {
        ViewHolder viewHolder = ViewHolder.obtain(controllerView, activity);

        if (viewHolder == null) {
            return;
        }

        if (viewHolder.infoSub != null) {
            setVisibilityIfChanged(viewHolder.infoSub, View.VISIBLE);
            if (viewHolder.infoSub.getPaddingTop() == 0) {
                viewHolder.infoSub.setPadding(0, 12, 0, 0);
            }
            setTextIfChanged(viewHolder.infoSub, String.valueOf(subCount));
        }

        if (viewHolder.infoAudio != null) {
            setVisibilityIfChanged(viewHolder.infoAudio, View.VISIBLE);
            if (viewHolder.infoAudio.getPaddingTop() == 0) {
                viewHolder.infoAudio.setPadding(0, 12, 0, 0);
            }
            setTextIfChanged(viewHolder.infoAudio, String.valueOf(audioCount));
        }
    }

    /**
     * Builds the text from width and height alone, joined by " x ".
     */
    private static String buildResolution(int width, int height, int left, int right) {
        return width + " x " + height;
    }

    /**
     * Runs the show animation on the UI thread.
     */
    public static void showControlPlayer(final View controllerView, final Activity activity, final boolean paused) {
        if (controllerView == null || activity == null) {
            return;
        }
        runOnUiThread(activity, () -> showControlsAnimated(controllerView, activity));
    }

    /**
     * Posts a LayoutPluginRunnable carrying byKey and mode 0 to the UI thread, or runs it inline
     * when already there.
     */
    public static void hideControlPlayer(final View controllerView, final Activity activity, final boolean playing, boolean byKey) {
        if (controllerView == null || activity == null) {
            return;
        }

        runOnUiThread(activity, new LayoutPluginRunnable(controllerView, activity, byKey, 0));
    }

    /**
     * Makes no thread check and passes the paused flag of showPlayPauseState straight through, so it
     * must be called on the UI thread.
     */
    public static void applyPlayPauseState(View controllerView, Activity activity, boolean paused){
        showPlayPauseStateInternal(controllerView, activity, paused);
    }

    /**
     * Runs inline on the main looper. From other threads it posts a LayoutPluginRunnable with mode
     * 1.
     */
    public static void showPlayPauseState(View controllerView, Activity activity, boolean paused) {
        if (controllerView == null || activity == null) {
            return;
        }

        if (isMainThread()) {
            showPlayPauseStateInternal(controllerView, activity, paused);
            return;
        }

        activity.runOnUiThread(new LayoutPluginRunnable(controllerView, activity, paused, 1));
    }

    /**
     * A true flag shows the play icon and false shows the pause icon. The stored paused value
     * starts false, so a first call with false leaves the icon from the layout in place. A holder
     * without the button does nothing, and its cached state is not updated either.
     */
    private static void showPlayPauseStateInternal(View view, Activity activity, boolean paused) {
        ViewHolder viewHolder = ViewHolder.obtain(view, activity);

        if (viewHolder == null) {
            return;
        }

        if (viewHolder.playPauseButton != null) {
            if (viewHolder.paused == paused) return;
            viewHolder.paused = paused;
            viewHolder.playPauseButton.setImageResource(paused ? R.drawable.av_ic_play : R.drawable.av_ic_pause);
        }
    }

    /**
     * Makes no thread check, so it must be called on the UI thread.
     */
    public static void updateProgressPosition(final View controllerView, final Activity activity, final long current){
        setupProgressBarPositionInternal(controllerView, activity, current);
    }

    /**
     * Makes no thread check, so it must be called on the UI thread.
     */
    public static void updateProgressBarDuration(final View controllerView, final Activity activity, final long totalDuration){
        setupProgressBarDurationInternal(controllerView, activity, totalDuration);
    }

    /**
     * Applies the position inline on the main looper. From other threads it posts a
     * VideoFrameRunnable with mode 0.
     */
    public static void setupProgressBarPosition(View view, Activity activity, long position) {
        if (view == null || activity == null) {
            return;
        }

        if (isMainThread()) {
            setupProgressBarPositionInternal(view, activity, position);
            return;
        }
        activity.runOnUiThread(new VideoFrameRunnable(view, activity, position, 0));
    }

    /**
     * Applies the duration inline on the main looper. From other threads it posts a
     * VideoFrameRunnable with mode 1.
     */
    public static void setupProgressBarDuration(View view, Activity activity, long duration) {
        if (view == null || activity == null) {
            return;
        }

        if (isMainThread()) {
            setupProgressBarDurationInternal(view, activity, duration);
            return;
        }

        activity.runOnUiThread(new VideoFrameRunnable(view, activity, duration, 1));
    }

    /**
     * Same main-thread check as the other entry points: runs inline there, otherwise posts an
     * anonymous Runnable with the captured arguments.
     */
    public static void showBufferingVisibility(final View controllerView, final Activity activity, final boolean visible, final double bufferPercentage, final boolean isPlaying) {
        if (controllerView == null || activity == null) {
            return;
        }

        if (isMainThread()) {
            showBufferingVisibilityInternal(controllerView, activity, visible, bufferPercentage, isPlaying);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBufferingVisibilityInternal(controllerView, activity, visible, bufferPercentage, isPlaying);
                }
            });
        }
    }

    private static void showBufferingVisibilityInternal(View controllerView, Activity activity, boolean visible, double bufferPercentage, boolean isPlaying) {
        ViewHolder viewHolder = ViewHolder.obtain(controllerView, activity);

        if (viewHolder == null) {
            return;
        }

        // The percent text appears only while buffering and playing together. The spinner itself
        // follows visible alone.
        boolean show = visible && isPlaying;
        // Rounds to the nearest integer, for example 42.6 gives 43 and the text "43%". The text is
        // rewritten only when this rounded value changes.
        int percentageInt = (int) Math.round(bufferPercentage);

        if (viewHolder.spinnerText != null) {
            setVisibilityIfChanged(viewHolder.spinnerText, show ? View.VISIBLE : View.INVISIBLE);

            if (show && percentageInt != viewHolder.lastBufferPercent) {
                viewHolder.lastBufferPercent = percentageInt;
                setTextIfChanged(viewHolder.spinnerText, percentageInt + "%");
            }
        }

        if (viewHolder.spinnerVideoDetails != null) {
            // The loading container's visibility is set only when the spinner view exists, and
            // INVISIBLE keeps its layout space when hidden.
            setVisibilityIfChanged(viewHolder.loadingContainer, visible ? View.VISIBLE : View.INVISIBLE);
            setVisibilityIfChanged(viewHolder.spinnerVideoDetails, (!visible) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Shows the seek bar and clears its indeterminate mode before the first real progress value is
     * set.
     */
    private static void setupProgressBarPositionInternal(View view, Activity activity, long position) {
        ViewHolder viewHolder = ViewHolder.obtain(view, activity);

        if (viewHolder == null) {
            return;
        }

        if (viewHolder.seekBar != null) {
            setVisibilityIfChanged(viewHolder.seekBar, View.VISIBLE);

            if (viewHolder.seekBar.isIndeterminate()) {
                viewHolder.seekBar.setIndeterminate(false);
            }

            if (position != viewHolder.positionMs) {
                viewHolder.positionMs = position;
                // Clamps to the int range, for example -500 gives 0, and values above
                // Integer.MAX_VALUE are capped there. Progress is in milliseconds, the same unit
                // the duration methods use for setMax.
                viewHolder.seekBar.setProgress((int) Math.min(Integer.MAX_VALUE, Math.max(0L, position)));
            }

            // Example: 12,340 ms and 12,900 ms are both second 12, so only the first rewrites the
            // label. A position of 0 maps to -1, which matches the sentinel, so a first call with
            // 0 leaves the label as it is.
            long sec = position > 0L ? (position / 1000L) : -1L;
            if (sec != viewHolder.lastPositionSec) {
                viewHolder.lastPositionSec = sec;
                setTextIfChanged(viewHolder.progressTime, buildTimeMilli(position));
            }
        }
    }

    /**
     * Applies both values inline on the main looper. From other threads it posts a lambda that
     * calls updateProgressBarVod.
     */
    public static void setupProgressBarVod(View view, Activity activity, long duration, long position) {
        if (view == null || activity == null) {
            return;
        }

        if (isMainThread()) {
            setupProgressBarVodInternal(view, activity, duration, position);
            return;
        }

        activity.runOnUiThread(() -> updateProgressBarVod(view, activity, duration, position));
    }

    public static void updateProgressBarVod(View view, Activity activity, long duration, long position) {
        setupProgressBarVodInternal(view, activity, duration, position);
    }

    /**
     * Sets max before progress so the new progress is not cut off by a stale, smaller max. Each
     * value, and each second-level label, is written only when it changes.
     */
    private static void setupProgressBarVodInternal(View view, Activity activity, long duration, long position) {
        ViewHolder viewHolder = ViewHolder.obtain(view, activity);

        if (viewHolder == null) {
            return;
        }

        if (viewHolder.seekBar != null) {
            setVisibilityIfChanged(viewHolder.seekBar, View.VISIBLE);

            if (viewHolder.seekBar.isIndeterminate()) {
                viewHolder.seekBar.setIndeterminate(false);
            }

            if (duration != viewHolder.durationMs) {
                viewHolder.durationMs = duration;
                // The duration is clamped the same way as the position, so max and progress share
                // the millisecond scale.
                viewHolder.seekBar.setMax((int) Math.min(Integer.MAX_VALUE, Math.max(0L, duration)));
            }

            long durSec = duration > 0L ? (duration / 1000L) : -1L;

            if (durSec != viewHolder.lastDurationSec) {
                viewHolder.lastDurationSec = durSec;
                setTextIfChanged(viewHolder.durationTime, buildTimeMilli(duration));
            }

            if (position != viewHolder.positionMs) {
                viewHolder.positionMs = position;
                viewHolder.seekBar.setProgress((int) Math.min(Integer.MAX_VALUE, Math.max(0L, position)));
            }

            long posSec = position > 0L ? (position / 1000L) : -1L;

            if (posSec != viewHolder.lastPositionSec) {
                viewHolder.lastPositionSec = posSec;
                setTextIfChanged(viewHolder.progressTime, buildTimeMilli(position));
            }
        }
    }

    /**
     * Updates only the seek bar max and the duration label, using the same change checks as the
     * combined VOD method.
     */
    private static void setupProgressBarDurationInternal(View view, Activity activity, long duration) {
        ViewHolder viewHolder = ViewHolder.obtain(view, activity);

        if (viewHolder == null) {
            return;
        }

        if (viewHolder.seekBar != null) {
            setVisibilityIfChanged(viewHolder.seekBar, View.VISIBLE);

            if (viewHolder.seekBar.isIndeterminate()) {
                viewHolder.seekBar.setIndeterminate(false);
            }

            if (duration != viewHolder.durationMs) {
                viewHolder.durationMs = duration;
                viewHolder.seekBar.setMax((int) Math.min(Integer.MAX_VALUE, Math.max(0L, duration)));
            }

            long durSec = duration > 0L ? (duration / 1000L) : -1L;

            if (durSec != viewHolder.lastDurationSec) {
                viewHolder.lastDurationSec = durSec;
                setTextIfChanged(viewHolder.durationTime, buildTimeMilli(duration));
            }
        }
    }

    /**
     * Zero or negative times render as "0:00" rather than going through formatTime.
     */
    private static String buildTimeMilli(long milli) {
        if (milli <= 0L) {
            return "0:00";
        }
        return formatTime(milli);
    }

    /**
     * Drops the milliseconds, then splits the rest into hours, minutes and seconds. Example:
     * 3,725,000 ms is 3725 s, giving "1:02:05", and 65,000 ms gives "1:05". Hours appear only when
     * they are nonzero, and minutes are then zero-padded to two digits.
     */
    public static String formatTime(long milli) {
        long total = Math.max(0L, milli) / 1000L;
        long hours = total / 3600L;
        long minutes = (total % 3600L) / 60L;
        long seconds = total % 60L;

        if (hours > 0L) {
            // Locale.US fixes the digits and format no matter what locale the device uses.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

}
