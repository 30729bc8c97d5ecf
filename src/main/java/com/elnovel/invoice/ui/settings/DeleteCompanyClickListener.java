/*
 * Deletes a company when a dialog button is pressed: it deletes it from the local company database
 * at once, and if it was the app's chosen company, switches MyApplication and the preferences to
 * the default company. It then finishes the activity with result code 909 while a background task
 * does the rest. The task marks the company deleted. If it was the current company from
 * getCompanyData, it makes the first other company current and copies that company's logo_id into
 * the default design. Either way it removes one entry from the "<---->"-separated list of other
 * companies. The list is saved locally, then sent with the company and default design through
 * CloudSync, and the logo logoName plus ".png" is deleted from S3.
 */
package com.elnovel.invoice.ui.settings;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elnovel.invoice.MyApplication;

import app.util.AppUtils;

import cloud.CloudSync;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeleteCompanyClickListener implements DialogInterface.OnClickListener {

    @NonNull
    public final CompanyInfoActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Runs on the main thread before getDefaultCompanyId is called below, so that lookup
        // happens after the delete.
        this.activity.companyDb.deleteCompany(this.activity.companyId);
        Log.e("delete company", this.activity.companyId + "   " + MyApplication.companyId);
        // A null-safe equality test: true when both ids are null or both are equal, meaning the
        // company being deleted is the one the app has chosen.
        if ((MyApplication.companyId == null && this.activity.companyId == null) || (MyApplication.companyId != null && MyApplication.companyId.equals(this.activity.companyId))){
            String rest_company = this.activity.companyDb.getDefaultCompanyId(MyApplication.userId);
            Log.e("delete company next id", rest_company + " ");
            MyApplication.companyId = rest_company;
            // The new choice is kept both in memory and in preferences under "company_chose_id",
            // so the two agree after the delete.
            app.outline.StringAndPrefsUtils.commitString(this.activity.prefs, "company_chose_id", rest_company);
        }
        this.activity.executor.execute(new Runnable() {
            @Override
            public final void run() {
                // One device timestamp is shared by markCompanyDeleted, saveCompanyData and
                // saveCompanyList, so these local writes carry the same time.
                long createTime = System.currentTimeMillis();
                DeleteCompanyClickListener.this.activity.companyDb.markCompanyDeleted(MyApplication.userId, DeleteCompanyClickListener.this.activity.companyId, createTime);
                String company_json = DeleteCompanyClickListener.this.activity.companyDb.getCompanyData(MyApplication.userId);
                // Stays null only if getCompanyData's string fails to parse.
                String company_id = null;
                try {
                    JSONObject company = new JSONObject(company_json);
                    company_id = company.optString("company_id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String jsons_default = DeleteCompanyClickListener.this.activity.companyDb.getDefaultDesign(MyApplication.userId);
                String jsons_com = DeleteCompanyClickListener.this.activity.companyDb.getCompanyList(MyApplication.userId);
                Log.e("replace move data", jsons_com + "  ");
                // The deleted company was the current one in getCompanyData. Its replacement from getFirstOtherCompany becomes
                // current through saveCompanyData and lends its logo_id to the default settings. If getFirstOtherCompany returns
                // null, nothing is replaced.
                if ((company_id == null && DeleteCompanyClickListener.this.activity.companyId == null) || (company_id != null && company_id.equals(DeleteCompanyClickListener.this.activity.companyId))) {
                    JSONObject companyObject = DeleteCompanyClickListener.this.activity.companyDb.getFirstOtherCompany(MyApplication.userId);
                    if (companyObject != null) {
                        // replace_id is the id matched against the list entries below, so the
                        // replacement company is not also kept among the others.
                        String replace_id = companyObject.optString("company_id");
                        String ionic_id = companyObject.optString("logo_id");
                        // company_json now holds the replacement, so the later updateCompany call
                        // sends it as the current company.
                        company_json = companyObject.toString();
                        DeleteCompanyClickListener.this.activity.companyDb.saveCompanyData(MyApplication.userId, company_json, createTime);
                        try {
                            // Point the default settings at the replacement company's logo
                            JSONObject settingJson = new JSONObject(jsons_default);
                            settingJson.put("logo_id", ionic_id);
                            jsons_default = settingJson.toString();
                            // saveDefaultDesign is reached only if the stored design parses; on an
                            // exception the design is left unsaved, and jsons_default still holds
                            // the old text sent to the cloud.
                            DeleteCompanyClickListener.this.activity.companyDb.saveDefaultDesign(MyApplication.userId, jsons_default);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The replacement company is now current, so drop it from the list of other companies
                        if (!TextUtils.isEmpty(jsons_com)) {
                            String[] compaines = jsons_com.split("<---->");
                            int count = compaines.length;
                            for(int index = 0; index < count; ++index) {
                                String json = compaines[index];

                                try {
                                    JSONObject company = new JSONObject(json);
                                    String company_id_i = company.optString("company_id");
                                    if (replace_id == null && company_id_i == null) {
                                        if (jsons_com.contains(json + "<---->")) {
                                            jsons_com = jsons_com.replace(json + "<---->", "");
                                        } else if (jsons_com.contains("<---->" + json)) {
                                            jsons_com = jsons_com.replace("<---->" + json, "");
                                        } else {
                                            jsons_com = jsons_com.replace(json, "");
                                        }
                                    } else if (replace_id != null && replace_id.equals(company_id_i)) {
                                        if (jsons_com.contains(json + "<---->")) {
                                            jsons_com = jsons_com.replace(json + "<---->", "");
                                        } else if (jsons_com.contains("<---->" + json)) {
                                            jsons_com = jsons_com.replace("<---->" + json, "");
                                        } else {
                                            jsons_com = jsons_com.replace(json, "");
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    // The deleted company was not the current one, so only its own entry is
                    // removed from the list of others.
                    if (!TextUtils.isEmpty(jsons_com)) {
                        String[] compaines = jsons_com.split("<---->");
                        int count = compaines.length;
                        for(int index = 0; index < count; ++index) {
                            String json = compaines[index];

                            try {
                                JSONObject company = new JSONObject(json);
                                String company_id_i = company.optString("company_id");
                                // Skips every entry except the one whose company_id equals the
                                // activity's companyId, or the one with a null id when the
                                // activity's companyId is also null.
                                if ((DeleteCompanyClickListener.this.activity.companyId != null || company_id_i != null) && (DeleteCompanyClickListener.this.activity.companyId == null || !DeleteCompanyClickListener.this.activity.companyId.equals(company_id_i))) {
                                    continue;
                                }
                                // Removing the entry together with one separator keeps the list
                                // well formed: in "A<---->B<---->C", removing B finds "B<---->"
                                // and leaves "A<---->C"; removing C finds only "<---->C" and
                                // leaves "A<---->B"; a lone "A" matches neither form and becomes
                                // "".
                                if (jsons_com.contains(json + "<---->")) {
                                    jsons_com = jsons_com.replace(json + "<---->", "");
                                } else if (jsons_com.contains("<---->" + json)) {
                                    jsons_com = jsons_com.replace("<---->" + json, "");
                                } else {
                                    jsons_com = jsons_com.replace(json, "");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                Log.e("remive company result", jsons_com + " ");
                // The literal text "null" is treated as no list before it is saved and sent.
                if ("null".equals(jsons_com)) {
                    jsons_com = null;
                }
                // Saved locally with device time first. markSettingsSynced gets network time, and only after the
                // cloud update returns.
                DeleteCompanyClickListener.this.activity.companyDb.saveCompanyList(MyApplication.userId, jsons_com, createTime);
                try {
                    // If getNetworkTime or updateCompany throws, markSettingsSynced is skipped and
                    // only the local save above stands.
                    long currentTime = AppUtils.getNetworkTime();
                    CloudSync.updateCompany(MyApplication.userId, company_json, jsons_default, jsons_com, currentTime);
                    DeleteCompanyClickListener.this.activity.companyDb.markSettingsSynced(MyApplication.userId, currentTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The logo is deleted only when logoName is non-empty, and this runs whether or
                // not the cloud update succeeded.
                if (!TextUtils.isEmpty(DeleteCompanyClickListener.this.activity.logoName)) {
                    try {
                        CompanyInfoActivity activity = DeleteCompanyClickListener.this.activity;
                        AWSConfiguration configuration = AWSMobileClient.getInstance().getConfiguration();
                        TransferUtility transferUtility = TransferUtility.builder().context(activity).awsConfiguration(configuration).s3Client(CloudSync.getS3Client(activity)).build();
                        TransferNetworkLossHandler.getInstance(activity);
                        final String imgName_2 = DeleteCompanyClickListener.this.activity.logoName + ".png";

                        try {
                            // The S3 key is logoName plus ".png" in the "invoicerpro-imagestorage"
                            // bucket; a failure is printed and otherwise ignored.
                            CloudSync.getS3Client(activity).deleteObject("invoicerpro-imagestorage", imgName_2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e_2) {
                        e_2.printStackTrace();
                    }
                }
            }
        });
        // setResult and finish run right after the task is queued, not after it completes, so the
        // task keeps reading the finished activity's fields on the executor thread.
        this.activity.setResult(909);
        this.activity.finish();
    }

    public DeleteCompanyClickListener(@NonNull CompanyInfoActivity activity) {
        this.activity = activity;
    }
}
