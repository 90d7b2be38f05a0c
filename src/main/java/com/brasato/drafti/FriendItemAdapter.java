/*
 * Adapts a friends JSON object for a grid. The object holds a "keySet" array that gives the
 * display order and a "map" object that holds each friend's data under its key. Each cell shows
 * the friend's first name and loads their Facebook picture in the background.
 */
package com.brasato.drafti;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import tz.co.shulebase.util.DownloadFBImageTask;

public class FriendItemAdapter extends BaseAdapter{

    private final Context context;
    private final JSONObject friends;

    public FriendItemAdapter(Context context, JSONObject friends) {
        this.context = context;
        this.friends = friends;
    }

    @Override
    public int getCount() {
        // Stays 0 when "keySet" is missing or friends is null, so the grid is simply empty.
        int output = 0;

        try{
            output = this.friends.getJSONArray("keySet").length();
        }catch(Exception e){

        }

        return output;
    }

    @Override
    public JSONObject getItem(int position) {

        JSONObject output = null;

        try{
            // Position selects the key and the key selects the entry: with keySet ["a","b"],
            // position 1 gives key "b" and returns map.b. Any missing key or entry yields null.
            String key = this.friends.getJSONArray("keySet").getString(position);

            output = this.friends.getJSONObject("map").getJSONObject(key);

        }catch(Exception e){

        }

        return output;
    }

    @Override
    public long getItemId(int position) {
        // Friends have no numeric id here, so the position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LinearLayout output = null;

        try {

            if (convertView == null) {

                // A new cell is inflated only when there is no recycled view to reuse.
                output = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.element_friend_list_item, null);

            } else {
                output = (LinearLayout) convertView;
            }

            // a recycled view must be bound to the friend at this position too
            JSONObject friend = this.getItem(position);

            final TextView label = (TextView) output.findViewById(R.id.text);

            final TextView view = (TextView) output.findViewById(R.id.subtext);

            final ImageView imageView = (ImageView) output.findViewById(R.id.friend_list_item_image);

            // Each bind starts a separate download on the shared thread pool, so scrolling back to
            // a cell fetches its image again.
            new DownloadFBImageTask(imageView, friend.getString("fbId")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            label.setText(friend.getString("firstName"));

        } catch (Exception e) {
            Log.e("CONSOLE", e.getMessage(), e);
        }

        return output;
    }
}
