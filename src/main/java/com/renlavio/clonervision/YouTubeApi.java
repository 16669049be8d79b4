package com.renlavio.clonervision;

import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamSnippet;

import java.io.IOException;
import java.util.Arrays;

/**
 * Sets up a YouTube live event through the YouTube Data API: a broadcast and a stream, bound
 * together, whose ingestion address and stream name the app then publishes to.
 */
public class YouTubeApi {

    // indexed by iLivePrivacy and iLiveRes
    private static final String[] PRIVACY = {"public", "unlisted", "private"};
    private static final String[] RESOLUTION = {"1080p", "720p", "480p"};

    /**
     * Inserts a broadcast starting now with the given title, description and privacy (0 public,
     * 1 unlisted, 2 private), which goes live by itself when the stream arrives, and an RTMP
     * stream of the live resolution, then binds them. The broadcast's watch address is stored in
     * LiveAddress for sharing; the stream's ingestion info is returned.
     */
    public static IngestionInfo getLiveEvents(GlobalValue globalValue, YouTube youtube, String title,
                                              String description, int privacy) throws IOException {
        LiveBroadcast broadcast = new LiveBroadcast()
                .setSnippet(new LiveBroadcastSnippet().setTitle(title).setDescription(description)
                        .setScheduledStartTime(new DateTime(System.currentTimeMillis())))
                .setStatus(new LiveBroadcastStatus().setPrivacyStatus(PRIVACY[privacy]))
                .setContentDetails(new LiveBroadcastContentDetails().setEnableAutoStart(true).setEnableAutoStop(true));
        broadcast = youtube.liveBroadcasts().insert(Arrays.asList("snippet", "status", "contentDetails"), broadcast).execute();

        LiveStream stream = new LiveStream()
                .setSnippet(new LiveStreamSnippet().setTitle(title))
                .setCdn(new CdnSettings().setIngestionType("rtmp")
                        .setResolution(RESOLUTION[globalValue.iLiveRes]).setFrameRate("variable"));
        stream = youtube.liveStreams().insert(Arrays.asList("snippet", "cdn"), stream).execute();

        youtube.liveBroadcasts().bind(broadcast.getId(), Arrays.asList("id", "contentDetails"))
                .setStreamId(stream.getId()).execute();
        globalValue.LiveAddress = "https://www.youtube.com/watch?v=" + broadcast.getId();
        return stream.getCdn().getIngestionInfo();
    }
}
