package com.privalio.gpstracking.APIService;

import android.content.Context;
import android.widget.Toast;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hands successful responses to onSuccess. An unsuccessful one becomes a ServiceException with
 * the server's message, and every failure shows its message to the user.
 */
public abstract class WebServiceCallback<T> implements Callback<T> {

    private final Context context;

    public WebServiceCallback(Context context) {
        this.context = context;
    }

    public abstract void onSuccess(Response<T> response);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(response);
        } else {
            String message = response.message();
            try {
                message = response.errorBody().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            onFailure(call, new ServiceException(message));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Toast.makeText(context, t.getMessage(), Toast.LENGTH_LONG).show();
    }
}
