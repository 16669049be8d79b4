package com.renlavio.clonervision;

import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.IngestionInfo;

import java.io.IOException;

public class YouTubeApi {

    public static IngestionInfo getLiveEvents(GlobalValue globalValue, YouTube youtube, String title,
                                              String description, int privacy) throws IOException {
        // Finished by the issue "Live streaming".
        return null;
    }
}
