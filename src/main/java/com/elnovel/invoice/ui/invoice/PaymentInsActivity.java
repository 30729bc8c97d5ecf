/*
 * Shows the activity_payment_ins layout; onCreate only sets the content view, and the class holds
 * no state or other logic.
 */
package com.elnovel.invoice.ui.invoice;

import android.os.Bundle;

import base.BaseActivity;

import com.elnovel.invoicepro.a.R;

public class PaymentInsActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_ins);
    }
}
