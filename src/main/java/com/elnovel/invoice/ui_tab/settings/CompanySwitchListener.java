/*
 * Deletes a company when the user confirms the dialog, then brings local storage and the cloud
 * copy in line with the removal. The click first deletes the row. If the removed company was the
 * app's current one, it switches to the default company, stores that in preferences and broadcasts
 * a local "company_change". A task on the activity's executor then marks the deletion, repoints
 * the stored company data, design logo and company list, and uploads them. It finally deletes the
 * old logo from S3. The activity returns the company id with result code 909 and finishes at once,
 * without waiting for that task.
 */
package com.elnovel.invoice.ui_tab.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elnovel.invoice.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

import cloud.CloudSync;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.util.AppUtils;

public final class CompanySwitchListener implements DialogInterface.OnClickListener {

    /**
     * The activity whose database, prefs, executor, companyId and savedLogoName the handler reads;
     * it also serves as the Context for broadcasts and S3.
     */
    public final CompanyInfoActivityTab tab;

    public CompanySwitchListener(CompanyInfoActivityTab tab) {
        this.tab = tab;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CompanyInfoActivityTab lc = tab;
        lc.database.deleteCompany(lc.companyId);
        // Null-safe equality: true when both ids are null or both are equal, meaning the company
        // being deleted is the one MyApplication currently uses.
        if ((MyApplication.companyId == null && lc.companyId == null) || (MyApplication.companyId != null && MyApplication.companyId.equals(lc.companyId))) {
            MyApplication.companyId = lc.database.getDefaultCompanyId(MyApplication.userId);
            // commit writes synchronously, so the new id is stored before the broadcast below goes
            // out.
            lc.prefs.edit().putString("company_chose_id", MyApplication.companyId).commit();

            Intent broadcast = new Intent();
            broadcast.setAction("company_change");
            LocalBroadcastManager.getInstance(lc).sendBroadcast(broadcast);
        }

        // The runnable runs off the click thread and may still be running after finish() below; it
        // keeps using lc as a Context and for its database.
        lc.executor.execute(new Runnable() {
            @Override
            public void run() {
                // One local timestamp is shared by the deletion mark, the company data save and
                // the list save; the upload uses network time instead.
                long ltime = System.currentTimeMillis();
                lc.database.markCompanyDeleted(MyApplication.userId, lc.companyId, ltime);

                // optString gives an empty string for a missing key, so current_company_id stays
                // null only when the stored company data fails to parse.
                String mcd = lc.database.getCompanyData(MyApplication.userId);
                String current_company_id = null;
                try {
                    JSONObject json = new JSONObject(mcd);
                    current_company_id = json.optString("company_id");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // ml is the default design JSON and mco the company list, its entries joined by
                // the "<---->" separator.
                String ml = lc.database.getDefaultDesign(MyApplication.userId);
                String mco = lc.database.getCompanyList(MyApplication.userId);
                // Same null-safe comparison as above, this time against the company held in the
                // stored company data rather than MyApplication.companyId.
                if ((current_company_id == null && lc.companyId == null) || (current_company_id != null && current_company_id.equals(lc.companyId))) {

                    // When the deleted company is the stored one, the first other company replaces
                    // it; if there is none (null), company data, design and list are left as read.
                    JSONObject jsonres = lc.database.getFirstOtherCompany(MyApplication.userId);
                    String mCSelectedCompanyID;
                    if (jsonres != null) {
                        mCSelectedCompanyID = jsonres.optString("company_id");
                        String mCSelectedCompanyLogoID = jsonres.optString("logo_id");
                        mcd = jsonres.toString();
                        lc.database.saveCompanyData(MyApplication.userId, mcd, ltime);
                        try {
                            JSONObject jl = new JSONObject(ml);
                            // The design's logo_id follows the newly chosen company; if the design
                            // JSON does not parse, the design is not saved and ml keeps its old
                            // text.
                            jl.put("logo_id", mCSelectedCompanyLogoID);

                            ml = jl.toString();
                            lc.database.saveDefaultDesign(MyApplication.userId, ml);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (!TextUtils.isEmpty(mco)) {
                            // In this branch the entry dropped from the list is the newly chosen
                            // company, not the deleted one.
                            String[] mcoArray = mco.split("<---->");
                            for (String item : mcoArray) {
                                try {
                                    JSONObject companyJson = new JSONObject(item);
                                    String entryCompanyId = companyJson.optString("company_id");
                                    if ((mCSelectedCompanyID == null && entryCompanyId == null) || (mCSelectedCompanyID != null && mCSelectedCompanyID.equals(entryCompanyId))) {
                                        // Removing the entry with one neighbouring separator keeps
                                        // the list well formed: in "A<---->B<---->C", removing B
                                        // matches "B<---->" and gives "A<---->C". Removing the
                                        // last entry C matches "<---->C" and gives "A<---->B". A
                                        // lone entry becomes an empty string, and replace removes
                                        // every occurrence of the matched text.
                                        if (mco.contains(item + "<---->")) {
                                            mco = mco.replace(item + "<---->", "");
                                        } else if (mco.contains("<---->" + item)) {
                                            mco = mco.replace("<---->" + item, "");
                                        } else {
                                            mco = mco.replace(item, "");
                                        }
                                    }
                                } catch (JSONException ex) {
                                    // An entry that is not valid JSON is skipped and stays in the
                                    // list.
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    // The deleted company was not the stored one, so only its own entry is
                    // dropped, by the same separator-aware removal.
                    if (!TextUtils.isEmpty(mco)) {
                        String[] mcoArray = mco.split("<---->");
                        for (String item : mcoArray) {
                            try {
                                JSONObject companyJson = new JSONObject(item);
                                String entryCompanyId = companyJson.optString("company_id");
                                if ((lc.companyId == null && entryCompanyId == null) || (lc.companyId != null && lc.companyId.equals(entryCompanyId))) {
                                    if (mco.contains(item + "<---->")) {
                                        mco = mco.replace(item + "<---->", "");
                                    } else if (mco.contains("<---->" + item)) {
                                        mco = mco.replace("<---->" + item, "");
                                    } else {
                                        mco = mco.replace(item, "");
                                    }
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

                // The literal text "null" is turned into a real null before it is saved and
                // uploaded.
                String mcollist = "null".equals(mco) ? null : mco;
                lc.database.saveCompanyList(MyApplication.userId, mcollist, ltime);

                //upload company
                try {
                    // If fetching network time or the upload throws, the settings are not marked
                    // synced, and the local changes stay as saved above.
                    long curtimeutc = AppUtils.getNetworkTime();
                    CloudSync.updateCompany(MyApplication.userId, mcd, ml, mcollist, curtimeutc);
                    // The sync time is saved only if updateCompany returns without throwing, and
                    // equals the timestamp sent with it.
                    lc.database.markSettingsSynced(MyApplication.userId, curtimeutc);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // A null or empty savedLogoName skips the S3 step entirely.
                if (!TextUtils.isEmpty(lc.savedLogoName)) {
                    //remove the old company logo from S3
                    try {
                        TransferUtility.builder()
                                .context(lc)
                                .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                                .s3Client(CloudSync.getS3Client(lc))
                                .build();
                        //Use TransferNetworkLossHandler to enable auto pause/resume.
                        TransferNetworkLossHandler.getInstance(lc);

                        // The S3 key is the saved logo name plus ".png"; a failed delete is only
                        // logged, because the inner catch keeps it from reaching the outer one.
                        String listfilename = lc.savedLogoName + ".png";

                        try {
                            CloudSync.getS3Client(lc).deleteObject("invoicerpro-imagestorage", listfilename);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }
        });

        // The caller receives the deleted company's id under the "company_id" extra and must check
        // for result code 909.
        Intent intent = new Intent();
        intent.putExtra("company_id", lc.companyId);
        lc.setResult(909, intent);
        lc.finish();
    }
}
