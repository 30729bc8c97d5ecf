/*
 * Saves company details from CompanyInfoActivityTab to the local database and to the cloud. It
 * turns the activity's fields into one JSON string and reads the stored company list, whose
 * entries are JSON strings joined by "<---->". A new company is added to that list. An edited
 * company replaces the primary company data when its id matches the stored primary company;
 * otherwise it replaces its matching entry in the list. Local writes are stamped with device time
 * and cloud writes with network time, and a changed logo is uploaded at the end.
 */
package app.settings;

import android.text.TextUtils;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.ui_tab.settings.CompanyInfoActivityTab;

import cloud.CloudSync;
import app.invoice.SyncHelper;
import app.outline.TextAndExportUtils;
import model.CompanyInfo;
import app.settings.listeners.TextHelper;
import transfer.UploadListener;
import app.util.AppUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class CompanyInfoSaveTask implements Runnable {

    /**
     * Every input is read from this activity's fields: the company fields, the edit flag, the logo
     * state, the database and the storage path.
     */
    public final CompanyInfoActivityTab activity;

    public CompanyInfoSaveTask(final CompanyInfoActivityTab activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final long now = System.currentTimeMillis();

        final String company_cloud_str =
                SyncHelper.companyFieldsToJson(activity.companyId,
                        activity.logoFileName,
                        activity.companyName,
                        activity.taxName,
                        activity.taxNumber,
                        activity.addressLine1,
                        activity.addressLine2,
                        activity.addressLine3,
                        activity.phone,
                        activity.fax,
                        activity.email,
                        activity.website,
                        true);

        // Empty when no listed companies have been stored yet.
        String company_cloud_all = activity.database.getCompanyList(MyApplication.userId);

        if (!activity.isEdit) {
            // add company
            String company_cloud_save = "";
            // The stored list, the separator and the new entry are passed to concatThree, so
            // splitting on the separator later yields the old entries and then the new one. With
            // an empty list the new JSON is stored on its own.
            if (!TextUtils.isEmpty(company_cloud_all)) {
                company_cloud_save = TextHelper.concatThree(company_cloud_all, "<---->",
                        company_cloud_str);
            } else {
                company_cloud_save = company_cloud_str;
            }

            // local
            activity.database.saveCompanyList(MyApplication.userId, company_cloud_save, now);

            // The local save has already happened, so a cloud failure here is only logged and the
            // settings are not marked as synced.
            try {
                final long udt = AppUtils.getNetworkTime();

                // cloud
                CloudSync.updateOtherCompanies(MyApplication.userId, company_cloud_save, udt);
                activity.database.markSettingsSynced(MyApplication.userId, udt);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // update company
            // update local
            String logo_settings_cloud =
                    activity.database
                            .getDefaultDesign(MyApplication.userId);

            // The primary company is the one stored as company data, separate from the list; a
            // null parse result is treated as having no id.
            final CompanyInfo companyInfo =
                    SyncHelper.companyFromJson(activity.database
                            .getCompanyData(MyApplication.userId));

            String id = null;
            if (companyInfo != null) {
                id = companyInfo.companyId;
            }

            // Ids count as equal when both are empty, or when both are set and identical, so a
            // company without an id matches a primary company without one.
            if (TextUtils.isEmpty(id) && TextUtils.isEmpty(activity.companyId)
                    ||
                    !TextUtils.isEmpty(id) && id.equals(activity.companyId)) {
                // same company
                activity.database.saveCompanyData(MyApplication.userId, company_cloud_str, now);

                // update logo filename
                if (activity.logoChanged) {
                    // Writes the new logo file name into the default design JSON under logo_id. If
                    // the stored design does not parse, the exception is logged and the unchanged
                    // design string is saved back.
                    try {
                        final JSONObject logo_settings_json = new JSONObject(logo_settings_cloud);
                        logo_settings_json.put("logo_id", activity.logoFileName);

                        logo_settings_cloud = logo_settings_json.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    activity.database.saveDefaultDesign(MyApplication.userId,
                            logo_settings_cloud);
                }

                try {
                    // The cloud receives the primary company, the design and the unchanged list
                    // together, all stamped with network time.
                    final long udt = AppUtils.getNetworkTime();

                    // cloud
                    CloudSync.updateCompany(MyApplication.userId,
                            company_cloud_str,
                            logo_settings_cloud,
                            company_cloud_all,
                            udt);

                    activity.database.markSettingsSynced(MyApplication.userId, udt);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // different company
                if (!TextUtils.isEmpty(company_cloud_all)) {
                    // Walks the list entries and replaces the first one whose company_id matches
                    // under the same empty-or-equal rule; entries that are not valid JSON are
                    // skipped. String.replace swaps every occurrence of that entry's exact text in
                    // the joined list.
                    for (final String item : company_cloud_all
                            .split("<---->")) {
                        try {
                            final JSONObject jsonObject = new JSONObject(item);
                            final String company_id =
                                    jsonObject.optString("company_id");
                            if (TextUtils.isEmpty(activity.companyId)
                                    && TextUtils.isEmpty(company_id)
                                    ||
                                    !TextUtils.isEmpty(activity.companyId) &&
                                            activity.companyId.equals(company_id)) {

                                company_cloud_all = company_cloud_all.replace(item,
                                                company_cloud_str);

                                break;
                            }
                        } catch (final JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The list is saved even when no entry matched, in which case it is stored
                // unchanged.
                activity.database.saveCompanyList(MyApplication.userId,
                        company_cloud_all,
                        now);

                try {
                    final long udt = AppUtils.getNetworkTime();
                    // Passes null for the company data, since the primary company is not touched
                    // in this branch; the design is sent as it was read.
                    CloudSync.updateCompany(MyApplication.userId,
                            null,
                            logo_settings_cloud,
                            company_cloud_all,
                            udt);

                    activity.database.markSettingsSynced(MyApplication.userId, udt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs for both add and edit, after the database and cloud work above.
        if (activity.logoChanged) {
            final TransferUtility transferUtility =
                    TransferUtility.builder()
                            .context(activity)
                            .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                            .s3Client(CloudSync
                                    .getS3Client(activity))
                            .build();

            // Sets up the SDK's network-loss handling, which TransferUtility uses to pause and
            // resume uploads when connectivity changes.
            TransferNetworkLossHandler.getInstance(activity);

            // upload file
            final String picturePath =
                    TextAndExportUtils.appendBoth(new StringBuilder().append(activity.storageDirPath)
                            .append("/Image/photos/"), activity.logoFileName, ".png");
            // The object key is the logo file name with a .jpg suffix.
            final String key = TextAndExportUtils.appendBoth(new StringBuilder(), activity.logoFileName, ".jpg");

            final File file = new File(picturePath);
            // With no file on disk the upload is skipped without an error; otherwise
            // UploadListener receives the transfer's progress and outcome.
            if (file.exists()) {
                final TransferObserver[] observer = new TransferObserver[1];
                observer[0] = transferUtility
                        .upload("invoicerpro-imagestorage",
                                key, file);
                observer[0].setTransferListener(new UploadListener());
            }
        }
    }
}
