package it.b77.pianomasterchopin;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class PackageSelectionActivity extends Activity implements View.OnClickListener  {
  /** The url for the market page. */
  private static final String MARKET_URL = "market://details?id=%s";
  private static final String PACKAGE_NAME_FULL = "it.b77.pianomaster2";
  private static final String PACKAGE_NAME_BEETHOVEN = "it.b77.pianomasterbeethoven";
  private static final String PACKAGE_NAME_CHOPIN = "it.b77.pianomasterchopin";
  private static final String PACKAGE_NAME_MOZART = "it.b77.pianomastermozart";
  private static final String PACKAGE_NAME_WORLD = "it.b77.pianomasterworld";
  private static final String PACKAGE_NAME_CHRISTMAS = "it.b77.pianomasterchristmas";

  @Override
  /**
   * Initialise the activity 
   */
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.package_selection);
      // While this screen is shown, the volume keys adjust the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);  

      findViewById(R.id.img_special_full).setOnClickListener(this);
      findViewById(R.id.img_special_beethoven).setOnClickListener(this);
      findViewById(R.id.img_special_chopin).setOnClickListener(this);
      findViewById(R.id.img_special_mozart).setOnClickListener(this);
      findViewById(R.id.img_special_world).setOnClickListener(this);
      findViewById(R.id.img_special_christmas).setOnClickListener(this);
  }
  
  @Override
  /**
   * Respond to the touch and try and start the selected version of the game if we cant then show a market page. 
   */
  public void onClick(View v) {
    String packageName;
    switch (v.getId()) {
      case R.id.img_special_full:
        packageName = PACKAGE_NAME_FULL;
        break;
      case R.id.img_special_beethoven:
        packageName = PACKAGE_NAME_BEETHOVEN;
        break;
      case R.id.img_special_chopin:
        packageName = PACKAGE_NAME_CHOPIN;
        break;
      case R.id.img_special_mozart:
        packageName = PACKAGE_NAME_MOZART;
        break;
      case R.id.img_special_world:
        packageName = PACKAGE_NAME_WORLD;
        break;
      case R.id.img_special_christmas:
        packageName = PACKAGE_NAME_CHRISTMAS;
        break;
      // Any unknown view id falls back to the full version.
      default:
        packageName = PACKAGE_NAME_FULL;
        break;
    }
    // The tile for this app's own package only closes the selection screen, because launching it
    // would just start the same app again.
    if(packageName.equals(getPackageName())) {
      //If it is the same package then there is no point trying to switch to it so just quit the game selection.
      finish();
    }
    else {
      try
      {
        //Try and fire up the different version of this package.
        Intent i = getPackageManager().getLaunchIntentForPackage(packageName);
        // getLaunchIntentForPackage returns null when the package is not installed. The
        // NullPointerException from setFlags then falls into the catch below, as does a failing
        // startActivity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
      }
      catch(Exception e)
      {
        //If we cant then send the user to the market.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL.replaceFirst("%s", packageName)));
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(i);
      }
    }
  }
}
