/*
 * Reads the device id from the arguments, then waits for the shared service before doing anything
 * on the network. Once the service is ready, it fills the spinner with the command types the
 * server reports and wires the send button. The button builds a Command from the id and the
 * selected type and sends it. On success it shows a confirmation and closes; errors come from
 * WebServiceCallback's toast.
 */
package com.privalio.gpstracking.Dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.MainApplication;
import com.privalio.gpstracking.Model.Command;
import com.privalio.gpstracking.R;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Lists the command types the server offers for the device in the "deviceID" argument and sends
 * the chosen one.
 */
public class SendDeviceCommand extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_send_command, container, false);
        getDialog().setTitle(R.string.send_command);

        // The argument is a String under the key "deviceID" and must hold a decimal number;
        // otherwise Long.parseLong throws NumberFormatException.
        final long deviceId = Long.parseLong(getArguments().getString("deviceID"));
        final Spinner commandType = v.findViewById(R.id.command_type);
        final Activity activity = getActivity();
        final Context context = activity.getApplicationContext();

        ((MainApplication) activity.getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, final WebService service) {
                service.getCommandTypes(deviceId).enqueue(new WebServiceCallback<List<Command>>(context) {
                    @Override
                    public void onSuccess(Response<List<Command>> response) {
                        List<String> types = new ArrayList<>();
                        for (Command type : response.body()) {
                            types.add(type.getType());
                        }
                        // The adapter uses the activity rather than the application context, so
                        // the dropdown rows get the activity's theme.
                        commandType.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, types));
                    }
                });

                // The send listener is installed only once the service is ready, so taps before
                // that do nothing.
                v.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The spinner has no selection until the types have loaded, or at all if
                        // the server lists none, so the tap is ignored.
                        if (commandType.getSelectedItem() == null) {
                            return;
                        }
                        // The command's attributes stay an empty map, so the server receives only
                        // the device id and type.
                        Command command = new Command();
                        command.setDeviceId(deviceId);
                        command.setType(commandType.getSelectedItem().toString());
                        service.sendCommand(command).enqueue(new WebServiceCallback<Command>(context) {
                            @Override
                            public void onSuccess(Response<Command> response) {
                                Toast.makeText(context, R.string.command_sent, Toast.LENGTH_SHORT).show();
                                dismiss();
                            }
                        });
                    }
                });
            }

            @Override
            public boolean onFailure() {
                // Returning false lets MainApplication show why logging in failed.
                return false;
            }
        });
        return v;
    }
}
