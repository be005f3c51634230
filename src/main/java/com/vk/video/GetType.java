/*
 * Resolves a link to a user or community with one VKScript "execute" call and opens MyActivity for
 * it. onPreExecute shows a spinner and onPostExecute dismisses it. In between, doInBackground
 * reduces the link to its last path segment, runs the script and returns id, name and photo. It
 * returns null when the name resolves to neither type or the call fails, and API errors open
 * MyLogin or MyVK through onProgressUpdate.
 */
package com.vk.video;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GetType extends AsyncTask<String, Boolean, String[]>
{
    ProgressDialog progressDialog;
    Context c;
    VK VK;

    public GetType(Context context)
    {
        VK = new VK(context);
        c = context;
    }

    @Override
    protected void onPreExecute()
    {
        progressDialog = new ProgressDialog(c);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Проверка...");
        progressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Boolean... booleans)
    {
        c.startActivity(new Intent(c, booleans[0] ? MyVK.class : MyLogin.class));
    }

    @Override
    protected String[] doInBackground(String... links)
    {
        String url = links[0];

        try
        {
            String[] link = url.split("/");
            url = link[link.length - 1];
        }
        catch (Exception ignored) {}

        if (url == null)
            url = links[0];

        // Кавычки и обратный слеш разорвали бы строковый литерал в коде VKScript
        if (url != null)
            url = url.replace("\\", "").replace("\"", "");

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The script returns type "user" with the user's photo and plain id, type "group" with
        // photo_50 and the id prefixed by "-", or only type "other".
        params.add(new BasicNameValuePair("code",   "var name = \"" + url + "\"," +
                "getType = API.utils.resolveScreenName({\"screen_name\":name})," +
                "type = getType.type + \"\";" +

                "if (type == \"user\")" +
                "{" +
                "var getUser = API.users.get({\"user_ids\":getType.object_id,\"fields\":\"photo\"})[0];" +
                "return {\"type\":\"user\",\"name\":getUser.first_name + \" \" + getUser.last_name,\"photo\":getUser.photo,\"id\":\"\"+getType.object_id};" +
                "}" +
                "else if (type == \"group\")" +
                "{" +
                "var getGroup = API.groups.getById({\"group_ids\":getType.object_id})[0];" +
                "return {\"type\":\"group\",\"name\":getGroup.name,\"photo\":getGroup.photo_50,\"id\":\"-\"+getType.object_id};" +
                "}" +
                "else" +
                "{" +
                "return {\"type\": \"other\"};" +
                "}"));

        JSONObject reply = VK.api("execute", params);
        String[] response = null;

        try
        {
            reply = reply.getJSONObject("response");
        }
        catch (Exception e)
        {
            try
            {
                JSONObject errorObject = reply.getJSONObject("error");

                if (errorObject.has("redirect_uri"))
                    c.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("tourl", errorObject.getString("redirect_uri")).commit();

                // false, after saving the redirect_uri under "tourl", opens MyLogin; true opens
                // MyVK.
                publishProgress(!errorObject.has("redirect_uri"));
                return null;
            }
            catch (Exception ignored)
            {
                return null;
            }
        }

        try
        {
            // An "other" reply has no id field, so getString throws and response stays null.
            response = new String[]{reply.getString("id"), reply.getString("name"), reply.getString("photo")};
        }
        catch (Exception ignored) {}

        return response;
    }

    @Override
    protected void onPostExecute(String[] owner)
    {
        super.onPostExecute(owner);
        // Dismissed before anything else, so the dialog closes on failures as well as successes.
        progressDialog.dismiss();

        try
        {
            Bundle set = new Bundle();
            // parseInt accepts the negative group ids, such as "-123". A null owner throws here and
            // is swallowed, so no activity opens.
            set.putInt("user", Integer.parseInt(owner[0]));
            set.putString("title", owner[1]);
            set.putString("icon", owner[2]);

            c.startActivity(new Intent(c, MyActivity.class).putExtras(set));
        }
        catch (Exception ignored) {}
    }
}
