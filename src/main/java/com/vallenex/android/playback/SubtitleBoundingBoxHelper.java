/*
 * Works out how far a video, scaled to fill the root view, spills past each edge, as percentages
 * of the scaled video. checkAndCalculatePercentages first clears earlier results, then reads the
 * root view size and the playing video's width and height from the VisualOn player. Only when all
 * four sizes are positive does it run calculatePercentages and set isCalculated. The getters then
 * return the four edges. The zoom mode is stored separately through setCurrentZoomMode and only
 * feeds isZoomIn, never the calculation.
 */
package com.vallenex.android.playback;

import android.view.SurfaceView;

import com.vallenex.android.utils.ItvLog;
import com.visualon.OSMPPlayer.VOCommonPlayer;
import com.visualon.OSMPPlayer.VOCommonPlayerAssetSelection;
import com.visualon.OSMPPlayer.VOOSMPType;

public class SubtitleBoundingBoxHelper {

    private static final String TAG = "SubtitleBoundingBoxHelper";
    /**
     * Left and top mark where the visible band starts; right and bottom are always 100 minus
     * those. All four stay zero when nothing was calculated or nothing overflows.
     */
    private int leftPercentage = 0, rightPercentage = 0, topPercentage = 0, bottomPercentage = 0;
    private boolean isCalculated = false;
    private VOOSMPType.VO_OSMP_ZOOM_MODE currentZoomMode;

    /**
     * The video is scaled to cover the screen. For a 1920x1080 screen and a 1440x1080 video, the
     * screen ratio 1.78 beats the video's 1.33, so the height becomes 1440. The top is then
     * ceil(25/2)+1 = 14 and the bottom 86, with left 6 and right 94.
     */
    private void calculatePercentages(int rootDisplayWidth, int rootDisplayHeight, int videoWidth, int videoHeight) {
        int newVideoWidth, newVideoHeight;
        float rootScreenWidth = rootDisplayWidth;
        float rootScreenHeight = rootDisplayHeight;
        // wratio holds the video's width over height, while hratio holds the screen's width over
        // height.
        float wratio = (float) videoWidth / videoHeight;
        float hratio = rootScreenWidth / rootScreenHeight;
        // Checks if the screen aspect ratio is wider than the video aspect ratio.
        if (hratio > wratio) {
            // Video fills the screen width; scale its height accordingly.
            newVideoHeight = (int) (rootScreenWidth / wratio);
            newVideoWidth = rootDisplayWidth;
        } else {
            // Video fills the screen height; scale its width accordingly.
            newVideoWidth = (int) (rootScreenHeight * wratio);
            newVideoHeight = rootDisplayHeight;
        }
        ItvLog.d(TAG, "calculatePercentages, newVideoWidth=" + newVideoWidth);
        ItvLog.d(TAG, "calculatePercentages, newVideoHeight=" + newVideoHeight);

        // Calculate the hidden percentages if newVideoWidth or newVideoHeight is bigger than root display
        if (newVideoWidth > 0 && newVideoWidth > rootDisplayWidth) {
            leftPercentage = (int) Math.ceil((((float) newVideoWidth - (float) rootDisplayWidth) / newVideoWidth * 100) / 2);
            leftPercentage += 1; // one extra percent of margin
            rightPercentage = 100 - leftPercentage;
            ItvLog.d(TAG, "calculatePercentages left %=" + leftPercentage + ", right %=" + rightPercentage);
            // Fixed margin for top and bottom when width is calculated.
            topPercentage = 6;
            bottomPercentage = 100 - topPercentage;
        } else if (newVideoHeight > 0 && newVideoHeight > rootDisplayHeight) {
            topPercentage = (int) Math.ceil((((float) newVideoHeight - (float) rootDisplayHeight) / newVideoHeight * 100) / 2);
            topPercentage += 1; // one extra percent of margin
            bottomPercentage = 100 - topPercentage;
            ItvLog.d(TAG, "calculatePercentages top %=" + topPercentage + ", bottom %=" + bottomPercentage);
            // Fixed margin for left and right when height is calculated.
            leftPercentage = 6;
            rightPercentage = 100 - leftPercentage;
        }
    }

    public void checkAndCalculatePercentages(VOCommonPlayer player, SurfaceView osmpView) {
        // Clearing first means that a failed read leaves zeros and isCalculated false instead of
        // stale values.
        reset();
        int videoWidth = 0, videoHeight = 0;
        int rootDisplayWidth = 0, rootDisplayHeight = 0;
        if (osmpView != null && osmpView.getRootView() != null) {
            rootDisplayWidth = osmpView.getRootView().getWidth();
            rootDisplayHeight = osmpView.getRootView().getHeight();
        }
        if (player != null) {
            VOOSMPType.VO_OSMP_STATE currentPlayerState = player.getPlayerState();
            // Some player states prevents getVideoProperty() and getPlayingAsset() to have values or crash app
            boolean isAllowed = currentPlayerState == VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_OPENED
                    || currentPlayerState == VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_PLAYING
                    || currentPlayerState == VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_PAUSED;
            if (isAllowed) {
                // Get current video property.
                int videoIndex = -1;
                VOCommonPlayerAssetSelection.VOOSMPAssetIndex assetIndex;
                assetIndex = player.getPlayingAsset();
                if (assetIndex != null) {
                    videoIndex = assetIndex.getVideoIndex();
                }
                if (videoIndex >= 0) {
                    final VOCommonPlayerAssetSelection.VOOSMPAssetProperty videoProperty = player.getVideoProperty(videoIndex);
                    ItvLog.d(TAG, "checkAndCalculatePercentages, videoProperty=" + videoProperty);
                    // The width and height are read at property indexes 3 and 4, so at least five
                    // entries are needed. A value that is not numeric leaves zero, which skips the
                    // calculation.
                    if (videoProperty != null && videoProperty.getPropertyCount() >= 5) {
                        try {
                            videoWidth = Integer.parseInt("" + videoProperty.getValue(3));
                            videoHeight = Integer.parseInt("" + videoProperty.getValue(4));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // If any size is zero, the state stays as reset() left it.
        if (rootDisplayWidth > 0 && rootDisplayHeight > 0 && videoWidth > 0 && videoHeight > 0) {
            calculatePercentages(rootDisplayWidth, rootDisplayHeight, videoWidth, videoHeight);
            isCalculated = true;
        }
    }

    @Override
    public String toString() {
        return "SubtitleBoundingBoxHelper{" +
                "leftPercentage=" + leftPercentage +
                ", rightPercentage=" + rightPercentage +
                ", topPercentage=" + topPercentage +
                ", bottomPercentage=" + bottomPercentage +
                ", isCalculated=" + isCalculated +
                ", currentZoomMode=" + currentZoomMode +
                '}';
    }

    public int getLeftPercentage() {
        return leftPercentage;
    }

    public int getRightPercentage() {
        return rightPercentage;
    }

    public int getTopPercentage() {
        return topPercentage;
    }

    public int getBottomPercentage() {
        return bottomPercentage;
    }

    public void reset() {
        leftPercentage = 0;
        rightPercentage = 0;
        topPercentage = 0;
        bottomPercentage = 0;
        isCalculated = false;
    }

    public boolean isCalculated() {
        return isCalculated;
    }

    /**
     * This can be false even when isCalculated is true, namely when the aspect ratios match.
     */
    public boolean hasPercentages() {
        return leftPercentage > 0 || rightPercentage > 0 || topPercentage > 0 || bottomPercentage > 0;
    }

    public void setCurrentZoomMode(VOOSMPType.VO_OSMP_ZOOM_MODE currentZoomMode) {
        this.currentZoomMode = currentZoomMode;
    }

    /**
     * This is true only for pan-and-scan; a zoom mode that was never set gives false.
     */
    public boolean isZoomIn() {
        return VOOSMPType.VO_OSMP_ZOOM_MODE.VO_OSMP_ZOOM_PANSCAN == currentZoomMode;
    }
}
