/*
 * Feeds a ListView with daily forecasts. Each row shows the weekday name, a high from getTemp1 and
 * a low from getTemp2, both converted by Forecast.getTempFromFahrenheit. It also shows an icon
 * loaded through ImageLoaderUtils. Rows are recycled through a holder stored as the view's tag.
 * updateList swaps the contents in place and redraws.
 */
package com.pellarel.eco_popper.ui.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellarel.eco_popper.R;
import com.pellarel.eco_popper.framework.models.Forecast;
import com.pellarel.eco_popper.framework.models.ForecastSingle;
import com.pellarel.eco_popper.framework.utils.ImageLoaderUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ForecastListAdapter extends BaseAdapter {

    /**
     * Stays null when the constructor gets null, until updateList creates a list. getCount returns
     * 0 in the meantime.
     */
    private List<ForecastSingle> daily;
    private final Context context;

    public ForecastListAdapter(Context context, List<ForecastSingle> list) {
        this.context = context;
        if (list != null) {
            // The caller's list is kept as given, so updateList clears and refills that same
            // object. Passing the held list back to updateList would leave it empty.
            daily = list;
        }
    }

    @Override
    public int getCount() {
        if (daily != null) return daily.size();
        return 0;
    }

    @Override
    public ForecastSingle getItem(int position) {
        return daily.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void updateList(List<ForecastSingle> list) {
        if (daily != null) {
            daily.clear();
        } else {
            daily = new ArrayList<>();
        }

        this.daily.addAll(list);
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // With no parent passed, the item root's own layout_ attributes are dropped and the
            // ListView applies its default layout params.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_forecast, null);

            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.forecastItemIcon);
            holder.day = (TextView) convertView.findViewById(R.id.forecastItemDay);
            holder.tempHigh = (TextView) convertView.findViewById(R.id.forecastItemTempHigh);
            holder.tempLow = (TextView) convertView.findViewById(R.id.forecastItemTempLow);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ForecastSingle singleForecast = getItem(position);

        holder.day.setText(getDayFor(singleForecast.getTime()));
        holder.tempHigh.setText(Forecast.getTempFromFahrenheit(singleForecast.getTemp1()));
        holder.tempLow.setText(Forecast.getTempFromFahrenheit(singleForecast.getTemp2()));
        ImageLoaderUtils.loadPicture(Forecast.getIconFor(singleForecast.getIcon()), holder.icon);
        return convertView;
    }

    private String getDayFor(String unixTime) {
        // Unix seconds times 1000 give milliseconds. "EEEE" gives the full weekday name in the
        // device's locale and time zone, for example "Monday".
        return (String) DateFormat.format("EEEE", new Date(Long.parseLong(unixTime) * 1000));
    }

    static class ViewHolder {
        ImageView icon;
        TextView day;
        TextView tempHigh;
        TextView tempLow;
    }
}
