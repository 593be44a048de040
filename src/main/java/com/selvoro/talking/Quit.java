package com.selvoro.talking;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.selvoro.marketing.UserInfos;
import com.selvoro.util.QualityAssurance;
import com.selvoro.util.ServerComm;

/**
 * Posts the user's parameters and installed apps to a link server, run as execute(url, params),
 * and opens the link it answers when something can handle it. The activity is finished
 * afterwards when asked to.
 */
public class Quit extends AsyncTask<String, String, String> {

	private Activity activity;
	private boolean finish;

	public Quit(Activity activity, boolean finish) {
		this.activity = activity;
		this.finish = finish;
	}

	@Override
	protected String doInBackground(String... params) {
		// params[0] is the URL and params[1] the query. own_apps is appended unencoded, comma
		// separated. This runs off the main thread, where blocking is allowed.
		return ServerComm.post(params[0], params[1] + "&own_apps=" + UserInfos.getOwnAppsInstalled(activity));
	}

	@Override
	protected void onPostExecute(String result) {
		// A failed request (null) or a blank answer opens nothing.
		if (result != null && result.trim().length() > 0) {
			// Trimmed, so whitespace or a newline around the link is dropped.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(result.trim()));
			if (QualityAssurance.isIntentAvailable(activity, intent)) {
				activity.startActivity(intent);
			}
		}
		// Done whether or not a link opened.
		if (finish) {
			activity.finish();
		}
	}
}
