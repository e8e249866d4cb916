/*
 * Lets the user choose a reporting period and a report type for one device, then opens the trips
 * or stops report screen with the device id and the period's start and end as UTC timestamps in
 * yyyy-MM-dd'T'HH:mm:ss'Z' form. onCreateView reads the arguments and fills in today's period as
 * the default. It then wires a radio group that either applies a preset period or switches to
 * manual date and time pickers. The picker listeners rebuild the public static startFrom and endTo
 * strings, and the spinner sets reportType. The Get button's listener reads those static values to
 * choose and start the report activity.
 */
package com.privalio.gpstracking.Dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.privalio.gpstracking.R;
import com.privalio.gpstracking.ReportActivity;
import com.privalio.gpstracking.StopReport;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ReportConfigure extends DialogFragment {
    private Button startDate, endDate, startTime, endTime, getButton;
    private RadioGroup selectPeriod;
    /**
     * Static, so these values outlive one dialog instance; onCreateView resets them each time.
     * start and end hold local day-month-year text for the picker listeners to build on, and
     * startFrom and endTo hold the UTC strings sent as intent extras.
     */
    public static  String start = "", startFrom = "", endTo = "", deviceId ="";
    public static String end = "";
    /**
     * pickStartTime and pickEndTime hold the combined "dd-MM-yyyy H:m:00" text that is handed to
     * the parser to produce startFrom or endTo.
     */
    public static String startDisDate = "", startDisTime = "", pickStartTime = "", pickEndTime = "";
    public static String endDisDate = "", endDisTime = "";
    /**
     * The date listeners set these from the picked day, at whatever time of day the shared
     * calendar carries.
     */
    public Date start1, end1;
    private boolean isPlayBack, activity;
    private Dialog dialog;
    public TableLayout tableVisible;
    public static String reportType = "";
    private Spinner selectedReport;
    private String deviceName;

    private RadioButton selectedButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.report_configure, container, false);

        // getDialog() returns the dialog only when the fragment is shown as one, and the Get
        // button's listener relies on it to dismiss.
        dialog = getDialog();
        dialog.setTitle(R.string.select_period);

        startDate = v.findViewById(R.id.startDate);
        endDate = v.findViewById(R.id.txtEndDate);
        startTime = v.findViewById(R.id.startTime);
        endTime = v.findViewById(R.id.endTimetxt);
        getButton = v.findViewById(R.id.button1);
        selectPeriod = v.findViewById(R.id.radioGroup1);
        tableVisible = v.findViewById(R.id.dateLayout);
        selectedReport = v.findViewById(R.id.selectReport);

         // The fragment needs an arguments Bundle before it is shown, since getArguments() is
         // dereferenced here; an absent key gives null for the strings and false for the booleans.
         deviceId = getArguments().getString("deviceID");
         isPlayBack = getArguments().getBoolean("playback");
         deviceName = getArguments().getString("deviceName");
         activity = getArguments().getBoolean("activity");

        final Date now = new Date();

        final TimeZone tz = TimeZone.getTimeZone("UTC");
        // The digits and colons are not pattern letters, so "12:00:00" is printed as fixed text;
        // only the day, month and year come from the date. The same holds for toDisTime below,
        // which always prints "12:00:00".
        final SimpleDateFormat localFormat = new SimpleDateFormat("dd-MM-yyyy 12:00:00", Locale.getDefault());
        // The Z is a quoted literal, and the UTC zone shifts the wall-clock time. In a zone three
        // hours behind UTC, local midnight is written with T03:00:00Z.
        final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        isoFormat.setTimeZone(tz);
        final SimpleDateFormat fromDisDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        final SimpleDateFormat toDisTime = new SimpleDateFormat("12:00:00", Locale.getDefault());

        // start becomes "dd-MM-yyyy 12:00:00 AM", and end is the same text without a suffix.
        start = localFormat.format(now) + " " + "AM";  //current date, time 12:00:00 AM
        end = localFormat.format(now);     //current date, time 12:00:00
        // HOUR_OF_DAY is set last, so it decides the hour and the calendar lands on local midnight
        // whatever the AM/PM field holds.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.HOUR_OF_DAY, 0);
        // The default window runs from today's local midnight to the next one, so a report opened
        // without touching the radio group covers today.
        startFrom = isoFormat.format(today.getTime());
        today.add(Calendar.DATE, 1);              //tomorrow, time 00:00:00
        endTo = isoFormat.format(today.getTime());

        startDisDate = fromDisDate.format(now);
        // The display times become "12:00:00AM" and "12:00:00PM", which are fixed text and not the
        // current time.
        startDisTime = toDisTime.format(now)+"AM";
        endDisDate = fromDisDate.format(now);
        endDisTime = toDisTime.format(now) + "PM";

        startDate.setText(startDisDate); startTime.setText(startDisTime);
        endDate.setText(endDisDate); endTime.setText(endDisTime);

        TableLayout dateLayout = v.findViewById(R.id.dateLayout);
        // The picker click handlers are installed only inside this callback, so the four date and
        // time buttons do nothing until a radio button is checked. Each later check installs new
        // handlers around a new myCalendar.
        selectPeriod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Labels are matched against their exact displayed text, so any label other than
                // "Todas" or "Yesterday" falls through to the manual branch.
                selectedButton = v.findViewById(selectPeriod.getCheckedRadioButtonId());

                // "Todas" rebuilds today's window, from local midnight to the next local midnight,
                // and greys out the buttons.
                if (selectedButton.getText().equals("Todas")) {
                    dateLayout.setVisibility(View.GONE);
                    Calendar todayCal = Calendar.getInstance();
                    todayCal.set(Calendar.HOUR, 0);
                    todayCal.set(Calendar.MINUTE, 0);
                    todayCal.set(Calendar.SECOND, 0);
                    todayCal.set(Calendar.HOUR_OF_DAY, 0);

                    start = localFormat.format(todayCal.getTime()) + " AM";
                    startFrom = isoFormat.format(todayCal.getTime());

                    end = localFormat.format(todayCal.getTime()) + " PM";
                    todayCal.add(Calendar.DATE, 1);
                    endTo = isoFormat.format(todayCal.getTime());

                    // This restores the static display strings that were set for today when the
                    // view was created.
                    startDate.setText(startDisDate); startTime.setText(startDisTime);
                    endDate.setText(endDisDate); endTime.setText(endDisTime);
                    startDate.setBackgroundColor(Color.parseColor("#7D7D7D"));
                    startTime.setBackgroundColor(Color.parseColor("#7D7D7D"));
                    endDate.setBackgroundColor(Color.parseColor("#7D7D7D"));
                    endTime.setBackgroundColor(Color.parseColor("#7D7D7D"));
                }else if (selectedButton.getText().equals("Yesterday")) {
                    dateLayout.setVisibility(View.GONE);
                    Calendar yesterday = Calendar.getInstance();
                    yesterday.set(Calendar.HOUR, 0);
                    yesterday.set(Calendar.MINUTE, 0);
                    yesterday.set(Calendar.SECOND, 0);
                    yesterday.set(Calendar.HOUR_OF_DAY, 0);
                    yesterday.add(Calendar.DATE, -1);

                    start = localFormat.format(yesterday.getTime()) + " AM";  //yesterday's date, time 12:00:00 AM
                    startFrom = isoFormat.format(yesterday.getTime());
                    // After stepping forward one day the calendar is back at today's midnight,
                    // which becomes the exclusive end of the window.
                    yesterday.add(Calendar.DATE, 1);
                    endTo = isoFormat.format(yesterday.getTime());
                    end = localFormat.format(yesterday.getTime());     //current date, time 12:00:00

                    // These locals shadow the static fields of the same names, so the statics keep
                    // today's text for a later "Todas" selection.
                    String startDisDate = fromDisDate.format(yesterday.getTime());
                    String startDisTime = toDisTime.format(now) + "AM";
                    String endDisDate = fromDisDate.format(yesterday.getTime());
                    String endDisTime = toDisTime.format(now) + "PM";

                    startDate.setText(startDisDate); startTime.setText(startDisTime);
                    endDate.setText(endDisDate); endTime.setText(endDisTime);
                    startDate.setBackgroundColor(Color.parseColor("#7D7D7D"));
                    startTime.setBackgroundColor(Color.parseColor("#7D7D7D"));
                    endDate.setBackgroundColor(Color.parseColor("#7D7D7D"));
                    endTime.setBackgroundColor(Color.parseColor("#7D7D7D"));

                }else {
                    // In manual mode startFrom and endTo are cleared, so a report launched now
                    // carries null bounds until the user picks a date and a time for each end.
                    dateLayout.setVisibility(View.VISIBLE);
                    startDate.setText(R.string.date); endDate.setText(R.string.date);
                    startTime.setText(R.string.time); endTime.setText(R.string.time);
                    startDate.setBackgroundColor(Color.parseColor("#007aa5"));
                    startTime.setBackgroundColor(Color.parseColor("#007aa5"));
                    endDate.setBackgroundColor(Color.parseColor("#007aa5"));
                    endTime.setBackgroundColor(Color.parseColor("#007aa5"));
                    startFrom = null;
                    endTo = null;
                    startDate.setEnabled(true);
                    startTime.setEnabled(true);
                    endDate.setEnabled(true);
                    endTime.setEnabled(true);
                }

                // One calendar is shared by both date listeners and both date dialogs, so the
                // end-date picker opens on whatever start date was picked last.
                final Calendar myCalendar = Calendar.getInstance();
                DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                        String dispDate = sdf.format(myCalendar.getTime());
                        // start1 carries the shared calendar's time of day, which is the current
                        // time unless an earlier pick changed it.
                        start1 = myCalendar.getTime();
                        // start becomes the bare picked date; startTimeListener appends the picked
                        // time to it.
                        start = sdf.format(myCalendar.getTime());     //picked date

                        startDate.setText(R.string.date);
                        startDate.setText(dispDate);
                        // A start time already picked, as its button shows it, is kept for the new
                        // date; until one is picked the parse fails and startFrom is null.
                        pickStartTime = start + " " + startTime.getText() + ":00";
                        final SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                        final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                        sdf2.setTimeZone(TimeZone.getTimeZone("GMT"));

                        String DateToStr = null;
                        try {
                            // The text is parsed in the device's default zone and written in GMT.
                            // For example, 14:30 local time in a zone three hours behind UTC
                            // becomes T17:30:00Z on the same day. A failed parse leaves startFrom
                            // null.
                            Date date = sdf1.parse(pickStartTime);
                            DateToStr = sdf2.format(date);
                        } catch (ParseException e) {
                        }
                        startFrom = DateToStr;

                    }
                };

                TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                        // The hour and minute are not zero-padded, so nine past five shows as
                        // "9:5". The HH and mm fields still parse single digits because a colon
                        // follows each of them.
                        startTime.setText(selectedHour + ":" + selectedMinute);
                        // The listener reads start as it stands now, so in manual mode this needs
                        // the start date to have been picked first; the click guard below enforces
                        // that.
                        pickStartTime = start + " " +selectedHour + ":" + selectedMinute + ":00";

                        final SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                        final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                        sdf2.setTimeZone(TimeZone.getTimeZone("GMT"));
                        String DateToStr = null;
                        try {
                            Date date = sdf1.parse(pickStartTime);
                            DateToStr = sdf2.format(date);
                        } catch (ParseException e) {
                        }
                        startFrom = DateToStr;
                    }
                };
                startTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A time can be picked only after the start-date button shows a real date
                        // instead of its placeholder text.
                        if (!startDate.getText().equals(getString(R.string.date))) {
                            // The dialog opens at 11:12 in 12-hour view, but the listener always
                            // receives the hour from 0 to 23.
                            new TimePickerDialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar), startTimeListener, 11, 12, false).show(); // true 24 hours format
                        } else
                            alertDialog(R.string.select_start_date);
                    }
                });

                DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        myCalendar.set(Calendar.YEAR, year);
                        myCalendar.set(Calendar.MONTH, monthOfYear);
                        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                        // end becomes the bare picked date, and the end time listener appends the
                        // picked time to it.
                        end = sdf.format(myCalendar.getTime());
                        end1 = myCalendar.getTime();
                        endDate.setText(end);

                        // An end time already picked, as its button shows it, is kept for the new
                        // date; until one is picked the parse fails and endTo is null.
                        pickEndTime = end + " " + endTime.getText() + ":00";
                        final SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                        final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                        sdf2.setTimeZone(TimeZone.getTimeZone("GMT"));

                        String DateToStr = null;
                        try {
                            Date date = sdf1.parse(pickEndTime);
                            DateToStr = sdf2.format(date);
                        } catch (ParseException e) {
                        }
                        // A failed parse, such as while the end time button still shows its
                        // placeholder, leaves endTo null.
                        endTo = DateToStr;
                    }

                };

                TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                        endTime.setText(selectedHour + ":" + selectedMinute);
                        // The end time is combined with end, the last picked end date, and then
                        // converted the same way as the start.
                        pickEndTime = end + " " +selectedHour + ":" + selectedMinute + ":00";

                        final SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                        final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                        sdf2.setTimeZone(TimeZone.getTimeZone("GMT"));
                        String DateToStr = null;
                        try {
                            Date date = sdf1.parse(pickEndTime);
                            DateToStr = sdf2.format(date);
                        } catch (ParseException e) {
                        }
                        endTo = DateToStr;
                    }
                };
                endTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // As with the start time, the end time picker opens only after an end date
                        // has been picked.
                        if (!endDate.getText().equals(getString(R.string.date))) {
                            new TimePickerDialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar), endTimeListener, 11, 12, false).show(); // true 24 hours format
                        } else
                            alertDialog(R.string.select_end_date);
                    }
                });

                // When clicked on start date, a date picker pop up appears
                startDate.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The picker opens on the shared calendar's date, which is today until a
                        // date has been picked.
                        new DatePickerDialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar), startDateListener, myCalendar.get(Calendar.YEAR),
                                myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();

                    }
                });

                // When clicked on end date, a date picker pop up appears
                endDate.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // In manual mode startFrom is non-null only after both a start date and a
                        // start time parse. The presets leave it set, so the end-date picker opens
                        // directly.
                        if (startFrom != null)
                            new DatePickerDialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar), endDateListener, myCalendar.get(Calendar.YEAR),
                                myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                        else
                            alertDialog(R.string.select_start_date_and_time);
                    }
                });
            }
        });

        selectedReport.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // reportType is static and starts empty, and it holds whatever label the spinner
                // last reported. Its text alone chooses the report screen.
                reportType = adapterView.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        getButton.setOnClickListener(onClickListener);
        return v;
    }

    /**
     * This is a field initializer, so it exists before onCreateView runs and attaches it to the
     * Get button.
     */
    private View.OnClickListener onClickListener  = new View.OnClickListener()    {

        @Override
        public void onClick(View v) {
            // The dialog closes first, and if reportType matches neither label nothing is
            // launched.
            dialog.dismiss();

            // "Viagens" opens ReportActivity and "Paradas" opens StopReport; the labels must match
            // exactly.
            if (reportType.equals("Viagens")) {
                Intent reportIntent = new Intent(getActivity(), ReportActivity.class);
                reportIntent.putExtra("deviceId", deviceId);
                // startFrom and endTo are passed exactly as they are, so in manual mode either can
                // be null if its date or time was not completed.
                reportIntent.putExtra("start", startFrom);
                reportIntent.putExtra("end", endTo);
                startActivity(reportIntent);
            }else if(reportType.equals("Paradas")) {
                // The stops report receives the same three extras under the same keys as the trips
                // report.
                Intent reportIntent = new Intent(getActivity(), StopReport.class);
                reportIntent.putExtra("deviceId", deviceId);
                reportIntent.putExtra("start", startFrom);
                reportIntent.putExtra("end", endTo);
                startActivity(reportIntent);
            }
        }
    };

    // Show alert dialog
    private void alertDialog(int message){

        // Builds a modal message that cannot be cancelled from outside, so only the OK button
        // closes it. The title is set on the created dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.setTitle(getString(R.string.try_again));
        alert.show();
    }
}
