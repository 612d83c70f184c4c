/*
 * Supplies cells for a station's features, one ImageView per entry in the station's feature list.
 * The constructor builds a lookup from feature title to drawable resource, choosing one of two
 * fixed tables by the running app's package name. getView then uses that lookup and each feature's
 * image URL to set the cell's picture. getCount and getView both read the same station list, so it
 * must stay non-null and must not shrink while the adapter is attached, or get(position) can go
 * out of range.
 */
package com.daldedor.radioapp.station;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.daldedor.lib.ImageFunctions;
import com.daldedor.lib.Log;
import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;

import java.util.HashMap;

public class FeaturesAdapter extends BaseAdapter {

    /**
     * Tag used for the warning logged when a feature has no graphic.
     */
    private static String TAG_NAME = "FeaturesAdapter";

    private Context objContext;

    private Station objStation;

    /**
     * Maps an exact, case-sensitive feature title to a drawable resource id; it is filled once in
     * the constructor and only read afterwards.
     */
    private HashMap<String, Integer> objFeatureResources;

    public FeaturesAdapter(Context objContextIn, Station objStationIn) {

        this.objContext = objContextIn;
        this.objStation = objStationIn;

        // The map must exist before any getView call, which reads it without a null check.
        populateHashMap();
    }

    private void populateHashMap() {

        // A fresh map on each call, so it holds only the entries of the branch chosen below.
        objFeatureResources = new HashMap<String, Integer>();

        String strAppName = "";
        try {
            // Reads the running app's package name through the package manager; if this lookup
            // throws, the catch below keeps the default.
            strAppName = objContext
                    .getPackageManager().getPackageInfo(objContext.getPackageName(), 0).packageName;
        }
        catch (Exception objException) {
            // Go with default blank resource name
        }

        // A case-insensitive match on one specific package name picks the first table, whose ids
        // are found at run time by name with getIdentifier in that package. Every other package
        // uses the second table's ids, which are compiled into R. getIdentifier returns 0 when no
        // drawable of that name exists.
        if (strAppName.equalsIgnoreCase("com.daldedor.rhemamedia") == true) {

            // Each key must equal a feature's strTitle character for character, because
            // containsKey in getView is case-sensitive; "facebook" would miss this entry.
            objFeatureResources.put("Shine TV",
                                        objContext.getResources().getIdentifier("rhema_button_shinetv",
                                                                                "drawable",
                                                                                "com.daldedor.rhemamedia"));

            objFeatureResources.put("Instagram",
                                        objContext.getResources().getIdentifier("rhema_button_instagram",
                                                                                "drawable",
                                                                                "com.daldedor.rhemamedia"));

            objFeatureResources.put("Twitter",
                                        objContext.getResources().getIdentifier("rhema_button_twitter",
                                                                                "drawable",
                                                                                "com.daldedor.rhemamedia"));

            objFeatureResources.put("Facebook",
                                        objContext.getResources().getIdentifier("rhema_button_facebook",
                                                                                "drawable",
                                                                                "com.daldedor.rhemamedia"));

            objFeatureResources.put("Word For Today",
                                        objContext.getResources().getIdentifier("rhema_button_twft",
                                                                                "drawable",
                                                                                "com.daldedor.rhemamedia"));

            objFeatureResources.put("Word For You Today",
                                        objContext.getResources().getIdentifier("rhema_button_wfyt",
                                                                                "drawable",
                                                                                "com.daldedor.rhemamedia"));

            objFeatureResources.put("Listen Again",
                                        objContext.getResources().getIdentifier("rhema_button_listen_again",
                                                                                "drawable",
                                                                                "com.daldedor.rhemamedia"));

            objFeatureResources.put("Youtube",
                                        objContext.getResources().getIdentifier("rhema_button_youtube",
                                                                                "drawable",
                                                                                "com.daldedor.rhemamedia"));

            objFeatureResources.put("Donate",
                                        objContext.getResources().getIdentifier("rhema_button_donate",
                                                                                "drawable",
                                                                                "com.daldedor.rhemamedia"));

            // Titles that share a prefix are separate keys; the whole title must match, so "Listen
            // Again - Best of Breakfast" does not fall back to the plain "Listen Again" entry.
            objFeatureResources.put("Listen Again - Best of Breakfast",
                                        objContext.getResources().getIdentifier("rhema_button_breakfast",
                                                                                "drawable",
                                                                                "com.daldedor.rhemamedia"));

            objFeatureResources.put("Listen Again - Best of Days",
                                        objContext.getResources().getIdentifier("rhema_button_days",
                                                                                "drawable",
                                                                                "com.daldedor.rhemamedia"));

            objFeatureResources.put("Listen Again - Best of Drive",
                                        objContext.getResources().getIdentifier("rhema_button_drive",
                                                                                "drawable",
                                                                                "com.daldedor.rhemamedia"));

            objFeatureResources.put("Listen Again - God Spots",
                                        objContext.getResources().getIdentifier("rhema_button_god_spots",
                                                                                "drawable",
                                                                                "com.daldedor.rhemamedia"));

            objFeatureResources.put("Listen Again - Homegrown",
                                        objContext.getResources().getIdentifier("rhema_button_homegrown",
                                                                                "drawable",
                                                                                "com.daldedor.rhemamedia"));

            objFeatureResources.put("Listen Again - Our Picks",
                                        objContext.getResources().getIdentifier("rhema_button_our_picks",
                                                                                "drawable",
                                                                                "com.daldedor.rhemamedia"));

            objFeatureResources.put("Listen Again - The Forum",
                                        objContext.getResources().getIdentifier("rhema_button_forum",
                                                                                "drawable",
                                                                                "com.daldedor.rhemamedia"));

            objFeatureResources.put("Listen Again - Love Doc",
                                        objContext.getResources().getIdentifier("rhema_button_love_doc",
                                                                                "drawable",
                                                                                "com.daldedor.rhemamedia"));

            objFeatureResources.put("Listen Again - The Morning Wake Up",
                                        objContext.getResources().getIdentifier("rhema_button_wakeup",
                                                                                "drawable",
                                                                                "com.daldedor.rhemamedia"));
        }
        else {

            // Compile-time resource ids from R. Some titles, such as "Facebook" and "Twitter",
            // appear in both tables but map to different drawables.
            objFeatureResources.put("Blog", R.drawable.ubc_favourites_button_blog);
            objFeatureResources.put("Business News", R.drawable.ubc_favourites_button_businessnews);
            objFeatureResources.put("Competitions", R.drawable.ubc_favourites_button_competitions);
            objFeatureResources.put("Eagle Radio Trust", R.drawable.ubc_favourites_button_eagleradiotrust);
            objFeatureResources.put("Facebook", R.drawable.ubc_favourites_button_facebook);
            objFeatureResources.put("Gallery", R.drawable.ubc_favourites_button_gallery);
            objFeatureResources.put("Gig Guide", R.drawable.ubc_favourites_button_gigguide);
            objFeatureResources.put("Link Line", R.drawable.ubc_favourites_button_linkline);
            objFeatureResources.put("Myspace", R.drawable.ubc_favourites_button_myspace);
            objFeatureResources.put("News", R.drawable.ubc_favourites_button_news);
            objFeatureResources.put("News and Sport", R.drawable.ubc_favourites_button_newssport);
            objFeatureResources.put("Notice Board", R.drawable.ubc_favourites_button_noticeboard);
            objFeatureResources.put("On Air", R.drawable.ubc_favourites_button_onair);
            objFeatureResources.put("On Demand", R.drawable.ubc_favourites_button_ondemand);
            objFeatureResources.put("Podcasts", R.drawable.ubc_favourites_button_podcasts);
            objFeatureResources.put("Polls", R.drawable.ubc_favourites_button_polls);
            objFeatureResources.put("Presenters", R.drawable.ubc_favourites_button_presenters);
            objFeatureResources.put("RSS", R.drawable.ubc_favourites_button_rss);
            objFeatureResources.put("Schedule", R.drawable.ubc_favourites_button_schedule);
            objFeatureResources.put("Shows", R.drawable.ubc_favourites_button_shows);
            objFeatureResources.put("SMART", R.drawable.ubc_favourites_button_smart);
            objFeatureResources.put("Sport", R.drawable.ubc_favourites_button_sport);
            objFeatureResources.put("Traffic and Travel", R.drawable.ubc_favourites_button_traffictravel);
            objFeatureResources.put("Travel", R.drawable.ubc_favourites_button_travel);
            objFeatureResources.put("Twitter", R.drawable.ubc_favourites_button_twitter);
            objFeatureResources.put("Videos", R.drawable.ubc_favourites_button_videos);
            objFeatureResources.put("Weather", R.drawable.ubc_favourites_button_weather);
            objFeatureResources.put("Weather, Surf and Traffic", R.drawable.ubc_favourites_button_weathersurftraffic);
            objFeatureResources.put("What's On", R.drawable.ubc_favourites_button_whatson);
            objFeatureResources.put("Youtube", R.drawable.ubc_favourites_button_youtube);
        }
    }

    @Override
    public int getCount() {

        // The item count follows the station's feature list; a null list throws
        // NullPointerException here.
        return objStation.arrFeatures.size();
    }

    @Override
    public Object getItem(int intPosition) {
        // No item object is exposed; getView reads the feature for a position straight from the
        // station list.
        return null;
    }

    @Override
    public long getItemId(int intPosition) {
        // Every position reports id 0, so the adapter offers no per-item ids.
        return 0;
    }

    @Override
    public View getView(int intPosition, View objConvertView, ViewGroup objParent) {

        ImageView objImageButton;

        // A new view is built only when there is none to recycle. A recycled view is cast back,
        // which assumes every view this adapter receives was made here as an ImageView.
        if (objConvertView == null) {

            objImageButton = new ImageView(objContext);
            objImageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            objImageButton.setBackgroundColor(Color.TRANSPARENT);
            // Padding of 4 pixels on each side, set only on new views; recycled views keep theirs.
            objImageButton.setPadding(4, 4, 4, 4);
        }
        else
        {
            objImageButton = (ImageView)objConvertView;
        }

        // The position comes from the framework and must fall within the count getCount gave for
        // the same list.
        Feature objFeature = objStation.arrFeatures.get(intPosition);

        // Records whether either source below set a picture; it decides the clearing and warning
        // step.
        boolean blnGraphicFound = false;

        // The title lookup comes first: a title found in the map sets the bundled drawable
        // immediately.
        if (objFeatureResources.containsKey(objFeature.strTitle)) {

            int intResource = objFeatureResources.get(objFeature.strTitle);

            objImageButton.setImageResource(intResource);

            blnGraphicFound = true;
        }

        // A non-null image URL is applied after the bundled drawable, so when both exist the
        // remote image is requested on top of it; either source alone counts as a graphic.
        if (objFeature.strImageURL != null) {

            ImageFunctions.setViewImageBitmapForRemoteImage(objContext, objImageButton, objFeature.strImageURL, true, 194, 194);

            blnGraphicFound = true;
        }

        // Neither a title match nor an image URL was found. The view is still returned, without a
        // graphic, and a warning is logged.
        if (blnGraphicFound == false) {

            // A recycled cell keeps no other feature's graphic
            objImageButton.setImageDrawable(null);

            // This is logged on each getView call for the feature, so scrolling the same cell back
            // into view logs it again.
            Log.w(TAG_NAME, "No feature graphic or URL found for [" + objFeature.strTitle + "]");
        }

        return objImageButton;
    }
}
