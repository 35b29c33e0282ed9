/*
 * Fragment that configures a home-screen widget: the user picks a sound from a grid or a list.
 * Position 0 is a random-sound entry, and position n is sound n-1 of Sounds.getSoundsEnum(). A
 * pick saves the title under the widget id, updates that widget at once through
 * SoundsAppWidgetProvider, and finishes the activity with RESULT_OK and the id. setAppWidgetId
 * must therefore be called before any click.
 */
package cat.ereza.apm.fragments;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import cat.ereza.apm.Sounds;
import cat.ereza.apm.helpers.ImageAdapter;
import cat.ereza.apm.helpers.ListAdapter;
import cat.ereza.apm.util.Tracker;
import cat.ereza.apm.widget.SoundsAppWidgetConfigure;
import cat.ereza.apm.widget.SoundsAppWidgetProvider;

public class SelectFragment extends SoundsFragment {

    /**
     * Static, so every instance shares one id; it stays 0 until setAppWidgetId is called.
     */
    static int mAppWidgetId = 0;

    public void setAppWidgetId(int id) {
        mAppWidgetId = id;
    }

    @Override
    protected void initializeGridButtons(View view) {
        GridView grid=(GridView)view;
        grid.setAdapter(new ImageAdapter(getSoundsActivity(),this));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                final Context context = getActivity();

                // Example: position 3 maps to getSoundsEnum().get(2); position 0 is tracked as
                // RANDOM SOUND but stored below as RANDOM_SOUND.
                if (position==0) {
                    Tracker.trackEvent("Add widget", null, "RANDOM SOUND");
                }
                else {
                    Tracker.trackEvent("Add widget", null, Sounds.getInstance().getSoundsEnum().get(position-1).getName());
                }
                String title;

                if (position == 0) {
                    title = "RANDOM_SOUND";
                } else {
                    title = Sounds.getInstance().getSoundsEnum().get(position-1).getName();
                }

                // The same title is saved under mAppWidgetId and then passed to updateAppWidget.
                SoundsAppWidgetConfigure.saveTitlePref(context, mAppWidgetId, title);

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                SoundsAppWidgetProvider.updateAppWidget(context, appWidgetManager, mAppWidgetId, title);

                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                // With RESULT_OK and EXTRA_APPWIDGET_ID, the widget host keeps the new widget;
                // finishing ends the configuration activity.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                getActivity().setResult(Activity.RESULT_OK, resultValue);
                getActivity().finish();
            }
        });
    }


    /**
     * List counterpart of initializeGridButtons, with the same position mapping, saved title,
     * widget update and result.
     */
    protected void initializeListButtons(View view) {
        ListView list=(ListView)view;
        list.setAdapter(new ListAdapter(getSoundsActivity(),this));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                final Context context = getActivity();

                if (position==0) {
                    Tracker.trackEvent("Add widget", null, "RANDOM SOUND");
                }
                else {
                    Tracker.trackEvent("Add widget", null, Sounds.getInstance().getSoundsEnum().get(position-1).getName());
                }
                String title;

                if (position == 0) {
                    title = "RANDOM_SOUND";
                } else {
                    title = Sounds.getInstance().getSoundsEnum().get(position-1).getName();
                }

                SoundsAppWidgetConfigure.saveTitlePref(context, mAppWidgetId, title);

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                SoundsAppWidgetProvider.updateAppWidget(context, appWidgetManager, mAppWidgetId, title);

                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                getActivity().setResult(Activity.RESULT_OK, resultValue);
                getActivity().finish();
            }
        });
    }
}
