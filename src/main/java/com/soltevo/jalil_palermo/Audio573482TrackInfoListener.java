/*
 * Fills the activity's track fields from a track info result and opens dialog 2. The title and
 * description always come from the captured item, while artist, album and year come from the
 * result.
 */
package com.soltevo.jalil_palermo;

final class Audio573482TrackInfoListener
implements TrackInfoCallback {

final Audio573482 activity;
final AudioItem currentAudioItem;

Audio573482TrackInfoListener(Audio573482 audio, AudioItem audioitem)
{
	this.activity = audio;
	currentAudioItem = audioitem;
}

@Override
public final void onTrackInfo( TrackInfo trackinfo )
{
	activity.removeDialog(3);
	activity.trackInfoItem = null;
	activity.trackTitle = currentAudioItem.title;
	if ( trackinfo != null )
	{
		activity.trackArtist = trackinfo.artist;
		activity.trackAlbum = trackinfo.album;
		activity.trackYear = trackinfo.year;
	}
	else
	{
		// A null result still opens the dialog, with these three fields left blank.
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
	}
	activity.trackShoutcast = "";
	activity.trackDescription = currentAudioItem.description;
	activity.trackInfoScrollY = 0;
	activity.showingTrackInfo = true;
	activity.infoTask = null;
	activity.showDialog(2);
}
}
