/*
 * Shows one client's details and invoice totals, and routes taps to the edit, new-invoice,
 * invoice-list, email, SMS and dial screens. onCreate opens the DAO, the storage path and a
 * single-thread executor, and reads the client id from the "data_id" argument; onCreateView binds
 * the views and queues loadClient on that executor. loadClient fills the shared client, balance
 * and count fields from the database and starts an avatar download when the cropped photo is
 * missing. The queued runnable then sends message 0 to messageHandler, which copies those fields
 * into the views. onActivityResult repeats that load-then-message pair after any successful
 * result, so the screen refreshes after edits or new invoices.
 */
package app.drabeza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.client.AddClientActivityTab;
import com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab;
import com.elnovel.invoice.view.CircleImageView;
import com.elnovel.invoicepro.a.R;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.callback.RefreshListener;
import download.ImageDownloader;
import app.invoice.draw.CommonUtils;
import app.list.NoClickFragment;
import model.ClientInfo;
import app.settings.listeners.TextHelper;
import app.util.AppUtils;

/**
 * The host activity must implement RefreshListener. Taps on the detail rows, contact rows, edit
 * link and add-invoice view all go to onClick.
 */
public final class ClientDetailFragment extends NoClickFragment implements View.OnClickListener {

    /**
     * The host activity, cast in onAttach; it is told to refresh its main fragments after a new
     * invoice is saved.
     */
    public RefreshListener listener;
    public app.invoice.InvoiceDao database;
    /**
     * Single-thread executor, so queued loadClient runs never overlap and finish in the order they
     * were queued.
     */
    public ExecutorService executor;
    public Context context;
    public FragmentActivity activity;
    public TextView editText, nameText, addressText, notesText;
    public TextView outstandingBalanceText, outstandingCountText,
            overdueBalanceText, overdueCountText, allInvoiceCountText,
            allBalanceText, emailText, messageText, phoneText, addInvoiceText;
    public LinearLayout emailLayout, messageLayout, phoneLayout;
    public RelativeLayout outstandingLayout, overdueLayout,
            allInvoiceLayout;
    public ImageView starredIcon, emailIcon, messageIcon, phoneIcon;
    public CircleImageView avatar;
    /**
     * Storage root; avatars are looked up at storagePath + "/Image/crop/" + photoId + ".jpg".
     */
    public String storagePath;
    public String photoName;
    /**
     * Copied from client in the handler. phone feeds both the SMS and dial intents, and email
     * feeds the send intent.
     */
    public String clientId, clientName, email, phone;
    /**
     * 1 shows the star icon; any other value hides it.
     */
    public int starred = 0;
    /**
     * Written by loadClient on the executor thread and read by messageHandler only after the
     * message that follows that load.
     */
    public ClientInfo client;

    /**
     * Totals filled by loadClient and rounded to two decimals. When a query returns no rows the
     * previous values stay, and they start at zero.
     */
    public double outstandingBalance = 0;
    public double overdueBalance = 0;
    public double allBalance = 0;
    /**
     * Number of outstanding invoices, taken from column 1 of the outstanding query.
     */
    public int invoiceCount;
    public int allInvoiceCount = 0;
    public int overdueCount = 0;

    /**
     * Bound to the looper of the thread that constructs the fragment. Every load posts message 0
     * here, so view updates happen on that thread rather than on the executor thread.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (!isAdded()) return; // the page was left before its load ended

            // Nothing is drawn until loadClient has set client.
            if (client != null) {

                clientName = client.name;
                email = client.email;
                phone = client.phone;
                photoName = client.photoId;
                starred = client.starred;

                // Disable the icon and text for email, text and call if not available
                if (TextUtils.isEmpty(email)) {
                    emailIcon.setColorFilter(getResources().getColor(R.color.title_gray));
                    emailText.setTextColor(getResources().getColor(R.color.title_gray));
                    // This runs after onCreateView's setOnClickListener, which makes the view
                    // clickable, so this later call wins and a missing email leaves the row inert.
                    emailLayout.setClickable(false);
                } else {
                    emailIcon.setColorFilter(null);
                    emailText.setTextColor(getResources().getColor(R.color.theme_blue));
                    emailLayout.setClickable(true);
                }

                // The SMS and call rows both depend on phone, so they are enabled or disabled
                // together.
                if (TextUtils.isEmpty(phone)) {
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

                // Set text in views
                String add1 = client.address0;
                String add2 = client.address1;
                String add3 = client.address2;

                nameText.setText(clientName);

                // Update client image
                if (!TextUtils.isEmpty(photoName)) {

                    // If the cropped file is not on disk yet, the avatar is left as it is;
                    // loadClient has already started a download whose callback sets the image
                    // later.
                    StringBuilder sb = new StringBuilder();
                    sb.append(storagePath);
                    sb.append("/Image/crop/");

                    String localPath = app.outline.TextAndExportUtils.appendBoth(sb, photoName, ".jpg");

                    if (CommonUtils.fileExists(localPath)) {

                        Bitmap bitmap = BitmapFactory.decodeFile(localPath);
                        avatar.setImageBitmap(bitmap);
                    }
                }

                if (starred == 1) {
                    starredIcon.setVisibility(View.VISIBLE);
                } else {
                    starredIcon.setVisibility(View.GONE);
                }

                // Empty address lines are skipped, so missing parts leave no blank lines; with no
                // parts at all the text is empty.
                String addStr = "";
                if (!TextUtils.isEmpty(add1)) {
                    addStr = TextHelper.concatThree(addStr, add1, "\n");
                }
                if (!TextUtils.isEmpty(add2)) {
                    addStr = TextHelper.concatThree(addStr, add2, "\n");
                }
                if (!TextUtils.isEmpty(add3)) {
                    addStr = TextHelper.concatThree(addStr, add3, "\n");
                }

                addressText.setText(addStr);
                // Each balance is written after the app-wide currency symbol.
                app.invoice.AppUtils.appendFormattedDoubleToView(outstandingBalance, new StringBuilder().append(MyApplication.currencySymbol), outstandingBalanceText);
                // A zero count shows empty text instead of "0"; the all-invoice and overdue counts
                // below follow the same rule.
                if (invoiceCount > 0) {
                    app.invoice.AppUtils.appendIntToView(
                            new StringBuilder(),
                            invoiceCount,
                            "",
                            outstandingCountText);
                } else {

                    outstandingCountText.setText("");
                }

                if (allInvoiceCount > 0) {
                    app.invoice.AppUtils.appendIntToView(
                            new StringBuilder(),
                            allInvoiceCount,
                            "",
                            allInvoiceCountText);
                } else {

                    allInvoiceCountText.setText("");
                }

                app.invoice.AppUtils.appendFormattedDoubleToView(overdueBalance, new StringBuilder().append(MyApplication.currencySymbol), overdueBalanceText);

                if (overdueCount > 0) {
                    app.invoice.AppUtils.appendIntToView(
                            new StringBuilder(),
                            overdueCount,
                            "",
                            overdueCountText);
                } else {
                    overdueCountText.setText("");
                }

                app.invoice.AppUtils.appendFormattedDoubleToView(allBalance, new StringBuilder().append(MyApplication.currencySymbol), allBalanceText);
                String desc = client.description;

                notesText.setText(desc);
            }
        }
    };

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("client result", requestCode + " " + resultCode);
        // Only successful results act; a cancelled screen leaves the displayed data unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // Request 800 comes from the add-invoice screen. Here the sign-up dialog may be shown
            // and the host refreshes its main fragments before this screen reloads.
            if (requestCode == 800) {
                AppUtils.showSignUpDialogIfDue(context);
                listener.refreshMainFragments();
            }

            // Every RESULT_OK queues a reload and redraw, including edits (809) and the email
            // chooser (3).
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // loadClient must finish before the message is sent, because the handler reads
                    // the fields it writes.
                    loadClient(ClientDetailFragment.this, clientId);
                    messageHandler.sendEmptyMessage(0);
                }
            });
        }
    }

    /**
     * onAttach runs before onCreate, so context is already set when onCreate builds the DAO and
     * storage path. A host that does not implement RefreshListener fails here with
     * ClassCastException.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = this.getActivity();
        this.listener = (RefreshListener) context;
    }

    @Override
    public final void onClick(View view) {
        // Dispatches on the tapped view's id; ids with no case are ignored.
        switch (view.getId()) {
            // Opens the invoice editor for this client with data_type 0. Request code 800 makes
            // onActivityResult refresh the host as well as this screen.
            case R.id.add_invoice:
                Intent invIntent = new Intent(context, AddInvoiceActivityTab.class);
                invIntent.putExtra("client_id", clientId);
                invIntent.putExtra("data_type", 0);
                startActivityForResult(invIntent, 800);
                break;
            // Adds a DetailListFragment into detail_frame with tag "detail" and shows it. Type 2
            // belongs to the all-invoices row; the outstanding and overdue rows pass 0 and 1.
            case R.id.all_invoice_rl: {

                Fragment fragment = new DetailListFragment();
                Bundle args = new Bundle();
                args.putInt("type", 2);
                args.putString("client_id", clientId);
                args.putString("client_name", clientName);
                fragment.setArguments(args);
                FragmentManager fm = getFragmentManager();
                // Throws NullPointerException if the fragment no longer has a fragment manager.
                Objects.requireNonNull(fm);
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.detail_frame, fragment, "detail");
                ft.show(fragment);
                ft.commit();


                break;
            }
            // Opens the client editor in edit mode; its OK result under request code 809 triggers
            // a reload.
            case R.id.edit_tv: {
                Intent intent = new Intent(context, AddClientActivityTab.class);
                intent.putExtra("isEdit", true);
                intent.putExtra("client_id", clientId);
                startActivityForResult(intent, 809);
                break;
            }
            // Builds a chooser limited to apps that look like mail clients, with the client's
            // address preset in EXTRA_EMAIL.
            case R.id.email_ll:

                Intent sendIntent = app.outline.StringAndPrefsUtils.newIntent(Intent.ACTION_SEND);
                String emailStr[] = new String[]{email};
                sendIntent.setType("plain/text");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, emailStr);

                List<Intent> targetedIntents = new ArrayList<Intent>();

                // Query packages that can send email
                List<ResolveInfo> resInfo = context
                        .getPackageManager()
                        .queryIntentActivities(sendIntent, 0);

                // If no activity handles the send intent at all, the tap does nothing.
                if (!resInfo.isEmpty()) {

                    for (ResolveInfo resolveInfo : resInfo) {

                        Intent targetedIntent = app.invoice.AppUtils.createTypedIntent(Intent.ACTION_SEND, "plain/text");

                        // Get the ones that are most likely to be the mail service
                        if (resolveInfo.activityInfo.packageName.toLowerCase().contains("mail")
                                || resolveInfo.activityInfo.name.toLowerCase().contains("mail")
                                || resolveInfo.activityInfo.packageName.toLowerCase().contains("inbox")
                                || resolveInfo.activityInfo.packageName.toLowerCase().contains("com.fsck.k9")
                                || resolveInfo.activityInfo.name.toLowerCase().contains("blue")) {

                            targetedIntent.putExtra(Intent.EXTRA_EMAIL, emailStr);
                            targetedIntent.setPackage(resolveInfo.activityInfo.packageName);
                            targetedIntents.add(targetedIntent);
                        }
                    }

                    if (targetedIntents.size() > 0) {

                        // The first match becomes the chooser's main intent and the rest go into
                        // EXTRA_INITIAL_INTENTS. For example, three matches give one main intent
                        // plus two extra entries.
                        Intent chooserIntent = Intent.createChooser(targetedIntents.remove(0), "Send email");
                        Parcelable[] ints = targetedIntents.toArray(new Parcelable[0]);
                        chooserIntent.putExtra(
                                Intent.EXTRA_INITIAL_INTENTS,
                                ints);

                        try {
                            // Uses request code 3. If the chooser cannot be started, the exception
                            // path shows the no-mail toast.
                            startActivityForResult(chooserIntent, 3);

                        } catch (Exception e) {

                            e.printStackTrace();
                            Toast toast = Toast.makeText(context,
                                    this.getResources().getString(R.string.no_mail_app),
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }

                    } else {

                        // Send handlers exist, but none passed the mail filter.
                        Toast toast = Toast.makeText(context,
                                this.getResources().getString(R.string.no_mail_app),
                                Toast.LENGTH_SHORT);
                        toast.show();
                    }

                }
                break;
            case R.id.message_ll: {

                // Opens a messaging app addressed to the client's phone through an smsto: URI.
                StringBuilder sb = app.outline.StringAndPrefsUtils.builderOf("smsto:");
                sb.append(this.phone);
                Uri uri = Uri.parse(sb.toString());
                Intent it = new Intent("android.intent.action.VIEW", uri);
                this.startActivity(it);
                break;
            } case R.id.outstanding_rl: {
                // Same stacking as the all-invoices row, with type 0 for the outstanding list.
                Fragment fragment = new DetailListFragment();
                Bundle args = new Bundle();
                args.putInt("type", 0);
                args.putString("client_id", clientId);
                args.putString("client_name", clientName);
                fragment.setArguments(args);
                FragmentManager fm = getFragmentManager();
                Objects.requireNonNull(fm);
                androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.detail_frame, fragment, "detail");
                ft.show(fragment);
                ft.commit();
            break;
        } case R.id.overdue_rl: {
            // Same stacking again, with type 1 for the overdue list.
            Fragment fragment = new DetailListFragment();
            Bundle args = new Bundle();
            args.putInt("type", 1);
            args.putString("client_id", clientId);
            args.putString("client_name", clientName);
            fragment.setArguments(args);
            FragmentManager fm = getFragmentManager();
            Objects.requireNonNull(fm);
            androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.detail_frame, fragment, "detail");
            ft.show(fragment);
            ft.commit();

            break;
        }
            case R.id.phone_ll: {

                // ACTION_DIAL puts the number into the dialer without placing the call.
                StringBuilder sb = app.outline.StringAndPrefsUtils.builderOf("tel:");
                sb.append(this.phone);
                Uri uri = Uri.parse(sb.toString());
                Intent it = new Intent("android.intent.action.DIAL", uri);
                this.startActivity(it);
                break;
            }
        }
    }

    /**
     * Runs on the executor thread and writes its results into the given fragment's fields instead
     * of returning them. It takes the start of today as the overdue cutoff, loads the client row,
     * and starts a photo download when the cropped file is missing. It then reads three aggregate
     * cursors for outstanding, overdue and all invoices, each with the balance in column 0 and the
     * count in column 1.
     */
    public static void loadClient(ClientDetailFragment fragment, String clientId) {

        // Hour, minute, second and millisecond are zeroed, so cur is derived from today with no
        // time of day; it is passed to the overdue query as the cutoff.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        long cur = CommonUtils.setCalendarTime(calendar, Calendar.SECOND, 0, Calendar.MILLISECOND, 0);
        fragment.client = fragment.database.getClient(clientId);
        String imgName = fragment.client.photoId;

        // Download it from cloud if not available locally
        if (!TextUtils.isEmpty(imgName)) {

            String cropDir = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), fragment.storagePath, "/Image/crop");
            File ava = new File(cropDir, CommonUtils.concat(imgName, ".jpg"));
            // The download targets the same crop directory and file name that messageHandler
            // reads. AvatarBitmapCallback shows the image once it lands, because the handler may
            // already have run by then.
            if (!ava.exists()) {
                ImageDownloader imageDownloader = new ImageDownloader(fragment.context);
                imageDownloader.download(
                        cropDir,
                        CommonUtils.concat(imgName, ".jpg"),
                        CommonUtils.concat(imgName, ".jpg"),
                        new AvatarBitmapCallback(fragment, ava));
            }
        }

        Cursor ocur = fragment.database.queryClientOutstanding(clientId);
        if (ocur.getCount() > 0) {
            ocur.moveToFirst();
            fragment.outstandingBalance = ocur.getDouble(0);
            fragment.invoiceCount = ocur.getInt(1);
            // Rounded half-up to two places; for example, 3.456 becomes 3.46.
            fragment.outstandingBalance = new BigDecimal(fragment.outstandingBalance).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        ocur.close();

        Cursor ov = fragment.database.queryClientOverdue(clientId, cur);
        if (ov.getCount() > 0) {
            ov.moveToFirst();
            fragment.overdueBalance = ov.getDouble(0);
            fragment.overdueCount = ov.getInt(1);
            fragment.overdueBalance = new BigDecimal(fragment.overdueBalance).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        ov.close();

        // For the all-invoices total the rounding happens after close, so it also applies when the
        // cursor was empty.
        Cursor all = fragment.database.queryClientTotal(clientId);
        if (all.getCount() > 0) {
            all.moveToFirst();
            fragment.allBalance = all.getDouble(0);
            fragment.allInvoiceCount = all.getInt(1);
        }
        all.close();
        fragment.allBalance = new BigDecimal(fragment.allBalance).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

    }

    /**
     * Reads the client id from the "data_id" argument; with no arguments clientId stays null.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new app.invoice.InvoiceDao(context);
        storagePath = AppUtils.getStorageDirPath(context);
        // One executor per fragment instance; the first load and every result-driven reload share
        // it.
        executor = Executors.newSingleThreadExecutor();
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            clientId = bundle.getString("data_id");
        }
    }

    /**
     * Every view is bound before the first load is queued, so the handler, which runs afterwards,
     * finds them all set.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_client_detail, container, false);
        editText = rootView.findViewById(R.id.edit_tv);
        avatar = rootView.findViewById(R.id.avatar_iv);
        starredIcon = rootView.findViewById(R.id.starred_iv);
        nameText = rootView.findViewById(R.id.name_tv);
        emailLayout = rootView.findViewById(R.id.email_ll);
        messageLayout = rootView.findViewById(R.id.message_ll);
        phoneLayout = rootView.findViewById(R.id.phone_ll);
        addressText = rootView.findViewById(R.id.address_tv);
        notesText = rootView.findViewById(R.id.notes_tv);
        outstandingBalanceText = rootView.findViewById(R.id.outstanding_balance_tv);
        outstandingCountText = rootView.findViewById(R.id.outstanding_count_tv);
        overdueBalanceText = rootView.findViewById(R.id.overdue_balance_tv);
        overdueCountText = rootView.findViewById(R.id.overdue_count_tv);
        allInvoiceCountText = rootView.findViewById(R.id.all_invoice_count_tv);
        allBalanceText = rootView.findViewById(R.id.all_balance_tv);
        outstandingLayout = rootView.findViewById(R.id.outstanding_rl);
        overdueLayout = rootView.findViewById(R.id.overdue_rl);
        allInvoiceLayout = rootView.findViewById(R.id.all_invoice_rl);
        emailIcon = rootView.findViewById(R.id.email_iv);
        messageIcon = rootView.findViewById(R.id.msg_iv);
        phoneIcon = rootView.findViewById(R.id.phone_iv);
        emailText = rootView.findViewById(R.id.email_tv);
        messageText = rootView.findViewById(R.id.msg_tv);
        phoneText = rootView.findViewById(R.id.phone_tv);
        addInvoiceText = rootView.findViewById(R.id.add_invoice);
        // The edit link is made visible here, whatever the layout's default is.
        editText.setVisibility(View.VISIBLE);
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                loadClient(ClientDetailFragment.this, clientId);
                messageHandler.sendEmptyMessage(0);
            }
        });

        // Listeners are attached here, but the handler later turns off clickability for contact
        // rows whose data is empty.
        emailLayout.setOnClickListener(this);
        messageLayout.setOnClickListener(this);
        phoneLayout.setOnClickListener(this);
        outstandingLayout.setOnClickListener(this);
        overdueLayout.setOnClickListener(this);
        allInvoiceLayout.setOnClickListener(this);
        editText.setOnClickListener(this);
        addInvoiceText.setOnClickListener(this);
        return rootView;
    }

}
