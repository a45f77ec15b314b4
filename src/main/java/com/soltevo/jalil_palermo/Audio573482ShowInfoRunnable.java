package com.soltevo.jalil_palermo;

final class Audio573482ShowInfoRunnable
implements Runnable {

final Audio573482 this$0;
final AudioItem currentAudioItem;

Audio573482ShowInfoRunnable(Audio573482 audio, AudioItem audioitem)
{
	this$0 = audio;
	currentAudioItem = audioitem;
}

@Override
public final void run()
{
	this$0.removeDialog(3);
	this$0.trackInfoItem = null;
	this$0.infoTask = null;
	this$0.trackTitle = currentAudioItem.title;
	this$0.trackArtist = "";
	this$0.trackAlbum = "";
	this$0.trackYear = "";
	this$0.trackShoutcast = "";
	this$0.trackDescription = currentAudioItem.description;
	this$0.trackInfoScrollY = 0;
	this$0.showingTrackInfo = true;
	this$0.showDialog(2);
}
}
