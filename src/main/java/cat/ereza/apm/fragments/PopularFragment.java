/*
 * Fragment that shows the popular sounds list, downloading it in the background when the Sounds
 * singleton holds none yet. onResume first shows a loading notice, then either shows the cached
 * list or starts DownloadPopularListTask, and onPause cancels any running task. The task reads the
 * whole response into one string. On success it hands that string to setPopularSounds and swaps
 * the notice for the list; on failure it shows an error notice with a try-again button that starts
 * a new task.
 */
package cat.ereza.apm.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class PopularFragment extends SoundsFragment {
	DownloadPopularListTask downloadPopularListTask = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the sounds_list layout with fast scroll off and an info line shown.
		View view=inflater.inflate(R.layout.sounds_list, container, false);
		((ListView)view.findViewById(R.id.list)).setFastScrollEnabled(false);
		((TextView)(view.findViewById(R.id.text_info))).setText(R.string.popular_info);
		((TextView)(view.findViewById(R.id.text_info))).setVisibility(View.VISIBLE);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateNotice(R.string.loading);
		if (Sounds.getInstance().getPopularSounds().size()>0) {
			getView().findViewById(R.id.popular_notice_layout).setVisibility(View.GONE);
			getView().findViewById(R.id.list).setVisibility(View.VISIBLE);
			initializeListButtons(getView().findViewById(R.id.list));
		}
		else {
			downloadPopularListTask = new DownloadPopularListTask();
			downloadPopularListTask.execute();
		}
	}
	
	@Override
    public void onPause() {     
		super.onPause();
		// Cancels with interruption. A cancelled AsyncTask skips onPostExecute, so the loading
		// notice stays until the next resume repeats the check.
		if(downloadPopularListTask != null) { 
			downloadPopularListTask.cancel(true); 
			downloadPopularListTask=null;
		} 		
    }
	
	
	
	/**
	 * Hides the list, shows the notice layout with the given text, and shows try-again only for
	 * could_not_load.
	 */
	private void updateNotice(int resId) {
		if (getView() != null && getView().findViewById(R.id.popular_notice)!=null) {
			TextView text=(TextView)getView().findViewById(R.id.popular_notice);
			getView().findViewById(R.id.list).setVisibility(View.GONE);
			getView().findViewById(R.id.popular_notice_layout).setVisibility(View.VISIBLE);
			text.setText(resId);
			if (resId==R.string.could_not_load) {
				getView().findViewById(R.id.try_again).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.try_again).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						updateNotice(R.string.loading);
						downloadPopularListTask = new DownloadPopularListTask();
						downloadPopularListTask.execute();
					}
				});
			}
			else {
				getView().findViewById(R.id.try_again).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Inner, non-static class, so it can call updateNotice, getView and initializeListButtons on
	 * its fragment.
	 */
	class DownloadPopularListTask extends AsyncTask<Void, Void, String> {
		protected boolean hasError = false;

		@Override
		protected String doInBackground(Void... params) {
			String str = "";
			BufferedReader in = null;
			try {
				URL url = new URL("http://apm.example/popular_sounds/cat.ereza.apm");
				in = new BufferedReader(new InputStreamReader(url.openStream()));
				String inputLine = in.readLine();
				while (inputLine != null)  {
					str += inputLine;
					inputLine = in.readLine();
				}
			} catch (Exception e) {
				hasError = true;
				return null;
			} finally {
				try {
					// A failure to close is ignored, because the result has already been read or
					// abandoned.
					if (in != null) in.close();
				} catch (IOException e) {
				}
			}
			if (str.equals("ERROR")) {
				hasError = true;
				return null;
			}
			else {
				return str;
			}
		}

		protected void onProgressUpdate(Void... progress) {
        }

		/**
		 * Runs on the UI thread. The list is shown only when parsing yields at least one sound;
		 * otherwise no_popular_yet is shown.
		 */
		protected void onPostExecute(String result) {
			if (hasError) {
				updateNotice(R.string.could_not_load);
			}
			else {
				Sounds.getInstance().setPopularSounds(result);
				if (Sounds.getInstance().getPopularSounds().size()>0) {
					View view=getView();
					// Null-checked because the view may be destroyed before the download ends.
					if (view!=null) {
						view.findViewById(R.id.popular_notice_layout).setVisibility(View.GONE);
						view.findViewById(R.id.list).setVisibility(View.VISIBLE);
						initializeListButtons(view.findViewById(R.id.list));
					}
				}
				else {
					updateNotice(R.string.no_popular_yet);
				}
			}
			// Cleared so a later onPause does not cancel a finished task.
			downloadPopularListTask = null;
		}
	}
}
