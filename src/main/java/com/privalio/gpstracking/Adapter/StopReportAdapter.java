/*
 * Fills a ListView with stop rows: address, start and end time and date, and the stop's duration.
 * Rows are recycled through a holder stored in the view tag, and each item is cast from a raw
 * ArrayList to Stops. A null item skips binding, so the row keeps whatever text it already had.
 */
package com.privalio.gpstracking.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privalio.gpstracking.Model.Report.Stops;
import com.privalio.gpstracking.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class StopReportAdapter extends BaseAdapter {
    private ArrayList myList;
    private Context context;
    private LayoutInflater inflater;

    public StopReportAdapter(Context context, ArrayList myList){
        this.myList = myList;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return myList.size();
    }

    @Override
    public Object getItem(int position) {
        return myList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf gives the index of the first equal element, so equal stops share one id.
        return myList.indexOf(getItem(position));
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        MyViewHolder mViewHolder;
        // Inflates stop_report_list only when no recycled view is given; otherwise reuses the
        // holder saved in its tag.
        if(view == null)
        {
            view = inflater.inflate(R.layout.stop_report_list,viewGroup,false);
            mViewHolder = new MyViewHolder(view);
            view.setTag(mViewHolder);
        } else {
            mViewHolder = (MyViewHolder) view.getTag();
        }

        Stops rowItem = (Stops) getItem(i);

if(rowItem != null) {
    String StartTime, EndTime, StartDate, EndDate;
    String address;


    // 12-hour English times such as 02:05 PM and day/month/year dates, formatted from the same
    // start and end instants.
    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
    StartTime = timeFormat.format(rowItem.getStartTime());
    EndTime = timeFormat.format(rowItem.getEndTime());

    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

    StartDate = dateFormat.format(rowItem.getStartTime());
    EndDate = dateFormat.format(rowItem.getEndTime());



    // A missing address shows the placeholder string from resources.
    if(rowItem.getAddress() == null) {
        address = context.getString(R.string.address);

    } else {
        address = rowItem.getAddress();
    }

    long Distance = rowItem.getDistance();

    String CalcDistance = (Distance/1000) + " Km";

    long duration = rowItem.getDuration();



    float bSpeed = Math.round(( (float) (rowItem.getMaxSpeed()* 1.852)) * 100);
    String convertMaxSpeed = (bSpeed/100 + " Km/hr");


    float bAvgSpeed = Math.round(( (float) (rowItem.getAverageSpeed()* 1.852)) * 100);
    String convertAvgSpeed = (bAvgSpeed/100 + " Km/hr");

    // Duration in milliseconds is split into whole hours and leftover minutes, e.g. 3,900,000
    // gives 1hr 5Min.
    String hours = (duration/3600000) + "hr";
    String minutes = ((duration % 3600000)/60000) +  "Min" ;
    String totalHour = hours + " " + minutes;


    mViewHolder.address.setText(address);
    mViewHolder.startTime.setText(StartTime);
    mViewHolder.endTime.setText(EndTime);
    mViewHolder.startDate.setText(StartDate);
    mViewHolder.endDate.setText(EndDate);

    // Only the duration is written, into the view with id txtDistance.
    mViewHolder.distance.setText(context.getString(R.string.duration) + " : " + totalHour
           );
}
        return view;
    }

    private static class MyViewHolder {
        TextView address, startTime, endTime, startDate, endDate, distance;

        MyViewHolder(View item){
            address = item.findViewById(R.id.txtAddress);
            startTime = item.findViewById(R.id.txtStartTime);
            endTime = item.findViewById(R.id.txtEndtime);
            distance = item.findViewById(R.id.txtDistance);
            startDate = item.findViewById(R.id.txtStartDate);
            endDate = item.findViewById(R.id.txtEndDate);
        }
    }
}
