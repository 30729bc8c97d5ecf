/*
 * Shows the setup checklist reached after a local account is created. It can open company details,
 * invoice style or payment setup, start an invoice, or skip to the main screen. The three setup
 * screens start for a result with codes 900, 901 and 902. onActivityResult uses the code to put a
 * done icon on the matching button. Only set-up-later finishes this screen. The other choices
 * return here when their screen closes.
 */
package com.elnovel.invoice.ui.login;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elnovel.invoice.MainActivity;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.invoice.AddInvoiceActivity;
import com.elnovel.invoice.ui.settings.CompanyInfoActivity;
import com.elnovel.invoice.ui.settings.InvoiceStyleActivity;
import com.elnovel.invoice.ui.settings.PaymentInsSetUpActivity;
import com.elnovel.invoicepro.a.R;

import base.BaseActivity;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

    public TextView setCompanyButton;
    public TextView customInvoiceButton;
    public TextView setPaymentButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        //去掉标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        getSharedPreferences("com.appxy.invoice", MODE_PRIVATE);
        setCompanyButton = findViewById(R.id.set_company);
        customInvoiceButton = findViewById(R.id.custom_invoice);
        setPaymentButton = findViewById(R.id.set_payment);

        TextView addInvoiceButton = findViewById(R.id.add_invoice);
        TextView setUpLaterButton = findViewById(R.id.set_up_later);

    }


    @Override
    public void onClick(View view) {
        // Each setup screen has its own request code so onActivityResult can tell which button to
        // mark. Add-invoice and set-up-later start plain activities.
        switch (view.getId()){
            case R.id.set_company:
                Intent companyIntent = new Intent(WelcomeActivity.this, CompanyInfoActivity.class);
                // Opens company editing on the id held in MyApplication.companyId, which
                // StartActivity's sign-later path fills.
                companyIntent.putExtra("isEdit",true);
                companyIntent.putExtra("company_id",MyApplication.companyId);
                startActivityForResult(companyIntent,900);
                break;
            case R.id.custom_invoice:
                Intent invoiceStyleIntent = new Intent(WelcomeActivity.this,InvoiceStyleActivity.class);
                startActivityForResult(invoiceStyleIntent,901);
                break;
            case R.id.set_payment:
                Intent paymentSetUpActivity = new Intent(WelcomeActivity.this, PaymentInsSetUpActivity.class);
                startActivityForResult(paymentSetUpActivity,902);
                break;
            case R.id.add_invoice:
                Intent intent = new Intent(WelcomeActivity.this, AddInvoiceActivity.class);
                // Starts the invoice screen with first_set set to true; this screen is not
                // finished and stays beneath it.
                intent.putExtra("first_set", true);
                startActivity(intent);
                break;
            case R.id.set_up_later:
                Intent mainIntent = new Intent(WelcomeActivity.this,MainActivity.class);
                startActivity(mainIntent);
                finish();
                break;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Marks the matching button with the done icon on its right for any result code, a cancel
        // included; returning from the style screen (901), for example, marks customInvoiceButton.
        // setBounds is needed because setCompoundDrawables draws the drawable with the bounds it
        // already has.
        super.onActivityResult(requestCode, resultCode, data);
        Drawable drawable;
        switch (requestCode){
            case 900:
                drawable = getResources().getDrawable(R.mipmap.nav_done);
                drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
                setCompanyButton.setCompoundDrawables(null,null,drawable,null);
                break;
            case 901:
                drawable = getResources().getDrawable(R.mipmap.nav_done);
                drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
                customInvoiceButton.setCompoundDrawables(null,null,drawable,null);
                break;
            case 902:
                drawable = getResources().getDrawable(R.mipmap.nav_done);
                drawable.setBounds(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
                setPaymentButton.setCompoundDrawables(null,null,drawable,null);
                break;
        }
    }
}
