/*
 * Plays one video pre-roll ad in a full-size black overlay and reports its progress to an
 * AdPlaybackListener. A newInstance factory builds the player views and attaches the overlay,
 * hidden, to a parent. play() then fetches the ad catalogue on a background AsyncTask and parses
 * it into Ad objects. Back on the main thread it picks the pre-roll whose dates cover now, starts
 * the video and adds a banner. The catalogue URL, backup URL and date format are static, so every
 * instance shares them and the last factory call or setter wins.
 */
package com.pelmetro.adlib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelmetro.adlib.utils.AccessoriesUtils;
import com.pelmetro.adlib.utils.Ad;
import com.pelmetro.inplay.utils.ResUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AdLayout extends FrameLayout{

	//The URL to the ad catalogue
	private static String sourceUrl = "";
	/**
	 * Read by the fetch task when the primary catalogue yields no ad nodes, and set through
	 * setBakCatalog. If it is left empty, a URL cannot be built from it, so the fetch fails and
	 * the listener gets onAdError.
	 */
	private static String backupCatalogUrl = "";
	//The format of the dates in the ad catalog
    private static String dateFormat = "yyyy-MM-dd";
	//The listener that gets notified of the ad playback status
	private AdPlaybackListener listener;
	//The list of ads parsed from the catalog
    private ArrayList<Ad> ads;
    /**
     * Created in setupPlayer. play(String) throws IllegalStateException while this is still null,
     * which catches an AdLayout made with a plain constructor instead of newInstance.
     */
    private VideoView videoView;
    private ProgressBar loadingBar;
    /**
     * Wait, counted from the moment the video is prepared, before delayedView is made visible.
     */
    private long delayMillis;
    //This is the view that is shown with a delay once the pre-roll is prepared
    private View delayedView;
    //This saves the banner associated to the current pre-roll ad
    private String preRollBanner = "";
    private String sponsor = "";
    /**
     * Once this is non-empty, getValidPreRoll returns it without scanning the catalogue again, so
     * the first chosen ad URL sticks for this instance.
     */
    private String preRoll = "";
	/**
	 * Set by play() after it launches the fetch, so later calls to play() on the same instance
	 * start no second fetch.
	 */
	private boolean started = false;
	/**
	 * Stops the video and then runs the same teardown that natural completion uses.
	 */
	private View.OnClickListener stopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			videoView.stopPlayback();
			finishAd();
		}
	};
    
    public AdLayout(Context context) {
        super(context);
    }

    public AdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public AdLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    
    /**
     * Builds the view stack in order. The video fills the layout, and the progress bar is added
     * after it so it is drawn on top, centred, until onPrepared hides it. The three MediaPlayer
     * callbacks wired here drive the rest of the ad's life.
     */
    private void setupPlayer(){
        setBackgroundColor(Color.BLACK);
        videoView = new VideoView(getContext());
        LayoutParams videoParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoParams.gravity = Gravity.CENTER;
        videoView.setLayoutParams(videoParams);
        addView(videoView);
        
        loadingBar = new ProgressBar(getContext());
        LayoutParams barParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        barParams.gravity = Gravity.CENTER;
        loadingBar.setLayoutParams(barParams);
        addView(loadingBar);

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finishAd();
			}
		});
		
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// The overlay is hidden whether or not a listener exists. Returning true marks the
				// error as handled by that listener.
				setVisibility(View.INVISIBLE);
				if (listener != null){
					listener.onAdError(mp, what, extra);
					return true;
				}
				return false;
			}
		});
		
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (delayedView != null){
					// The delayed view appears delayMillis after the video is ready to play, not
					// after play() was called.
					postDelayed(new Runnable(){						
						@Override
						public void run() {
							delayedView.setVisibility(View.VISIBLE);
						}
					}, delayMillis);
				}
		    	loadingBar.setVisibility(View.GONE);
				if (listener != null){
					listener.onAdStarted();
				}
			}
		});
    }


    /**
     * Shared end path for completion and for the stop listener. It hides both the overlay and the
     * video view, then notifies the listener once per call.
     */
    private void finishAd() {
		setVisibility(View.GONE);
		videoView.setVisibility(View.GONE);
		invalidate();
		if (listener != null){
			listener.onAdFinished();
		}
	}


	//Selects the proper pre roll to show from an ad catalog
    private String getValidPreRoll(){
    	// An ad qualifies when it has no section preview and its optional start and end dates
    	// strictly bracket the current time, so an ad starting exactly now is left out. The loop
    	// does not stop at a match, so the last qualifying ad in catalogue order supplies the URL,
    	// banner and sponsor. With no match the result is an empty string and the banner keeps its
    	// earlier value.
    	if (preRoll != null && !preRoll.equals("")){
    		return preRoll;
    	}
    	String url = "";
		Date now = new Date(System.currentTimeMillis());
    	for (Ad ad : ads){
    		if (    (ad.getSectionPreview() == null || ad.getSectionPreview().trim().equals(""))
					&& (ad.getStartDate() == null  || ad.getStartDate().before(now))
					&& (ad.getEndDate() == null || ad.getEndDate().after(now))){
    			//we first get the url of the ad, then get the pre roll banner,
    			//then get the sponsor
    			url =ad.getUrl();
    			preRollBanner = ad.getPreRollBanner();
    			sponsor = ad.getSponsor();
    		}
    	}
		return url;
    }

	/**
	 * Builds the views before attaching them, then leaves the overlay INVISIBLE so it holds its
	 * full-size place unseen until play(String) shows it. Uses whatever catalogue URL the static
	 * field already holds.
	 */
	public static AdLayout newInstance(ViewGroup parentLayout, AdPlaybackListener listener){
		AdLayout adLayout = new AdLayout(parentLayout.getContext());
		adLayout.setupPlayer();
		adLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		parentLayout.addView(adLayout);
		adLayout.listener = listener;
		adLayout.setVisibility(INVISIBLE);
		return adLayout;
	}

	public static AdLayout newInstance(Activity parentActivity, AdPlaybackListener listener){
		// Attaches to the activity's content frame so the overlay covers the whole app content
		// area.
		ViewGroup contentFrame = parentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
		return newInstance(contentFrame, listener);
	}

	public static AdLayout newInstance(ViewGroup parentLayout, AdPlaybackListener listener, String catalogUrl){
		AdLayout adLayout = new AdLayout(parentLayout.getContext());
		// Written to the static field, so it also changes the catalogue that any other AdLayout
		// will fetch when it calls play().
		AdLayout.sourceUrl = catalogUrl;
		adLayout.setupPlayer();
		adLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		parentLayout.addView(adLayout);
		adLayout.listener = listener;
		adLayout.setVisibility(INVISIBLE);
		return adLayout;
	}

	public static AdLayout newInstance(Activity parentActivity, AdPlaybackListener listener, String catalogUrl){
		ViewGroup contentFrame = parentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
		return newInstance(contentFrame, listener, catalogUrl);
	}

	public static AdLayout newInstance(Activity parentActivity, AdPlaybackListener listener, String catalogUrl, String dateFormat){
		ViewGroup contentFrame = parentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
		// Also static: this is the pattern handed to every Ad parsed afterwards by any instance.
		AdLayout.dateFormat = dateFormat;
		return newInstance(contentFrame, listener, catalogUrl);
	}
    
    /**
     * Runs fetchAds on a pool thread and onAdsLoaded on the main thread. The ad list is therefore
     * written off the main thread and read only after the task completes.
     */
    private class AdFetchTask extends AsyncTask<String, String, Boolean>{
    	
		@Override
		protected void onPostExecute(Boolean success) {
			onAdsLoaded(success);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			return fetchAds(params);
		}
		
		protected Boolean fetchAds(String... params) {
			try{
				String catalogUrl = params[0];
				NodeList ads = AccessoriesUtils.getAdNode(new URL(catalogUrl));
				// The backup catalog is tried only when the primary one is reachable but holds no
				// ad nodes; its ads are then named relative to the backup catalog.
				if (ads == null || ads.getLength() == 0){
					catalogUrl = backupCatalogUrl;
					ads = AccessoriesUtils.getAdNode(new URL(catalogUrl));
				}
	            AdLayout.this.ads = new ArrayList<Ad>();	
	            // Ad names are resolved against the catalogue's directory. For a catalogue at
	            // a/b/catalog.xml the prefix is a/b/, and an ad named x.mp4 becomes a/b/x.mp4.
	            // With no slash, lastIndexOf gives -1 and the prefix is empty.
	            String url = catalogUrl.substring(0, catalogUrl.lastIndexOf("/") + 1);
	            for (int i = 0; i < ads.getLength(); i++){
	            	Element ad = (Element) ads.item(i);
	            	Ad adObj = new Ad(ad, dateFormat);
	            	adObj.setUrl(url + adObj.getName());
	            	AdLayout.this.ads.add(adObj);
	            }
	            return true;
			}catch(Exception ex){
				return false;
			}
		}
		
		protected void onAdsLoaded(Boolean success){
			if (success){
				// play(String) runs even when no ad qualified, so an empty path reaches the video
				// view. The banner is added after playback starts.
				preRoll = getValidPreRoll();
				play(preRoll);
				showBanner();
			}else if (listener != null){
				listener.onAdError(null, 0, 0);
			}
		}
		
	}
    
    /**
     * Starts the catalogue fetch once per instance. THREAD_POOL_EXECUTOR keeps it from queueing
     * behind other AsyncTasks on the default serial executor.
     */
    public void play(){
		if (!started){
			AdFetchTask adFetcher = new AdFetchTask();
			adFetcher.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sourceUrl);
			started = true;
		}
    }
    
    /**
     * Can also be called directly with a video path, which skips the catalogue.
     */
    public void play(String url){
		if (videoView == null){
			throw new IllegalStateException("AdLayout has to be first created with newInstance()");
		}

		// Without a headset, the current volume is saved and set to 0 before playback. Only the
		// dialog's OK button restores it, and only if a headset has been connected by then. With
		// an empty url the sound is muted but no dialog appears.
		if (!AccessoriesUtils.isHeadsetOn(getContext())){
			Log.d("AdLayout", "headset not connected, mute sound, show dialog");
			final int volume = AccessoriesUtils.getVolume(getContext());
			AccessoriesUtils.setVolume(getContext(), 0);
			if (url != null && url.trim().length() > 0){
				AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), android.R.style.Theme_Dialog))
				.setMessage(ResUtils.getResourceString(getContext(), "int_headset_warning"))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (AccessoriesUtils.isHeadsetOn(getContext())){
							AccessoriesUtils.setVolume(getContext(), volume);
						}
					}
				})
				.setCancelable(false)
				.create();
				dialog.show();
			}
		}
		setVisibility(VISIBLE);
		videoView.setVisibility(VISIBLE);
		videoView.setVideoPath(url);
		videoView.start();
		Log.d("AdLayout", "playing ad: "+url);
    }

	/**
	 * An instance method that writes a static field, so it applies to every AdLayout. It must be
	 * called before play() to affect the fetch.
	 */
	public void setBakCatalog(String bakCatalog){
		backupCatalogUrl = bakCatalog;
	}

	/**
	 * Uses the banner chosen by getValidPreRoll, which is an empty string before a catalogue has
	 * loaded.
	 */
	public void showBanner(){
		// 0xC0104090 is an ARGB colour whose 0xC0 alpha byte leaves the banner partly transparent.
		showBanner(preRollBanner, 0xC0104090, Color.WHITE);
	}

	public void showBanner(String text){
		showBanner(text, 0xC0104090, Color.WHITE);
	}

    /**
     * Adds a new full-width TextView on every call without removing earlier ones, so repeated
     * calls stack banners. The padding is 12dp converted to pixels, for example 24 px at density
     * 2.
     */
    public void showBanner(String text, int backGroundColor, int textColor){

		LayoutParams messageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		TextView message = new TextView(getContext());
		message.setLayoutParams(messageParams);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		message.setPadding(padding, padding, padding, padding);
		message.setText(text);
		message.setBackgroundColor(backGroundColor);
		message.setTextColor(textColor);
		message.setGravity(Gravity.CENTER);
		addView(message);
	}
    
    /**
     * onAdStarted fires once the video is prepared and onAdFinished fires on completion. onAdError
     * receives a null player and zero codes when the catalogue fetch fails.
     */
    public interface AdPlaybackListener{
    	public void onAdStarted();
    	public void onAdFinished();
    	public void onAdError(MediaPlayer mp, int what, int extra);
    }
    
}
