package ads.core.events;

/**
 * Events an ad can report, from loading through showing and rewarding.
 */
public enum AdEvent {
    LOADED,
    LOAD_ERROR,
    DISMISS,
    SHOW_ERROR,
    /**
     * Rewarded event, received on rewarding a user
     */
    REWARDED,
}
