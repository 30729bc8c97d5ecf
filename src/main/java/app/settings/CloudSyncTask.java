/*
 * Pushes invoice design changes to the cloud as a background Runnable, reading flags, ids and
 * helpers from the InvoiceDesignFragment it was built with. One network time is fetched first and
 * used as the sync time for every local save and every CloudSync call in the run. In the logo
 * branch, the logo id is written into the company JSON and saved, the matching entry in the stored
 * company list is replaced, and both go to CloudSync.updateCompany before the logo upload is
 * queued. The design upload and the signature upload follow in that order, and each failure is
 * only logged.
 */
package app.settings;

import android.net.Uri;
import android.text.TextUtils;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.elnovel.invoice.MyApplication;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import cloud.CloudSync;
import transfer.UploadListener;
import app.outline.TextAndExportUtils;
import app.util.AppUtils;

/**
 * Background job: uploads design settings every run. Company info and the logo go too when
 * logoChanged is set, and the signature image when signatureChanged is set.
 */
public final class CloudSyncTask implements Runnable {
   /**
    * Text handed unchanged to CloudSync.uploadDesign; it is never parsed here.
    */
   public final String payload;
   /**
    * Its fields are read when run() executes, not when the task is built, so values changed before
    * the task starts are the ones used.
    */
   public final InvoiceDesignFragment host;

   @Override
   public final void run() {
      // Fetched once, so the company save, the company list save and the cloud calls of this run
      // all carry the same timestamp.
      long syncTime = AppUtils.getNetworkTime();
      JSONObject companyInfo;
      if(this.host.logoChanged) {
         // Stays the raw stored text if parsing or the put below fails, so updateCompany still
         // gets the stored JSON, without the new logo_id.
         String infoJson = this.host.dataHelper.getCompanyData(MyApplication.userId);
         // Labeled block: the break skips the logo_id write and the local save, leaving infoJson
         // as loaded.
         updateLogoId: {
            try {
               companyInfo = new JSONObject(infoJson);
               String companyId = companyInfo.optString("company_id");
               // A stored company_id that differs from MyApplication.companyId leaves the block
               // without saving.
               if(MyApplication.companyId != null || companyId != null) {
                  String currentCompanyId = MyApplication.companyId;
                  if(!currentCompanyId.equals(companyId)) {
                     break updateLogoId;
                  }
               }

               // put replaces any existing logo_id; the same JSON is saved and then reused as
               // infoJson for the cloud call.
               companyInfo.put("logo_id", this.host.logoId);
               this.host.dataHelper.saveCompanyData(MyApplication.userId, companyInfo.toString(), syncTime);
               infoJson = companyInfo.toString();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         String presetEntry = this.host.dataHelper.getCompanyData(MyApplication.userId, MyApplication.companyId);
         String allEntries = this.host.dataHelper.getCompanyList(MyApplication.userId);
         // Entries are joined by "<---->". The first one whose company_id matches the current
         // company is replaced with presetEntry. A missing or empty list has no entries.
         String[] entries = TextUtils.isEmpty(allEntries) ? new String[0] : allEntries.split("<---->");
         for (String entry : entries) {
            try {
               JSONObject company = new JSONObject(entry);
               String cid = company.optString("company_id");

               if (cid.equals(MyApplication.companyId)) {
                  // String.replace swaps every occurrence of that exact entry text in the joined
                  // list; the break stops the scan after the first matching entry.
                  allEntries = allEntries.replace(entry, presetEntry);
                  break;
               }
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
         // Saved even when no entry matched, in which case the list text is unchanged.
         this.host.dataHelper.saveCompanyList(MyApplication.userId, allEntries, syncTime);

         try {
            // A failure here is only logged; the logo upload and the design upload still run.
            CloudSync.updateCompany(MyApplication.userId, infoJson, null, allEntries, syncTime);
         } catch (Exception e) {
            e.printStackTrace();
         }

         boolean logoEmpty = TextUtils.isEmpty(this.host.logoId);
         if(!logoEmpty) {
            // The logo is looked for as imageRootDir + "/Image/photos/" + logoId + ".png", and no
            // file there means no upload.
            File localDir = new File(TextAndExportUtils.appendBoth(new StringBuilder(), this.host.imageRootDir, "/Image/photos"));
            File logoFile = new File(localDir, TextAndExportUtils.appendBoth(new StringBuilder(), this.host.logoId, ".png"));
            boolean uploadLogo = logoFile.exists();
            if(uploadLogo) {
               // A new TransferUtility is built for each upload from the AWSMobileClient
               // configuration and CloudSync's S3 client.
               TransferUtility transferUtility = TransferUtility.builder().context(this.host.context).awsConfiguration(AWSMobileClient.getInstance().getConfiguration()).s3Client(CloudSync.getS3Client(this.host.context)).build();
               // The AWS SDK expects this handler to exist before transfers start; it pauses and
               // resumes transfers when the network drops.
               TransferNetworkLossHandler.getInstance(this.host.context);
               String logoPath = logoFile.getPath();
               // The key ends in .jpg while the local file ends in .png: logo id "abc" is read
               // from abc.png and stored under key abc.jpg.
               String s3Key = TextAndExportUtils.appendBoth(new StringBuilder(), this.host.logoId, ".jpg");
               File uploadFile = new File(logoPath);
               if(uploadFile.exists()) {
                  // Asynchronous: UploadListener gets progress and the result, and run() does not
                  // wait for it.
                  transferUtility.upload("invoicerpro-imagestorage", s3Key, uploadFile).setTransferListener(new UploadListener());
               }
            }
         }
      }

      try {
         // Runs whether or not the logo branch ran, and always after it.
         CloudSync.uploadDesign(MyApplication.userId, this.payload, syncTime);
      } catch (Exception e) {
         e.printStackTrace();
      }

      if(this.host.signatureChanged) {
         Uri pickedUri = this.host.signatureUri;
         // Only the path part of signatureUri is used as a file path, so a URI that does not point
         // to an existing local file is skipped by the exists check.
         if(pickedUri != null) {
            String path = pickedUri.getPath();
            File logoFile = new File(path);
            if (logoFile.exists()) {
               String logoName = logoFile.getName();
               TransferUtility transferUtility = TransferUtility.builder()
                       .context(host.context)
                       .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                       .s3Client(CloudSync.getS3Client(host.context))
                       .build();
               TransferNetworkLossHandler.getInstance(host.context);

               // The key is the file name with its last extension swapped for ".jpg", so
               // "logo_1.png" gives "logo_1.jpg". A name without a dot gets ".jpg" appended.
               int dotIndex = logoName.lastIndexOf(".");
               String baseName = dotIndex < 0 ? logoName : logoName.substring(0, dotIndex);
               String s3Key = baseName + ".jpg";

               File uploadFile = new File(path);
               if (uploadFile.exists()) {
                  transferUtility.upload("invoicerpro-imagestorage", s3Key, uploadFile)
                          .setTransferListener(new UploadListener());
               }
            }
         }
      }
   }

   public CloudSyncTask(InvoiceDesignFragment host, String payload) {
      this.host = host;
      this.payload = payload;
   }
}
