/*
 * Opens the activity's dialog 2 for an item with only its title and description; artist, album,
 * year and shoutcast are set to empty strings, so no values from an earlier track remain.
 */
package com.soltevo.jalil_palermo;

final class Audio573482ShowInfoRunnable
implements Runnable {

final Audio573482 activity;
final AudioItem currentAudioItem;

Audio573482ShowInfoRunnable(Audio573482 audio, AudioItem audioitem)
{
	this.activity = audio;
	currentAudioItem = audioitem;
}

@Override
public final void run()
{
	activity.removeDialog(3);
	activity.trackInfoItem = null;
	activity.infoTask = null;
	activity.trackTitle = currentAudioItem.title;
	activity.trackArtist = "";
	activity.trackAlbum = "";
	activity.trackYear = "";
	activity.trackShoutcast = "";
	activity.trackDescription = currentAudioItem.description;
	activity.trackInfoScrollY = 0;
	activity.showingTrackInfo = true;
	activity.showDialog(2);
}
}
