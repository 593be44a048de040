/*
 * Shows the preference screen loaded from XML and, when MyApplication.Ads is set, appends a "No
 * Ads - Premium" heading plus a tappable text footer under the list. Tapping the footer runs a
 * Quit task with a redirect URL and a query built from the user parameters and the premium
 * product's store link.
 */
package com.selvoro.talking;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvoro.marketing.UserInfos;
import com.selvoro.settings.MyApplication;
import com.selvoro.talking.sweetlittletalkingprincess.R;
import com.selvoro.util.Store;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UserPreferencesActivity extends PreferenceActivity
{
   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      addPreferencesFromResource( R.xml.preferences_main );
      if( MyApplication.Ads )
         addCategoryPremium();
   }

   private void addCategoryPremium()
   {
      PreferenceCategory category = new PreferenceCategory( this );
      category.setTitle( "No Ads - Premium" );
      PreferenceScreen screen = getPreferenceScreen();
      // The category only adds the heading; the clickable text below it is a ListView footer, not
      // a Preference.
      screen.addPreference( category );
      ListView listView = this.getListView();
      TextView footerTextView = new TextView( this );
      final float scale = this.getResources().getDisplayMetrics().density;
      // Converts 10 dp to whole pixels with rounding: at density 2.0, 10 × 2 + 0.5 = 20.5, cast to
      // 20.
      int padding = (int) ( 10.0f * scale + 0.5f );
      footerTextView.setPadding( padding, padding, padding, padding );
      footerTextView
               .setText( "You don't like ads? Then play the deluxe version of this app. Tap here to play the deluxe version." );
      footerTextView.setTextAppearance( this, android.R.style.TextAppearance_Medium );
      footerTextView.setOnClickListener( new View.OnClickListener()
      {
         @Override
         public void onClick( View v )
         {
            try
            {
               // The store link is URL-encoded so its own & and = characters stay inside the
               // market value instead of splitting the query.
               new Quit( UserPreferencesActivity.this, false ).execute(
                        "https://redirect.example/android/ad/noads_redirect.pl",
                        "pl=y&" + UserInfos.UserParams( UserPreferencesActivity.this ).toString() + "&market="
                                 + URLEncoder.encode( Store.getProductLink( Store.getPremiumPackageId( getPackageName() ), "Premium" ), "UTF-8" ) );
            }
            catch( UnsupportedEncodingException e )
            {
            }

         }
      } );
      // The footer goes on the activity's own ListView, so it scrolls below the last preference.
      listView.addFooterView( footerTextView );
   }
}
