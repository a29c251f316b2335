/*
 * Binds hourly forecasts into a RecyclerView. Each row shows the hour as HH:00, taken from a Unix
 * time in seconds. It also shows a temperature converted by Forecast.getTempFromFahrenheit and an
 * icon chosen by Forecast.getIconFor and loaded through ImageLoaderUtils. updateList swaps the
 * contents in place and redraws.
 */
package com.pellarel.eco_popper.ui.adapters;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.models.Forecast;
import com.pellarel.eco_popper.framework.models.ForecastSingle;
import com.pellarel.eco_popper.framework.utils.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ForecastHeaderAdapter extends RecyclerView.Adapter<ForecastHeaderAdapter.MyViewHolder> {

    private final Context context;
    /**
     * Starts empty, and a null constructor argument leaves it that way, so getItemCount returns 0
     * rather than failing.
     */
    private List<ForecastSingle> hourly = new ArrayList<>();

    public ForecastHeaderAdapter(Context context, List<ForecastSingle> hourly) {
        this.context = context;
        if (hourly != null) {
            // The caller's list is kept as given, so updateList later clears and refills that same
            // list object.
            this.hourly = hourly;
        }
    }

    public void updateList(List<ForecastSingle> forecastList) {
        if (hourly != null) {
            hourly.clear();
        } else {
            hourly = new ArrayList<>();
        }
        // forecastList must be a different object from the list held here, because the clear
        // before this line would already have emptied it.
        hourly.addAll(forecastList);
        this.notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_forecast_header, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        ForecastSingle singleForecast = hourly.get(position);
        holder.hour.setText(getHourFor(singleForecast.getTime()));
        holder.temp.setText(Forecast.getTempFromFahrenheit(singleForecast.getTemp1()));
        ImageLoaderUtils.loadPicture(Forecast.getIconFor(singleForecast.getIcon()), holder.icon);
    }

    private String getHourFor(String unixTime) {
        Calendar calendar = Calendar.getInstance();
        // The time is in seconds, so it is multiplied by 1000 to get the milliseconds Calendar
        // expects. The hour comes out in the device's default time zone. Long.parseLong throws for
        // text that is not a number.
        calendar.setTimeInMillis(Long.parseLong(unixTime) * 1000);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String hourStr;
        // Pads to two digits. For example, hour 7 gives "07:00" and hour 15 gives "15:00".
        if (hour < 10) {
            hourStr = "0";
        } else {
            hourStr = "";
        }
        hourStr += hour;
        return hourStr + ":00";
    }

    @Override
    public int getItemCount() {
        if (hourly != null) {
            return hourly.size();
        } else {
            return 0;
        }
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView hour;
        public TextView temp;

        public MyViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.forecastHeaderIcon);
            hour = (TextView) view.findViewById(R.id.forecastHeaderHour);
            temp = (TextView) view.findViewById(R.id.forecastHeaderTemp);
        }

    }
}
