/*
 * Presents a narrated lecture: a WebView shows asset HTML slides while a MediaPlayer plays a raw
 * audio clip for each slide. Slide 987 is the start page; the WebViewClient catches tapped links,
 * takes the slide number from the URL, fixes the lecture at 6 with 7 slides and starts that
 * slide's audio. From then on the back and next buttons (transitionSlide) or the end of each clip
 * (nextSlide) move currentSlide, reload the page and call PlayAudio, which replaces the player.
 * isPlaying and the pause button label track the clip; onPause and onDestroy pause and release the
 * player.
 */
package net.solsaro.ankle;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gives option to go back, play/pause and next slide.
 * Slides load offline.
 */
public class FlashCardsIntro extends Activity {

    /**
     * Number of the shown slide; lecture slides run 500 to 506, and 987 is the start page, where
     * the buttons are hidden.
     */
    private int currentSlide;
    private int lectureNumber;
    private int numberofSlidesincurrentlecture;
    private MediaPlayer mp;
    private WebView mWebView;
    private Button pauseButton;
    private Button backButton;
    private Button nextButton;
    /**
     * 1 while the clip plays, 0 once it is stopped or paused; pauseAudio toggles on this value.
     */
    private int isPlaying;
    
    // To keep the current screen when the phone screen is changed betwen portrait and landscape
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// Only the WebView's state goes into the bundle; the slide fields and the player are not
    	// saved.
    	mWebView.saveState(outState);        
    }
    
    @Override
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);
        mWebView = findViewById(R.id.webview);
        pauseButton = findViewById(R.id.pause);
        nextButton = findViewById(R.id.next);
        backButton = findViewById(R.id.back);
        hideButtons(true);
        
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(true);
        
        // The following to make the webview best fit regardless of screen size
    	webSettings.setUseWideViewPort(true);
    	DisplayMetrics dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	// baseline width of 480 pixels
    	float zmFactor = dm.widthPixels / 480.0F;
    	// For example, a 1080 px wide screen gives 2.25 and an initial scale of 225 percent, so a
    	// page laid out for 480 px fills the width.
    	mWebView.setInitialScale((int)(100*zmFactor));  
    	//to keep the screen (mostly) lit
    	mWebView.setKeepScreenOn(true);
        
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	Pattern p = Pattern.compile("\\d+"); 
            	Matcher m = p.matcher(url); 
            	m.find(); 
            	// The first run of digits in the URL is the slide number, so slide503.html gives
            	// 503.
            	int slideNumber = Integer.parseInt(m.group()); 
            	// Number 999 leaves the slides and opens a store search instead; the current slide
            	// is left unchanged.
            	if (slideNumber == 999) {
    				Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=Sample Publisher"));
    		        startActivity(browser);
            	} else {
                view.loadUrl(url);
                currentSlide = slideNumber;
                lectureNumber = 6;
                numberofSlidesincurrentlecture = 7; 
                // Following a link back to the start page hides the buttons and plays no clip.
                if (currentSlide==987) {
                    hideButtons(true);
                } else {
            		hideButtons(false);
                    PlayAudio(slideNumber);
                }
            	}
                return true;
            }
        });
        
        // The start page is loaded directly, not through the client, so no audio starts and the
        // buttons stay hidden.
        currentSlide = 987;
        mWebView.loadUrl("file:///android_asset/limbs/slide"+ currentSlide +".html");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the WebView has history, the back key goes back a page; with no history the
        // default handling closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
		
	/**
	 * Holds the clip for each lecture slide, indexed by slide number minus 500, so slide 503 plays
	 * audio504.
	 */
	private Integer[] AudioidL6={
	        R.raw.audio501, R.raw.audio502, R.raw.audio503, R.raw.audio504, R.raw.audio505,
	        R.raw.audio506, R.raw.audio507 
	};	
	
    

	/**
	 * Stops any running clip first. Only for slides below 986 is the old player released and a new
	 * one created and started, so on the start page the stopped player is kept until the next
	 * slide or onDestroy. The Next label counts from currentSlide, so 503 gives "Next (4/7)". The
	 * completion listener calls nextSlide when each clip finishes, which advances through the
	 * whole lecture.
	 */
	public void PlayAudio(int slidenumber) {
        if (mp!= null){
        	mp.stop();
        	isPlaying = 0;
        	pauseButton.setText("Play");
        }
        if(slidenumber<986){
        if (mp!= null){
        	mp.release();
        }
        mp = MediaPlayer.create(this,AudioidL6[slidenumber-500]);
        nextButton.setText("Next (" + (currentSlide-499) + "/" + numberofSlidesincurrentlecture + ")");
        mp.start();
        isPlaying = 1;
        pauseButton.setText("Pause");
        }
        
        //if audio has finished then go to next slide
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        
		@Override
		public void onCompletion(MediaPlayer player) {
			nextSlide();
		} });
	}
	
	public void hideButtons(boolean buttonstatus) {
		if (buttonstatus) {
			// Invisible buttons keep their layout space.
			pauseButton.setVisibility(View.INVISIBLE);
			backButton.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
		} else {
			pauseButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Pauses or resumes the current player according to isPlaying and keeps the button text in
	 * step; it does nothing before any player exists.
	 */
	public void pauseAudio(View view) {
		if (mp!=null) {
		 if (isPlaying>0) {
	        	pauseButton.setText("Play");
	            mp.pause();
	        	isPlaying = 0;

	        } else {
	        	pauseButton.setText("Pause");
	            mp.start();
	        	isPlaying = 1;
	        }
		}
	}
	
	@Override
	 protected void onPause() {
		
	  // Pausing only when the clip is playing keeps isPlaying and the label correct, so the user
	  // resumes with the Play button.
	  if (mp!= null) {
		  if (isPlaying>0) {
	        pauseButton.setText("Play");
	        mp.pause();
	 		isPlaying = 0;
	  }
	  }
	  super.onPause();
	 }

	@Override
	protected void onDestroy() {
		if (mp!= null) {
			mp.release();
		}
		super.onDestroy();
	}

	/**
	 * The clicked view's id picks back or next; afterwards the page, the button visibility and the
	 * audio all follow the new slide.
	 */
	public void transitionSlide(View view) { 


	    switch (view.getId())
     	    {
     	        case R.id.back:
     	       	    // Back from a slide whose number is a multiple of 100 up to 800, such as 500,
     	       	    // returns to the start page 987; otherwise it steps down one slide.
     	       	    if(currentSlide == 0) {
     	       		    currentSlide = 987;
     	       	    } else if(currentSlide == 100) {
     	       		    currentSlide = 987;
     	       	    } else if(currentSlide == 200) {
     	       		    currentSlide = 987;
     	       	    } else if(currentSlide == 300) {
     	       		    currentSlide = 987;
     	       	    } else if(currentSlide == 400) {
     	       		    currentSlide = 987;
     	       	    } else if(currentSlide == 500) {
     	       		    currentSlide = 987;
     	       	    } else if(currentSlide == 600) {
     	       		    currentSlide = 987;
     	       	        } else if(currentSlide == 700) {
     		       		currentSlide = 987;
     		    } else if(currentSlide == 800) {
 		       		currentSlide = 987;
 		    } else {
     	       		    currentSlide = currentSlide - 1;
     	       	    }
     	            break;
     	        case R.id.next:
     	       	    // With lecture 6 and 7 slides, slide 506 is the last one (506 - 500 equals 6),
     	       	    // so Next from it returns to 987.
     	       	    if(currentSlide-((lectureNumber-1)*100) == numberofSlidesincurrentlecture-1) {
     	       		    currentSlide = 987;
     	       	    } else {
     	       		    currentSlide = currentSlide + 1;
     	       	    }
     	            break;
     	    }
     	    
     	    if (currentSlide==987) {
     	    	hideButtons(true);
     	    } else {
     	    	hideButtons(false);
     	    }
     	    
     	    mWebView.loadUrl("file:///android_asset/limbs/slide"+ currentSlide +".html");
     	    PlayAudio(currentSlide);
	}
	
	/**
	 * Applies the same advance rule as the next button for the clip-completion listener; reaching
	 * 987 hides the buttons, and PlayAudio then only stops the player.
	 */
	public void nextSlide() {

    	    if(currentSlide-((lectureNumber-1)*100) == numberofSlidesincurrentlecture-1) {
    		    currentSlide = 987;
    	    } else {
    		    currentSlide = currentSlide + 1;
    	    }
   	    mWebView.loadUrl("file:///android_asset/limbs/slide"+ currentSlide +".html");
   	    
	    if (currentSlide==987) {
	    	hideButtons(true);
	    } else {
	    	hideButtons(false);
	    }
   	    
   	    PlayAudio(currentSlide);
   	    
	}


}
