/*
 * The save button checks both fields and only then calls save. save gets the shared service and
 * puts the password on the user kept by MainApplication. It PUTs that user and, once the server
 * accepts, stores the password locally, shows a confirmation and closes. A failed request is shown
 * by WebServiceCallback's toast, and the dialog stays open so the user can try again.
 */
package com.privalio.gpstracking.Dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.MainApplication;
import com.privalio.gpstracking.Model.User;
import com.privalio.gpstracking.R;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Sets a new password, typed twice, for the logged-in user on the server and in APP_PREF, where
 * MapFragment reads it for its Basic-auth requests.
 */
public class ChangePassword extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_change_password, container, false);
        getDialog().setTitle(R.string.change_password);

        final EditText newPassword = v.findViewById(R.id.new_password);
        final EditText confirmPassword = v.findViewById(R.id.confirm_password);
        v.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String password = newPassword.getText().toString();
                // Emptiness is checked first, so an empty entry reports only "required" and never
                // a mismatch.
                if (password.isEmpty()) {
                    newPassword.setError(getString(R.string.error_required));
                } else if (!password.equals(confirmPassword.getText().toString())) {
                    confirmPassword.setError(getString(R.string.error_password_mismatch));
                } else {
                    save(password);
                }
            }
        });
        return v;
    }

    private void save(final String password) {
        final Activity activity = getActivity();
        // Toasts and the callback use the application context, which outlives this dialog while
        // the request is in flight.
        final Context context = activity.getApplicationContext();
        final MainApplication application = (MainApplication) activity.getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                // The user object is the one MainApplication got at login, not a copy, so setting
                // the password here changes the shared instance.
                User user = application.getUser();
                user.setPassword(password);
                service.updateUser(user.getId(), user).enqueue(new WebServiceCallback<User>(context) {
                    @Override
                    public void onSuccess(Response<User> response) {
                        // The stored password changes only after the server accepts it, so the
                        // saved login keeps matching the server's.
                        activity.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).edit()
                                .putString("password", password).apply();
                        Toast.makeText(context, R.string.password_changed, Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                });
                // The request body is written by enqueue, so the kept user goes back to holding no
                // password, as the server sent it.
                user.setPassword(null);
            }

            @Override
            public boolean onFailure() {
                // Returning false lets MainApplication show the login error itself.
                return false;
            }
        });
    }
}
