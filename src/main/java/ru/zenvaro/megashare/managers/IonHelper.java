/*
 * Sends a JSON POST to the service URL and reports the parsed JSON reply, or the failure, through
 * an optional listener. Every parameter value is converted to a string before sending, and the URL
 * is read from the globals at call time, so later changes by getMainInfo apply to later requests.
 */
package ru.zenvaro.megashare.managers;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.util.HashMap;
import java.util.Map;

import ru.zenvaro.megashare.ThisApp;

public class IonHelper {
    Context context;
    public IonHelper(Context context){
        this.context = context;
    }

    public void sendRequest(HashMap<String, Object> params, @Nullable final OnRequestListener listener){

        // The URL is read per call. An empty serviceURL, for example before getLocalUserData or
        // getMainInfo has run, is passed to Ion unchanged.
        Builders.Any.B ionbuilder = Ion.with(context).load(ThisApp.getGlobals().serviceURL);

        JsonObject json = new JsonObject();

        for (Object thisPair : params.entrySet()){
            Map.Entry pair = (Map.Entry) thisPair;
            // Every key and value is flattened with toString(), so numbers and booleans arrive as
            // JSON strings. A null value throws NullPointerException here, before any request is
            // made.
            json.addProperty(pair.getKey().toString(),pair.getValue().toString());
        }

        Builders.Any.F ion = ionbuilder.setJsonObjectBody(json);

        ion.asJsonObject().withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> resultWithResponse) {
                        if (e == null){
                            JsonObject result = resultWithResponse.getResult();
                            // A null listener is allowed and turns the request into a one-way
                            // call.
                            if (listener != null){
                                listener.onSuccess(result);
                            }

                        } else {
                            if (listener != null){
                                // Failures always pass an empty error message, so the exception
                                // carries the only detail.
                                listener.onError(e, "");
                            }
                        }
                    }
                });
    }

    /**
     * Callback for sendRequest, invoked on Ion's callback thread.
     */
    public interface OnRequestListener{
        void onSuccess(JsonObject jsonResponseFromServer);

        void onError(@Nullable Exception e, String errorMessage);
    }
}
