/*
 * Drives the home-screen widget. Each instance shows the sound stored for it by
 * SoundsAppWidgetConfigure, or a random-sound label, on a button tinted by the sound's position in
 * the sound list. updateAppWidget attaches a click broadcast with the widget id and no action, and
 * onReceive treats such intents as clicks and plays the stored sound or a random one. Intents that
 * carry an action go to the base class, which dispatches them to onUpdate and onDeleted.
 */
package cat.ereza.apm.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.helpers.Sound;
import cat.ereza.apm.util.Tracker;

import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class SoundsAppWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		//Update all instances with their stored configuration
		final int N = appWidgetIds.length;
		
		// Each id is redrawn from its own stored value; an id with nothing stored gets the empty
		// string.
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];
			String titlePrefix = SoundsAppWidgetConfigure.loadTitlePref(context, appWidgetId);
			updateAppWidget(context, appWidgetManager, appWidgetId, titlePrefix);
		}
	}

	//Called whenever an instance of the widget is deleted
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		final int N = appWidgetIds.length;
	    
		for (int i=0; i<N; i++) {
			SoundsAppWidgetConfigure.deleteTitlePref(context, appWidgetIds[i]);
		}
		
	    //Release the MediaPlayer resources and return
	    Sounds.getInstance().stopPlaying();
	}
	
	//Custom updateAppWidget for any Context, will be called from AppWidgetConfigure or from SoundsAppWidgetProvider
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, String titlePrefix) {
        // Load the sound name
        String text = SoundsAppWidgetConfigure.loadTitlePref(context, appWidgetId);
        
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
        
        //Make sure locale is right, set to the correct language-region if that's not the case
        Locale configurationLocale = Locale.getDefault();
        // If the system default no longer matches the locale Sounds holds, Sounds refreshes it
        // before any name is resolved below.
        if(!configurationLocale.equals(Sounds.getInstance().getLocale())){
        	Sounds.getInstance().refreshLocale();
        }
        
        //Set the sound name accordingly
        if(!text.equals("RANDOM_SOUND")){
        	// Linear search by name; when no sound matches, the text view keeps what the layout
        	// gives it.
        	for(int i = 0; i < Sounds.getInstance().getSoundsEnum().size(); i++){
        		if(Sounds.getInstance().getSoundsEnum().get(i).getName().equals(text)){
        			views.setTextViewText(R.id.widget_text, context.getString(Sounds.getInstance().getSoundsEnum().get(i).getNameString()));
        			break;
        		}
        	}        	
        } else{
        	views.setTextViewText(R.id.widget_text, context.getString(R.string.random_sound));
        }
        
        // The plain icon is used instead when the dont_show_color_buttons setting is true; the
        // setting defaults to false.
        if(!PreferenceManager.getDefaultSharedPreferences(Sounds.getInstance().getBaseContext()).getBoolean("dont_show_color_buttons", false)){
	        // Change the color accordingly.
	        Bitmap bitmap = BitmapFactory.decodeResource(Sounds.getInstance().getResources(), R.drawable.button_not_pressed); //the original drawable
	        Paint p = new Paint(); //the paint
	        
	        int nextRandomColor = getNextRandomColor(text);
	        p.setColorFilter(new PorterDuffColorFilter(nextRandomColor, PorterDuff.Mode.MULTIPLY));
	
	        // mutable copy of the original drawable, tinted with the color filter
	        Bitmap resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight()).copy(Bitmap.Config.ARGB_8888, true);
	
	        
	        // The mutable copy is drawn onto itself through the filtered paint, which tints it in
	        // place before it goes to the views.
	        Canvas canvas = new Canvas(resultBitmap);
	        canvas.drawBitmap(resultBitmap, 0, 0, p);
	        views.setImageViewBitmap(R.id.widget_image, resultBitmap);
        } else{
        	views.setImageViewResource(R.id.widget_image, R.drawable.icon);
        }
        
        
        // Create an Intent that is broadcast back to this provider when the widget is clicked
        Intent intent = new Intent(context, SoundsAppWidgetProvider.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget id as request code keeps each widget's PendingIntent distinct, because extras
        // alone do not tell PendingIntents apart.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
        views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
        
        // Tell the widget manager
        appWidgetManager.updateAppWidget(appWidgetId, views);
	}
	
	/**
	 * Replays a Random with a fixed seed, so a name gets the same color on every update and run
	 * while the sound list keeps its order.
	 */
	public static int getNextRandomColor(String text){
		int color = 0xffffffff;
		
		// position is the list index plus one; a name that indexOf does not find gives -1 + 1 = 0.
		int position = Sounds.getInstance().getSoundsEnum().indexOf(new Sound(text, -1, -1, -1, new Date())) + 1;
		Random randomGenerator = new Random(57);
		
		//Advance the fixed-seed sequence once per position, skipping repeated values so consecutive sounds differ
		int count = 0;
		// The first draw sets last, then draws equal to last are skipped and differing ones
		// counted until position is reached. Position 0 uses the first draw, and with draws a, a,
		// b position 1 ends on b. Neighbors in the list therefore never share a case.
		int last = randomGenerator.nextInt(0x7);
		while(count < position){
			int r = randomGenerator.nextInt(0x7);
			if(r != last){
				last = r;
				count++;
			}
		}
		
		switch(last){
		case 0x0:
			color = 0xff00ff00;
			break;
		case 0x1:
			color = 0xffffff00;
			break;
		case 0x2:
			color = 0xffff0000;
			break;
		case 0x3:
			color = 0xff0000ff;
			break;
		case 0x4:
			color = 0xff00ffff;
			break;
		case 0x5:
			color = 0xffff00ff;
			break;
		case 0x6:
			break;
		default:
			color = 0xff000000;
			break;
		}
		
		return color;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A null action marks the click broadcast built in updateAppWidget.
		if(intent.getAction() == null){
			Bundle extras = intent.getExtras();
			if(extras != null) {
				int mAppWidgetId = extras.getInt(
	                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
	                    AppWidgetManager.INVALID_APPWIDGET_ID);
				String title = SoundsAppWidgetConfigure.loadTitlePref(context, mAppWidgetId);
				// A stored name that matches no sound plays nothing.
				if(!title.equals("RANDOM_SOUND")){
					for(int i = 0; i < Sounds.getInstance().getSoundsEnum().size(); i++){
						if(Sounds.getInstance().getSoundsEnum().get(i).getName().equals(title)){
				        	Tracker.trackEvent("Play sound", "Widget sound", Sounds.getInstance().getSoundsEnum().get(i).getName());
							int currentVolume = ((AudioManager) Sounds.getInstance().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
							// A muted music stream does not block playback; it only adds the
							// sound_muted toast.
							if(currentVolume == 0){
				        		Toast.makeText(Sounds.getInstance().getApplicationContext(), R.string.sound_muted, Toast.LENGTH_SHORT).show();
				        	}
				        	Sounds.getInstance().playSong(Sounds.getInstance().getSoundsEnum().get(i).getSoundResource());
							break;
						}
					}
					
				} else{ //The widget plays a random sound
					// Seeded with the current time in milliseconds; nextInt gives each index an
					// equal chance and throws if the list is empty.
					Random generator = new Random((new Date()).getTime());
					Sound currentSound = Sounds.getInstance().getSoundsEnum().get(generator.nextInt(Sounds.getInstance().getSoundsEnum().size()));
					
		        	Tracker.trackEvent("Play sound", "Widget sound", "RANDOM SOUND");
					int currentVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
					// With volume on, the toast names the picked sound, since the widget label
					// only says random.
					if(currentVolume == 0){
		        		Toast.makeText(context, R.string.sound_muted, Toast.LENGTH_SHORT).show();
		        	} else{
		        		Toast.makeText(context, currentSound.getNameString(), Toast.LENGTH_SHORT).show();
		        	}
		        	
		        	Sounds.getInstance().playSong(currentSound.getSoundResource());
				}
			}
		} 
		
		else{
			super.onReceive(context, intent);
		}
	}
}
