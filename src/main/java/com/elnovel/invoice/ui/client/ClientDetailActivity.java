/*
 * Shows one client's details and invoice totals, with links to email, SMS, dialing, the client's
 * invoice lists, a new invoice and the client edit screen. onCreate reads the client id and name
 * from the intent, then queues loadClientData on a single-thread executor; that static method
 * fills the client and the balance and count fields from InvoiceDao, and uiHandler, messaged right
 * after, copies those fields into the views on the main thread. Each OK result from the edit,
 * add-invoice or invoice-list screens sets changed and queues the same load-then-refresh pair
 * again, and leaving by back or home passes RESULT_OK to the caller only when changed is set. A
 * restart with a stored password opens SecurityRestartActivity, and the font scale is forced to
 * the default.
 */
package com.elnovel.invoice.ui.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import app.invoice.InvoiceDao;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.invoice.AddInvoiceActivity;
import com.elnovel.invoice.ui.login.SecurityRestartActivity;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoicepro.a.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.invoice.draw.CommonUtils;
import app.outline.StringAndPrefsUtils;

import app.settings.listeners.TextHelper;


import app.util.AppUtils;


import download.ImageDownloader;

import listener.AvatarDownloadListener;

import model.ClientInfo;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import android.view.Window;

/**
 * Client details activity
 */
public class ClientDetailActivity extends Activity implements View.OnClickListener {

	/**
	 * Required: onCreate finishes when the intent carries no client_id, and every query and
	 * started screen uses it.
	 */
	public String clientId;
	public String clientName;
	public String clientEmail;
	public String clientPhone;
	public String avatarName;
	/**
	 * Copied from the loaded client; the star icon shows only for the value 1.
	 */
	public int starred = 0;
	public InvoiceDao dbHelper;
	/**
	 * Written by loadClientData on the executor thread and read by uiHandler; it stays null when
	 * no client matches clientId, and the handler then leaves the views unchanged.
	 */
	public ClientInfo client;
	/**
	 * The outstanding, overdue and total sums and counts are filled by loadClientData and keep
	 * their previous values when a query returns no row, so a reload overwrites them only when
	 * rows exist.
	 */
	public double outstandingBalance = 0.0;
	public double overdueBalance = 0.0;
	public double allBalance = 0.0;
	public int allInvoiceCount = 0;
	public int overdueCount = 0;
	public int outstandingCount = 0;
	/**
	 * A single thread, so queued reloads run one after another and never overlap on the shared
	 * fields.
	 */
	public ExecutorService executor;
	public String storagePath;
	/**
	 * Set by any OK result from a started screen; it decides whether back or home returns
	 * RESULT_OK.
	 */
	public boolean changed = false;

	public CircleImageView avatarImage;
	public ImageView starredIcon;
	public TextView nameText;
	public LinearLayout emailLayout;
	public LinearLayout messageLayout;
	public LinearLayout phoneLayout;
	public ImageView emailIcon;
	public ImageView messageIcon;
	public ImageView phoneIcon;
	public TextView emailText;
	public TextView messageText;
	public TextView phoneText;
	public TextView addressText;
	public TextView notesText;
	public TextView outstandingBalanceText;
	public TextView outstandingCountText;
	public TextView overdueBalanceText;
	public TextView overdueCountText;
	public TextView allInvoiceCountText;
	public TextView allBalanceText;
	public RelativeLayout outstandingLayout;
	public RelativeLayout overdueLayout;
	public RelativeLayout allInvoiceLayout;
	public FloatingActionButton addInvoiceFab;

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		// requestWindowFeature has to run before content is added, so it comes first; the layout's
		// own toolbar then serves as the action bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_client_detail);

		Intent intent = getIntent();
		if (intent != null) {
			clientId = intent.getStringExtra("client_id");
			clientName = intent.getStringExtra("client_name");
		}
		if (TextUtils.isEmpty(clientId)) {
			finish();
		}

		dbHelper = new InvoiceDao(this);
		storagePath = AppUtils.getStorageDirPath(this);

		executor = Executors.newSingleThreadExecutor();

		Toolbar toolbar = findViewById(R.id.toolbar);
		setActionBar(toolbar);
		// The client's name (name_tv in the toolbar) stands in place of the window title.
		getActionBar().setDisplayShowTitleEnabled(false);
		avatarImage = findViewById(R.id.avatar_iv);
		starredIcon = findViewById(R.id.starred_iv);
		nameText = findViewById(R.id.name_tv);
		emailLayout = findViewById(R.id.email_ll);
		messageLayout = findViewById(R.id.message_ll);
		phoneLayout = findViewById(R.id.phone_ll);
		addressText = findViewById(R.id.address_tv);
		notesText = findViewById(R.id.notes_tv);
		outstandingBalanceText = findViewById(R.id.outstanding_balance_tv);
		outstandingCountText = findViewById(R.id.outstanding_count_tv);
		overdueBalanceText = findViewById(R.id.overdue_balance_tv);
		overdueCountText = findViewById(R.id.overdue_count_tv);
		allInvoiceCountText = findViewById(R.id.all_invoice_count_tv);
		allBalanceText = findViewById(R.id.all_balance_tv);
		outstandingLayout = findViewById(R.id.outstanding_rl);
		overdueLayout = findViewById(R.id.overdue_rl);
		allInvoiceLayout = findViewById(R.id.all_invoice_rl);
		emailIcon = findViewById(R.id.email_iv);
		messageIcon = findViewById(R.id.msg_iv);
		phoneIcon = findViewById(R.id.phone_iv);
		emailText = findViewById(R.id.email_tv);
		messageText = findViewById(R.id.msg_tv);
		phoneText = findViewById(R.id.phone_tv);
		addInvoiceFab = findViewById(R.id.floatBtn);

		// The name from the intent is shown at once and replaced by the stored name when the load
		// finishes.
		nameText.setText(clientName);

		// Database reads run off the main thread; the empty message is sent only after
		// loadClientData returns, so the handler sees the fields that load wrote.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				loadClientData(ClientDetailActivity.this, clientId);
				uiHandler.sendEmptyMessage(0);

			}
		});

		emailLayout.setOnClickListener(this);
		messageLayout.setOnClickListener(this);
		phoneLayout.setOnClickListener(this);
		outstandingLayout.setOnClickListener(this);
		overdueLayout.setOnClickListener(this);
		allInvoiceLayout.setOnClickListener(this);
		addInvoiceFab.setOnClickListener(this);
	}

	/**
	 * Created as a field during construction on the main thread, so it binds to that thread's
	 * looper and its handleMessage can touch views.
	 */
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {

			super.handleMessage(message);
			if (client == null) {
				return;
			}

			clientName = client.name;
			clientEmail = client.email;
			clientPhone = client.phone;
			avatarName = client.photoId;
			starred = client.starred;

			// This runs after onCreate attached the click listeners, and attaching a listener
			// makes a view clickable, so setClickable(false) here is what disables the email entry
			// when there is no address.
			if (TextUtils.isEmpty(clientEmail)) {
				emailIcon.setColorFilter(getResources().getColor(R.color.title_gray));
				emailText.setTextColor(getResources().getColor(R.color.title_gray));
				emailLayout.setClickable(false);
			} else {
				emailIcon.setColorFilter(null);
				emailText.setTextColor(getResources().getColor(R.color.theme_blue));
				emailLayout.setClickable(true);
			}

			// One empty phone number greys out and disables both the SMS and the dial entries.
			if (TextUtils.isEmpty(clientPhone)) {
				messageIcon.setColorFilter(getResources().getColor(R.color.title_gray));
				messageText.setTextColor(getResources().getColor(R.color.title_gray));
				messageLayout.setClickable(false);

				phoneIcon.setColorFilter(getResources().getColor(R.color.title_gray));
				phoneText.setTextColor(getResources().getColor(R.color.title_gray));
				phoneLayout.setClickable(false);
			} else {
				messageIcon.setColorFilter(null);
				messageText.setTextColor(getResources().getColor(R.color.theme_blue));
				messageLayout.setClickable(true);

				phoneIcon.setColorFilter(null);
				phoneText.setTextColor(getResources().getColor(R.color.theme_blue));
				phoneLayout.setClickable(true);
			}

			String address = client.address0;
			String address2 = client.address1;
			String address3 = client.address2;

			nameText.setText(clientName);
			// The avatar is read from storagePath/Image/crop/<photoId>.jpg, the same file
			// loadClientData checks; if the download it started has not finished, the current
			// image is left as is.
			if (!TextUtils.isEmpty(avatarName)) {
				String fullPath = app.outline.TextAndExportUtils.appendBoth(new StringBuilder()
						.append(storagePath).append("/Image/crop/"), avatarName, ".jpg");
				if (CommonUtils.fileExists(fullPath)) {
					Bitmap bitmap = BitmapFactory.decodeFile(fullPath);
					avatarImage.setImageBitmap(bitmap);
				}
			}
			if (starred == 1) {
				starredIcon.setVisibility(View.VISIBLE);
			} else {
				starredIcon.setVisibility(View.GONE);
			}

			// Each non-empty address line is appended with a trailing newline through
			// TextHelper.concatThree, so lines one and three with line two empty give two lines
			// with no blank gap.
			String addressText = "";
			if (!TextUtils.isEmpty(address)) {
				addressText = TextHelper.concatThree(addressText, address, "\n");
			}
			if (!TextUtils.isEmpty(address2)) {
				addressText = TextHelper.concatThree(addressText, address2, "\n");
			}
			if (!TextUtils.isEmpty(address3)) {
				addressText = TextHelper.concatThree(addressText, address3, "\n");
			}
			ClientDetailActivity.this.addressText.setText(addressText);
			app.invoice.AppUtils.appendFormattedDoubleToView(outstandingBalance, new StringBuilder().append(MyApplication.currencySymbol), outstandingBalanceText);
			// A count of zero shows as empty text rather than "0", while each balance is always
			// written with MyApplication.currencySymbol in front.
			if (outstandingCount > 0) {
				app.invoice.AppUtils.appendIntToView(new StringBuilder(), outstandingCount, "", outstandingCountText);
			} else {
				outstandingCountText.setText("");
			}
			if (allInvoiceCount > 0) {
				app.invoice.AppUtils.appendIntToView(new StringBuilder(), allInvoiceCount, "", allInvoiceCountText);
			} else {
				allInvoiceCountText.setText("");
			}
			app.invoice.AppUtils.appendFormattedDoubleToView(overdueBalance, new StringBuilder().append(MyApplication.currencySymbol), overdueBalanceText);
			if (overdueCount > 0) {
				app.invoice.AppUtils.appendIntToView(new StringBuilder(), overdueCount, "", overdueCountText);
			} else {
				overdueCountText.setText("");
			}

			app.invoice.AppUtils.appendFormattedDoubleToView(allBalance, new StringBuilder().append(MyApplication.currencySymbol), allBalanceText);

			String notes = client.description;
			notesText.setText(notes);
		}
	};

	// Loads the client, fetches a missing avatar and reads the invoice totals; runs on the executor
	public static void loadClientData(ClientDetailActivity activity, String clientId) {
		// Runs on the executor thread and writes straight into the activity's fields; uiHandler
		// reads them only after this returns.
		activity.client = activity.dbHelper.getClient(clientId);
		if (activity.client == null) {
			return;
		}
		String avatar = activity.client.photoId;
		// A missing avatar file is requested through ImageDownloader with an
		// AvatarDownloadListener for that file; the download is not awaited, so the first refresh
		// may show no avatar.
		if (!TextUtils.isEmpty(avatar)) {
			String avatarPath = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), activity.storagePath, "/Image/crop");
			File avatarFile = new File(avatarPath, CommonUtils.concat(avatar, ".jpg"));
			if (!avatarFile.exists())
				new ImageDownloader(activity).download(avatarPath,
						CommonUtils.concat(avatar, ".jpg"),
						CommonUtils.concat(avatar, ".jpg"),
						new AvatarDownloadListener(activity, avatarFile));
		}
		Cursor outstandingCursor = activity.dbHelper.queryClientOutstanding(clientId);
		// Column 0 holds the sum and column 1 the count; only the first row is read.
		if (outstandingCursor.getCount() > 0) {
			outstandingCursor.moveToFirst();
			activity.outstandingBalance = outstandingCursor.getDouble(0);
			activity.outstandingCount = outstandingCursor.getInt(1);
			// BigDecimal.valueOf(double) takes the shortest decimal form, so a balance stored as
			// 2.675 is rounded from 2.675 when it is cut to two decimals.
			activity.outstandingBalance = BigDecimal.valueOf(activity.outstandingBalance).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		}
		outstandingCursor.close();
		// Hours and minutes are zeroed here and the helper is given 0 for seconds and
		// milliseconds; the resulting time is the cutoff passed to queryClientOverdue with the
		// client id.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		long time = CommonUtils.setCalendarTime(c, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
		Cursor cursor = activity.dbHelper.queryClientOverdue(clientId, time);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			activity.overdueBalance = cursor.getDouble(0);
			activity.overdueCount = cursor.getInt(1);
			activity.overdueBalance = BigDecimal.valueOf(activity.overdueBalance).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		}
		cursor.close();
		Cursor totalCursor = activity.dbHelper.queryClientTotal(clientId);
		if (totalCursor.getCount() > 0) {
			totalCursor.moveToFirst();
			activity.allBalance = totalCursor.getDouble(0);
			activity.allInvoiceCount = totalCursor.getInt(1);
		}
		totalCursor.close();
		// Unlike the other two totals, this rounding runs even with no row, so the current
		// allBalance is rounded either way: 0.0 stays 0.0 and 10.005 becomes 10.01.
		activity.allBalance = BigDecimal.valueOf(activity.allBalance).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 809 is the edit screen opened from the menu: RESULT_OK reloads the client, and
		// result 807 returns RESULT_OK to this screen's caller and closes it.
		if (requestCode == 809) {
			if (resultCode == Activity.RESULT_OK) {
				changed = true;

				executor.execute(new Runnable() {
					@Override
					public void run() {
						loadClientData(ClientDetailActivity.this, clientId);
						uiHandler.sendEmptyMessage(0);

					}
				});
			} else if (resultCode == 807) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		} else if (requestCode == 800) {
			// Request 800 is the new-invoice screen from the floating button; after an OK result
			// AppUtils.showSignUpDialogIfDue runs before the reload is queued.
			if (resultCode == Activity.RESULT_OK) {
				AppUtils.showSignUpDialogIfDue(this);

				changed = true;

				executor.execute(new Runnable() {
					@Override
					public void run() {
						loadClientData(ClientDetailActivity.this, clientId);
						uiHandler.sendEmptyMessage(0);

					}
				});
			}
		} else if (requestCode == 801) {
			// Request 801 covers all three invoice-list rows, which share this code; other request
			// codes, such as the email chooser's 3, are ignored.
			if (resultCode == Activity.RESULT_OK) {
				changed = true;
				executor.execute(new Runnable() {
					@Override
					public void run() {
						loadClientData(ClientDetailActivity.this, clientId);
						uiHandler.sendEmptyMessage(0);

					}
				});
			}
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			// The three summary rows open ClientInvoiceList with type 0 for outstanding, 1 for
			// overdue and 2 for all, each under request 801.
			case R.id.all_invoice_rl: {
				Intent intent = new Intent(this, ClientInvoiceList.class);
				intent.putExtra("type", 2);
				intent.putExtra("client_id", clientId);
				intent.putExtra("client_name", clientName);
				startActivityForResult(intent, 801);
				break;
			}

			case R.id.email_ll: {
				// This send intent only serves to list apps that accept it; each entry whose
				// package or activity name holds one of the listed substrings gets its own intent
				// bound to that package.
				Intent sendIntent = StringAndPrefsUtils.newIntent("android.intent.action.SEND");
				String[] to = {clientEmail};
				sendIntent.setType("plain/text");
				sendIntent.putExtra("android.intent.extra.EMAIL", to);

				ArrayList list = new ArrayList();
				List resInfoList = this.getPackageManager().queryIntentActivities(sendIntent, 0);

				if (!resInfoList.isEmpty()) {

					for (Object object : resInfoList) {
						ResolveInfo resInfo = (ResolveInfo) object;
						Intent intent = app.invoice.AppUtils.createTypedIntent(Intent.ACTION_SEND, "plain/text");
						String packageName = resInfo.activityInfo.packageName.toLowerCase();
						String name = resInfo.activityInfo.name.toLowerCase();
						if (packageName.contains("mail") || name.contains("mail") ||
								packageName.contains("inbox") || packageName.contains("com.fsck.k9") || name.contains("blue")) {
							intent.putExtra("android.intent.extra.EMAIL", to);
							intent.setPackage(resInfo.activityInfo.packageName);
							list.add(intent);
						}
					}
					// The first matching intent becomes the chooser's target and the rest go into
					// EXTRA_INITIAL_INTENTS, so three matches give one target and two extra
					// entries; with no match a toast says no mail app was found, and when nothing
					// resolves at all nothing is shown.
					if (list.size() > 0) {
						Intent intent = Intent.createChooser((Intent) list.remove(0), "Send email");
						intent.putExtra("android.intent.extra.INITIAL_INTENTS", (Parcelable[]) list.toArray(new Parcelable[0]));
						try {
							startActivityForResult(intent, 3);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(ClientDetailActivity.this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(ClientDetailActivity.this, getResources().getString(R.string.no_mail_app), Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}

			case R.id.floatBtn: {
				Intent intent = new Intent(this, AddInvoiceActivity.class);
				intent.putExtra("client_id", clientId);
				intent.putExtra("data_type", 0);
				startActivityForResult(intent, 800);
				break;
			}

			case R.id.message_ll:
				// The SMS and dial entries build smsto: and tel: URIs from clientPhone; they are
				// clickable only when the phone number is not empty.
				Uri uri = Uri.parse(StringAndPrefsUtils.builderOf("smsto:").append(clientPhone).toString());
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
				break;

			case R.id.outstanding_rl: {
				Intent intent = new Intent(this, ClientInvoiceList.class);
				intent.putExtra("type", 0);
				intent.putExtra("client_id", clientId);
				intent.putExtra("client_name", clientName);
				startActivityForResult(intent, 801);
				break;
			}

			case R.id.overdue_rl: {
				Intent intent = new Intent(this, ClientInvoiceList.class);
				intent.putExtra("type", 1);
				intent.putExtra("client_id", clientId);
				intent.putExtra("client_name", clientName);
				startActivityForResult(intent, 801);
				break;
			}

			case R.id.phone_ll:
				uri = Uri.parse(StringAndPrefsUtils.builderOf("tel:").append(clientPhone).toString());
				it = new Intent(Intent.ACTION_DIAL, uri);
				startActivity(it);
				break;
		}

	}

	@Override
	public final void onRestart() {

		super.onRestart();
		// The shared flag is cleared before SecurityRestartActivity starts, so the prompt appears
		// once until the flag is set again; with no stored password it stays set.
		if (MyApplication.needsPasswordCheck) {
			SharedPreferences sharedPreferences = getSharedPreferences("com.appxy.invoice", Activity.MODE_PRIVATE);
			String password = sharedPreferences.getString("password", null);
			if (!TextUtils.isEmpty(password)) {
				MyApplication.needsPasswordCheck = false;
				Intent intent = new Intent();
				intent.setClass(this, SecurityRestartActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {

		if (newConfig.fontScale != 1) {
			getResources();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public final Resources getResources() {

		Resources res = super.getResources();
		// Any font scale other than 1 is replaced by the default configuration on the shared
		// Resources object, so text keeps its default size; onConfigurationChanged calls this only
		// for that effect.
		if (res.getConfiguration().fontScale != 1) {
			Configuration newConfig = new Configuration();
			newConfig.setToDefaults();
			res.updateConfiguration(newConfig, res.getDisplayMetrics());
		}
		return res;
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_edit, menu);
		MenuItem editMenuItem = menu.findItem(R.id.edit);
		// The edit item is forced into the bar whatever the menu file declares; choosing it opens
		// AddClientActivity in edit mode under request 809.
		editMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back and home both close the screen and pass RESULT_OK only when a started screen
		// reported a change.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (changed) {
				setResult(Activity.RESULT_OK);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				if (changed) {
					setResult(Activity.RESULT_OK);
				}
				finish();
				break;

			case R.id.edit:
				Intent intent = new Intent(this, AddClientActivity.class);
				intent.putExtra("isEdit", true);
				intent.putExtra("client_id", clientId);
				startActivityForResult(intent, 809);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

}
