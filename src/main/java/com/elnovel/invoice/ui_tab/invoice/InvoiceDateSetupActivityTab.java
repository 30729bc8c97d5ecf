/*
 * Edits an invoice's number, invoice date, due date and payment terms in a dialog-sized screen and
 * hands them back to its caller. The caller's "data" bundle fills the fields, with both dates
 * moved to midnight and the terms taken as the whole-day gap between them. The two date pickers
 * and the terms text field each update the other values, so termsDays stays the due date minus the
 * invoice date in days. The dateChanged flag links the pickers to the text watcher: a picker sets
 * it before it writes the terms text, and the watcher then skips its own recalculation once and
 * clears the flag. Save puts the three values back under the same keys with RESULT_OK, and any
 * menu item closes the screen.
 */
package com.elnovel.invoice.ui_tab.invoice;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import app.invoice.InvoiceDao;

import app.list.PasswordLockActivity;
import app.invoice.draw.CommonUtils;
import app.outline.TextAndExportUtils;
import app.util.AppUtils;

import com.elnovel.invoicepro.a.R;


import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InvoiceDateSetupActivityTab extends PasswordLockActivity {
    public RelativeLayout invoiceDateRow;
    public TextView invoiceDateText;
    public EditText invoiceNumberEdit;
    public RelativeLayout dueDateRow;
    public TextView dueDateText;
    public EditText termsEdit;

    /**
     * Parsed from the number field at save time; if that text does not parse, the value received
     * in the bundle is returned unchanged.
     */
    public int invoiceNumber;
    /**
     * Epoch milliseconds; 0 means no date, and typed terms then do not move the due date.
     */
    public long invoiceDate = 0;
    public long dueDate = 0;
    /**
     * Whole days from invoiceDate to dueDate, shown in termsEdit followed by the localized days
     * word.
     */
    public int termsDays = 0;
    /**
     * Set by a date picker just before it rewrites termsEdit, so the next afterTextChanged call
     * sees the change as the picker's own and does not recompute dueDate from the text.
     */
    public boolean dateChanged = false;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_invoice_date);
        setDialogSize();
        new InvoiceDao(this);
        Toolbar toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        invoiceNumberEdit=(EditText)findViewById(R.id.num_et);
        invoiceDateText=(TextView)findViewById(R.id.invoice_date_tv);
        termsEdit=(EditText)findViewById(R.id.terms_et);
        dueDateText=(TextView)findViewById(R.id.due_date_tv);
        invoiceDateRow=(RelativeLayout)findViewById(R.id.invoice_date_rl);
        dueDateRow=(RelativeLayout)findViewById(R.id.due_date_rl);

        Intent intent=getIntent();
        if(intent!=null){
            // Read under the keys invoice_num, invoice_date and due_date; a missing date reads as
            // 0.
            Bundle bundleData=intent.getBundleExtra("data");
            invoiceNumber=bundleData.getInt("invoice_num",0);
            invoiceDate=bundleData.getLong("invoice_date");
            dueDate=bundleData.getLong("due_date");
            invoiceNumberEdit.setText(""+invoiceNumber);
            // Hour and minute are zeroed here, and the helper gets the second and millisecond
            // fields with 0, so both dates sit at midnight and their difference is a whole number
            // of days.
            Calendar calendar=Calendar.getInstance();
            calendar.setTimeInMillis(invoiceDate);
            calendar.set(Calendar.HOUR_OF_DAY,0);
            calendar.set(Calendar.MINUTE,0);
            invoiceDate=CommonUtils.setCalendarTime(calendar,Calendar.SECOND,0,Calendar.MILLISECOND,0);

            Calendar calendar2=Calendar.getInstance();
            calendar2.setTimeInMillis(dueDate);
            calendar2.set(Calendar.HOUR_OF_DAY,0);
            calendar2.set(Calendar.MINUTE,0);
            dueDate=CommonUtils.setCalendarTime(calendar2,Calendar.SECOND,0,Calendar.MILLISECOND,0);

            if(invoiceDate>0){
                // A zero date leaves the label with the text from its layout.
                invoiceDateText.setText(AppUtils.formatMediumDateAlt(invoiceDate));
            }
            if(dueDate>0){
                dueDateText.setText(AppUtils.formatMediumDateAlt(dueDate));
            }
            // Rounded to whole days, so a clock change drops no day. For example, a gap of
            // 2,592,000,000 ms gives 2,592,000,000/1000/3600/24 = 30 days.
            termsDays=(int)Math.round((dueDate-invoiceDate)/1000.0/3600/24);
            Log.e("terms",termsDays+"  ");
            termsEdit.setText(termsDays+" "+getResources().getString(R.string.days));
            // Selecting all on focus lets a tap replace the whole "N days" text, whose first
            // number the watcher below reads.
            termsEdit.setSelectAllOnFocus(true);



        }

        invoiceDateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Seeded from the current invoice date, so the picker opens on it and the midnight
                // time of day survives when only year, month and day are replaced.
                final Calendar calendar=Calendar.getInstance();
                calendar.setTimeInMillis(invoiceDate);
                DatePickerDialog dialog=new DatePickerDialog(InvoiceDateSetupActivityTab.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        calendar.set(Calendar.YEAR,year);
                        calendar.set(Calendar.MONTH,month);
                        calendar.set(Calendar.DAY_OF_MONTH,day);
                        // The due date stays put and the terms follow it: with invoice 1 Mar and
                        // due 31 Mar (30 days), picking 10 Mar gives 21 days.
                        invoiceDate=calendar.getTimeInMillis();
                        Log.e("invoice date",new Date(invoiceDate)+" "+new Date(dueDate));
                        termsDays=(int)Math.round((dueDate-invoiceDate)/1000.0/3600/24);
                        Log.e("terms day",termsDays+" ");
                        // Must be set before termsEdit.setText below, which fires the watcher;
                        // otherwise the watcher would reparse the text and move the due date.
                        dateChanged=true;
                        // An invoice date on or after the due date clamps terms to 0 and pulls the
                        // due date to the invoice date; picking 5 Apr against a 31 Mar due date
                        // gives -5, so both dates become 5 Apr.
                        if(termsDays<=0){
                            termsDays=0;
                            dueDate=invoiceDate;
                            dueDateText.setText(AppUtils.formatMediumDateAlt(dueDate));
                        }
                        termsEdit.setText(termsDays+" "+getResources().getString(R.string.days));

                        invoiceDateText.setText(AppUtils.formatMediumDateAlt(invoiceDate));

                    }
                },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
        dueDateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Calendar calendar=Calendar.getInstance();
                calendar.setTimeInMillis(dueDate);
                DatePickerDialog dialog=new DatePickerDialog(InvoiceDateSetupActivityTab.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        calendar.set(Calendar.YEAR,year);
                        calendar.set(Calendar.MONTH,month);
                        calendar.set(Calendar.DAY_OF_MONTH,day);
                        dueDate=calendar.getTimeInMillis();
                        termsDays=(int)Math.round((dueDate-invoiceDate)/1000.0/3600/24);
                        dateChanged=true;
                        // A due date before the invoice date is not kept: terms become 0 and the
                        // due date snaps back to the invoice date before the due text is written.
                        if(termsDays<=0){
                            termsDays=0;
                            dueDate=invoiceDate;

                        }
                        termsEdit.setText(termsDays+" "+getResources().getString(R.string.days));
                        dueDateText.setText(AppUtils.formatMediumDateAlt(dueDate));

                    }
                },calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
            }
        });
        // Attached after the initial terms text is set, so that text does not recompute the due
        // date; from then on it fires for typing and for each picker's setText.
        termsEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // text set by a date picker does not recalculate the due date
                if(!dateChanged){

                    // Starts from "0", so empty or number-free text gives 0 days, which makes the
                    // due date equal the invoice date.
                    String amountString="0";
                    if(editable!=null
                            && TextAndExportUtils.trimmedLength(editable) > 0
                            ) {
                        // Takes the first run of digits, with an optional decimal part: "15 days"
                        // yields "15" and "-5" yields "5"; a match such as "7.5", or one too large
                        // for an int, fails parseInt and leaves termsDays as it was.
                        Pattern p2 = Pattern.compile("[0-9]+\\.{0,1}[0-9]*");
                        Matcher m2 = p2.matcher(editable.toString());
                        if (m2.find()) {

                            amountString = m2.group();
                        }
                    }
                    if(TextUtils.isEmpty(amountString)||amountString.trim().length()<=0){
                        amountString="0";
                    }
                    try{
                        int days=Integer.parseInt(amountString);
                        termsDays=days;
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    // Without an invoice date there is nothing to add to, so only termsDays
                    // changes. Adding to DAY_OF_MONTH rolls over months, so 20 Jan plus 30 days
                    // gives 19 Feb.
                    if(invoiceDate>0){
                        Log.e("set terms",termsDays+" ");
                        Calendar calendar=Calendar.getInstance();
                        calendar.setTimeInMillis(invoiceDate);
                        calendar.add(Calendar.DAY_OF_MONTH,termsDays);
                        dueDate=calendar.getTimeInMillis();

                        dueDateText.setText(AppUtils.formatMediumDateAlt(dueDate));
                    }
                }else{
                    // Uses up the flag, so the next edit by the user is parsed again.
                    dateChanged=false;
                }
            }
        });
    }
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Only the save item sets a result; any other item finishes without setResult, so the caller
     * receives RESULT_CANCELED.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        if(id==R.id.save){
            if(invoiceNumberEdit.getText()!=null){
                String dataString= app.invoice.AppUtils.getTrimmedText(invoiceNumberEdit);
                // Removes the localized days word before parsing; if the parse fails, the previous
                // invoiceNumber is kept.
                dataString=dataString.replace(getResources().getString(R.string.days),"");
                try {
                    invoiceNumber=Integer.parseInt(dataString);
                } catch (NumberFormatException e) {
                    e.printStackTrace();

                }

            }
            // Uses the same keys that onCreate read, so the caller unpacks the result the same way
            // it packed the request.
            Bundle bundleData=new Bundle();
            bundleData.putLong("invoice_date",invoiceDate);
            bundleData.putLong("due_date",dueDate);
            bundleData.putInt("invoice_num",invoiceNumber);
            Intent intent=new Intent();
            intent.putExtra("data",bundleData);
            setResult(Activity.RESULT_OK,intent);
        }
        finish();
        return super.onOptionsItemSelected(item);
    }
}
