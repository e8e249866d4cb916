/*
 * Binds a list of Device objects to RecyclerView rows, showing name, address, an image, a status
 * line with speed or time since the last fix, and icons for ignition, blocked, motion and charge
 * read from the device's attribute map. The adapter displays modelList, the list the caller passed
 * in, and keeps a separate copy taken at construction so filter can rebuild modelList from it by
 * name and then rebind every row. Each bind recomputes its values against the current clock, so
 * the elapsed time shown only changes when a row is bound again.
 */
package com.privalio.gpstracking.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class DeviceListViewAdapter extends RecyclerView.Adapter<DeviceListViewAdapter.ViewHolder> {

    /**
     * The caller's own list, not a copy: filter clears and refills it in place, so the caller sees
     * the same contents the adapter shows.
     */
    List<Device> modelList;
    //for search
    List<Device> myDeviceList;
    LayoutInflater inflater;
    Context context;


    /**
     * The copy into myDeviceList is made once here; devices added to the caller's list afterwards
     * are not in it, and filter rebuilds only from this copy.
     */
    public DeviceListViewAdapter(Context context, List<Device> model) {
        this.context = context;
        this.modelList = model;
        myDeviceList = new ArrayList<>();
        myDeviceList.addAll(modelList);
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated with the parent's context and attachToRoot false, since RecyclerView
        // attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder,  int position) {
        Device device = modelList.get(position);
        String status;
        // Multiplying by 1.852 turns knots into km/h, e.g. a speed of 10 becomes 18.52.
        double factor=1.852;//km/h
        double speed = device.getSpeed();
        double convertSpeed=speed*factor;

        // getFixTime must not be null; the fix's age is measured against the device clock at bind
        // time, in milliseconds.
        Date CurrentDate = new Date();
        Date FinalDate = device.getFixTime();

        // calculate diff between times
        long difference = CurrentDate.getTime() - FinalDate.getTime();

        // Unit sizes in milliseconds: 86,400,000 per day fits in an int, and each smaller unit is
        // divided down from it.
        int daysInMilli = 1000 * 60 * 60 * 24;
        int hoursInMilli = daysInMilli/24;
        int minutesInMilli = hoursInMilli / 60;
        int secondsInMilli = minutesInMilli / 60;

        // Each unit takes the whole part and the remainder carries down, e.g. 3,725,000 ms gives 0
        // days, 1 hr, 2 min, 5 s.
        long elapsedDays = difference / daysInMilli;
        difference = difference % daysInMilli;

        long elapsedHours = difference / hoursInMilli;
        difference = difference % hoursInMilli;

        long elapsedMinutes = difference / minutesInMilli;
        difference = difference % minutesInMilli;

        long elapsedSeconds = difference / secondsInMilli;

        String Day = Long.toString(elapsedDays);
        String Hr = Long.toString(elapsedHours);
        String Min = Long.toString(elapsedMinutes);
        String Sec = Long.toString(elapsedSeconds);

        String result;

        // Leading zero units are dropped, so the example above reads "1 Hr 2 Min 5 Seg " with a
        // trailing space.
        if (elapsedDays == 0) {
            if(elapsedHours == 0) {
                 result = Min + " Min " + Sec + " Seg ";

            }else{
                 result =  Hr + " Hr " + Min + " Min " + Sec + " Seg ";
            }
        } else{
             result = Day + " Dias " + Hr + " Hr " + Min + " Min " + Sec + " Seg ";
        }


        // Branch order matters. An online device under 3 km/h counts as static before elapsed time
        // is checked, and a fix a minute old or more (its whole age) is static.
        // Objects.equals lets a null status fall through to offline.
        if (Objects.equals(device.getStatus(), "online") && convertSpeed < 3) {
            status = context.getResources().getString(R.string.static_txt) + " " + result;
        } else if (Objects.equals(device.getStatus(), "online") && CurrentDate.getTime() - FinalDate.getTime() >= minutesInMilli) {
            status = context.getResources().getString(R.string.static_txt) + " " + result;
        } else if (Objects.equals(device.getStatus(), "online") && elapsedMinutes < 1) {
            // Reached only when the fix is under a minute old and speed is at least 3 km/h; the
            // speed is printed with one decimal in the default locale, e.g. 18.52 shows as 18.5.
            status = context.getResources().getString(R.string.moving) + " " + String.format("%.1f", convertSpeed) + " KM/H";
        } else if (Objects.equals(device.getStatus(), "unknown")) {
            status = context.getResources().getString(R.string.unknown) + " " + result;
        } else {
            status = context.getResources().getString(R.string.offline) + " " + result;
        }


        // getAttributes must not be null. Each flag below is tested through toString, so a Boolean
        // true and the string "true" both count; any other value or a missing key shows the off
        // icon.
        Map<String, Object> attributes =  device.getAttributes();

        //Ignition Status
        if (attributes.containsKey("ignition")){
            if(attributes.get("ignition").toString().equals("true")){
                holder.ignitionStatus.setImageDrawable(context.getDrawable(R.drawable.ic_ignition_on_24));
            }
            else{
                holder.ignitionStatus.setImageDrawable(context.getDrawable(R.drawable.ic_ignition_off_24));
            }
        }
        else{
            holder.ignitionStatus.setImageDrawable(context.getDrawable(R.drawable.ic_ignition_off_24));
        }



        //Blocked status
        if (attributes.containsKey("blocked")){
            if(attributes.get("blocked").toString().equals("true")){
                holder.blockedStatus.setImageDrawable(context.getDrawable(R.drawable.ic_blocked_on));
            }
            else{
                holder.blockedStatus.setImageDrawable(context.getDrawable(R.drawable.ic_blocked_off));
            }
        }
        else{
            holder.blockedStatus.setImageDrawable(context.getDrawable(R.drawable.ic_blocked_off));
        }


        //Motion Status
        if (attributes.containsKey("motion")){
            if(attributes.get("motion").toString().equals("true")){
                holder.motionStatus.setImageDrawable(context.getDrawable(R.drawable.ic_movimento_on));
            }
            else{
                holder.motionStatus.setImageDrawable(context.getDrawable(R.drawable.ic_movimento_off));
            }
        }
        else{
            holder.motionStatus.setImageDrawable(context.getDrawable(R.drawable.ic_movimento_off));
        }

        // Charge has three states: true shows charging, any other value shows the charge icon, and
        // a missing key shows the not-charging icon.
        if (attributes.containsKey("charge")){
            if(attributes.get("charge").toString().equals("true")){
                // Charging
                holder.batteryStatus.setImageDrawable(context.getDrawable(R.drawable.ic_battery_charging_full_24));
            }
            else{
                // Not charging
                holder.batteryStatus.setImageDrawable(context.getDrawable(R.drawable.ic_battery_charge));
            }
        }
        else{
            // Not charging
            holder.batteryStatus.setImageDrawable(context.getDrawable(R.drawable.ic_battery_not_charge));
        }



        //Battery Percent
        if (attributes.containsKey("battery")){
                    // The raw value is printed as it is, so a Double 85.0 shows as 85.0%.
                    holder.batteryPercent.setText(attributes.get("battery") + "%");
        }
        else{
            holder.batteryPercent.setText("0%");
        }



        // The view is hidden rather than emptied when there is no address, so the row collapses;
        // setText below still runs with the null value.
        if(device.getAddress()!=null){
            holder.address.setVisibility(View.VISIBLE);
        } else {
            holder.address.setVisibility(View.GONE);
        }


        holder.name.setText(device.getName());
        holder.address.setText(device.getAddress());
        holder.status.setImageResource(device.getImageId());
        holder.viewStatus.setText(status);
    }
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not follow a device once filter removes or reorders rows.
        return position;
    }


    @Override
    public int getItemCount() {
        // Counts the filtered list, not the full copy.
        return modelList.size();
    }


    /**
     * Looks up each child view once per inflated row, so binds avoid repeated findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name, address, viewStatus, batteryPercent;
        ImageView status, ignitionStatus, blockedStatus, motionStatus, batteryStatus;

        public ViewHolder(View item) {
            super(item);
            name = item.findViewById(R.id.textDeviceName);
            status = item.findViewById(R.id.statusImage);
            address = item.findViewById(R.id.viewAddress);
            viewStatus = item.findViewById(R.id.viewStatus);
            ignitionStatus = item.findViewById(R.id.imgIgnitionStatus);
            blockedStatus = item.findViewById(R.id.imgBlockedStatus);
            motionStatus = item.findViewById(R.id.imgMotionStatus);
            batteryStatus = item.findViewById(R.id.imgBatteryStatus);
            batteryPercent = item.findViewById(R.id.txtBatteryPercent);
        }
    }


    //Filter Search
    public void filter(String charText) {
        // The query and each name are lowercased with the default locale, making the substring
        // match case-insensitive, e.g. "tr" matches "Truck 1".
        charText = charText.toLowerCase(Locale.getDefault());
        modelList.clear();
        // An empty query restores every device from the copy.
        if (charText.length() == 0) {
            modelList.addAll(myDeviceList);
        } else {
            for (Device item : myDeviceList) {
                if (item.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    modelList.add(item);
                }
            }
        }
        // A full refresh rebinds all rows, which also updates their elapsed times.
        notifyDataSetChanged();
    }
}
