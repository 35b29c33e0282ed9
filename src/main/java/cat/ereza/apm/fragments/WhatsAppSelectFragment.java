/*
 * Picker variant of the sounds screen: tapping a sound copies its raw resource to a file on
 * external storage and returns a file Uri as the activity result, instead of playing it.
 * Subclasses change which sound list the tapped position indexes and, through sendResult, where
 * the result is delivered.
 */
package cat.ereza.apm.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import cat.ereza.apm.R;
import cat.ereza.apm.Sounds;
import cat.ereza.apm.helpers.ImageAdapter;
import cat.ereza.apm.helpers.ListAdapter;
import cat.ereza.apm.util.Tracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WhatsAppSelectFragment extends SoundsFragment {

	@Override
	protected void initializeGridButtons(View view) {
		GridView gridview = (GridView) view;
		gridview.setAdapter(new ImageAdapter(getSoundsActivity(), this));
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Here the position indexes the full list from getSoundsEnum, matching the
				// unfiltered adapter.
				Tracker.trackEvent("WhatsApp sharer: Share", "Normal sound", Sounds.getInstance().getSoundsEnum()
						.get(position).getName());
				// When storing fails, the activity finishes without calling setResult, so the
				// caller receives the default cancelled result.
				if (!storeSound(Sounds.getInstance().getSoundsEnum().get(position).getSoundResource())) {
					Toast.makeText(getActivity(), R.string.error_sharing, Toast.LENGTH_SHORT).show();
					getActivity().finish();
				}
			}
		});
	}

	@Override
	protected void initializeListButtons(View view) {
		ListView listView = (ListView) view;
		listView.setAdapter(new ListAdapter(getSoundsActivity(), this));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Tracker.trackEvent("WhatsApp sharer: Share", "Normal sound", Sounds.getInstance().getSoundsEnum()
						.get(position).getName());
				if (!storeSound(Sounds.getInstance().getSoundsEnum().get(position).getSoundResource())) {
					Toast.makeText(getActivity(), R.string.error_sharing, Toast.LENGTH_SHORT).show();
					getActivity().finish();
				}
			}
		});
	}

	/**
	 * Reads the whole resource into one buffer sized from available(), then writes it to a fixed
	 * file name, so each pick overwrites the previous file. Returns false on any read or write
	 * error; it returns true only after sendResult has run.
	 */
	protected boolean storeSound(int soundResource) {
		String root_sd = Environment.getExternalStorageDirectory().getPath();
		String our_dir = root_sd + "/Android/data/cat.ereza.apm/";

		InputStream fIn = getResources().openRawResource(soundResource);
		byte[] buffer;
		try {
			int size = fIn.available();
			buffer = new byte[size];
			fIn.read(buffer);
			fIn.close();
		} catch (IOException e) {
			return false;
		}

		String filename = "whatsapp.mp3";
		File dir = new File(our_dir);
		boolean dir_exist = dir.exists();
		// The return value of mkdirs is not checked. If the directory still cannot be created,
		// opening the output stream throws FileNotFoundException, which is caught below and
		// returns false.
		if (!dir_exist)
			new File(our_dir).mkdirs();
		// try-with-resources closes the stream on both success and error paths.
		try (FileOutputStream save = new FileOutputStream(our_dir + filename)) {
			save.write(buffer);
			save.flush();
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}

		// Prepare a resulting intent, referencing the file
		Intent resultValue = new Intent();
		// The Uri is built from the same path just written, with an "audio/mp3" MIME type.
		resultValue.setDataAndType(Uri.parse("file://" + our_dir + filename), "audio/mp3");

		// Send result
		sendResult(resultValue);
		return true;
	}

	/**
	 * Subclasses override this to send the result to a different activity.
	 */
	protected void sendResult(Intent resultingIntent) {
		// Set result
		getActivity().setResult(Activity.RESULT_OK, resultingIntent);

		// Send result
		getActivity().finish();
	}

}
