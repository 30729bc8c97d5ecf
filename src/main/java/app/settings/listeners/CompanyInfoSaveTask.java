/*
 * Background job that saves one company's details locally, pushes them to cloud sync and then
 * uploads a changed logo to S3. A new company is appended to the user's stored company list. An
 * edited company either replaces the default company record, when its id matches the default
 * company's id, or replaces its own entry in that list. Every input is read from fields of the
 * activity, so those fields must be set before the job runs.
 */
package app.settings.listeners;

import app.invoice.draw.CommonUtils;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui.settings.CompanyInfoActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import model.CompanyInfo;
import transfer.UploadListener;
import app.util.AppUtils;

public final class CompanyInfoSaveTask implements Runnable {

    public final CompanyInfoActivity activity;

    public CompanyInfoSaveTask(CompanyInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // One network timestamp is taken up front and used for every local save, cloud call and
        // sync mark in this run, so they all carry the same update time.
        long updateTime = AppUtils.getNetworkTime();
        // The company fields are serialized once to a JSON string. That same string is then
        // appended to the list, saved as the default company, or swapped into the list below.
        String companyFieldVal = SyncHelper.companyFieldsToJson(activity.companyId,
                activity.logoName, activity.companyName, activity.taxName,
                activity.taxNumber, activity.address0, activity.address1,
                activity.address2, activity.phone, activity.fax, activity.email,
                activity.website, true);

        // The stored list is one string of company JSON objects joined by the separator <---->;
        // two companies A and B are stored as A<---->B.
        String oldValue = activity.companyDb.getCompanyList(MyApplication.userId);
        Log.e("add before", oldValue + " ");
        if (!activity.isEdit) {
            if (!TextUtils.isEmpty(oldValue))
                companyFieldVal = TextHelper.concatThree(oldValue, "<---->", companyFieldVal);
            activity.companyDb.saveCompanyList(MyApplication.userId, companyFieldVal, updateTime);
            try {
                CloudSync.updateOtherCompanies(MyApplication.userId, companyFieldVal, updateTime);
                Log.e("add company", companyFieldVal + "   ");
                // The sync time is recorded only if updateOtherCompanies did not throw; the local list is
                // saved either way.
                activity.companyDb.markSettingsSynced(MyApplication.userId, updateTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String defaultDesign = activity.companyDb.getDefaultDesign(MyApplication.userId);
            CompanyInfo defaultCompany =
                    SyncHelper.companyFromJson(activity.companyDb.getCompanyData(MyApplication.userId));
            String defaultCompanyId = null;
            if (defaultCompany != null) {
                defaultCompanyId = defaultCompany.companyId;
            }
            // The ids count as equal when both are empty or both are the same text. An empty id on
            // one side and a set id on the other means a different company.
            if ((TextUtils.isEmpty(defaultCompanyId) && TextUtils.isEmpty(activity.companyId))
                    || (!TextUtils.isEmpty(defaultCompanyId) && defaultCompanyId.equals(activity.companyId))) {
                activity.companyDb.saveCompanyData(MyApplication.userId, companyFieldVal, updateTime);
                Log.e("change logo", ">>>>>>>>>>>>>>" + activity.logoName);
                // The logo_id in the default design is rewritten only when the logo changed. If
                // the design is not valid JSON, the exception is printed and the unchanged design
                // string is saved back.
                if (activity.logoChanged) {
                    try {
                        JSONObject json = new JSONObject(defaultDesign);
                        json.put("logo_id", activity.logoName);
                        defaultDesign = json.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    activity.companyDb.saveDefaultDesign(MyApplication.userId, defaultDesign);
                }
                try {
                    Log.e("update design", defaultDesign + "  ");
                    CloudSync.updateCompany(MyApplication.userId, companyFieldVal, defaultDesign, oldValue, updateTime);
                    activity.companyDb.markSettingsSynced(MyApplication.userId, updateTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (!TextUtils.isEmpty(oldValue)) {
                    // replace the edited company's entry in the stored list
                    String[] companies = oldValue.split("<---->");
                    for (String company : companies) {
                        try {
                            JSONObject json = new JSONObject(company);
                            String companyId = json.optString("company_id");
                            Log.e("edit company", activity.companyId + "   " + companyId);
                            if ((TextUtils.isEmpty(activity.companyId)
                                    && TextUtils.isEmpty(companyId))
                                    || (!TextUtils.isEmpty(activity.companyId)
                                    && activity.companyId.equals(companyId))) {
                                // String.replace swaps the exact text of the matched entry, and
                                // break stops at the first matching company. Entries that fail to
                                // parse are skipped.
                                oldValue = oldValue.replace(company, companyFieldVal);
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The list is saved even when no entry matched; in that case it is written back
                // unchanged.
                activity.companyDb.saveCompanyList(MyApplication.userId, oldValue, updateTime);
                try {
                    // A null company value is passed because the edited company is not the default
                    // one. The updated list goes in the list argument.
                    CloudSync.updateCompany(MyApplication.userId, null, defaultDesign, oldValue, updateTime);
                    activity.companyDb.markSettingsSynced(MyApplication.userId, updateTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (activity.logoChanged) {
            TransferUtility transferUtility = TransferUtility.builder()
                    .context(activity)
                    .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                    .s3Client(CloudSync.getS3Client(activity))
                    .build();
            // Registers the network-loss handler that the transfer utility uses to pause and
            // resume transfers when connectivity drops.
            TransferNetworkLossHandler.getInstance(activity);
            // The local path is built from storageDir, /Image/photos/, the logo name and .png. The
            // upload key is the logo name with .jpg.
            String imagePath = app.outline.TextAndExportUtils.appendBoth(new StringBuilder().append(activity.storageDir)
                    .append("/Image/photos/"), activity.logoName, ".png");
            String imageName = app.outline.TextAndExportUtils.appendBoth(new StringBuilder(), activity.logoName, ".jpg");
            File file = new File(imagePath);
            // A missing file skips the upload silently. Transfer progress is reported to
            // UploadListener.
            if (file.exists()) {
                TransferObserver observer = transferUtility.upload("invoicerpro-imagestorage", imageName, file);
                observer.setTransferListener(new UploadListener());
            }
        }
    }
}
