/*
 * Passes a metadata fetch result for one audio item to the activity for display; on errors it only
 * keeps the raw HTML, and only for two error codes.
 */
package com.soltevo.jalil_palermo;

final class Audio573482AudioDataListener
implements MetadataFetchTask.AudioDataCallback {

final Audio573482 activity;
final AudioItem item;

Audio573482AudioDataListener(Audio573482 audio, AudioItem item)
{
	this.activity = audio;
	this.item = item;
}

@Override
public final void onResult( TrackMetadata metadata )
{
	activity.showTrackInfo( item, metadata );
}

@Override
public final void onError( String html, int errorCode )
{
	switch ( errorCode )
	{
		case MetadataFetchTask.ERROR_MALFORMED:
		case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
			activity.lastHtml = html;
			break;

		// Every other error code is dropped without telling the activity.
		default:
			break;
	}
}
}
