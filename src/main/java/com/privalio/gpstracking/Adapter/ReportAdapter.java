/*
 * Fills a ListView with trip rows: start and end address, time and date, plus one summary line of
 * duration, average and maximum speed and distance. getView reuses a recycled row and its cached
 * holder when one is given, then formats the Trip at that position from scratch. The list is a raw
 * ArrayList whose items are cast to Trip, so any other element type fails when its row is bound.
 */
package com.privalio.gpstracking.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privalio.gpstracking.Model.Report.Trip;
import com.privalio.gpstracking.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ReportAdapter extends BaseAdapter {
    private ArrayList myList;
    private Context context;
    private LayoutInflater inflater;

    public ReportAdapter(Context context, ArrayList myList){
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
        // indexOf returns the first equal element, so two equal trips share the id of the first
        // one.
        return myList.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder mViewHolder;
        // A new row is inflated only when none is recycled; its holder is stored as the tag and
        // read back on reuse.
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.list_view,parent,false);
            mViewHolder = new MyViewHolder(convertView);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (MyViewHolder) convertView.getTag();
        }

        Trip rowItem = (Trip) getItem(position);

        String StartTime, EndTime, StartDate, EndDate;
        String StartAddress, EndAddress;


        // Times use a 12-hour clock with English AM/PM, e.g. 14:05 prints as 02:05 PM; dates print
        // as day/month/year.
        SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        StartTime = timeFormat.format(rowItem.getStartTime());
        EndTime = timeFormat.format(rowItem.getEndTime());

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

        StartDate = dateFormat.format(rowItem.getStartTime());
        EndDate = dateFormat.format(rowItem.getEndTime());



        // A null address falls back to the placeholder string from resources.
        if(rowItem.getStartAddress() == null) {
            StartAddress = context.getString(R.string.address);

        } else {
            StartAddress = rowItem.getStartAddress();
        }

        if(rowItem.getEndAddress() == null) {
            EndAddress = context.getString(R.string.address);

        } else {
            EndAddress = rowItem.getEndAddress();
        }

        long Distance = rowItem.getDistance();

        // Integer division truncates to whole kilometres, e.g. 1999 gives 1 Km.
        String CalcDistance = (Distance/1000) + " Km";

        long duration = rowItem.getDuration();



        // Knots times 1.852, rounded to two decimals by scaling by 100: 10 becomes 1852, then
        // 18.52 Km/hr; float printing drops a trailing zero, so 18.50 shows as 18.5.
        float bSpeed = Math.round(( (float) (rowItem.getMaxSpeed()* 1.852)) * 100);
        String convertMaxSpeed = (bSpeed/100 + " Km/hr");


        float bAvgSpeed = Math.round(( (float) (rowItem.getAverageSpeed()* 1.852)) * 100);
        String convertAvgSpeed = (bAvgSpeed/100 + " Km/hr");

        // Duration is in milliseconds: 5,400,000 gives 1hr and 30Min, with leftover seconds
        // discarded.
        String hours = (duration/3600000) + "hr";
        String minutes = ((duration % 3600000)/60000) +  "Min" ;
        String totalHour = hours + " " + minutes;


        mViewHolder.startAddress.setText(StartAddress);
        mViewHolder.endAddress.setText(EndAddress);
        mViewHolder.startTime.setText(StartTime);
        mViewHolder.endTime.setText(EndTime);
        mViewHolder.startDate.setText(StartDate);
        mViewHolder.endDate.setText(EndDate);

        // All four figures share the single distance text view, each labelled from string
        // resources.
        mViewHolder.distance.setText(context.getString(R.string.duration) + " : " + totalHour
                + " - " + context.getString(R.string.avg_speed) + " : " + convertAvgSpeed + " - "
                + context.getString(R.string.max_speed) + " : " + convertMaxSpeed +
                " - " + context.getString(R.string.distance) + " : " + CalcDistance);

        return convertView;
    }
    private static class MyViewHolder {
        TextView startAddress, endAddress, startTime, endTime, startDate, endDate, distance;

        MyViewHolder(View item){
            startAddress = item.findViewById(R.id.txtStartAddress);
            endAddress = item.findViewById(R.id.txtEndAddress);
            startTime = item.findViewById(R.id.txtStartTime);
            endTime = item.findViewById(R.id.txtEndtime);
            distance = item.findViewById(R.id.txtDistance);
            startDate = item.findViewById(R.id.txtStartDate);
            endDate = item.findViewById(R.id.txtEndDate);
        }
    }
}
