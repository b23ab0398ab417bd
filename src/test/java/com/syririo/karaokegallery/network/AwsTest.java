/*
 * Builds a plain Activity as context and constructs credentialRequester with it, then uses its
 * static S3 and DynamoDB clients. One test uploads a file through S3PutObjectTask, whose listener
 * reports a status and the object's url. The other puts an item straight through the DynamoDB
 * client. Each test reads its write back over HTTP from the karaoke.server base url.
 */
package com.syririo.karaokegallery.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.syririo.karaokegallery.StandInTest;
import com.syririo.karaokegallery.tvmhandler.credentialRequester;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** S3 and DynamoDB puts through credentialRequester's clients (credentials from the TVM), read back from the server. */
@RunWith(RobolectricTestRunner.class)
public class AwsTest extends StandInTest {
    /**
     * A bare Activity suffices as context; JUnit makes a new one for each test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void s3PutObjectTaskUploadsWhatTheServerServes() throws Exception {
        // Only constructing it matters here: the static getters below use what the constructor set
        // up.
        new credentialRequester(activity);
        File dir = new File(activity.getFilesDir(), "recording");
        dir.mkdirs();
        byte[] take = "ID3 a recorded take".getBytes("UTF-8");
        Files.write(new File(dir, "take 1.mp3").toPath(), take);
        // One-element arrays let the listener lambda hand its results back to the test thread.
        Uri[] url = new Uri[1];
        boolean[] ok = new boolean[1];
        S3PutObjectTask task = new S3PutObjectTask(activity, credentialRequester.getS3Client());
        task.addListener((status, uri, param) -> {
            ok[0] = status;
            url[0] = uri;
        });
        // The file is taken from the directory by name; the returned url keeps the bucket and
        // device-1 prefix before the name.
        task.execute(new S3PutTaskParam("8dudebucket", "device-1", "take 1.mp3", dir.getPath()));
        DataSyncTest.await(() -> url[0] != null);
        assertTrue(ok[0]);
        // The check stops at "take" because the space in the file name may appear encoded in the
        // url.
        assertTrue(url[0].toString().startsWith(System.getProperty("karaoke.server") + "/8dudebucket/device-1/take"));
        assertArrayEquals(take, new URL(url[0].toString()).openStream().readAllBytes());
    }

    @Test
    public void dynamoDBPutItemIsKept() throws Exception {
        new credentialRequester(activity);
        credentialRequester.getDynamoDBClient().putItem(new PutItemRequest().withTableName("8dude-record").withItem(
                Map.of("recordId", new AttributeValue().withS("r-1"), "songName", new AttributeValue().withS("River Song"))));
        // The server lists the table as a JSON array in DynamoDB's attribute form, so each value
        // sits under its type key, S for strings.
        JSONArray items = new JSONArray(new String(new URL(DataSyncTest.server("/dynamodb/8dude-record")).openStream().readAllBytes(), "UTF-8"));
        assertEquals(1, items.length());
        assertEquals("River Song", items.getJSONObject(0).getJSONObject("songName").getString("S"));
    }
}
