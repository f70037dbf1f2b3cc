package com.vallenex.android.remotescheduler;

import com.vallenex.android.interfaces.VideoDetails;

/** A single recording with its details, as the details screen shows it. */
public interface SingleRecordingDetails extends SingleRecording, VideoDetails {
}
