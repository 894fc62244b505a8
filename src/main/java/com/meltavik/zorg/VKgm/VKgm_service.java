/*
 * A background service polls the VK messages.get API for the five latest messages at a user-set
 * interval, adds the new ones to MainActivity's list and posts notifications for them.
 * onStartCommand starts a single PrimeThread, which adds the same Volley request and then sleeps
 * for check_time minutes, until onDestroy interrupts it. The response callback compares message
 * ids with "max_id" in the default SharedPreferences and stores the highest one seen.
 * sendNotification either posts a notification or, when make is false, clears them all; onCreate
 * uses it to clear and onTaskRemoved to post a restart notice.
 */
package com.meltavik.zorg.VKgm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.TimeUnit;

public class VKgm_service extends Service {

    /**
     * Counter for new-message notifications: it is incremented after each one, so every message
     * gets its own notification instead of replacing the previous one.
     */
    Integer NOTIFICATION_ID = 1985;

    /**
     * Default preferences, set in onCreate and read by the polling thread and by sendNotification.
     */
    SharedPreferences _p;

    /**
     * Stays null until the first start command, and that check keeps one polling thread per
     * service instance.
     */
    PrimeThread _PTh;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs when started.
        return null;
    }

    @Override
    public void onCreate () {

        super.onCreate();

        _p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // With make false this clears all notifications left from an earlier run; the id argument
        // is ignored.
        sendNotification("","", false, 66613);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(_PTh == null) {

            _PTh = new PrimeThread();
            _PTh.start();

        }

        // START_STICKY asks the system to recreate the service after it is killed, and
        // onStartCommand then starts a fresh thread.
        return Service.START_STICKY;

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // The interrupt wakes the thread from its sleep, and the resulting InterruptedException
        // breaks the polling loop.
        if(_PTh != null) _PTh.interrupt();

    }

    @Override
    public void onTaskRemoved (Intent rootIntent){

            // A fixed id means repeated task removals replace one notice rather than stacking
            // several.
            sendNotification(getResources().getString(R.string.stopservice), getResources().getString(R.string.needrestart), true, 66613);

    }

    class PrimeThread extends Thread {

        @Override
        public void run() {

            final RequestQueue queue = MainActivity.queue(VKgm_service.this);

            // The URL, including the token, is built once when the thread starts, so a token
            // changed later takes effect only when a new thread starts.
            String url = "https://api.vk.com/method/messages.get?v=5.41&access_token=" + _p.getString("vk_token","token") + "&count=5&offset=0";

            StringRequest stringRequest = new StringRequest(  Request.Method.GET, url,
                            new Response.Listener<String>() {

                                @Override
                                public void onResponse(String response) {

                                    // When no value is stored the default is 0, so on the first
                                    // run every fetched message counts as new.
                                    Integer maxid = _p.getInt("max_id", 0);

                                    // Without an open main screen in this process, the new
                                    // messages join the stored list, not an empty one.
                                    if (MainActivity._vkAdapter == null)
                                        MainActivity._vkMessages = MainActivity.loadPrefArrStr(VKgm_service.this);

                                    Integer id = 0;

                                    JsonObject JsonResponse = new JsonParser().parse(response).getAsJsonObject();

                                    // A body without a "response" object is treated as an API
                                    // error. The fixed id 13 makes repeated errors replace one
                                    // notification.
                                    if (JsonResponse.getAsJsonObject("response") == null) {

                                        sendNotification("", "VK Token error", true, 13);

                                    } else {

                                        JsonArray messages = JsonResponse.getAsJsonObject("response").getAsJsonArray("items");

                                        // The loop walks items from the last index to the first,
                                        // so when it ends, id holds the id of items[0].
                                        for (int i = messages.size() - 1; i >= 0; i--) {

                                            JsonObject message = messages.get(i).getAsJsonObject();

                                            id = message.get("id").getAsInt();

                                            // Line breaks become spaces.
                                            String body = message.get("body").getAsString().replaceAll("\n", " ");

                                            String img_src = "";

                                            // Only the first attachment is examined. A link
                                            // supplies image_src, a photo supplies photo_604, and
                                            // any other type leaves the image empty.
                                            if (message.getAsJsonArray("attachments") != null) {

                                                JsonObject attachment = message.getAsJsonArray("attachments").get(0).getAsJsonObject();

                                                // toString on a JSON string keeps its quotes, so the
                                                // check compares against quoted literals and the
                                                // later values have their quotes stripped.
                                                if (attachment.get("type").toString().startsWith("\"link\"")) {

                                                    img_src = attachment.getAsJsonObject("link").get("image_src").toString().replaceAll("\"", "");

                                                } else if (attachment.get("type").toString().startsWith("\"photo\"")) {

                                                    img_src = attachment.getAsJsonObject("photo").get("photo_604").toString().replaceAll("\"", "");

                                                }

                                            }

                                            // Example: with maxid 100 and fetched ids 98 to 102,
                                            // only 101 and 102 are added.
                                            if (id > maxid) {

                                                MainActivity.addItemtoList(VKgm_service.this,
                                                        message.get("user_id").toString().replaceAll("\"", ""),
                                                        body,
                                                        img_src.replaceAll("\"", ""));

                                                // A notification is posted only while the main
                                                // screen is not in front (_fl null or false).
                                                if (!Boolean.TRUE.equals(MainActivity._fl))
                                                    sendNotification("Новое сообщение в группе ВК", body, true, 0);

                                            }

                                        }

                                        // If items is empty, id stays 0 and nothing is stored.
                                        if (id > maxid) {

                                            _p.edit().putInt("max_id", id).apply();

                                        }

                                    }

                                }

                            }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // Network failures are only printed, and the next loop pass sends the
                            // request again.
                            System.out.println("Network error");

                        }

                    });


            // The request is queued before the first sleep, so the first poll happens as soon as
            // the thread starts.
            while (!Thread.interrupted())

                try {

                    queue.add(stringRequest);

                    // The period is read again on each pass, so a changed setting applies after
                    // the current sleep ends; "15" gives 15 minutes.
                    TimeUnit.MINUTES.sleep(Integer.parseInt(_p.getString("check_time","15")));

                } catch (InterruptedException ee) {

                    break;

                }

        }

    }


    private void sendNotification(String title, String text, Boolean make, Integer notificationId) {

        Context context = getApplicationContext();

        Intent notificationIntent = new Intent(context, MainActivity.class);

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent; tapping the notification opens
        // MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);


        Notification.Builder builder = new Notification.Builder(context);

        builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_notifi)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);

        Notification notification = builder.build();

        // Id 0 marks a new-message notification, and only those get the chosen ringtone and,
        // optionally, vibration.
        if (notificationId == 0) {

            notification.sound=Uri.parse(_p.getString("notify_ringtone",""));

            // Vibration is on when the setting has never been stored.
            if (_p.getBoolean("notify_vib_enabled", true)) notification.defaults |= Notification.DEFAULT_VIBRATE;

        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        try {

            // When make is false, every notification from the app is cancelled, whatever the id.
            if (make) {

                // A positive id replaces any notification with the same id; 0 or below takes the
                // next value of the incrementing counter.
                if (notificationId > 0 ) {

                    notificationManager.notify(notificationId, notification);

                } else {

                    notificationManager.notify(NOTIFICATION_ID++, notification);

                }

            } else notificationManager.cancelAll();

        } catch (NullPointerException npe) {

            npe.printStackTrace();

        }

    }

}
