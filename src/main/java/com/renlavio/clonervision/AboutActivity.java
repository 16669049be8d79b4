/*
 * Shows the About screen: a version label and a four-row list whose rows run an update check or
 * open the in-app Browser on feedback, FAQ or contact pages. onCreate builds an empty list with
 * getAppAbout, gives it to a new adapter, installs the click listener, then calls setAppAbout to
 * fill the rows and size the ListView. setAppAbout reads myappaboutadapter and hhList1, so it can
 * only run after both exist. Row positions in the click listener follow the order in which
 * setAppAbout adds the entries.
 */
package com.renlavio.clonervision;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.ShareActionProvider;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.UUID;

public class AboutActivity extends BaseActivity{

	private ListView listview1;
	ArrayList<AboutData> hhList1;
	private MyAppAboutAdapter myappaboutadapter;
	UpdateManager mUpdateManager;
	private ShareActionProvider mShareActionProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		((TextView) findViewById(R.id.appver)).setText(String.format("Ver: %d.%d.%d", 1, 0, 4));

		listview1 = (ListView) findViewById(R.id.listView1);
		myappaboutadapter = new MyAppAboutAdapter<AboutData>(this,
				getAppAbout());
		listview1.setAdapter(myappaboutadapter);
		listview1.setCacheColorHint(Color.TRANSPARENT);
		listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions map to the rows added by setAppAbout: 0 update, 1 feedback, 2 FAQ, 3
				// contact. Reordering those additions changes what each row does.
				if (position == 0) {
					OnUpdateClicked(null);
				}

				if (position == 1) {
					Intent intent = new Intent(AboutActivity.this,
							Browser.class);
					// The feedback page gets the OS release, device model and the value from
					// getUUID as query parameters.
					intent.putExtra("url",
							"https://www.vendor.example/app/feedback?AppName=CV&AppVersion=104&OS="
									+ Build.VERSION.RELEASE + "&Mode="
									+ Build.MODEL + "&UID=" + getUUID());
					startActivity(intent);
				}
				if (position == 2) {
					Intent intent = new Intent(AboutActivity.this,
							Browser.class);
					intent.putExtra(
							"url",
							"https://www.vendor.example/app-faq?utm_source=ca_app&utm_campaign=ca_app_faq&utm_medium=setting");
					startActivity(intent);
				}
				if (position == 3) {
					Intent intent = new Intent(AboutActivity.this,
							Browser.class);
					intent.putExtra("url", "https://support.vendor.example/portal/newticket");
					startActivity(intent);
				}
			}
		});
		setAppAbout();
	}
	/**
	 * Builds a UUID from three device identifiers. Each identifier is prefixed with "" so a null
	 * becomes the text "null" instead of failing on hashCode. The ANDROID_ID hash fills the high
	 * 64 bits. The device-id hash, shifted left 32, is OR-ed with the SIM serial hash masked to 32
	 * bits, and that fills the low 64 bits. The mask keeps a negative int from sign-extending over
	 * the upper half.
	 */
	public String getUUID() {
		TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(TELEPHONY_SERVICE);
		String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ android.provider.Settings.Secure
						.getString(getContentResolver(),
								android.provider.Settings.Secure.ANDROID_ID);
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
		String deviceId = deviceUuid.toString();
		return deviceId;
	}

	/**
	 * Each call creates a new UpdateManager and starts a check with false. The parameter is
	 * ignored, so the list handler can pass null.
	 */
	public void OnUpdateClicked(View view) {
		mUpdateManager = new UpdateManager(this);
		mUpdateManager.checkUpdateInfo(false);
	}

	public class MyAppAboutAdapter<T> extends MyBaseAdapter {

		/**
		 * View holder stored as the row's tag so a recycled row skips findViewById.
		 */
		class H {
			TextView name;
		}

		public MyAppAboutAdapter(Context context, ArrayList<T> list) {
			super(context, list);
		}

		/**
		 * Inflates about_item only when no recycled view is given, and otherwise reuses the tagged
		 * holder. In both cases the name text is set from the AboutData at position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			H h;
			AboutData item = (AboutData) list.get(position);
			if (convertView == null) {
				h = new H();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.about_item, parent, false);
				h.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(h);
			} else {
				h = (H) convertView.getTag();
			}
			h.name.setText(item.getName());

			return convertView;
		}

	}

	/**
	 * Replaces hhList1 with a new empty list and returns it, so the adapter and setAppAbout refer
	 * to that same object.
	 */
	private ArrayList<AboutData> getAppAbout() {
		hhList1 = new ArrayList<AboutData>();
		return hhList1;
	}

	/**
	 * Clears and refills hhList1 with four entries, then fixes the ListView height so every row
	 * shows without scrolling.
	 */
	public void setAppAbout() {

		hhList1.clear();

		AboutData aboutUpdate = new AboutData();
		aboutUpdate.setName(getString(R.string.checkupgrade));
		hhList1.add(aboutUpdate);

		AboutData aboutFeedback = new AboutData();
		aboutFeedback.setName(getString(R.string.Feedback));
		hhList1.add(aboutFeedback);

		AboutData aboutFAQ = new AboutData();
		aboutFAQ.setName(getString(R.string.help));
		hhList1.add(aboutFAQ);

		AboutData aboutContact = new AboutData();
		aboutContact.setName(getString(R.string.Contact_us));
		hhList1.add(aboutContact);
		// Each row counts as 40dp, and dividers are added between rows. For example, at density
		// 2.0 the rows give 4 × 80 = 320px, plus 3 × the divider height.
		int totalHeight = 0;
		for (int i = 0; i < myappaboutadapter.getCount(); i++) {
			View listItem = myappaboutadapter.getView(i, null, listview1);
			listItem.measure(
					View.MeasureSpec.makeMeasureSpec(listItem.getWidth(),
							View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(0,
							View.MeasureSpec.UNSPECIFIED));
			totalHeight += dp2px(40, this);

		}
		ViewGroup.LayoutParams params = listview1.getLayoutParams();
		params.height = totalHeight
				+ (listview1.getDividerHeight() * (myappaboutadapter.getCount() - 1));
		listview1.setLayoutParams(params);
		// Tells the adapter that the list was refilled so the rows redraw.
		myappaboutadapter.notifyDataSetChanged();
	}

	/**
	 * Converts dp to pixels with the screen density and truncates to int, so 40dp at density 1.5
	 * becomes 60.
	 */
	public static int dp2px(int value, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				value, context.getResources().getDisplayMetrics());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void OnHomePageClicked(View v) {
		Intent intent = new Intent(this, Browser.class);
		intent.putExtra("url", "https://www.vendor.example/?utm_source=ca_app&utm_campaign=link_homepage&utm_medium=setting_about");
		startActivity(intent);
	}
	public void OnHelpClicked(View v) {
		Intent intent=new Intent(this, Browser.class);
		intent.putExtra("url", 
				"https://www.vendor.example/app-faq?utm_source=ca_app&utm_campaign=ca_app_faq&utm_medium=setting"); 
		startActivity(intent); 
	}

}
