/*
 * Builds and shows themed dialogs on top of the platform DialogFragment. A caller constructs it
 * with an activity, an optional title and an optional theme index, then sets public fields such as
 * message, button texts, listeners and content views. Calling show() or showDialog() adds the
 * fragment under its tag through the activity's fragment manager, removing any fragment already
 * registered under that tag. The framework then calls onCreate, which picks colors and the button
 * drawable from the theme index, and then onCreateDialog or onCreateView, which run buildLayout
 * over the fields set earlier. Fields changed after the layout is built do not reach views that
 * already exist.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * This class wraps the standard Android Dialog Fragment class and some View
 * widgets in an attempt to provide an easy to use dialog/View helper. Calling
 * show() causes the dialog to be shown to the user depending on the
 * configuration of the dialog.
 */
public class ThemedDialogFragment extends DialogFragment {

	/**
	 * Index 0 holds 0, so no theme resource is passed to the wrapper. Every constructor except the
	 * no-argument one indexes this array, so themeIndex must lie in 0..4.
	 */
	final public static int[] THEMES = {0, android.R.style.Theme_Holo, android.R.style.Theme_Holo_Light, android.R.style.Theme_Material, android.R.style.Theme_Material_Light};

	/**
	 * Both of these are null only for the no-argument constructor; dpToPx, buildLayout and every
	 * create method go through themeContext.
	 */
	public final LayoutInflater inflater;
	public final ContextThemeWrapper themeContext;
	
	public final Activity activity;
	/**
	 * Indexes 1 and 3 are treated as dark, with a grey divider, white message text and a dark
	 * background. Indexes 1 and 2 get the stroke button background and the platform check and
	 * radio drawables.
	 */
	public final int themeIndex;

	/**
	 * onCreate overwrites this and backgroundColor from the theme index after show() commits, so
	 * values assigned before show() do not survive.
	 */
	public int textColor;	
	public TextView titleView;
	public int titleTextSize;
	public int messageTextSize;
	
	public int buttonTextSize;
	
	public final int checkBoxTextSize;
	public final int radioTextSize;
	
	/* 
	 * Index into THEMES used by the constructors that take no theme index.
	 */
	public static int defaultThemeIndex = 2;
	/**
	 * buildLayout substitutes this when iconRes is 0; a non-positive result shows no icon.
	 */
	public static int defaultIconRes = 0;
	/**
	 * Applied in onActivityCreated only for custom layouts that have no animationRes of their own.
	 */
	public static int defaultAnimation = 0;
	public int backgroundColor;
	public int animationRes = 0;
	
	/**
	 * Created in onCreate. One instance is shared as the background of every button that
	 * createButton styles.
	 */
	public ShapeDrawable strokeDrawable;
	public ShapeDrawable fillDrawable;
	
	public final int dividerColor;
	public final int dividerHeight;
	
	public DialogInterface.OnShowListener showListener;
	public DialogInterface.OnDismissListener dismissListener;
	public DialogInterface.OnCancelListener cancelListener;
	
	public String title;	
	public CharSequence message;
	
	public String positiveText;
	public String neutralText;
	public String negativeText;
	
	public Button positiveButton = null;
	public Button negativeButton = null;
	public Button neutralButton = null;
	
	/**
	 * Set by showDialog; true routes the layout through onCreateView, false through
	 * onCreateDialog.
	 */
	public boolean customLayout = false;
	
	/**
	 * Set by setListAdapter. When non-null, buildLayout adds the content without a ScrollView
	 * around it.
	 */
	public ListView listView;	
	public LinearLayout contentLayout;
			
	public View.OnClickListener titleClickListener;

	/**
	 * Always true, so the ScrollView choice in buildLayout depends only on buttonCount and
	 * listView.
	 */
	public final boolean scrollable = true;
	/**
	 * showDialog registers the fragment under this value before onCreate replaces it with a
	 * time-based one. As a result, every new instance is added under the default, and showing it
	 * removes an earlier dialog still registered there.
	 */
	public String tag = "MyDialogFragment";
	
	public DialogInterface.OnClickListener positiveListener;
	public DialogInterface.OnClickListener neutralListener;
	public DialogInterface.OnClickListener negativeListener;
	public DialogInterface.OnClickListener choiceListener;
	public DialogInterface.OnClickListener itemListener;
	
	/**
	 * Each setter call adds one, even when it repeats or passes null text. buildLayout only tests
	 * it for zero, so a neutralText assigned directly shows a button only if some setter was also
	 * called.
	 */
	public int buttonCount = 0;
	
	/**
	 * 0 means use defaultIconRes, and a negative value means no icon; showDialog(false) turns 0
	 * into -1.
	 */
	public int iconRes = 0;
	public int titleButtonRes = 0;
	public View.OnClickListener titleButtonListener;
	
	/**
	 * Raw pixels, applied unchanged to all four sides of the icon.
	 */
	public int iconPadding = 0;
	
	public ImageButton iconButton = null;
	public ImageButton titleButton = null;
	
	public boolean active = true;
	public boolean dismissOnClick = true;
	
	/**
	 * Leaves activity, themeContext and inflater null. onCreate then dismisses at once, and
	 * dpToPx, buildLayout, the create methods and showDialog all need one of the other
	 * constructors.
	 */
	public ThemedDialogFragment() {
		this.activity = null;
		this.title = null;
		this.themeIndex = defaultThemeIndex;
		this.themeContext = null;
		this.inflater = null;
		
		// Defaults
		iconRes = 0;	
		
		backgroundColor = Color.WHITE;
		// Final, so every list from createListView uses this color and a 1 px divider.
		dividerColor = 0xFFAAAAFF;
		dividerHeight = 1;
		textColor = 0xFF0077CC;		
		// TextView.setTextSize(float) reads these sizes as scaled pixels (sp).
		titleTextSize = 25;		
		messageTextSize = 18;		
		buttonTextSize = 17;		
		checkBoxTextSize = 18;		
		radioTextSize = 18;
		
		// Only draws the button text if neutralText is set to a non-null
		neutralText = null;
		neutralButton = null;
		
		// Only draws the button text if positiveText is set to a non-null
		positiveText = null;
		positiveButton = null;
		
		// Only draws the button text if negativeText is set to a non-null
		negativeText = null;
		negativeButton = null;
	}
	
	/**
	 * Reads defaultThemeIndex at construction, so changing that static only affects instances
	 * created later.
	 */
	public ThemedDialogFragment(final Activity activity) {
		this.activity = activity;
		this.title = null;
		this.themeIndex = defaultThemeIndex;
		this.themeContext = new ContextThemeWrapper(this.activity, THEMES[themeIndex]);
		this.inflater = (LayoutInflater) this.themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		
		// Defaults
		iconRes = 0;	
		
		backgroundColor = Color.WHITE;
		dividerColor = 0xFFAAAAFF;
		dividerHeight = 1;
		textColor = 0xFF0077CC;		
		titleTextSize = 25;		
		messageTextSize = 18;		
		buttonTextSize = 17;		
		checkBoxTextSize = 18;		
		radioTextSize = 18;
		
		// Only draws the button text if neutralText is set to a non-null
		neutralText = null;
		neutralButton = null;
		
		// Only draws the button text if positiveText is set to a non-null
		positiveText = null;
		positiveButton = null;
		
		// Only draws the button text if negativeText is set to a non-null
		negativeText = null;
		negativeButton = null;

		
	}
	
	public ThemedDialogFragment(final Activity activity, final String title ) {
		this.activity = activity;
		this.title = title;
		this.themeIndex = defaultThemeIndex;
		this.themeContext = new ContextThemeWrapper(this.activity, THEMES[themeIndex]);
		this.inflater = (LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Defaults
		iconRes = 0;	
		
		backgroundColor = Color.WHITE;
		dividerColor = 0xFFAAAAFF;
		dividerHeight = 1;
		textColor = 0xFF0077CC;		
		titleTextSize = 25;		
		messageTextSize = 18;		
		buttonTextSize = 17;		
		checkBoxTextSize = 18;		
		radioTextSize = 18;
		
		// Only draws the button text if neutralText is set to a non-null
		neutralText = null;
		neutralButton = null;
		
		// Only draws the button text if positiveText is set to a non-null
		positiveText = null;
		positiveButton = null;
		
		// Only draws the button text if negativeText is set to a non-null
		negativeText = null;
		negativeButton = null;		
	}
	
	/**
	 * 
	 * @param activity
	 * @param themeIndex (0 none, 1 dark, 2 light, 3 dark v2, 4 light v2)
	 */
	public ThemedDialogFragment(final Activity activity, final int themeIndex) {				
		this.activity = activity;
		this.title = null;
		// Not range-checked; the THEMES lookup on the next line fails for values outside 0..4.
		this.themeIndex = themeIndex;		
		this.themeContext = new ContextThemeWrapper(this.activity, THEMES[this.themeIndex]);
		this.inflater = (LayoutInflater) this.themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Defaults
		iconRes = 0;	
		
		backgroundColor = Color.WHITE;
		dividerColor = 0xFFAAAAFF;
		dividerHeight = 1;
		textColor = 0xFF0077CC;		
		titleTextSize = 25;		
		messageTextSize = 18;		
		buttonTextSize = 17;		
		checkBoxTextSize = 18;		
		radioTextSize = 18;
		
		// Only draws the button text if neutralText is set to a non-null
		neutralText = null;
		neutralButton = null;
		
		// Only draws the button text if positiveText is set to a non-null
		positiveText = null;
		positiveButton = null;
		
		// Only draws the button text if negativeText is set to a non-null
		negativeText = null;
		negativeButton = null;
	}

	public ThemedDialogFragment(final Activity activity, final String title, final int themeIndex) {				
		this.activity = activity;
		this.title = title;
		this.themeIndex = themeIndex;		
		this.themeContext = new ContextThemeWrapper(this.activity, THEMES[this.themeIndex]);				
		this.inflater = (LayoutInflater) this.themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Defaults		
		iconRes = 0;	
		
		backgroundColor = Color.WHITE;
		dividerColor = 0xFFAAAAFF;
		dividerHeight = 1;
		textColor = 0xFF0077CC;		
		titleTextSize = 25;		
		messageTextSize = 18;		
		buttonTextSize = 17;		
		checkBoxTextSize = 18;		
		radioTextSize = 18;
		
		// Only draws the button text if neutralText is set to a non-null
		neutralText = null;
		neutralButton = null;
		
		// Only draws the button text if positiveText is set to a non-null
		positiveText = null;
		positiveButton = null;
		
		// Only draws the button text if negativeText is set to a non-null
		negativeText = null;
		negativeButton = null;
	}
	
	/**
	 * Overwrites any earlier text and listener, but still increments buttonCount.
	 */
	public final void setPositiveButton(final String text, final DialogInterface.OnClickListener listener) {
		positiveText = text;
		positiveListener = listener;
		buttonCount++;		
	}
	
	public final void setNegativeButton(final String text, final DialogInterface.OnClickListener listener) {
		negativeText = text;
		negativeListener = listener;
		buttonCount++;		
	}
	
	public final void hideSoftKeyboard() {
		// getDialog() is null until onCreateDialog has run, so this must be called only while the
		// dialog exists.
		View v = getDialog().getCurrentFocus();
		if (v != null) {
			InputMethodManager mgr = (InputMethodManager) this.themeContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	/**
	 * Builds a horizontal top row of icon, title and title button. It then builds a vertical
	 * column of that row, a divider, the message, the content and the button row. For example, at
	 * 320 dpi dp is (int)(2 + 0.5) = 2, so the icon is 96 px square with 4 px margins.
	 */
	public final LinearLayout buildLayout() {
		
		final Context context = this.themeContext;
							
		final LinearLayout topLayout = new LinearLayout(context);
		
		final int dp = dpToPx(1.0f);
				
		// Title Icon
		if ( iconRes == 0 ) {
			// A value replaced here stays replaced, so a later rebuild keeps the default icon.
			iconRes = ThemedDialogFragment.defaultIconRes;
		}
		if ( iconRes > 0 ) {
			iconButton = new ImageButton(context);
			iconButton.setContentDescription("sTracks Logo");
			iconButton.setImageResource(iconRes);
			iconButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iconButton.setBackgroundColor(Color.TRANSPARENT); // Transparent
			iconButton.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
			// 3: icon
			iconButton.setOnClickListener(new DialogClickListener(this, 3));
		
			LayoutParams iconParms = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			iconParms.leftMargin = iconParms.topMargin = dp * 2;			
			iconParms.height = iconParms.width = dp * 48;			
			topLayout.addView(iconButton, iconParms);
		}
		
		// Title
		if ( title != null ) {
			titleView = new TextView(context);
			titleView.setTextColor(textColor);
			titleView.setTextSize(this.titleTextSize);
			
			// The title needs less left padding when the icon already provides a margin.
			if ( iconButton == null )
				titleView.setPadding(dp * 8, 0, dp * 4, 0);
			else
				titleView.setPadding(dp * 6, 0, dp * 4, dp * 3);

			titleView.setGravity(Gravity.CENTER_VERTICAL);
			titleView.setText(title);
			titleView.setOnTouchListener(new TouchHandler(2, this));			
				
			if ( titleClickListener != null ) {
				titleView.setOnClickListener(titleClickListener);
			}
			
			topLayout.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));			
		}
		  
		// Title Button
		if ( titleButtonRes != 0 ) {
			titleButton = new ImageButton(context);
			titleButton.setContentDescription("Title Button Image");
			titleButton.setImageResource(titleButtonRes);
			titleButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			titleButton.setBackgroundColor(Color.TRANSPARENT); // Transparent
			// 4: title button
			titleButton.setOnClickListener(new DialogClickListener(this, 4));
						
			LayoutParams buttonParms = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			buttonParms.topMargin = dp;
			// A negative margin lets the button extend 8 dp past the right edge of the row.
			buttonParms.rightMargin = dp * -8;			
			topLayout.addView(titleButton, buttonParms);
		}
		
		// Auxilary layout
		final LinearLayout compositeLayout = new LinearLayout(context);
		compositeLayout.setOrientation(LinearLayout.VERTICAL);
		compositeLayout.setBackgroundColor(backgroundColor);
		// The top row is attached only when a title view exists, so an icon or title button
		// without a title is not shown.
		if ( titleView != null ) {
			compositeLayout.addView(topLayout);
			topLayout.setMinimumHeight(dp * 52);
		}
				
		final View dividerView = new View(context);
		if ( themeIndex == 1 || themeIndex == 3 ) 
			dividerView.setBackgroundColor(0xFF777777);
		else
			dividerView.setBackgroundColor(textColor);
		compositeLayout.addView(dividerView);
		// addView into a vertical LinearLayout has already assigned default params, so the height
		// can be changed in place before the first layout pass.
		ViewGroup.LayoutParams dividerParams = dividerView.getLayoutParams();
		dividerParams.height = (int)(dp * 1.0f);
				
		if ( message != null ) {
			TextView messageText = new TextView(context);
			
			if ( themeIndex == 1 || themeIndex == 3 )
				messageText.setTextColor(Color.WHITE);
			else
				messageText.setTextColor(Color.BLACK);
			
			messageText.setTextSize(messageTextSize);
			// The message gets extra bottom padding only when nothing follows it.
			if ( contentLayout == null && buttonCount == 0  )
				messageText.setPadding(dp * 8, dp * 5, dp * 8, dp * 10);
			else
				messageText.setPadding(dp * 8, dp * 5, dp * 8, dp * 4);
			
			messageText.setText(message);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.bottomMargin = 0;
			compositeLayout.addView(messageText, params);
		}
		
		if ( contentLayout != null  ) {
			
			// The content may have only one parent, so buildLayout can attach a given
			// contentLayout once. Weight 1 lets the scroller or content take the leftover height
			// above the buttons.
			if ( scrollable == true && buttonCount > 0 && listView == null ) {
				// Adds the supplied contentLayout to an embedded Scrollview container.
				final ScrollView contentScroller = new ScrollView(context);
				contentScroller.addView(contentLayout);
				compositeLayout.addView(contentScroller);
				// A child added to a LinearLayout receives LinearLayout.LayoutParams, so this cast
				// holds.
				final LinearLayout.LayoutParams scrollerParams = (LinearLayout.LayoutParams) contentScroller.getLayoutParams();
						scrollerParams.weight = 1;
			}
			else {
				compositeLayout.addView(contentLayout);
				final LinearLayout.LayoutParams scrollerParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
				scrollerParams.weight = 1;
			}
			
		}
		
		// Buttons appear left to right as positive, neutral, negative, each with weight 1, so they
		// share the width equally. A margin of -1 overlaps each button with its neighbour by one
		// pixel.
		if (buttonCount != 0) {
			// Auxilary layout to contain all the project buttons.
			final LinearLayout btnContainer = new LinearLayout(context);
			btnContainer.setOrientation(LinearLayout.HORIZONTAL);
			
			if ( positiveText != null ) {
				this.positiveButton = createButton(positiveText);
				// 0: positive button
				this.positiveButton.setOnClickListener(new DialogClickListener(this, 0));				
				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);				
				buttonParams.leftMargin = -1;
				btnContainer.addView(positiveButton, buttonParams);
			}
			
			if ( this.neutralText != null ) {
				this.neutralButton = createButton(this.neutralText);
				// 1: neutral button
				this.neutralButton.setOnClickListener(new DialogClickListener(this, 1));				
				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);				
				buttonParams.leftMargin = -1;
				btnContainer.addView(neutralButton, buttonParams);
			}
			
			if ( this.negativeText != null ) {
				this.negativeButton = createButton(this.negativeText);
				// 2: negative button
				this.negativeButton.setOnClickListener(new DialogClickListener(this, 2));				
				LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);				
				buttonParams.leftMargin = -1;
				btnContainer.addView(negativeButton, buttonParams);
			}			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Raw pixels, not converted through dpToPx like the other margins.
			params.topMargin = 10;
			params.bottomMargin = 0;
			compositeLayout.addView(btnContainer, params);
		}
		return compositeLayout;
	}
	
	@Override
	public final void dismiss() {
		// Allowing state loss lets dismiss run after the activity has saved its state, where a
		// plain dismiss would throw.
		super.dismissAllowingStateLoss();
	}

	public final CheckBox findCheckBox ( final int id ) {		
		if ( contentLayout == null )
			return null;
				
		// The style is applied again on each lookup, so the same drawable is set each time.
		final CheckBox checkBox = (CheckBox) contentLayout.findViewById(id);		
		if ( checkBox != null ) {
			applyCheckBoxStyle (checkBox );			
		}
		return checkBox;
	}

	public final boolean isShowing() {
		if ( getDialog() == null )
			return false;
		
		return getDialog().isShowing();
	}
	
	public final Button createButton(final String buttonText) {
		Button button = new Button(this.themeContext);
		button.setSingleLine(true);
		button.setText(buttonText);
		button.setTextSize(buttonTextSize);
		
		// strokeDrawable exists only after onCreate, so buttons for themes 1 and 2 get the stroked
		// background only when built after that point.
		if ( themeIndex == 1  || themeIndex == 2)
			button.setBackground(strokeDrawable);

		button.setOnTouchListener(new ButtonTouchListener(1, this));
		
		return button;
	}
	
	@Override
	public final Context getContext() {
		// Callers get the themed wrapper rather than the host activity, and null from a
		// no-argument instance.
		return this.themeContext;
	}
	
	public final CheckBox createCheckBox () {
		final CheckBox checkBox = new CheckBox(this.themeContext);
		applyCheckBoxStyle(checkBox);
		checkBox.setTextSize(checkBoxTextSize);
		return checkBox;
	}
	
	public final EditText createEditText () {
		final EditText editText = new EditText(this.themeContext);
		return editText;
	}
	
	public final ListView createListView () {
		final ListView node = new ListView(this.themeContext);
		node.setDivider(new ColorDrawable(dividerColor));
		node.setDividerHeight(dividerHeight);
		// An empty footer makes the list draw a divider under its last real item as well.
		final View footer = new View(this.themeContext);
		node.addFooterView(footer);		
		return node;
	}

	public final ProgressBar createProgressBar () {
		// The ClipDrawable reveals the red rounded fill from the left in proportion to the level
		// ProgressBar sets from progress. The transparent background with a 1 px black stroke
		// outlines the full track.
		final ProgressBar pb = new ProgressBar(this.themeContext, null, android.R.attr.progressBarStyleHorizontal);
		
		final GradientDrawable g = new GradientDrawable();
		g.setColor(0xFFAA0000);
		g.setCornerRadius(dpToPx(8));
		final ClipDrawable d = new ClipDrawable(g, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		pb.setProgressDrawable(d);
		
		GradientDrawable stroke = new GradientDrawable();
		stroke.setColor(Color.TRANSPARENT);
		stroke.setCornerRadius(dpToPx(8));
		stroke.setStroke(1, Color.BLACK);
		pb.setBackground(stroke);
		return pb;
	}
	
	public final RadioButton createRadioButton () {
		final RadioButton button = new RadioButton(this.themeContext);

		button.setTextSize(radioTextSize);
		button.setPadding(dpToPx(0), dpToPx(2), dpToPx(0), dpToPx(7));
		
		applyRadioStyle(button);
		
		return button;
	}
	
	public final TextView createTextView () {
		final TextView textView = new TextView(this.themeContext);		
		return textView;
	}
	
	public final int dpToPx(float dp)
	{
	   final Resources r = this.themeContext.getResources();
	   // The 0.5 rounds positive results to the nearest pixel before the cast truncates. At 480
	   // dpi, 8 dp gives 3 * 8 + 0.5 = 24.5, which becomes 24.
	   return (int) (r.getDisplayMetrics().densityDpi / 160f * dp + 0.5);
	}
		
	public final void applyCheckBoxStyle(CheckBox checkBox) {
		if ( this.themeIndex == 1 || this.themeIndex == 2 ) {			
        	// Looks the platform drawable up by name at run time.
        	int id = themeContext.getResources().getIdentifier("btn_check", "drawable", "android");
        	checkBox.setButtonDrawable(id);
		}		
	}
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		
		// super.onActivityCreated attaches the fragment view to the dialog, and getDialog() is
		// non-null by this point. animationRes takes precedence, and defaultAnimation is used only
		// for custom layouts.
		super.onActivityCreated( savedInstanceState );
		Window w = getDialog().getWindow();

		w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		if ( animationRes != 0 ) {
			w.getAttributes().windowAnimations = animationRes;
		}
		else if ( customLayout ) {
			if ( defaultAnimation != 0 )
				w.getAttributes().windowAnimations = defaultAnimation;
		}
	}
	
	@Override
	public final void onCancel( DialogInterface dialog ) {
		
		// The framework's cancel handling runs first; the caller's listener then receives the same
		// dialog.
		super.onCancel(dialog);
		
		if ( cancelListener != null )
			cancelListener.onCancel(dialog);
	}
	

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		// Only the no-argument constructor leaves themeContext null, as when the framework
		// recreates the fragment. There is no activity or inflater to build from, so the dialog
		// closes at once, and a dialog or view asked for before that is left plain.
		if ( this.themeContext == null ) {		
			super.dismissAllowingStateLoss();
		}
		else {
			// STYLE_NO_TITLE drops the platform title bar, because buildLayout draws its own title
			// row.
			int themeId = THEMES[this.themeIndex];
			
			setStyle(DialogFragment.STYLE_NO_TITLE, themeId);		
			
			if ( themeIndex == 1 || themeIndex == 3 ) {
				backgroundColor = 0xFF303030;
				textColor = Color.WHITE;
			}
			else {
				
			backgroundColor = Color.WHITE;
			textColor = 0xFF0077CC;
			}
			
			// Button stroke colors: a lighter grey for theme 2, a darker grey for every other
			// theme.
			this.strokeDrawable = new ShapeDrawable(new RectShape());
			if ( themeIndex == 2 )
				strokeDrawable.getPaint().setColor(0xFF707070); // Holo Light
			else
				strokeDrawable.getPaint().setColor(0xFF555555);
			strokeDrawable.getPaint().setStyle(Paint.Style.STROKE);
			strokeDrawable.getPaint().setStrokeWidth(2);
			
			this.fillDrawable = new ShapeDrawable(new RectShape());
			fillDrawable.getPaint().setColor(0xFF0077CC);
			fillDrawable.getPaint().setStyle(Paint.Style.FILL);
						
			// Only a later showDialog call on this same instance uses the new tag.
			tag = String.format("Diag-%d", System.currentTimeMillis());
		}
	}
	
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		
        // There are three paths: plain platform dialog without a theme context, platform dialog
        // whose content comes from onCreateView for custom layouts, or an AlertDialog wrapping
        // buildLayout.
        final Context context = this.themeContext;
		if ( context == null )
			return super.onCreateDialog( savedInstanceState );
		
		if ( this.customLayout ) {
			
			Dialog o = super.onCreateDialog( savedInstanceState );
			o.setOnShowListener(showListener);
			
			return o;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);		
		builder.setView(buildLayout());
					
		// Create the AlertDialog object and return it
	    AlertDialog d = builder.create();
	    d.setOnShowListener(showListener);
	    
		// Dimming behind the dialog is turned off, and the transparent window background leaves
		// only the composite layout's own background color visible.
		d.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND );

		Window window = d.getWindow();
		// The attributes object is changed in place to ask for full width and wrapped height.
		WindowManager.LayoutParams params = window.getAttributes();
	    params.width = LayoutParams.MATCH_PARENT;
	    params.height = LayoutParams.WRAP_CONTENT;

	    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    window.setGravity(Gravity.CENTER);
	    
	    return d;	    
	}
		
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = this.themeContext;
		if ( context == null )
			return null;
		
		// The soft keyboard is kept hidden on the host activity's window as well as in
		// onActivityCreated on the dialog's window.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				
		if ( customLayout == true ) {			
			return buildLayout();
		}
		
		// For the AlertDialog path the view comes from the builder, so the fragment supplies none
		// of its own here.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public final void onDismiss(DialogInterface dismissDialog) {
			
		// The keyboard is hidden while the focused view still has its window token, before the
		// caller's listener and the framework teardown run.
		Dialog d = getDialog();
		
        if (d != null) {
            View v = d.getCurrentFocus();
            if (v != null) {
               	InputMethodManager mgr = (InputMethodManager) this.themeContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
		
		if ( dismissListener != null ) {
			dismissListener.onDismiss(dismissDialog);			
		}
		super.onDismiss(dismissDialog);
	}
	
	@Override
	public final void onSaveInstanceState(Bundle icicle) {		
		// The marker is put before super so it sits alongside the framework's saved state.
		icicle.putInt("SavedInstance", 1 );
		super.onSaveInstanceState(icicle);
	}
	
	@Override
	public final void onStart() {
		super.onStart();
	}

	public final void applyRadioStyle(RadioButton radioButton) {
		
		if ( this.themeIndex == 1 || this.themeIndex == 2 ) {			
        	int id = themeContext.getResources().getIdentifier("btn_radio", "drawable", "android");
        	radioButton.setButtonDrawable(id);         	
		}		
	}
	
	public final ListView setItems (final CharSequence[] items, final DialogInterface.OnClickListener listener ) {
		// setItems requires this instance to be an ItemListDialog, or the cast throws
		// ClassCastException.
		final ItemListDialog dialog = (ItemListDialog) this;
		return setListAdapter(new ItemAdapter(dialog, this.themeContext, items), listener);
	}	
	
	public final ListView setListAdapter(final BaseAdapter adapter, final DialogInterface.OnClickListener listener) {
		// Each call replaces listView with a fresh list, and addContentView then appends it to any
		// existing content.
		listView = createListView();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickListener(this, listener));
		addContentView(listView);
		return listView;		
	}
	
	public final void addContentView( View child ) {
		
		// The first child gets a new vertical wrapper; later children are appended to that
		// wrapper.
		if ( contentLayout == null ) {
			setContentView(child);
			return;
		}
		else {
			contentLayout.addView(child);
		}
	
	}
	
	public final View inflateView ( final int XML ) {		
		// With a null root the inflater drops the XML root's layout params. setContentView then
		// discards any content built so far.
		final View contentView = inflater.inflate( XML, null);
		setContentView(contentView);
		return contentView;
	}
	
	public final void setContentView(View contentView) {
		
		final LinearLayout newLayout = new LinearLayout(themeContext);
		newLayout.setOrientation(LinearLayout.VERTICAL);	// Make the following vertical
		newLayout.addView(contentView );
		this.contentLayout = newLayout;
	}

	public final void setContentPadding ( final int left, final int top, final int right, final int bottom ) {
		// Arguments are in dp. Calling this before any content is set does nothing.
		if ( this.contentLayout != null  ) {
			this.contentLayout.setPadding (dpToPx(left), dpToPx(top), dpToPx(right), dpToPx(bottom) );			
		}		
	}

	public void show() {
		showDialog(false);
	}
	
      public final Dialog showDialog ( final boolean customDialog ) {
    	  
    		// Returns null without showing when the activity is finishing.
    		if ( activity.isFinishing() ) {
    			return null;
    		}	
    		
    		this.customLayout = customDialog;
    		
    		// A non-custom dialog sets iconRes to -1 here, so buildLayout skips the default icon.
    		if ( customDialog == false ) {
    			if ( iconRes == 0 )
    				iconRes = -1;
    		}
    		
          	final FragmentManager fragManager = activity.getFragmentManager();
          	final FragmentTransaction ft = fragManager.beginTransaction();
          	Fragment fragInstance = fragManager.findFragmentByTag( tag );	

          	// Removing and adding in one transaction swaps out any dialog already shown under the
          	// same tag.
          	if ( fragInstance != null ) {
          		ft.remove(fragInstance);
          	}
  			
          	ft.add(this, tag);             
          	ft.commitAllowingStateLoss();
          	
        	// The commit is applied later rather than immediately, so this usually returns null
        	// unless the dialog was created earlier.
        	return getDialog();
      }
}
