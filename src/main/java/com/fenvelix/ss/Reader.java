/*
 * Shows numbered JPEG pages from the app's assets, one at a time, in an ImageSwitcher. The field
 * cpage holds the current page, and next() and previous() move it with wraparound, load
 * "<page>.jpg", animate the change and update the "page/total" title. Swipes reach these methods
 * through the GestureDetector callbacks, and the arrow buttons call them too. The buttons also
 * reschedule Handler messages that hide the top and bottom bars after three seconds. The
 * transition style and the last page read are kept in SharedPreferences, and onStart and onStop
 * open and close an analytics session.
 */
package com.fenvelix.ss;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.admob.android.ads.AdView;
import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Page reader showing one image asset per page
 */
public class Reader extends Activity implements ViewSwitcher.ViewFactory,GestureDetector.OnGestureListener{

	/** ImageSwitcher for reading */
	ImageSwitcher switcher;
	
	/** Contains the current page number being viewed */
	int cpage = 1;
	
	/** Total number of pages */
	int total_pages = 38;
	
	/** Top and bottom Windows */
	TextView title;
	ImageView top;
	ImageView bottom;
	/**
	 * These two containers are what the Handler hides, what the menu key toggles and what onStop
	 * hides.
	 */
	ViewGroup topbar;
	ViewGroup bottombar;
	
	/** Saving current page number in {@link SharedPreferences} */
	SharedPreferences myprefs;
	/**
	 * Preferences file name, holding the keys "page" (int) and "transition" ("slide" or "fade").
	 */
	final String MYPREFS = "sbPrefs"; 
	
	/** Gesture detector used for swipe */
	GestureDetector mGestureDetector;
	
	/** AdView */
	private AdView adview;
	
	/**
	 * Animation resource ids, zero until onCreate fills them from the "transition" preference;
	 * next() and previous() load them on every page turn, so a new choice in the dialog applies
	 * from the next turn.
	 */
	int nextInAnim = 0;
	int nextOutAnim = 0;
	int previousInAnim = 0;
	int previousOutAnim = 0;
	
	/** Message Ids for {@link Handler} */
	final int FADE_TOP = 0;
	/**
	 * Used as msg.what values; separate ids let each bar's pending hide be removed and reposted on
	 * its own.
	 */
	final int FADE_BOTTOM = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reader_layout);
		
		// Get the AdView
		adview = findViewById(R.id.ad);
		// Starts hidden; next() and previous() show it only on pages 11, 21, 31 and 41.
		adview.setVisibility(View.GONE);
		
		// Retrieve saved page number if any from SharedPreferences
		myprefs = getSharedPreferences(MYPREFS, MODE_PRIVATE);
		// Falls back to page 1 when nothing has been saved yet.
		cpage = myprefs.getInt("page", 1);
		
		// Prepare to hide title and button windows
		topbar = findViewById(R.id.topbar);
		bottombar = findViewById(R.id.bottombar);
		
		// The activity itself receives the gesture callbacks implemented at the end of the class.
		mGestureDetector = new GestureDetector(this);
		mGestureDetector.setIsLongpressEnabled(true);
		
		// Gets the image switcher and sets the factory
		switcher = findViewById(R.id.switcher);
		switcher.setKeepScreenOn(true);
		// The factory must be set before setImageDrawable, because the switcher builds its child
		// views through makeView().
		switcher.setFactory(this);
		
		// Opens the asset named after the page, e.g. page 7 gives "7.jpg"; on an IOException the
		// stack trace is printed and the switcher shows no image.
		try (InputStream in = getAssets().open(cpage+".jpg")) {
			switcher.setImageDrawable(Drawable.createFromStream(in,cpage+".jpg"));	
		}catch(IOException e){
			e.printStackTrace();
		}

		// Forwards every touch to the detector, whose return value decides whether the switcher
		// consumes the event.
		switcher.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
			
		});
		
		// Set the title string
		top = findViewById(R.id.top);
		// setAlpha(int) takes 0 to 255, so 170 leaves the bar images about two thirds opaque.
		top.setAlpha(170);
		bottom = findViewById(R.id.bottom);
		bottom.setAlpha(170);
		title = findViewById(R.id.title);
		title.setText(cpage+"/"+total_pages);
		
		// Previous Button
		ImageView previous = findViewById(R.id.previous);
		previous.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(Reader.this,R.anim.anim));
				// Clearing pending fades before posting new ones keeps the bars up for three
				// seconds after the last tap, instead of hiding them at the first tap's deadline.
				handler.removeMessages(FADE_TOP);
				handler.removeMessages(FADE_BOTTOM);
				previous();
				handler.sendEmptyMessageDelayed(FADE_TOP, 3000);
				handler.sendEmptyMessageDelayed(FADE_BOTTOM, 3000);
			}	
		});
		
		// Next Button
		ImageView next = findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(Reader.this,R.anim.anim));
				handler.removeMessages(FADE_TOP);
				handler.removeMessages(FADE_BOTTOM);
				next();
				handler.sendEmptyMessageDelayed(FADE_TOP, 3000);
				handler.sendEmptyMessageDelayed(FADE_BOTTOM, 3000);
			}
		});
		
		
		// Options Button
		ImageView options = findViewById(R.id.options);
		options.setAlpha(180);
		options.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(Reader.this,R.anim.anim));
				// showDialog builds the dialog through onCreateDialog on first use and reuses it
				// afterwards.
				showDialog(1);
			}
		});
		
		// More from the publisher button
		ImageView more = findViewById(R.id.more);
		more.setAlpha(180);
		more.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.startAnimation(AnimationUtils.loadAnimation(Reader.this,R.anim.anim));
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pub:Sample Publisher")));
			}
		});
		
		// Set up in and out animation for transitions
		String transition = myprefs.getString("transition", "slide");
		// Any stored value other than "slide" selects the fade animations.
		if(transition.equals("slide")){
			nextInAnim = R.anim.push_left_in;
			nextOutAnim = R.anim.push_left_out;
			previousInAnim = R.anim.push_right_in;
			previousOutAnim = R.anim.push_right_out;
		}
		else{
			nextInAnim = R.anim.fade_in;
			nextOutAnim = R.anim.fade_out;
			previousInAnim = nextInAnim;
			previousOutAnim = nextOutAnim;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored, so every id yields the same transition picker.
		return new AlertDialog.Builder(this)
						.setTitle("Select Transition type")
						.setItems(new String[] {"Slide","Fade"}, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog,int which) {
								SharedPreferences.Editor editor = myprefs.edit();
								
								String choice = "";
								// Item 0 selects slide and item 1 selects fade; the saved string
								// is read again by onCreate on the next launch.
								switch (which) {
								case 0:
									// Slide
									choice = "slide";
									nextInAnim = R.anim.push_left_in;
									nextOutAnim = R.anim.push_left_out;
									previousInAnim = R.anim.push_right_in;
									previousOutAnim = R.anim.push_right_out;
									break;
								case 1:
									// Fade
									choice = "fade";
									nextInAnim = R.anim.fade_in;
									nextOutAnim = R.anim.fade_out;
									previousInAnim = nextInAnim;
									previousOutAnim = nextOutAnim;
									break;	
								}
								
								editor.putString("transition", choice);
								editor.commit();
							}
						})
						.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create();
	}
	
	/**
	 * Go to Next page
	 */
	protected void next(){
		// Incrementing before the bounds check makes page 38 become 39, which exceeds total_pages
		// and wraps to 1.
		cpage++;
		// The animations are set before setImageDrawable so that this image change uses them.
		switcher.setInAnimation(AnimationUtils.loadAnimation(this,nextInAnim));
		switcher.setOutAnimation(AnimationUtils.loadAnimation(this, nextOutAnim));
		if(cpage>total_pages){
			cpage = 1;
		}
		try (InputStream in = getAssets().open(cpage+".jpg")) {
			switcher.setImageDrawable(Drawable.createFromStream(in,cpage+".jpg"));	
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The ad is visible only on these page numbers and hidden on every other page.
		if(cpage==11||cpage==21||cpage==31||cpage==41)
			adview.setVisibility(View.VISIBLE);
		else
			adview.setVisibility(View.GONE);
		title.setText(cpage+"/"+total_pages);
	}
	
	/** 
	 * Go to previous page
	 */
	protected void previous(){
		// From page 1 cpage drops to 0, so the else branch jumps to total_pages and loads
		// "38.jpg"; that branch leaves the ad visibility as it was.
		cpage--;
		switcher.setInAnimation(AnimationUtils.loadAnimation(this,previousInAnim));
		switcher.setOutAnimation(AnimationUtils.loadAnimation(this, previousOutAnim));
		if(cpage>=1){
			try (InputStream in = getAssets().open(cpage+".jpg")) {
				switcher.setImageDrawable(Drawable.createFromStream(in,cpage+".jpg"));	
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(cpage==11||cpage==21||cpage==31||cpage==41)
				adview.setVisibility(View.VISIBLE);
			else
				adview.setVisibility(View.GONE);
		}
		else{
			// Wrap around to the last page
			cpage = total_pages;
			try (InputStream in = getAssets().open(cpage+".jpg")) {
				switcher.setImageDrawable(Drawable.createFromStream(in,cpage+".jpg"));	
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		title.setText(cpage+"/"+total_pages);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back key pressed. Exit activity
			handled = true;
			// Saves only when below the last page, so on the last page the stored value keeps
			// whatever it held before, and onCreate reopens that page.
			if(cpage<total_pages){
				// Save the current page for the next time the user comes back 
				SharedPreferences.Editor editor = myprefs.edit();
				editor.putInt("page", cpage);	
				editor.commit();
			}
			// Returning true for this key tells the system the back press was handled here.
			finish();
			break;
			
		case KeyEvent.KEYCODE_MENU:
			// Toggle the visibility of the title and button bars
			handled = true;
			// Showing the bars also posts both fade messages, so they hide again after three
			// seconds.
			if(topbar.getVisibility()==View.INVISIBLE){
				topbar.setVisibility(View.VISIBLE);
				handler.sendEmptyMessageDelayed(FADE_TOP, 3000);
				bottombar.setVisibility(View.VISIBLE);
				handler.sendEmptyMessageDelayed(FADE_BOTTOM, 3000);
			}
			else{
				topbar.setVisibility(View.INVISIBLE);
				bottombar.setVisibility(View.INVISIBLE);
			}
			break;
		}
		return handled;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
	    // Hide the title and button bars
		topbar.setVisibility(View.INVISIBLE);
		bottombar.setVisibility(View.INVISIBLE);
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The event text records the page that was current when the activity was destroyed.
		FlurryAgent.onEvent("Read upto page no. "+cpage);
	}
	
	/**
	 * Created during field initialisation on the UI thread, so its messages run on that thread and
	 * may touch the views.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case FADE_TOP:
				// The exit animation is started before the view is made invisible, so the
				// slide-out still plays as the bar disappears.
				topbar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_up_out));
				topbar.setVisibility(View.INVISIBLE);
				break;
				
			case FADE_BOTTOM:
				bottombar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_down_out));
				bottombar.setVisibility(View.INVISIBLE);
				break;
			}
		}
	};

	/** GESTURE DETECTOR */
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
		// A swipe that ends left of where it began turns forward, e.g. from x=300 to x=100 calls
		// next(); any other swipe, including equal x, calls previous().
		if(e2.getX()<e1.getX()){
			next();
		}
		else
			previous();
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true from onDown lets the detector keep tracking the gesture so it can report
		// onFling.
		return true;
	}

	@Override
	public View makeView() {
		// Called by the switcher for each of its child views; FIT_CENTER scales the page to fit
		// the screen while keeping its aspect ratio.
		ImageView i = new ImageView(this);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT));
		return i;
	}
}
