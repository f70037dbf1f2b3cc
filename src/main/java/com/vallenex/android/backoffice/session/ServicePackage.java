/*
 * Turns the subscribed services into a set of feature flags: each service whose name equals a
 * feature constant's name, ignoring case, switches that feature on, and any other name matches
 * nothing. The services are kept in the order given and only feed the comma-separated id string.
 * The feature set can be changed later with add and remove; these change every has check but never
 * the id list. Each named hasX method asks has for one fixed feature.
 */
package com.vallenex.android.backoffice.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * The features of the services that the customer subscribes to: a service whose name is a feature's name (any case)
 * gives that feature.
 */
public class ServicePackage {
    /**
     * The constructor matches these names against service names ignoring case, so renaming a
     * constant changes which service turns it on.
     */
    public enum Feature {
        MSE, CAST, AI_COMPANION, SOFT_REMOTE, MXRECOMMENDATIONS, PURCHASE_ALLOWED, REMOTE_SCHEDULER,
        OLD_STREAM_MANAGEMENT, STREAMSAVER_DISABLE, TOP10, LAUNCH_FULLSCREEN, BACK_EXITS_APP, ONE_SIGNAL_SERVICE,
        RECOMMENDATIONS, EPG, VOD_CATALOG, PLAYBACK, REMOTE_ERROR_LOGGING, REVERSE_EPG, GOOGLE_ANALYTIC, RESTART_TV,
        CATCH_UP, SMART_HIGHLIGHTS, SMART_HIGHLIGHTS_SERVICE, NPLT, WATCH_WITH_ME, SKIP_12HR_IN_EPG
    }

    /** The subscribed services changed so that the app must start over. */
    public static class ChangeException extends Exception {
        public ChangeException(String message) {
            super(message);
        }
    }

    /** A subscribed service: its id and name. */
    public static class Service {
        public final String id;
        public final String name;

        public Service(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * Used only to build the id list, in the order the services were given.
     */
    private final List<Service> mServices;
    /**
     * An EnumSet, so a feature given by two services is held once.
     */
    private final Set<Feature> mFeatures = EnumSet.noneOf(Feature.class);

    public ServicePackage(Collection<Service> services) {
        // The passed collection is copied here, so later changes to it do not reach the id list.
        mServices = new ArrayList<>(services);
        for (Service service : services) {
            // Every service is compared with every constant: "epg" or "Epg" turns on EPG, but "VOD
            // CATALOG" with a space matches nothing, because the constants use underscores.
            for (Feature feature : Feature.values()) {
                if (feature.name().equalsIgnoreCase(service.name)) {
                    mFeatures.add(feature);
                }
            }
        }
    }

    /** The ids of the subscribed services, comma separated. */
    public String getSubscribedServicesIdList() {
        StringBuilder sb = new StringBuilder();
        for (Service service : mServices) {
            // A comma goes before every id but the first: ids "a", "b", "c" give "a,b,c", and no
            // services give "".
            sb.append(sb.length() > 0 ? "," : "").append(service.id);
        }
        return sb.toString();
    }

    /**
     * Reads the current set, so features added or removed after construction count.
     */
    public boolean has(Feature feature) {
        return mFeatures.contains(feature);
    }

    /** Whether the feature was not there. */
    public boolean add(Feature feature) {
        return mFeatures.add(feature);
    }

    /** Whether the feature was there. */
    public boolean remove(Feature feature) {
        return mFeatures.remove(feature);
    }

    /**
     * This wrapper and each one below reads one fixed feature through has.
     */
    public boolean hasRemoteScheduler() {
        return has(Feature.REMOTE_SCHEDULER);
    }

    public boolean hasOldStreamManagement() {
        return has(Feature.OLD_STREAM_MANAGEMENT);
    }

    public boolean hasStreamsaverDisable() {
        return has(Feature.STREAMSAVER_DISABLE);
    }

    public boolean hasPurchaseAllowed() {
        return has(Feature.PURCHASE_ALLOWED);
    }

    public boolean hasTop10() {
        return has(Feature.TOP10);
    }

    public boolean hasLaunchFullscreen() {
        return has(Feature.LAUNCH_FULLSCREEN);
    }

    public boolean hasBackExitsApp() {
        return has(Feature.BACK_EXITS_APP);
    }

    public boolean hasOneSignalService() {
        return has(Feature.ONE_SIGNAL_SERVICE);
    }

    public boolean hasRecommendations() {
        return has(Feature.RECOMMENDATIONS);
    }

    public boolean hasEPG() {
        return has(Feature.EPG);
    }

    public boolean hasVODCatalog() {
        return has(Feature.VOD_CATALOG);
    }

    public boolean hasPlayback() {
        return has(Feature.PLAYBACK);
    }

    public boolean hasRemoteErrorLogging() {
        return has(Feature.REMOTE_ERROR_LOGGING);
    }

    public boolean hasReverseEPG() {
        return has(Feature.REVERSE_EPG);
    }

    public boolean hasGoogleAnalytic() {
        return has(Feature.GOOGLE_ANALYTIC);
    }

    public boolean hasRestartTV() {
        return has(Feature.RESTART_TV);
    }

    public boolean hasCatchUp() {
        return has(Feature.CATCH_UP);
    }

    public boolean hasSmartHighlights() {
        return has(Feature.SMART_HIGHLIGHTS);
    }

    public boolean hasSmartHighlightsService() {
        return has(Feature.SMART_HIGHLIGHTS_SERVICE);
    }

    public boolean hasNPLT() {
        return has(Feature.NPLT);
    }

    public boolean hasWatchWitMe() {
        return has(Feature.WATCH_WITH_ME);
    }

    public boolean hasSKIP_12HR_IN_EPG() {
        return has(Feature.SKIP_12HR_IN_EPG);
    }
}
