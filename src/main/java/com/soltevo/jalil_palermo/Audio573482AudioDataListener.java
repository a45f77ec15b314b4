package com.soltevo.jalil_palermo;

final class Audio573482AudioDataListener
implements MetadataFetchTask.AudioDataCallback {

final Audio573482 this$0;
final AudioItem ai;

Audio573482AudioDataListener(Audio573482 audio, AudioItem ai)
{
	this$0 = audio;
	this.ai = ai;
}

@Override
public final void onResult( TrackMetadata tm )
{
	this$0.showTrackInfo( ai, tm );
}

@Override
public final void onError( String html, int errorCode )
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
