/*
 * Sends a text reply to one VK user through the messages.send method. The caller sets the userid,
 * userFIO and token arguments before showing the dialog, and onCreateView reads them and builds
 * the form. The send button queues a GET request on MainActivity's shared Volley queue. The reply
 * closes the dialog with a toast on success, or shows the API's error_msg, or a network-error
 * toast.
 */
package com.meltavik.zorg.VKgm;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

//Диалог для отправки сообщений
public class SendMessageDialog extends DialogFragment implements View.OnClickListener {

    String userid;
    String token;

    EditText et;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be set before the dialog is shown; userFIO is only displayed, while
        // userid and token go into the request.
        Bundle args  = getArguments();
        userid = args.getString("userid");
        token = args.getString("token");
        getDialog().setTitle(R.string.dialog_1);
        View v = inflater.inflate(R.layout.dialog1, null);
        v.findViewById(R.id.dlg_btn_send).setOnClickListener(this);
        v.findViewById(R.id.dlg_btn_cancel).setOnClickListener(this);
        TextView tv = (TextView) v.findViewById(R.id.dlg_tv1);
        tv.setText(getResources().getString(R.string.towhom) + ":  " +args.getString("userFIO"));
        et = (EditText) v.findViewById(R.id.dialog_text);
        return v;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dlg_btn_cancel) dismiss();
        else if (v.getId() == R.id.dlg_btn_send && et.getText().length() > 1){
            RequestQueue queue = MainActivity.queue(getActivity());
            // The reply may come after the dialog is closed, when getActivity gives null.
            final Context context = getActivity().getApplicationContext();
            // текст сообщения кодируется для передачи в параметре запроса
            String message;
            try {
                // Encoded as UTF-8, so spaces, ampersands and non-Latin letters survive as one
                // query parameter; if the charset is refused, the raw text is used.
                message = URLEncoder.encode(et.getText().toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                message = et.getText().toString();
            }
            // userid and token are inserted as they are, without encoding.
            String url ="https://api.vk.com/method/messages.send?user_id="+userid+ "&message=" + message + "&access_token=" + token;
            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            JsonParser parser = new JsonParser();
                            JsonObject JsonResponse = parser.parse(response).getAsJsonObject();
                            // Success is judged only by the absence of an "error" object in the
                            // reply.
                            if (JsonResponse.getAsJsonObject("error") == null) {
                                Toast.makeText(context, R.string.MessageSend, Toast.LENGTH_SHORT).show();
                                dismiss();
                            } else {
                                // toString keeps the JSON quotes around error_msg, so the message
                                // appears quoted in the toast.
                                Toast.makeText(context, context.getString(R.string.ST_err) + ": " + JsonResponse.getAsJsonObject("error").get("error_msg").toString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(context, R.string.NetErr, Toast.LENGTH_SHORT).show();
                }
            });
            // Add the request to the RequestQueue.
            queue.add(stringRequest);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }
}
