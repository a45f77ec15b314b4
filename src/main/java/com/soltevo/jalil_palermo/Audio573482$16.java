package com.soltevo.jalil_palermo;

final class Audio573482$16
implements TrackInfoFetcher.AudioDataCallback {

final Audio573482 this$0;
final AudioItem ai;

Audio573482$16(Audio573482 audio, AudioItem ai)
{
	this$0 = audio;
	this.ai = ai;
}

@Override
public final void onTrackResult( TrackMetadata tm )
{
	Audio573482.access$3300( this$0, ai, tm );
}

@Override
public final void onHtmlFetched( String html, int errorCode )
{
	// Only error codes -3 and -1 keep the fetched HTML on the activity; other codes discard it.
	switch ( errorCode )
	{
		case -3:
		case -1:
			this$0.lastHtml = html;
			break;

		default:
			break;
	}
}
}
