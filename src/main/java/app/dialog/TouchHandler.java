/*
 * Dispatches touch events by callerType to the object passed as caller. Type 0 applies a
 * ShapeDrawable highlight, type 1 does nothing, and type 2 reports user interaction to a dialog's
 * activity. Type 3 toggles an activity's overlay, and type 4 drives an AutoRepeatButton. Type 5
 * runs waypoint-list actions, and any other type runs WebViewActivity navigation, both keyed by
 * the touched view's id. The return value decides whether the view's own handling still runs.
 */
package app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyratia.activity.WayPointListActivity;
import com.cyratia.activity.WebViewActivity;
import com.cyratia.share.activity.BookmarkClickListener;
import com.cyratia.stracks.sTracksActivity;
import com.cyratia.widgets.AutoRepeatButton;

import support.ClickHandler;
import support.StringUtil;

import java.io.File;

import ui.MessageDialog;
import ui.ResetThread;

public final class TouchHandler implements View.OnTouchListener {

	public final int callerType;
	public final Object caller;

	public TouchHandler(int callerType, Object caller) {

		this.callerType = callerType;
		this.caller = caller;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {

		switch (callerType) {

		// Sets the pressed look only; the break leads to the final return false, so the view still
		// handles the touch.
		case 0 :

		    ((TextView) v).setBackground((ShapeDrawable) caller);
			((TextView) v).setTextColor(Color.WHITE);

			break;

		case 1 :

			break;

		case 2 :

			((ThemedDialogFragment) caller).activity.onUserInteraction();

			break;

		case 3 :

			// caller is the activity that holds the overlay. While overlayView is visible, a
			// release hides overlayFrame; otherwise a press sets touchDown. Returning true
			// consumes every event for this view.
			sTracksActivity mainActivity = (sTracksActivity) caller;

			if (mainActivity.overlayView.getVisibility() == View.VISIBLE) {
			
				if (event.getAction() == MotionEvent.ACTION_UP)
					mainActivity.overlayFrame.setVisibility(View.GONE);
			}
			else if (event.getAction() == MotionEvent.ACTION_DOWN)
				mainActivity.touchDown = true;

			return true;

		case 4 :

			// A press removes any pending repeat first, so repeated presses never queue two. It
			// then marks the button pressed, clicks once at once and schedules repeatAction after
			// initialDelay. Release or cancel removes the pending action. Returning false keeps
			// the button's normal press handling.
			AutoRepeatButton currentButton = (AutoRepeatButton) caller;

		    if (event.getAction() == MotionEvent.ACTION_DOWN) {
				
				currentButton.removeCallbacks(currentButton.repeatAction);
		        currentButton.pressed = true;
		        currentButton.performClick();
				currentButton.postDelayed(currentButton.repeatAction, currentButton.initialDelay);
				
		    }
			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)	{
			
				currentButton.removeCallbacks(currentButton.repeatAction);
		        currentButton.pressed = false;
		    }

		    return false;

		case 5 :

			TextView textView = (TextView) v;
			WayPointListActivity wayPointListActivity;
			int hiliteColor = Color.rgb(0x20, 0x20, 0x80);

			// Only a press acts. It highlights the text, starts a ResetThread for this view and
			// runs the action for the view's id. refresh() then runs for every id, including ids
			// the switch does not list.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				textView.setTextColor(Color.WHITE);
				textView.setBackgroundColor(hiliteColor);

				new ResetThread(this, textView, 0).start();

				switch (v.getId()) {

				case 2131099838 :

					wayPointListActivity = (WayPointListActivity) caller;

					MessageDialog messageDialog = new MessageDialog(
						wayPointListActivity, wayPointListActivity,
						StringUtil.concat(new StringBuilder("sTracks ("),
							wayPointListActivity.titleInfo, ")"));

					messageDialog.dialog.showDialog(false);

					break;

				// Returns extra_new_waypoint with RESULT_OK and finishes; refresh() still runs
				// afterwards on the same press.
				case 2131099837 :

					Intent data = new Intent();

					data.putExtra(
						"extra_new_waypoint",
						1);

					wayPointListActivity = (WayPointListActivity) caller;
					wayPointListActivity.setResult(Activity.RESULT_OK, data);

					wayPointListActivity.finish();

					break;

				// Builds a confirmation dialog. Its negative button shows okText and gets a
				// BookmarkClickListener with the waypoint file and code 13, and its positive
				// button shows cancelText.
				case 2131099839 :

					wayPointListActivity = (WayPointListActivity) caller;

					File database = wayPointListActivity.wayPointFile;

					ThemedDialogFragment dialogFragment = new DialogBuilder(
						wayPointListActivity);

					dialogFragment.title =
						wayPointListActivity.dialogTitle;

					dialogFragment.message =
						wayPointListActivity.dialogMessage;

					dialogFragment.setNegativeButton(
						wayPointListActivity.okText,
						new BookmarkClickListener(wayPointListActivity, database, 13));					

					dialogFragment.setPositiveButton(
						wayPointListActivity.cancelText,
						new ClickHandler(wayPointListActivity, 2));

					dialogFragment.showDialog(false);

					break;
				}

		        wayPointListActivity =
					(WayPointListActivity) caller;
					
				wayPointListActivity.refresh();
			}

			return true;

		// caller must be a WebViewActivity and v an ImageView, or the casts fail.
		default :

			View imageView = (ImageView) v;
			hiliteColor = Color.rgb(0x20, 0x20, 0x80);

			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				imageView.setBackgroundColor(hiliteColor);

				new ResetThread(this, imageView, 1).start();

				switch (v.getId()) {

				case 2131099733 :

					((WebViewActivity) caller).loadUrl(((WebViewActivity) caller).url);

					break;

				case 2131099745 :

					((WebViewActivity) caller).loadUrl(((WebViewActivity) caller).webView.getUrl());

					break;

				// Goes back through the web view history when possible and finishes the activity
				// only when no history is left; the inner break skips finish().
				case 2131099729 :

					if (((WebViewActivity) caller).webView.canGoBack()) {

						((WebViewActivity) caller).webView.goBack();

						break;
					}

					((WebViewActivity) caller).finish();

					break;

				case 2131099730 :

					((WebViewActivity) caller).showBookmarks();

					break;

				case 2131099754 :

					((WebViewActivity) caller).webView.goForward();

					break;

				case 2131099755 :

					((WebViewActivity) caller).finish();

					break;
				}
			}

			return true;
		}

	    // Reached only from types 0, 1 and 2, which leave the event unconsumed.
	    return false;
	}
}
