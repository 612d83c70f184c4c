/*
 * One fragment serves two views of a track: a share dialog and a favourite dialog. The mode flag
 * in the arguments picks the layout and title and decides whether the buy and remove buttons are
 * wired. onCreateView restores the station and now-playing item from the arguments and fills in
 * the logo, title and artist. It also starts a FetchCoverArtThread whose handler later fills the
 * cover image. Each button forwards the station and item, or the favourite position, to the host
 * activity through ShareDialogListener.
 */
package com.daldedor.radioapp.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldedor.radioapp.R;
import com.daldedor.radioapp.Station;
import com.daldedor.radioapp.coverart.FetchCoverArtThread;
import com.daldedor.radioapp.coverart.FetchCoverArtThreadCompleteHandler;
import com.daldedor.radioapp.station.transmitter.NowPlayingItem;

public class ShareDialog extends DialogFragment
{	
	private static final String KEY_STATION = "com.daldedor.radioapp.dialog.ShareDialog.station";
	private static final String KEY_NOW_PLAYING = "com.daldedor.radioapp.dialog.ShareDialog.nowplaying";
	private static final String KEY_PACKAGE_NAME = "com.daldedor.radioapp.dialog.ShareDialog.package_name";
	private static final String KEY_FAVOURITE = "com.daldedor.radioapp.dialog.ShareDialog.favourite";
	/**
	 * Set only by newInstanceForFavourite and read only when the favourite flag is true.
	 */
	private static final String KEY_FAVOURITE_LIST_POSITION = "com.daldedor.radioapp.dialog.ShareDialog.favourite_list_position";

	public interface ShareDialogListener
	{ 
		public void onShareDialogShareEmail(Station objStation, NowPlayingItem objNowPlayingItem);
		public void onShareDialogShareTweet(Station objStation, NowPlayingItem objNowPlayingItem);
		public void onShareDialogShareFacebook(Station objStation, NowPlayingItem objNowPlayingItem);
		public void onShareDialogBuy(Station objStation, NowPlayingItem objNowPlayingItem);
		public void onShareDialogRemoveFromFavourites(int intFavouriteListPosition);
	}
	
	/**
	 * Share mode: stores the favourite flag as false and no list position.
	 */
	public static ShareDialog newInstance(
		Station objCurrentStation, 
		NowPlayingItem objNowPlayingItem,
		String strPackageName
	)
    {
        Bundle objBundle = new Bundle();
        objBundle.putParcelable(ShareDialog.KEY_STATION, objCurrentStation);
        objBundle.putParcelable(ShareDialog.KEY_NOW_PLAYING, objNowPlayingItem);
        objBundle.putString(ShareDialog.KEY_PACKAGE_NAME, strPackageName);
        objBundle.putBoolean(ShareDialog.KEY_FAVOURITE, false);
        
        ShareDialog objDialog = new ShareDialog();
        objDialog.setArguments(objBundle);
        
        return objDialog;
    }

	/**
	 * Favourite mode: the position is passed back unchanged to onShareDialogRemoveFromFavourites,
	 * so it must index the caller's favourites list.
	 */
	public static ShareDialog newInstanceForFavourite(
			Station objCurrentStation,
			NowPlayingItem objNowPlayingItem,
			String strPackageName,
			int intPositionOfItemInFavouritesList
	)
	{
		Bundle objBundle = new Bundle();
		objBundle.putParcelable(ShareDialog.KEY_STATION, objCurrentStation);
		objBundle.putParcelable(ShareDialog.KEY_NOW_PLAYING, objNowPlayingItem);
		objBundle.putString(ShareDialog.KEY_PACKAGE_NAME, strPackageName);
		objBundle.putBoolean(ShareDialog.KEY_FAVOURITE, true);
		objBundle.putInt(ShareDialog.KEY_FAVOURITE_LIST_POSITION, intPositionOfItemInFavouritesList);

		ShareDialog objDialog = new ShareDialog();
		objDialog.setArguments(objBundle);

		return objDialog;
	}

	@Override
	public View onCreateView(
			LayoutInflater objInflater, 
			ViewGroup objContainer, 
            Bundle objSavedInstanceState
	)
	{
		final Bundle objArguments = this.getArguments();
		final Dialog objDialog = this.getDialog();
		final View objView;

		// The favourite layout holds the buy and remove buttons that are looked up further down.
		if (objArguments.getBoolean(ShareDialog.KEY_FAVOURITE))
		{
            objView = objInflater.inflate(R.layout.favourite_dialog, objContainer);
            objDialog.setTitle(R.string.favourite_dialog_title);
		}
		else
		{
			objView = objInflater.inflate(R.layout.share_dialog, objContainer);
            objDialog.setTitle(R.string.share_dialog_title);
		}

        final Station objStation = objArguments.getParcelable(ShareDialog.KEY_STATION);
        final NowPlayingItem objNowPlayingItem = objArguments.getParcelable(ShareDialog.KEY_NOW_PLAYING);

        ImageView objStationLogo = (ImageView) objView.findViewById(R.id.shareDialogStationLogo);
   	    objStation.setLogoImage(objDialog.getContext(), objStationLogo);
        
   	    ImageView objCoverArt = (ImageView) objView.findViewById(R.id.shareDialogCoverArt);
        // Created here, on the UI thread, so the result message is handled there. A new fetch
        // thread starts on every call of onCreateView, including each recreation of the view.
        FetchCoverArtThreadCompleteHandler objFetchCoverArtThreadCompleteHandler = new FetchCoverArtThreadCompleteHandler(objCoverArt); 
		FetchCoverArtThread objFetchCoverArt = new FetchCoverArtThread(objFetchCoverArtThreadCompleteHandler, objNowPlayingItem);
		objFetchCoverArt.start();
        
        TextView objTitle = (TextView) objView.findViewById(R.id.shareDialogTrackTitle);
		// Requires the item to carry a track and an artist; a missing one throws
		// NullPointerException here.
		objTitle.setText(objNowPlayingItem.objTrack.strTitle);

        TextView objArtist = (TextView) objView.findViewById(R.id.shareDialogTrackArtist);
        objArtist.setText(objNowPlayingItem.objTrack.objArtist.strName);
     
        Button objShareEmail = (Button) objView.findViewById(R.id.cmdShareDialogEmail);
        objShareEmail.setOnClickListener(new View.OnClickListener() 
        {
        	@Override
        	public void onClick(View v) 
        	{
        		ShareDialogListener objListenerActivity = (ShareDialogListener)ShareDialog.this.getActivity();
      	    	objListenerActivity.onShareDialogShareEmail(objStation, objNowPlayingItem);
        	}
        }); 

        Button objShareTweet = (Button) objView.findViewById(R.id.cmdShareDialogTwitter);
        objShareTweet.setOnClickListener(new View.OnClickListener() 
        {
        	@Override
        	public void onClick(View v) 
        	{
        		ShareDialogListener objListenerActivity = (ShareDialogListener)ShareDialog.this.getActivity();
      	    	objListenerActivity.onShareDialogShareTweet(objStation, objNowPlayingItem);
        	}
        });

        Button objShareFacebook = (Button) objView.findViewById(R.id.cmdShareDialogFacebook);
        // Facebook sharing needs the station's app ID. A null or empty ID leaves the button
        // disabled with no listener.
        if (objStation.strFacebookAppID != null && objStation.strFacebookAppID.length() > 0)
        {
	        objShareFacebook.setOnClickListener(new View.OnClickListener()
	        {
	        	@Override
	        	public void onClick(View v)
	        	{
	        		ShareDialogListener objListenerActivity = (ShareDialogListener)ShareDialog.this.getActivity();
	      	    	objListenerActivity.onShareDialogShareFacebook(objStation, objNowPlayingItem);
	        	}
	        });
        }
        else
        {
			objShareFacebook.setEnabled(false);
        }

		// Same flag as the layout choice, so these buttons are only looked up in the layout that
		// contains them; in share mode, findViewById would return null.
		if (objArguments.getBoolean(ShareDialog.KEY_FAVOURITE))
		{
			Button objBuy = (Button) objView.findViewById(R.id.cmdFavouriteDialogBuy);
			objBuy.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ShareDialogListener objListenerActivity = (ShareDialogListener) ShareDialog.this.getActivity();
					objListenerActivity.onShareDialogBuy(objStation, objNowPlayingItem);
				}
			});

			Button objRemove = (Button) objView.findViewById(R.id.cmdFavouriteRemove);
			// Read once and captured by the listener, so every click reports the position the
			// dialog was opened for.
			final int intSelectedFavouriteItem = objArguments.getInt(ShareDialog.KEY_FAVOURITE_LIST_POSITION);
			objRemove.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View objView)
				{
					// Like the other buttons, this requires the host activity to implement
					// ShareDialogListener.
					ShareDialogListener objListenerActivity = (ShareDialogListener) ShareDialog.this.getActivity();
					objListenerActivity.onShareDialogRemoveFromFavourites(intSelectedFavouriteItem);
				}
			});
		}

        return objView;
    }
}
