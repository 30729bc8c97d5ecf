package cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.elnovel.invoice.MyApplication;
import com.elnovel.invoice.aws.DynamoDB.table.InvoiceTable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import download.ImageDownloader;
import local.cloud.CloudStandInServer;
import transfer.UploadListener;

/** CloudSync against the stand-in server through the real AWS SDK: a row and an image go up and come back. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

    @Test
    public void rowAndImageGoUpAndComeBack() throws Exception {
        CloudStandInServer server = CloudStandInServer.start();
        server.clear();
        Context context = RuntimeEnvironment.getApplication();

        InvoiceTable account = new InvoiceTable();
        account.setDataID("ann@example.com");
        account.setUserID("user-1");
        account.setDataType("0");
        account.setPassword("secret");
        account.setSyncAt("2026-01-02T03:04:05.000Z");
        CloudSync.saveTable(account);
        InvoiceTable invoice = new InvoiceTable();
        invoice.setDataID("inv-1");
        invoice.setUserID("user-1");
        invoice.setDataType("1");
        invoice.setSyncAt("2026-01-02T03:04:05.000Z");
        invoice.setContentInfo("{\"in_hasSent\":0,\"total_amount\":12.5}");
        CloudSync.saveTable(invoice);
        CloudSync.updateSentStatus("inv-1", 1, 1769904000000L);

        assertEquals("secret", CloudSync.findUserByEmail("ann@example.com").getPassword());
        assertEquals("ann@example.com", CloudSync.getInvoiceTable("user-1").getDataID());
        assertTrue(CloudSync.hasInvoices("user-1"));
        // read back as SyncHelper does: the rows of the user synced since a time, on the index
        QueryRequest query = new QueryRequest().withTableName(CloudSync.TABLE).withIndexName(CloudSync.INDEX)
                .addKeyConditionsEntry("data_user_id", new Condition().withComparisonOperator(ComparisonOperator.EQ)
                        .withAttributeValueList(new AttributeValue().withS("user-1")))
                .addKeyConditionsEntry("data_syncAt", new Condition().withComparisonOperator(ComparisonOperator.GE)
                        .withAttributeValueList(new AttributeValue().withS("2026-01-02T03:04:06.000Z")));
        List<InvoiceTable> changed = new DynamoDBMapper(MyApplication.clientManager.getDynamoDBClient())
                .marshallIntoObjects(InvoiceTable.class, MyApplication.clientManager.getDynamoDBClient().query(query).getItems());
        assertEquals(1, changed.size());
        JSONObject content = new JSONObject(changed.get(0).getContentInfo());
        assertEquals(1, content.getInt("in_hasSent"));
        assertEquals(12.5, content.getDouble("total_amount"), 0);

        byte[] image = new byte[3000];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
        File file = new File(context.getFilesDir(), "logo.jpg");
        Files.write(file.toPath(), image);
        TransferObserver upload = TransferUtility.builder().context(context).s3Client(CloudSync.getS3Client(context)).build()
                .upload(CloudSync.BUCKET, "logo.jpg", file);
        upload.setTransferListener(new UploadListener());
        waitFor(() -> upload.getState() == TransferState.COMPLETED);
        assertArrayEquals(image, server.object(CloudSync.BUCKET, "logo.jpg"));

        boolean[] loaded = {false};
        File dir = new File(context.getFilesDir(), "Image/photos");
        new ImageDownloader(context).download(dir.getPath(), "logo.jpg", "copy.jpg", () -> loaded[0] = true);
        waitFor(() -> loaded[0]);
        assertArrayEquals(image, Files.readAllBytes(new File(dir, "copy.jpg").toPath()));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
