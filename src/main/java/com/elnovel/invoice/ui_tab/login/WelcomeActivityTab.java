/*
 * Shows the welcome screen that lists setup steps: company details, invoice style, payment
 * instructions, a first invoice, or skipping to the main screen. onClick starts each setup screen
 * for a result with request codes 900, 901 and 902. onActivityResult matches the same codes to put
 * a done mark on the row that was visited. Skipping opens MainActivityTab and finishes this
 * screen, while adding an invoice leaves this screen underneath.
 */
package com.elnovel.invoice.ui_tab.login;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.MainActivityTab;
import com.elnovel.invoice.ui_tab.invoice.AddInvoiceActivityTab;
import com.elnovel.invoice.ui_tab.settings.CompanyInfoActivityTab;
import com.elnovel.invoice.ui_tab.settings.InvoiceStyleActivityTab;
import com.elnovel.invoice.ui_tab.settings.PaymentInsSetUpActivityTab;
import com.elnovel.invoicepro.a.R;

import base.BaseActivity;

public class WelcomeActivityTab extends BaseActivity implements View.OnClickListener {

    public TextView setCompanyView;
    public TextView customInvoiceView;
    public TextView setPaymentView;

    /**
     * A step is marked done whenever its screen returns, whatever the resultCode, so backing out
     * of a setup screen still shows the mark. Codes other than 900 to 902 change nothing.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Drawable drawable = null;
        switch (requestCode) {
            case 900:
                drawable = getResources().getDrawable(R.mipmap.nav_done);
                // setCompoundDrawables draws using the drawable's bounds, so they are set to its
                // intrinsic size first; with empty bounds the mark would not appear.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                setCompanyView.setCompoundDrawables(null, null, drawable, null);
                break;
            case 901:
                drawable = getResources().getDrawable(R.mipmap.nav_done);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                customInvoiceView.setCompoundDrawables(null, null, drawable, null);
                break;
            case 902:
                drawable = getResources().getDrawable(R.mipmap.nav_done);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                setPaymentView.setCompoundDrawables(null, null, drawable, null);
                break;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        getSharedPreferences("com.appxy.invoice", MODE_PRIVATE);
        setCompanyView = (TextView) this.findViewById(R.id.set_company);
        customInvoiceView = (TextView) this.findViewById(R.id.custom_invoice);
        setPaymentView = (TextView) this.findViewById(R.id.set_payment);
        TextView addInvoiceView = (TextView) this.findViewById(R.id.add_invoice);
        TextView setUpLaterView = (TextView) this.findViewById(R.id.set_up_later);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The company editor opens in edit mode on MyApplication.companyId, the company
            // created by StartActivityTab's skip flow.
            case R.id.set_company:
                Intent intent = new Intent(this, CompanyInfoActivityTab.class);
                intent.putExtra("isEdit", true);
                intent.putExtra("company_id", MyApplication.companyId);
                startActivityForResult(intent, 900);
                break;
            case R.id.custom_invoice:
                Intent invoiceIntent = new Intent(this, InvoiceStyleActivityTab.class);
                startActivityForResult(invoiceIntent, 901);
                break;
            case R.id.set_payment:
                Intent paymentIntent = new Intent(this, PaymentInsSetUpActivityTab.class);
                startActivityForResult(paymentIntent, 902);
                break;
            case R.id.add_invoice: {
                Intent addIntent = new Intent(this, AddInvoiceActivityTab.class);
                // Passes first_set as true to the invoice editor. This screen is not finished, so
                // pressing back returns to the setup list.
                addIntent.putExtra("first_set", true);
                startActivity(addIntent);
            }
            break;
            case R.id.set_up_later: {
                Intent lalerIntent = new Intent(this, MainActivityTab.class);
                startActivity(lalerIntent);
                // Finishing keeps back navigation from the main screen away from this list. This
                // case has no break and falls into default, which only breaks.
                finish();
            }
            default:
                break;
        }
    }
}
