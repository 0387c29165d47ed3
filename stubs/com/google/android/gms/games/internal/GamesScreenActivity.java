// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package com.google.android.gms.games.internal;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The achievements and leaderboards screens: a plain list of what the game recorded. */
public final class GamesScreenActivity extends Activity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      TextView text = new TextView(this);
      text.setText(zzce.describe(getIntent().getStringExtra("screen"), getIntent().getStringExtra("leaderboardId")));
      setContentView(text);
   }
}
