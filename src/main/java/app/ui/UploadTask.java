/*
 * Uploads a device baseline off the main thread. doInBackground writes the first DeviceInfo to a
 * temporary file and posts it as a multipart form, with the Android ID and any API key, to an
 * address built from the app version. It returns the reply lines, or an exception message.
 * onPostExecute reads that reply as YAML and passes the parsed fields in a Message to the handler
 * given at construction.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.evterix.pt_mobile.BaselineYamlParser;
import com.evterix.pt_mobile.DeviceInfo;
import com.evterix.pt_mobile.Global;
import com.evterix.pt_mobile.TestListFragment.TestMessageHandler;

import java.io.File;
import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.yaml.snakeyaml.Yaml;

public final class UploadTask extends AsyncTask<DeviceInfo, Void, String>
{
    public final Handler handler;
    public final Context context;

    public UploadTask(Context context, TestMessageHandler responseHandler)
    {
        handler = responseHandler;
        this.context = context;
    }

    @Override
    public final String doInBackground(DeviceInfo... deviceInfo)
    {
        UUID uniqueName;
        String response = "";
        File temp = null;

        System.loadLibrary("PerformanceTimer");

        // Only the first argument is used, and this runs outside the try, so executing the task
        // with no DeviceInfo throws here instead of returning a message.
        String uploadUrl = Global.getUploadUrl(deviceInfo[0].versionCode, deviceInfo[0].versionName);

        //Get Android ID
        String systemId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        //Get user preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        //Default the apikey to an empty string if it is not set
        String apikey = preferences.getString("pref_apikey", "");

        try
        {
            uniqueName = UUID.randomUUID();
            // Dashes are stripped from a random UUID to form the temporary file's name prefix.
            temp = File.createTempFile(uniqueName.toString().replaceAll("-", ""), ".ptm");
            BaselineYamlParser.writeBaseline(deviceInfo[0], temp);

            MultipartUpload upload = new MultipartUpload(uploadUrl);
            //Only need to provide an API key if the user has one
            if (!apikey.trim().isEmpty())
            {
                upload.addFormField("apikey", apikey.trim());
            }
            upload.addFormField("systemid", systemId);
            upload.addFilePart(temp);
            List<String> result = upload.finish();
            for (String line : result)
            {
                // Each reply line gets a newline back so the YAML parser sees the lines as the
                // server sent them.
                response += line + "\n";
            }
        }
        catch (Exception e)
        {
            // Any failure replaces the reply with the exception's message, which may be null and
            // then counts as no response.
            response = e.getMessage();
        }
        finally
        {
            // The temporary file is removed whether or not the upload succeeded. It stays null if
            // createTempFile itself failed.
            if (temp != null && temp.exists())
            {
                temp.delete();
            }
        }

        return response;
    }

    @Override
    public final void onPostExecute(String response)
    {
        // These defaults stay in place when the reply is null or unparsable. Fields are read in
        // order, so a failure partway through leaves the earlier ones set.
        int dbId = -80;
        int filenameSalt = -1;
        String serverResponse = "No response from server.";
        String checksum = "";
        boolean opsSuccess = false;

        if (response != null)
        {
            try
            {
                StringReader reader = new StringReader(response);
                Map object = new Yaml().load(reader);

                //Read the fields via the Yaml parser (map)
                opsSuccess = BaselineYamlParser.readBoolean("Success", object, false);
                serverResponse = BaselineYamlParser.readString("Message", object, "");
                dbId = BaselineYamlParser.readInt("DBId", object, -80);
                filenameSalt = BaselineYamlParser.readInt("filenameSalt", object, -1);
                checksum = BaselineYamlParser.readString("Checksum", object, "");
            }
            catch (Exception exception)
            {
                Global.writeDebugLog("Failed to Parse YAML: " + response + "\n" + exception.getMessage());
            }
        }

        //Deliver parsed results via handler.
        Message msg = new Message();
        Bundle data = new Bundle();

        data.putString("Message", serverResponse);
        // Checksum and salt go into the bundle only when the server reports success, so receivers
        // must handle their absence.
        if (opsSuccess)
        {
            data.putString("Checksum", checksum);
            data.putInt("filenameSalt", filenameSalt);
        }

        msg.arg1 = 5;

        // arg2 carries the database id, or -80 when none was parsed.
        msg.arg2 = dbId;
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
