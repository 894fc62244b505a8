/*
 * Fetches recent messages from the VK API, shows them in a list, and keeps that list in default
 * shared preferences as a JSON array. The list and its adapter are static and shared by every path
 * that changes the list: onCreate loads the list from preferences and binds the adapter, while
 * CheckMessages and addItemtoList add to it. Each of those changes, like a delete or clear, is
 * followed by notifyDataSetChanged and savePrefArrStr. CheckMessages compares message ids with the
 * stored max_id, so only newer messages are added, and it advances max_id as it goes. Replies go
 * through SendMessageDialog, which uses the same Volley queue as addItemtoList.
 */
package com.meltavik.zorg.VKgm;

import android.app.ActivityManager;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

public class MainActivity extends AppCompatActivity {
    //Youtube video ID
    public static final String YouTubeVideoID = "l-fD818ndBE";

    ListView _lv;
    TextView _tv;
    DialogFragment dlg1;
    SharedPreferences _p;
    /**
     * Static so that addItemtoList, which gets only a Context, can reach it. onCreate replaces it
     * with the list loaded from preferences, and the adapter holds that same instance, so any
     * change shows after notifyDataSetChanged.
     */
    static ArrayList<VKMessage> _vkMessages = new ArrayList<>();
    /**
     * Null until onCreate runs, which is why addItemtoList checks it before notifying.
     */
    static VKAdapter _vkAdapter;

    /**
     * Set to true in onCreate and to false in onPause.
     */
    public static Boolean _fl;

    //Проверка, что сервис запущен
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // Any exception from querying running services shows servlisterr in the status text, and
        // the method then reports false.
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            // Integer.MAX_VALUE asks for every running service; a match is by fully qualified
            // class name.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            _tv.setText(R.string.servlisterr);
        }
        return false;
    }

    //Сохранение ArrayList<VKMessage> в преференсы
    public static void savePrefArrStr(Context context, ArrayList<VKMessage> values) {
        // Each VKMessage becomes a JSON object with five string properties, in list order.
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        JsonArray ja = new JsonArray();
        JsonObject jo;
        for (int i = 0; i < values.size(); i++) {
            jo = new JsonObject();
            jo.addProperty("user_id", values.get(i).user_id);
            jo.addProperty("fio", values.get(i).fio);
            jo.addProperty("text", values.get(i).text);
            jo.addProperty("avatar", values.get(i).avatar);
            jo.addProperty("att_img", values.get(i).att_img);
            ja.add(jo);
        }
        // An empty list stores null rather than "[]", so loadPrefArrStr takes its no-data path and
        // returns an empty list.
        if (!values.isEmpty()) {
            p.edit().putString("VKmessages", ja.toString()).apply();
        } else {
            p.edit().putString("VKmessages", null).apply();
        }
    }

    //загрузка ArrayList<VKMessage> из преференсов
    public static ArrayList<VKMessage> loadPrefArrStr(Context context) {
        // Always returns a new list. A missing key gives an empty list, so the first run starts
        // empty.
        String json = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString("VKmessages", null);
        ArrayList<VKMessage> items = new ArrayList<>();
        if (json != null) {
            // A bad element, such as one missing a field (get returns null and getAsString
            // throws), ends the loop; the messages parsed before it are still returned.
            try {
                JsonParser parser = new JsonParser();
                JsonArray ja = parser.parse(json).getAsJsonArray();
                JsonObject jo;
                for (int i = 0; i < ja.size(); i++) {
                    jo = ja.get(i).getAsJsonObject();
                    VKMessage vkm = new VKMessage(
                            jo.get("user_id").getAsString(),
                            jo.get("fio").getAsString(),
                            jo.get("text").getAsString(),
                            jo.get("avatar").getAsString(),
                            jo.get("att_img").getAsString());
                    items.add(vkm);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    // One request queue for the process: each Volley queue starts dispatcher threads of its own.
    static RequestQueue _queue;

    static RequestQueue queue(Context context) {
        // Built on the application context, so the queue does not hold on to an activity.
        if (_queue == null) _queue = Volley.newRequestQueue(context.getApplicationContext());
        return _queue;
    }

    //Добавление сообщения в список по id
    public static void addItemtoList(final Context context, final String _user_id, final String _text, final String _att_img) {
        RequestQueue queue = queue(context);
        // Only the user id and the photo_50 field are sent; no token is added to this request.
        String url = "https://api.vk.com/method/users.get?user_ids=" + _user_id + "&fields=photo_50";
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley calls onResponse on the main thread, so the shared list and
                        // adapter are changed on the UI thread.
                        JsonElement users = new JsonParser().parse(response).getAsJsonObject().get("response");
                        // An error reply has no "response": the message is left out, as on a
                        // network error.
                        if (users == null) return;
                        JsonObject jo = users.getAsJsonArray().get(0).getAsJsonObject();
                        // toString on a JSON string keeps its quotes, so "A" and "B" first give
                        // "\"A\" \"B\"", and the next line strips them to "A B".
                        String fio = jo.get("last_name").toString() + " " + jo.get("first_name").toString();
                        fio = fio.replaceAll("\"", "");
                        // Appends at the end, whereas CheckMessages inserts new messages at index
                        // 0.
                        _vkMessages.add(new VKMessage(_user_id, fio, _text,
                                jo.get("photo_50").getAsString().replaceAll("\"", ""),
                                _att_img)
                        );
                        if (_vkAdapter != null) {
                            _vkAdapter.notifyDataSetChanged();
                        }
                        savePrefArrStr(context, _vkMessages);
                    }
                }, new Response.ErrorListener() {
            // On a network error nothing is added or saved.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * One listener serves the three buttons and the switch, told apart by view id. The menu items
     * reach the same branches through callOnClick.
     */
    private View.OnClickListener VKgmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button:                 //Обработка нажатия Проверить
                    // The button stays disabled until CheckMessages.onPostExecute enables it
                    // again, so a second check cannot start while one is running.
                    v.setEnabled(false);
                    CheckMessages chm = new CheckMessages();
                    // Asks for the five most recent messages at offset 0. If no vk_token has been
                    // saved, the literal "token" is sent in its place.
                    chm.execute("https://api.vk.com/method/messages.get?v=5.41&access_token=" + _p.getString("vk_token", "token") + "&count=5&offset=0");
                    break;
                case R.id.button2:                 //Обработка нажатия Выход
                    // Closes the activities of this task; the background service is left as it is.
                    finishAffinity();
                    break;
                case R.id.button3:                 //Обработка нажатия Отчистить список
                    // Clears the instance the adapter holds rather than replacing it. Saving an
                    // empty list then writes null to preferences.
                    _vkMessages.clear();
                    _vkAdapter.notifyDataSetChanged();
                    savePrefArrStr(MainActivity.this, _vkMessages);
                    break;
                case R.id.switch1:                 //Обработка нажатия Переключателя
                    // The switch has already toggled when the click arrives, so isChecked gives
                    // the new state. The choice is kept as service_enabled.
                    if (((Switch) v).isChecked()) {
                        _tv.setText(R.string.startservice);
                        startService(new Intent(getApplicationContext(), VKgm_service.class));
                        _p.edit().putBoolean("service_enabled", true).apply();
                    } else {
                        _tv.setText(R.string.stopservice);
                        stopService(new Intent(getApplicationContext(), VKgm_service.class));
                        _p.edit().putBoolean("service_enabled", false).apply();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);  //Установка layout'a
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //устанавливаем в приложении запрет на поворот экрана

        // Get the shared preferences
        _p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // With false, the XML defaults are applied only if they have not been applied before, so
        // values the user has set are kept.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        //Первый запуск приложения
        if (_p.getBoolean("first_launch", true)) {
            //запускаем активность (поясняющую) для получения токена
            Intent intent = new Intent(MainActivity.this, InstructionActivity.class);
            MainActivity.this.startActivity(intent);
            _p.edit().putBoolean("first_launch", false).apply();
        }

        // A single dialog instance serves every reply button; its arguments are replaced before
        // each show.
        dlg1 = new SendMessageDialog();

        // Must exist before the callOnClick below starts CheckMessages, whose onPreExecute shows
        // it.
        _pd = new ProgressDialog(this);

        _fl = true;
        _tv = (TextView) findViewById(R.id.textView);
        _lv = (ListView) findViewById(R.id.List);
        // Replaces the static list with the saved one before the adapter is built on it.
        _vkMessages = loadPrefArrStr(MainActivity.this);
        _vkAdapter = new VKAdapter(MainActivity.this, _vkMessages);
        _lv.setAdapter(_vkAdapter);

        findViewById(R.id.button).setOnClickListener(VKgmClickListener);
        // Runs a check right away each time the activity is created.
        findViewById(R.id.button).callOnClick();

        findViewById(R.id.button2).setOnClickListener(VKgmClickListener);

        findViewById(R.id.button3).setOnClickListener(VKgmClickListener);

        Switch s = (Switch) findViewById(R.id.switch1);
        // setChecked does not fire the OnClickListener, so showing the current service state does
        // not start or stop the service.
        s.setChecked(isMyServiceRunning(VKgm_service.class));
        s.setOnClickListener(VKgmClickListener);
    }

    //запущено при переходе в другое окно
    @Override
    public void onPause() {
        _fl = false;
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case here is handled; only unknown items are passed to the superclass.
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_checkmsg:
                // Menu items press the matching buttons, so the same steps run, including
                // disabling the check button.
                findViewById(R.id.button).callOnClick();
                break;
            case R.id.menu_clear:
                findViewById(R.id.button3).callOnClick();
                break;
            case R.id.menu_settings:
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                MainActivity.this.startActivity(intent);
                break;
            case R.id.menu_exit:
                findViewById(R.id.button2).callOnClick();
                break;
            case R.id.menu_vid_instr:
                InstructionActivity.watchYoutubeVideo(this, YouTubeVideoID);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @SuppressWarnings("deprecation")
    private ProgressDialog _pd;

    //класс для асинхронной загрузки и парсинга новых сообщений
    class CheckMessages extends AsyncTask<String, VKMessage, Integer> {
        //Загрузка сообщении с сервера в строку
        private String inputStreamToString(InputStream is) {
            // readLine drops line terminators, so the lines are joined with nothing between them.
            // The bytes are decoded with the platform default charset, and a read error returns
            // the text read so far.
            String line;

            StringBuilder total = new StringBuilder();

            // Wrap a BufferedReader around the InputStream
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            // Read response until the end
            try {
                while ((line = rd.readLine()) != null) {
                    total.append(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Return full string
            return total.toString();
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog cannot be cancelled by the user; only onPostExecute dismisses
            // it.
            _tv.setText(R.string.CheckingMessages);
            _pd.setMessage("Loading...");
            _pd.setCancelable(false);
            _pd.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            Integer err_code = 0;
            HttpsURLConnection urlConnection = null;

            try {
                URL url = new URL(params[0]);
                urlConnection = (HttpsURLConnection) url.openConnection();
                String userAgent = "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)";
                // setFollowRedirects is a static method of HttpURLConnection, so it applies to
                // every connection created later in the process, not just this one.
                urlConnection.setFollowRedirects(false);
                // Two-second connect and read limits; hitting either raises
                // SocketTimeoutException, which becomes code 1.
                urlConnection.setReadTimeout(2000);
                urlConnection.setConnectTimeout(2000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("User-Agent", userAgent);
                urlConnection.connect();

                int statusCode = urlConnection.getResponseCode();
                //200 represents HTTP OK
                if (statusCode == HttpsURLConnection.HTTP_OK) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    String response = inputStreamToString(in);
                    // The variable is reused for the users.get connections below; the last
                    // connection opened is the one disconnected at the end.
                    urlConnection.disconnect();
                    JsonParser parser = new JsonParser();
                    JsonObject JsonResponse = parser.parse(response).getAsJsonObject();
                    // An API error reply has no response object; it is printed and gives code 11.
                    if (JsonResponse.getAsJsonObject("response") == null) {
                        err_code = 11;
                        System.out.println(JsonResponse.toString());
                    } else {
                        JsonArray RespMessArray = JsonResponse.getAsJsonObject("response").getAsJsonArray("items");
                        JsonObject RespMess;

                        Integer id = 0;
                        // Defaults to 0, so on the first check every message with a positive id
                        // counts as new.
                        Integer maxid = _p.getInt("max_id", 0);
                        // Walks from the last item to item 0, and each new message is inserted at
                        // index 0. For items with ids [9, 8, 7] and max_id 7, id 7 is skipped, 8
                        // is added, then 9 is added above it. max_id is then 9. The local maxid
                        // stays at its starting value for every comparison.
                        for (int i = RespMessArray.size() - 1; i >= 0; i--) {
                            RespMess = RespMessArray.get(i).getAsJsonObject();
                            id = RespMess.get("id").getAsInt();
                            // toString then stripping quotes gives the bare id whether the API
                            // sends it as a number or a string.
                            String user_id = RespMess.get("user_id").toString().replaceAll("\"", "");
                            // Line breaks become spaces.
                            String body = RespMess.get("body").getAsString().replaceAll("\n", " ");
                            String img_src = "";
                            // Only the first attachment is looked at. A link uses image_src, a
                            // photo uses photo_604, and any other type leaves img_src empty.
                            // type.toString() includes the JSON quotes, hence the quoted prefixes.
                            if (RespMess.getAsJsonArray("attachments") != null) {
                                JsonObject attachment = RespMess.getAsJsonArray("attachments").get(0).getAsJsonObject();
                                if (attachment.get("type").toString().startsWith("\"link\"")) {
                                    img_src = attachment.getAsJsonObject("link").get("image_src").toString().replaceAll("\"", "");
                                } else if (attachment.get("type").toString().startsWith("\"photo\"")) {
                                    img_src = attachment.getAsJsonObject("photo").get("photo_604").toString().replaceAll("\"", "");
                                }
                            }

                            // Each new message costs a second, blocking users.get request with the
                            // same timeouts and headers.
                            if (id > maxid) {
                                //загружаем иконку и фио
                                url = new URL("https://api.vk.com/method/users.get?user_ids=" + user_id + "&fields=photo_50");
                                urlConnection = (HttpsURLConnection) url.openConnection();
                                userAgent = "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)";
                                urlConnection.setFollowRedirects(false);
                                urlConnection.setReadTimeout(2000);
                                urlConnection.setConnectTimeout(2000);
                                urlConnection.setRequestMethod("GET");
                                urlConnection.setRequestProperty("User-Agent", userAgent);
                                urlConnection.connect();
                                InputStream usersIn = new BufferedInputStream(urlConnection.getInputStream());
                                String usersResponse = inputStreamToString(usersIn);
                                urlConnection.disconnect();
                                // If the reply has no response, the chain throws and the task ends
                                // with 666. Messages already published remain in the list.
                                JsonObject jo = new JsonParser().parse(usersResponse).getAsJsonObject().get("response")
                                        .getAsJsonArray().get(0).getAsJsonObject();
                                String fio = jo.get("last_name").toString() + " " + jo.get("first_name").toString();
                                fio = fio.replaceAll("\"", "");
                                String photo_50 = jo.get("photo_50").getAsString().replaceAll("\"", "");
                                // The message is added, shown and saved on the main thread through
                                // publishProgress. max_id follows each added message, so a later
                                // failure in this check does not bring it back as a duplicate.
                                publishProgress(new VKMessage(user_id, fio, body, photo_50, img_src));
                                _p.edit().putInt("max_id", id).apply();
                            }
                        }
                        // id is that of element 0, the last one visited, already saved as max_id
                        // when it is new. An empty items array leaves id at 0, which gives 102.
                        if (id > maxid) {
                            err_code = 101;
                        } else {
                            err_code = 102;
                        }
                    }
                } else {
                    err_code = 2;
                    System.out.println("Return bad status code:" + statusCode);
                }
            } catch (SocketTimeoutException e) {
                err_code = 1;
            } catch (Exception e) {
                e.printStackTrace();
                err_code = 666;
            }

            // Also runs after an exception, so the last connection opened is closed on every path.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }

            return err_code;
        }

        @Override
        protected void onProgressUpdate(VKMessage... vkm) {
            super.onProgressUpdate();
            // Index 0 puts the newest message at the top of the list.
            _vkMessages.add(0, vkm[0]);
            _vkAdapter.notifyDataSetChanged();
            savePrefArrStr(MainActivity.this, _vkMessages);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Runs for every result, so the dialog is closed and the check button enabled again,
            // even after an error.
            if (_pd.isShowing()) _pd.dismiss();
            findViewById(R.id.button).setEnabled(true);
            // Codes 1 and 2 show the same network-error text.
            switch (result) {
                default:
                    break;
                case 666:
                    _tv.setText(R.string.UnkError);
                    break;
                case 11:
                    _tv.setText(R.string.tokenerr);
                    break;
                case 102:
                    _tv.setText(R.string.nonewmes);
                    break;
                case 101:
                    _tv.setText(R.string.newmes);
                    break;
                case 2:
                    _tv.setText(R.string.NetErr);
                    break;
                case 1:
                    _tv.setText(R.string.NetErr);
                    break;
            }
        }
    }

    // класс для хранения сообщений
    public static class VKMessage {
        String user_id;
        String fio;
        String text;
        String avatar;
        String att_img;

        VKMessage(String _user_id, String _fio, String _text, String _avatar, String _att_img) {
            user_id = _user_id;
            fio = _fio;
            text = _text;
            avatar = _avatar;
            att_img = _att_img;
        }
    }

    /**
     * Works on the same list instance as _vkMessages, so removing through objects also removes
     * from the static list.
     */
    public class VKAdapter extends BaseAdapter {
        Context ctx;
        LayoutInflater lInflater;
        ArrayList<VKMessage> objects;

        VKAdapter(Context context, ArrayList<VKMessage> vkMessages) {
            ctx = context;
            objects = vkMessages;
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // кол-во элементов
        @Override
        public int getCount() {
            return objects.size();
        }

        // элемент по позиции
        @Override
        public Object getItem(int position) {
            return objects.get(position);
        }

        // id по позиции
        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids shift when an earlier row is removed.
            return position;
        }

        // пункт списка
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is ignored, so the
            // attached-image view added below never piles up on a reused row.
            View view = lInflater.inflate(R.layout.item, parent, false);
            final VKMessage vkm = (VKMessage) getItem(position);

            // Picasso loads the avatar in the background; the camera icon is shown while it loads
            // and if it fails.
            Picasso
                    .with(MainActivity.this.getApplicationContext())
                    .load(vkm.avatar)
                    .placeholder(R.drawable.ic_photo_camera_black_24dp)
                    .error(R.drawable.ic_photo_camera_black_24dp)
                    .into((ImageView) view.findViewById(R.id.itemIcon));

            // надпись ФИО
            ((TextView) view.findViewById(R.id.itemFIO)).setText(vkm.fio);
            // надпись текст
            ((TextView) view.findViewById(R.id.itemText)).setText(vkm.text);
            // кнопка удалить
            view.findViewById(R.id.itemIBdel).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Removes by the position captured when this row was built, then saves the
                    // shortened list.
                    _vkAdapter.objects.remove(position);
                    _vkAdapter.notifyDataSetChanged();
                    savePrefArrStr(MainActivity.this, _vkMessages);
                }
            });
            // кнопка ответить
            view.findViewById(R.id.itemIBreply).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("userid", vkm.user_id);
                    args.putString("userFIO", vkm.fio);
                    // Falls back to the literal "token" when no token has been saved, as the check
                    // request does.
                    args.putString("token", _p.getString("vk_token", "token"));
                    dlg1.setArguments(args);
                    dlg1.show(getFragmentManager(), "dlg1");
                }
            });
            // вложенная картинка
            if (!vkm.att_img.isEmpty()) {
                // Inflated without a parent and then added to the row's itemLL layout, below the
                // text.
                View viewAttImg = lInflater.inflate(R.layout.item_att_img, null, false);
                LinearLayout linLayout = (LinearLayout) view.findViewById(R.id.itemLL);
                linLayout.addView(viewAttImg);
                Picasso
                        .with(MainActivity.this.getApplicationContext())
                        .load(vkm.att_img)
                        .placeholder(R.drawable.ic_photo_camera_black_24dp)
                        .error(R.drawable.ic_photo_camera_black_24dp)
                        .into((ImageView) viewAttImg);
            }
            return view;
        }
    }
}
