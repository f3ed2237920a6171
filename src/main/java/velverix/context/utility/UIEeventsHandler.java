/*
 * Shows one in-app campaign as a full-screen activity. It picks one of four layout families (full,
 * mini/header/footer, star rating, survey) from the layout id in the launching intent, then fills
 * it from a JSON payload and up to three image byte arrays. Each exit handler clears the shared
 * static visibility flag, tags a clicked or deleted event for the campaign id, and finishes. The
 * rating and survey submit buttons also start a BulkResponseTask with the chosen star count or the
 * collected answers. Survey state lives in two parallel JSON arrays, questions and answers,
 * indexed by pager position; pages, radio buttons and the text watcher write into answers, and
 * sendSurvey reads it.
 */
package velverix.context.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.ContextSdk;
import velverix.model.Types.CampaignTypes.CampaignType;
import velverix.ruleengine.gather.BulkResponseTask;

/**
 * Started with the extras resid, cmpid, cmpdata and cmpimg1 to cmpimg3. Layouts and view ids are
 * resolved by name through Notifications.getResourceId, and the code treats a result of -1 as not
 * found.
 */
public class UIEeventsHandler extends Activity {

	/**
	 * Public and static, so it can be read without an instance. It becomes true in onCreate and is
	 * set back to false by every button handler just before finish().
	 */
	public static boolean isCmpgVisible = false;
	/**
	 * Held as a long but compared against int layout ids. It stays -1 when there are no extras.
	 */
	long resId = -1;
	/**
	 * Passed as the event argument in trackClicked and trackDeleted, and as the single list entry
	 * given to BulkResponseTask.
	 */
	String campaignId = "";
	/**
	 * Holds the payload after custom variable replacement. Each bind method parses it again on its
	 * own.
	 */
	String campaignData = "";
	/**
	 * The role depends on the layout: the full-view image, the mini-view header image, or the
	 * background of an unselected rating star. It is null when the extra is missing or cannot be
	 * decoded.
	 */
	public Bitmap mCampaignImg1 = null;
	/**
	 * Used only as the background of a selected rating star. It is null when the extra is missing
	 * or cannot be decoded.
	 */
	public Bitmap mCampaignImg2 = null;
	/**
	 * Raw GIF bytes passed unchanged to AnimatedGifImageView. It stays null when the extra is
	 * absent.
	 */
	public byte[] mCampaignGif1 = null;
	/**
	 * Set only in the full view when the action button is hidden. The cancel button then reports a
	 * click instead of a delete.
	 */
	boolean actionClicked = false;

	/**
	 * Empty body, so the back key does nothing. The user can leave only through the layout's
	 * buttons, which is where the visibility flag is reset.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.isCmpgVisible = true;

		// Window features must be requested before setContentView; Android throws if this order is
		// reversed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt returns 0 when the key is missing. The value is then compared against
			// the resolved layout ids below.
			resId = extras.getInt("resid");
			campaignId = extras.getString("cmpid");
			// Custom variables are substituted once here, so every bind method works with the
			// final text.
			campaignData = SdkUtils.replaceCustomVariables(
					extras.getString("cmpdata"), getApplicationContext());
			try {
				// getByteArrayExtra returns null for a missing extra. Reading its length then
				// throws, the empty catch absorbs it, and the bitmap stays null.
				byte[] byteArray = getIntent().getByteArrayExtra("cmpimg1");
				mCampaignImg1 = BitmapFactory.decodeByteArray(byteArray, 0,
						byteArray.length);
			} catch (Exception e) {
			}

			try {
				byte[] byteArray = getIntent().getByteArrayExtra("cmpimg2");

				mCampaignImg2 = BitmapFactory.decodeByteArray(byteArray, 0,
						byteArray.length);

			} catch (Exception e) {
			}

			try {
				mCampaignGif1 = getIntent().getByteArrayExtra("cmpimg3");
			} catch (Exception e) {
			}

		}

		// All six layout ids are looked up up front so that resId can be matched against them in
		// the branch chain below.
		int inappfullview = Notifications.getResourceId(this, "layout",
				"appice_sdk_inappfullview");
		int inappminiview = Notifications.getResourceId(this, "layout",
				"appice_sdk_inappminiview");

		int inappheaderview = Notifications.getResourceId(this, "layout",
				"appice_sdk_inappheaderview");
		int inappfooterview = Notifications.getResourceId(this, "layout",
				"appice_sdk_inappfooterview");
		int ratingview = Notifications.getResourceId(this, "layout",
				"appice_sdk_ratingview");

		int inappsurveyview = Notifications.getResourceId(this, "layout",
				"appice_sdk_inappsurveyview");

		// Three branches check that their layout resolved before matching. The mini branch covers
		// three compact layouts that share one binder and passes resId straight to setContentView.
		// If resId matches nothing, no content view is set.
		if ((inappfullview != -1) && (resId == inappfullview)) {
			setContentView(inappfullview);
			bindFullView(campaignData);
		} else if (resId == inappminiview || resId == inappheaderview
				|| resId == inappfooterview) {
			setContentView((int) resId);
			bindMiniView(campaignData);
		} else if ((ratingview != -1) && (resId == ratingview)) {
			setContentView(ratingview);
			bindRatingView(campaignData);

		} else if ((inappsurveyview != -1) && (resId == inappsurveyview)) {
			setContentView(inappsurveyview);
			bindSurveyView(campaignData);

		}
	}

	/**
	 * Fills the full layout. Keys used: nh (title), nd (subtitle), aurl (link), at (button text)
	 * and sa (show action). If parsing fails, obj stays null, and any missing key keeps its
	 * default, so every field falls back to "" or true.
	 */
	private void bindFullView(String jsonData) {
		JSONObject obj = null;
		try {
			obj = new JSONObject(jsonData);
		} catch (Exception e) {
		}

		int headerTitleId = Notifications.getResourceId(this, "id",
				"headerTitle");
		String title = "";
		if (headerTitleId != -1) {
			TextView textView = (TextView) findViewById(headerTitleId);
			if (obj != null) {
				try {
					title = obj.getString("nh");
				} catch (Exception e) {
				}
			}
			textView.setText(title);

		}

		int headerSubTitleId = Notifications.getResourceId(this, "id",
				"headerSubTitle");
		String subTitle = "";
		if (headerSubTitleId != -1) {
			TextView textView = (TextView) findViewById(headerSubTitleId);

			if (obj != null) {
				try {
					subTitle = obj.getString("nd");
				} catch (Exception e) {
				}
			}

			textView.setText(subTitle);
		}

		// Only when both texts are empty is textView1 hidden. INVISIBLE still keeps its space in
		// the layout.
		if ((title == null || title.length() <= 0)
				&& (subTitle == null || subTitle.length() <= 0)) {
			int textView1Id = Notifications.getResourceId(this, "id", "textView1");

			TextView textView = (TextView) findViewById(textView1Id);

			textView.setVisibility(View.INVISIBLE);
		}

		int expandedImgId = Notifications.getResourceId(this, "id",
				"expandedImg");
		if (expandedImgId != -1) {
			try {
				ImageView imageView = (ImageView) findViewById(expandedImgId);
				// Without a bitmap the image is set to GONE, so it takes no space.
				if (mCampaignImg1 != null) {
					imageView.setBackgroundDrawable(new BitmapDrawable(
							mCampaignImg1));
					imageView.setVisibility(View.VISIBLE);
				} else {
					imageView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
			}
		}

		int expandedGifId = Notifications.getResourceId(this, "id",
				"expandedGif");
		if (expandedGifId != -1) {
			try {
				AnimatedGifImageView gifView = (AnimatedGifImageView) findViewById(expandedGifId);
				if (mCampaignGif1 != null) {
					gifView.setAnimatedGif(mCampaignGif1,
							AnimatedGifImageView.GifScaleMode.STREACH_TO_FIT);
					gifView.setVisibility(View.VISIBLE);

					// View.animate() exists only from API 12 (HONEYCOMB_MR1), hence the version
					// check.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
						gifView.animate();

				} else {
					gifView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
			}
		}

		int actionButtonId = Notifications.getResourceId(this, "id",
				"actionButton");
		if (actionButtonId != -1) {
			Button button = (Button) findViewById(actionButtonId);
			String actionUrl = "";
			if (obj != null) {
				try {
					actionUrl = obj.getString("aurl");
				} catch (Exception e) {
				}
			}

			// The URL is stored as the button's tag, so the click handler reads it from the
			// clicked view rather than from a captured local.
			button.setTag(actionUrl);

			String actionTxt = "";
			if (obj != null) {
				try {
					actionTxt = obj.getString("at");
				} catch (Exception e) {
				}
			}

			// A missing or empty at keeps the label that the layout defines.
			if (actionTxt != null && actionTxt.length() > 0)
				button.setText(actionTxt);

			boolean showAction = true;
			try {
				// sa defaults to true, so the button is hidden only when the payload explicitly
				// sets sa to false.
				showAction = obj != null ? obj.getBoolean("sa") : true;
			} catch (Exception e) {
			}

			int visibility;
			// When the button is hidden, the image gets the URL as its tag, and actionClicked
			// makes the cancel button count as a click.
			if (!showAction) {
				ImageView imageView = (ImageView) findViewById(expandedImgId);
				imageView.setTag(actionUrl);
				if (imageView != null)
					actionClicked = true;
				visibility = View.INVISIBLE;
			} else {
				visibility = View.VISIBLE;
			}
			button.setVisibility(visibility);
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// An empty URL skips the browser but still tags a click and closes. Exceptions
					// from openBrowser are swallowed, so closing always happens.
					String url = (String) v.getTag();
					if (url != null && url.length() > 0) {
						try {
							openBrowser(url);
						} catch (Exception e) {
						}
					}

					trackClicked();
					isCmpgVisible = false;
					finish();
				}
			});
		}
		int cancelButtonId = Notifications.getResourceId(this, "id",
				"cancelButton");

		if (cancelButtonId != -1) {

			ImageView imageView = (ImageView) findViewById(cancelButtonId);
			imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Example: with sa false, cancel tags CmpTypeClicked; with sa true or absent,
					// it tags CmpTypeDeleted.
					if (actionClicked)
						trackClicked();
					else
						trackDeleted();
					isCmpgVisible = false;
					finish();
				}
			});
		}
	}

	/**
	 * Tags the event under the CmpTypeClicked label, with the campaign id as its argument and null
	 * as the third argument.
	 */
	private void trackClicked() {
		ContextSdk.tagEvent(
				CampaignType.CmpTypeClicked.getLabel(),
				campaignId, null);
	}

	/**
	 * Same call as trackClicked, but under the CmpTypeDeleted label.
	 */
	private void trackDeleted() {
		ContextSdk.tagEvent(
				CampaignType.CmpTypeDeleted.getLabel(),
				campaignId, null);
	}

	/**
	 * Fills the compact banner used by the mini, header and footer layouts. Only nd (shown as the
	 * title) and aurl are read. A tap on rootlayout dismisses the banner as a delete. A tap on
	 * infolayout opens the link and counts as a click.
	 */
	private void bindMiniView(String jsonData) {
		JSONObject obj = null;
		try {
			obj = new JSONObject(jsonData);
		} catch (Exception e) {
		}

		int headerImageId = Notifications.getResourceId(this, "id", "headerImg");

		if (headerImageId != -1) {
			ImageView headerImg = (ImageView) findViewById(headerImageId);

			// Without a first image, the header keeps the background from its layout.
			if (mCampaignImg1 != null)
				headerImg.setBackgroundDrawable(new BitmapDrawable(mCampaignImg1));
		}

		int headerTitleId = Notifications.getResourceId(this, "id",
				"headerTitle");

		if (headerTitleId != -1) {
			TextView textView = (TextView) findViewById(headerTitleId);
			String subTitle = "";
			if (obj != null) {
				try {
					subTitle = obj.getString("nd");
				} catch (Exception e) {
				}
			}
			textView.setText(subTitle);
		}

		int rootLayoutId = Notifications.getResourceId(this, "id", "rootlayout");
		if (rootLayoutId != -1) {

			RelativeLayout relativeLayout = (RelativeLayout) findViewById(rootLayoutId);
			relativeLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					trackDeleted();
					isCmpgVisible = false;
					finish();
				}
			});
		}

		int infoLayoutId = Notifications.getResourceId(this, "id", "infolayout");
		if (infoLayoutId != -1) {

			RelativeLayout relativeLayout = (RelativeLayout) findViewById(infoLayoutId);
			String actionUrl = "";
			if (obj != null) {
				try {
					actionUrl = obj.getString("aurl");
				} catch (Exception e) {
				}
			}
			// The URL is stored as the view's tag, as in the full view, and read back in onClick.
			relativeLayout.setTag(actionUrl);

			relativeLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String url = (String) v.getTag();
					if (url != null && url.length() > 0) {
						try {
							openBrowser(url);
						} catch (Exception e) {
						}
					}
					trackClicked();
					isCmpgVisible = false;
					finish();
				}
			});
		}
	}

	/**
	 * Fills the rating layout. Keys used: q (the question), m (a toast shown on submit) and at
	 * (the button text). It wires five star buttons whose ids are stored in buttonIds, and each
	 * star's handler redraws all five from those ids.
	 */
	private void bindRatingView(String jsonData) {
		JSONObject obj = null;
		try {
			obj = new JSONObject(jsonData);
		} catch (Exception e) {
		}

		int headerTitleId = Notifications.getResourceId(this, "id",
				"headerTitle");

		if (headerTitleId != -1) {
			TextView textView = (TextView) findViewById(headerTitleId);
			String question = "";
			if (obj != null) {
				try {
					question = obj.getString("q");
				} catch (Exception e) {
				}
			}
			textView.setText(question);
		}
		int headerRateTxtId = Notifications.getResourceId(this, "id",
				"headerRateTxt");

		if (headerTitleId != -1) {
			// The rating label starts empty and shows ratingLabels[k-1] once a star is pressed.
			this.ratingText = (TextView) findViewById(headerRateTxtId);
			ratingText.setText("");
		}

		int buttonId = Notifications.getResourceId(this, "id", "button1");
		if (buttonId != -1) {
			// The ids are recorded so that any star's listener can reach the other four. The
			// listeners read buttonIds at click time, after every star has been bound.
			this.buttonIds[0] = buttonId;
			Button button = (Button) findViewById(buttonId);
			// Tag 0 means unselected, drawn with the first image. Tag 1 means selected, drawn with
			// the second image.
			button.setTag(new Integer(0));
			setButtonBackground(true, button);

			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Clicking button k selects buttons 1..k, clears k+1..5 and shows
					// ratingLabels[k-1]; k becomes selectedRating on every press.
					int pressed = (Integer) v.getTag();
					Button b = (Button) findViewById(buttonIds[0]);
					// The pressed star is redrawn only when its tag is 0. Example: stars 1 to 4
					// are selected and star 2 is pressed; stars 1 and 2 stay selected, 3 to 5 are
					// cleared, and selectedRating becomes 2.
					if (pressed == 0) {
						setButtonBackground(false, b);
						b.setTag(new Integer(1));
					}
					// Submitting before any star is pressed sends the initial value 0.
					selectedRating = 1;

					ratingText.setText(ratingLabels[0]);

					b = (Button) findViewById(buttonIds[1]);
					setButtonBackground(true, b);
					b.setTag(new Integer(0));

					b = (Button) findViewById(buttonIds[2]);
					setButtonBackground(true, b);
					b.setTag(new Integer(0));

					b = (Button) findViewById(buttonIds[3]);
					setButtonBackground(true, b);
					b.setTag(new Integer(0));

					b = (Button) findViewById(buttonIds[4]);
					setButtonBackground(true, b);
					b.setTag(new Integer(0));
				}
			});
		}

		buttonId = Notifications.getResourceId(this, "id", "button2");
		if (buttonId != -1) {
			this.buttonIds[1] = buttonId;
			Button button = (Button) findViewById(buttonId);
			button.setTag(new Integer(0));
			setButtonBackground(true, button);

			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Button b = (Button) findViewById(buttonIds[0]);
					setButtonBackground(false, b);
					b.setTag(new Integer(1));

					int pressed = (Integer) v.getTag();
					b = (Button) findViewById(buttonIds[1]);
					if (pressed == 0) {
						setButtonBackground(false, b);
						b.setTag(new Integer(1));
					}
					selectedRating = 2;

					ratingText.setText(ratingLabels[1]);

					b = (Button) findViewById(buttonIds[2]);
					setButtonBackground(true, b);
					b.setTag(new Integer(0));

					b = (Button) findViewById(buttonIds[3]);
					setButtonBackground(true, b);
					b.setTag(new Integer(0));

					b = (Button) findViewById(buttonIds[4]);
					setButtonBackground(true, b);
					b.setTag(new Integer(0));
				}
			});
		}

		buttonId = Notifications.getResourceId(this, "id", "button3");
		if (buttonId != -3) {
			this.buttonIds[2] = buttonId;
			Button button = (Button) findViewById(buttonId);
			button.setTag(new Integer(0));
			setButtonBackground(true, button);

			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Button b = (Button) findViewById(buttonIds[0]);
					setButtonBackground(false, b);
					b.setTag(new Integer(1));

					b = (Button) findViewById(buttonIds[1]);
					setButtonBackground(false, b);
					b.setTag(new Integer(1));

					int pressed = (Integer) v.getTag();
					b = (Button) findViewById(buttonIds[2]);
					if (pressed == 0) {
						setButtonBackground(false, b);
						b.setTag(new Integer(1));
					}
					selectedRating = 3;

					ratingText.setText(ratingLabels[2]);

					b = (Button) findViewById(buttonIds[3]);
					setButtonBackground(true, b);
					b.setTag(new Integer(0));

					b = (Button) findViewById(buttonIds[4]);
					setButtonBackground(true, b);
					b.setTag(new Integer(0));
				}
			});
		}

		buttonId = Notifications.getResourceId(this, "id", "button4");
		if (buttonId != -4) {
			this.buttonIds[3] = buttonId;
			Button button = (Button) findViewById(buttonId);
			button.setTag(new Integer(0));
			setButtonBackground(true, button);

			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Button b = (Button) findViewById(buttonIds[0]);
					setButtonBackground(false, b);
					b.setTag(new Integer(1));

					b = (Button) findViewById(buttonIds[1]);
					setButtonBackground(false, b);
					b.setTag(new Integer(1));

					b = (Button) findViewById(buttonIds[2]);
					setButtonBackground(false, b);
					b.setTag(new Integer(1));

					int pressed = (Integer) v.getTag();
					b = (Button) findViewById(buttonIds[3]);
					if (pressed == 0) {
						setButtonBackground(false, b);
						b.setTag(new Integer(1));
					}
					selectedRating = 4;

					ratingText.setText(ratingLabels[3]);

					b = (Button) findViewById(buttonIds[4]);
					setButtonBackground(true, b);
					b.setTag(new Integer(0));
				}
			});
		}

		buttonId = Notifications.getResourceId(this, "id", "button5");
		if (buttonId != -5) {
			this.buttonIds[4] = buttonId;
			Button button = (Button) findViewById(buttonId);
			button.setTag(new Integer(0));
			setButtonBackground(true, button);

			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Button b = (Button) findViewById(buttonIds[0]);
					setButtonBackground(false, b);
					b.setTag(new Integer(1));

					b = (Button) findViewById(buttonIds[1]);
					setButtonBackground(false, b);
					b.setTag(new Integer(1));

					b = (Button) findViewById(buttonIds[2]);
					setButtonBackground(false, b);
					b.setTag(new Integer(1));

					b = (Button) findViewById(buttonIds[3]);
					setButtonBackground(false, b);
					b.setTag(new Integer(1));

					int pressed = (Integer) v.getTag();
					b = (Button) findViewById(buttonIds[4]);
					if (pressed == 0) {
						setButtonBackground(false, b);
						b.setTag(new Integer(1));
					}
					selectedRating = 5;

					ratingText.setText(ratingLabels[4]);

				}
			});
		}
		int actionButtonId = Notifications.getResourceId(this, "id",
				"actionButton");
		if (actionButtonId != -1) {
			Button button = (Button) findViewById(actionButtonId);
			String message = "";
			if (obj != null) {
				try {
					message = obj.getString("m");
				} catch (Exception e) {
				}
			}
			// The toast text travels as the button's tag and is shown only when it is non-empty.
			button.setTag(message);

			String actionTxt = "";
			if (obj != null) {
				try {
					actionTxt = obj.getString("at");
				} catch (Exception e) {
				}
			}

			// The label is padded with a space on each side.
			if (actionTxt != null && actionTxt.length() > 0)
				button.setText(" " + actionTxt + " ");

			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String message = (String) v.getTag();
					if (message != null && message.length() > 0) {

						Toast.makeText(getApplicationContext(), message,
								Toast.LENGTH_LONG).show();
					}
					// First a click is tagged, then the rating task starts with the application
					// context, and only then does the activity finish.
					trackClicked();
					sendRating();
					isCmpgVisible = false;
					finish();
				}
			});
		}
		int cancelButtonId = Notifications.getResourceId(this, "id",
				"cancelButton");
		if (cancelButtonId != -1) {
			// In this layout the cancel control is a Button. The other layouts use an ImageView.
			Button button = (Button) findViewById(cancelButtonId);
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					trackDeleted();
					isCmpgVisible = false;
					finish();
				}
			});
		}

	}

	/**
	 * Draws one star. setFirst true uses the first image (unselected) and false uses the second
	 * (selected). If that bitmap is null the background is left as it is. setBackground exists
	 * from API 16, and older versions use setBackgroundDrawable.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setButtonBackground(boolean setFirst, Button b) {
		if (setFirst) {
			if (mCampaignImg1 != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					b.setBackground(new BitmapDrawable(mCampaignImg1));
				} else {
					b.setBackgroundDrawable(new BitmapDrawable(mCampaignImg1));
				}
			}

		} else {
			if (mCampaignImg2 != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					b.setBackground(new BitmapDrawable(mCampaignImg2));
				} else {
					b.setBackgroundDrawable(new BitmapDrawable(mCampaignImg2));
				}
			}
		}
	}

	/**
	 * Ids of the stars, in order, for button1 to button5. Each entry is -1 until bindRatingView
	 * stores a lookup result.
	 */
	int[] buttonIds = { -1, -1, -1, -1, -1 };
	/**
	 * Set to 1 through 5 by the star handlers. sendRating sends it as a decimal string.
	 */
	int selectedRating = 0;
	TextView ratingText = null;
	/**
	 * The label for k stars is at index k-1.
	 */
	private String ratingLabels[] = { "Hated it", "Dislike it", "its ok",
			"liked it", "loved it" };
	/**
	 * The last survey text field to gain focus. The page listener uses it to block typing and hide
	 * the keyboard while pages scroll.
	 */
	private EditText focusedEditText = null;
	/**
	 * Parsed from the q key. Each entry is read for qt (text and id), t (type), oo (offer Other),
	 * qo (options with ot) and st (hint).
	 */
	JSONArray questions = null;
	/**
	 * Holds one object per question, in the same order. i is the chosen option: -1 for none, and
	 * the options count for Other. t is the typed text.
	 */
	JSONArray answers = null;

	/**
	 * Sends the single campaign id with the rating. On API 11 and later it uses the thread pool,
	 * so it does not wait behind other AsyncTasks on the default serial executor.
	 */
	private void sendRating() {
		ArrayList<String> list = new ArrayList<String>();
		list.add(campaignId);

		BulkResponseTask responseTask = new BulkResponseTask(
				getApplicationContext(), list, CampaignType.CmpTypeRating,""+this.selectedRating);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			responseTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			responseTask.execute(new Void[0]);
		}
	}

	/**
	 * Resource ids used as keys for View.setTag(int, Object), which accepts only resource ids.
	 * They are filled in by bindSurveyView.
	 */
	private int indexTagId = -1;
	private int optionTagId = -1;
	private int editTextTagId = -1;

	private void bindSurveyView(String jsonData) {
		JSONObject obj = null;
		try {
			obj = new JSONObject(jsonData);
		} catch (Exception e) {
		}

		try {
			// answers is built with the same length as questions, so every page position indexes
			// both arrays.
			this.questions = obj.getJSONArray("q");
			this.answers = new JSONArray();
			for (int i = 0; i < this.questions.length(); i++) {
				JSONObject answer = new JSONObject();
				answer.put("i", -1);
				answer.put("t", "");
				this.answers.put(answer);
			}
		} catch (Exception e) {
		}

		this.indexTagId = Notifications.getResourceId(this, "id", "tag1");
		this.optionTagId = Notifications.getResourceId(this, "id", "tag2");
		this.editTextTagId = Notifications.getResourceId(this, "id", "tag3");
		int actionButtonId = Notifications.getResourceId(this, "id",
				"actionButton");
		Button button = (Button) findViewById(actionButtonId);
		// The submit button is hidden unless there is exactly one question. With several
		// questions, onPageSelected shows it only on the last page.
		if(this.questions.length() != 1)
		if ((actionButtonId != -1)) {

			button.setVisibility(View.GONE);
		}
		// The listener is attached even while the button is hidden, so it works as soon as a page
		// change reveals it.
		if (button != null) {
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					trackClicked();
					sendSurvey();
					isCmpgVisible = false;
					finish();

				}
			});
		}
		int questionPagerId = Notifications.getResourceId(this, "id",
				"questionPager");
		if (questionPagerId != -1) {
			ViewPager pager = (ViewPager) findViewById(questionPagerId);
			if (pager != null) {
				// This page layout is inflated once per question by the adapter.
				int layoutId = Notifications.getResourceId(this, "layout",
						"appice_sdk_surveyview");
				SurveyPagerAdapter adapter = new SurveyPagerAdapter(
						this.questions, layoutId, this);
				pager.setAdapter(adapter);
			}
			// The indicator is attached to the pager, and page events reach pageChangeListener
			// through it.
			CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(Notifications
					.getResourceId(this, "id", "indicator"));

			circlePageIndicator.setViewPager(pager);
			circlePageIndicator.setOnCustomListener(pageChangeListener);
		}

		int cancelButtonId = Notifications.getResourceId(this, "id",
				"cancelButton");

		if (cancelButtonId != -1) {

			ImageView imageView = (ImageView) findViewById(cancelButtonId);
			imageView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					trackDeleted();
					isCmpgVisible = false;
					finish();
				}
			});
		}
	}

	/**
	 * Controls the survey pages. It blocks typing while pages move, allows it again once they
	 * settle, and shows the submit button only on the last page.
	 */
	OnPageChangeListener pageChangeListener = new OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {

			// Once the pages settle, the field blocked by onPageScrolled takes typing again (the
			// layout's multi-line text type).
			if (state == ViewPager.SCROLL_STATE_IDLE && focusedEditText != null) {
				focusedEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			// With a single question the pager never moves, so typing is left alone.
			if (focusedEditText != null && questions.length() > 1) {
				/* Block typing and hide the keyboard while paging */
				focusedEditText.setInputType(InputType.TYPE_NULL);
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
						.hideSoftInputFromWindow(
								focusedEditText.getWindowToken(), 0);
			}
		}

		@Override
		public void onPageSelected(int position) {

			// Example with three questions: pages 0 and 1 hide the submit button, and page 2 shows
			// it.
			int actionButtonId = Notifications.getResourceId(
					UIEeventsHandler.this, "id", "actionButton");
			if (position == questions.length() - 1) {
				if (actionButtonId != -1) {
					Button button = (Button) findViewById(actionButtonId);
					button.setVisibility(View.VISIBLE);
				}
			} else {
				if (actionButtonId != -1) {
					Button button = (Button) findViewById(actionButtonId);
					button.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Builds [{campid, response: [{qid, value, extra}]}]. qid is the question text qt. The task is
	 * started even if building fails partway, carrying whatever was added before the exception.
	 */
	private void sendSurvey() {
		ArrayList<String> list = new ArrayList<String>();
		list.add(campaignId);

		JSONArray surveyData = new JSONArray();

		try {
			JSONObject entry = new JSONObject();
			entry.put("campid", this.campaignId);
			JSONArray response = new JSONArray();
			for (int i = 0; i < this.answers.length(); i++) {
				JSONObject savedAnswer = this.answers.getJSONObject(i);
				if (savedAnswer != null) {
					JSONObject question = this.questions.getJSONObject(i);
					JSONObject answer = new JSONObject();
					answer.put("qid", question.getString("qt"));
					int surveyIndex = savedAnswer.getInt("i");
					String surveyVal = savedAnswer.getString("t");
					// Example with three options. If i is 3, value is "other" and extra holds the
					// typed text. If i is -1, the typed text becomes value. If i is 1, value is
					// that option's ot.
					if (surveyIndex >= question.getJSONArray("qo").length()) {
						answer.put("value", "other");
						answer.put("extra", surveyVal);
					} else if (surveyIndex == -1) {
						answer.put("value", surveyVal);
						answer.put("extra", "");
					}

					else {
						answer.put("value", question.getJSONArray("qo")
								.getJSONObject(surveyIndex).getString("ot"));
						answer.put("extra", "");
					}

					response.put(answer);
				}
			}
			entry.put("response", response);
			surveyData.put(entry);
		} catch (Exception e) {
		}

		BulkResponseTask responseTask = new BulkResponseTask(
				getApplicationContext(), list, CampaignType.CmpTypeSurvey,surveyData);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			responseTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			responseTask.execute(new Void[0]);
		}
	}

	/**
	 * Creates one ScrollView page per question. The count is taken from the questions array passed
	 * in, which is the same array that answers mirrors.
	 */
	class SurveyPagerAdapter extends PagerAdapter {

		private JSONArray questions;
		private int layoutId;
		private Context context;

		public SurveyPagerAdapter(JSONArray questions, int layoutId,
				Context context) {
			this.questions = questions;
			this.layoutId = layoutId;
			this.context = context;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the ScrollView that instantiateItem added for this position.
			container.removeView((ScrollView) object);
		}

		@Override
		public int getCount() {
			return this.questions.length();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = (LayoutInflater) container.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The page is inflated without a parent and then added to the pager below.
			ScrollView page = (ScrollView) inflater.inflate(layoutId, null);
			if (page != null) {
				try {
					final JSONObject question = this.questions
							.getJSONObject(position);
					if (question != null) {
						String questionText = question.getString("qt");
						if (questionText != null) {
							int headerTitleId = Notifications.getResourceId(
									this.context, "id", "headerTitle");
							if (headerTitleId != -1) {
								TextView titleText = (TextView) page
										.findViewById(headerTitleId);
								if (titleText != null) {
									titleText.setText(questionText);
								}
							}
						}
						String type = question.getString("t");

						// oo adds an Other choice. A textinput question forces isOther on, so its
						// text field is shown.
						boolean isOther = question.getBoolean("oo");
						int typeInt = 0;
						// typeInt is 1 only for radiobuttonchoice. Every other type, including an
						// empty one, is handled as text input with the radio group hidden.
						if (type != null && type.length() > 0) {
							if (type.equalsIgnoreCase("textinput")) {
								typeInt = 0;
								isOther = true;
							} else if (type
									.equalsIgnoreCase("radiobuttonchoice")) {
								typeInt = 1;
							} else {
								typeInt = 0;
							}
						}

						// The saved answer is read back so a re-created page restores the earlier
						// choice and text.
						JSONObject answer = UIEeventsHandler.this.answers
								.getJSONObject(position);

						int index = answer.getInt("i");
						String text = answer.getString("t");
						int radioGroupId = Notifications.getResourceId(
								this.context, "id", "radioGroup");
						boolean enabled = false;
						if (radioGroupId != -1) {
							RadioGroup group = (RadioGroup) page
									.findViewById(radioGroupId);

							if (group != null) {

								if (typeInt != 0) {
									// Declared outside the loop. After the loop it equals the
									// number of options, and that number becomes the Other
									// button's index (for example, 3 with three options).
									int optionIndex = 0;

									group.setVisibility(View.VISIBLE);
									JSONArray options = question
											.getJSONArray("qo");

									if (options != null && options.length() > 0) {
										for (optionIndex = 0; optionIndex < options
												.length(); optionIndex++) {
											JSONObject option = options
													.getJSONObject(optionIndex);
											if (option != null) {
												String optionText = option
														.getString("ot");

												if (optionText != null
														&& optionText.length() > 0) {
													RadioButton radioButton = new RadioButton(
															this.context);
													radioButton
															.setText(optionText);
													radioButton
															.setTextColor(Color.WHITE);
													// Keyed tags carry the page position, the option
													// index and the page's EditText, so the click
													// handler reads everything from the clicked view.
													radioButton.setTag(
															indexTagId,
															new Integer(
																	position));
													radioButton
															.setTag(optionTagId,
																	new Integer(
																			optionIndex));
													// Options with empty text get no button, but
													// optionIndex still counts them, so the saved index
													// keeps matching the qo array.
													if (index == optionIndex)
														radioButton
																.setChecked(true);

													int editTextId = Notifications
															.getResourceId(
																	context,
																	"id",
																	"editText");
													if (editTextId != -1) {
														EditText editText = (EditText) page
																.findViewById(editTextId);
														radioButton
																.setTag(editTextTagId,
																		editText);
													}
													radioButton
															.setOnClickListener(new OnClickListener() {

																@Override
																public void onClick(
																		View v) {
																	RadioButton radioButton = (RadioButton) v;

																	int index = ((Integer) radioButton
																			.getTag(indexTagId))
																			.intValue();

																	EditText editText = (EditText) radioButton
																			.getTag(editTextTagId);
																	// A regular option disables the Other field. Its
																	// text remains in t, but sendSurvey ignores t for
																	// regular options.
																	editText.setEnabled(false);

																	int optionId = ((Integer) radioButton
																			.getTag(optionTagId))
																			.intValue();

																	try {
																		JSONObject answer = (JSONObject) UIEeventsHandler.this.answers
																				.get(index);
																		answer.put(
																				"i",
																				optionId);

																		// The put replaces the same object at the same
																		// index; the object was already changed in place.
																		UIEeventsHandler.this.answers
																				.put(index,
																						answer);
																	} catch (Exception e) {
																	}
																}
															});

													group.addView(radioButton);
												}
											}
										}

									}
									if (isOther) {
										RadioButton radioButton = new RadioButton(
												this.context);
										radioButton.setText("Other");
										radioButton.setTextColor(Color.WHITE);
										radioButton
												.setTag(indexTagId, new Integer(
														position));
										radioButton.setTag(optionTagId,
												new Integer(optionIndex));
										// When Other was the saved choice, the text field starts
										// out enabled.
										if (index == optionIndex) {
											radioButton.setChecked(true);
											enabled = true;
										}

										int editTextId = Notifications
												.getResourceId(context, "id",
														"editText");
										if (editTextId != -1) {
											EditText editText = (EditText) page
													.findViewById(editTextId);
											radioButton.setTag(editTextTagId,
													editText);
										}
										radioButton
												.setOnClickListener(new OnClickListener() {

													@Override
													public void onClick(View v) {
														RadioButton radioButton = (RadioButton) v;
														int index = ((Integer) radioButton
																.getTag(indexTagId))
																.intValue();
														int optionId = ((Integer) radioButton
																.getTag(optionTagId))
																.intValue();

														EditText editText = (EditText) radioButton
																.getTag(editTextTagId);
														// Choosing Other enables the field. Its text is sent
														// as extra.
														editText.setEnabled(true);
														editText.setFocusable(true);

														try {
															JSONObject answer = (JSONObject) UIEeventsHandler.this.answers
																	.get(index);
															answer.put("i",
																	optionId);

															UIEeventsHandler.this.answers
																	.put(index,
																			answer);
														} catch (Exception e) {
														}
													}
												});

										group.addView(radioButton);
									}
								} else {
									group.setVisibility(View.GONE);
								}
							}
						}

						int editTextId = Notifications.getResourceId(
								this.context, "id", "editText");
						if (editTextId != -1) {
							EditText editText = (EditText) page
									.findViewById(editTextId);

							// The field is tagged with its page position so AnswerWatcher knows
							// which answer to update. This must happen before the watcher is
							// created.
							editText.setTag(indexTagId, new Integer(position));
							// The field starts disabled. It is enabled below for a saved Other
							// choice or for a text-input question.
							editText.setEnabled(false);
							// The saved text is restored before the watcher is attached, so
							// restoring it does not trigger saveAnswer.
							editText.setText(text);
							if (enabled) {
								editText.setEnabled(true);
							}
							AnswerWatcher answerWatcher = new AnswerWatcher(
									editText);
							editText.addTextChangedListener(answerWatcher);
							if (editText != null) {
								// The field is shown only for Other or text-input questions. st
								// supplies the hint when it is non-empty.
								if (isOther) {
									editText.setVisibility(View.VISIBLE);
									if (typeInt == 0) {
										editText.setFocusable(true);

										editText.setEnabled(true);
									}
									String hint = question.getString("st");
									if (hint != null && hint.length() > 0) {
										editText.setHint(hint);
									}

								} else {
									editText.setVisibility(View.GONE);
								}
							}

						}

					}
				} catch (Exception e) {
				}

			}

			((ViewPager) container).addView(page);

			return page;

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page view is its own key object.
			return view == object;
		}

	}

	/**
	 * Saves the field's text into answers[position].t after every edit and again when focus is
	 * lost. When the field gains focus, it becomes focusedEditText, the keyboard is shown and the
	 * cursor moves to the end.
	 */
	private class AnswerWatcher implements TextWatcher {

		private EditText editText;

		private void saveAnswer(String text) {
			// The position comes from the keyed tag set in instantiateItem.
			int index = ((Integer) this.editText.getTag(indexTagId)).intValue();

			try {
				JSONObject answer = UIEeventsHandler.this.answers
						.getJSONObject(index);

				answer.put("t", text);

				UIEeventsHandler.this.answers.put(index, answer);
			} catch (Exception e) {
			}
		}

		private AnswerWatcher(EditText editText) {
			this.editText = editText;
			editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					EditText edit = (EditText) v;
					if (hasFocus) {
						// The field is recorded so the page listener can block typing and hide the
						// keyboard on it while paging.
						focusedEditText = edit;
						((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
								.showSoftInput(focusedEditText,
										InputMethod.SHOW_EXPLICIT);
						edit.setSelection(edit.getText()
								.length());
					} else {
						saveAnswer(edit.getText().toString());
					}
				}

			});
		}

		@Override
		public void afterTextChanged(Editable s) {
			saveAnswer(s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	public void openBrowser(String urlString) {

		if (!urlString.startsWith("https://")
				&& !urlString.startsWith("http://")) {
			urlString = "http://" + urlString;
		}

		android.content.Intent browserIntent = new android.content.Intent(
				"android.intent.action.VIEW");
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		browserIntent.setData(Uri.parse(urlString));

		startActivity(browserIntent);

	}
}
