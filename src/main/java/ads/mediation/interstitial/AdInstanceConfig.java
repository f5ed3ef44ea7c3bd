/*
 * Holds the fixed configuration of one ad unit: its format, name, id, per-instance settings, unit
 * settings, priority, enabled flag, delay and timeout. The constructor sets every field, and
 * afterwards they are only read. Bidding support comes from the unit settings, and instances are
 * looked up by id.
 */
package ads.mediation.interstitial;

import ads.mediation.sdk.MediationSdk;
import ads.mediation.sdk.model.InstanceSettings;
import ads.mediation.sdk.settings.AdUnitSettings;

import java.util.List;

public class AdInstanceConfig {
    private MediationSdk.AdUnit format;
    private String name;
    private String instanceId;
    /**
     * The caller's list is stored and returned as the same reference, so later changes to it are
     * seen here.
     */
    private List<InstanceSettings> instances;
    private AdUnitSettings settings;
    private int priority;
    private boolean enabled;
    private int delay;
    private int timeout;

    public AdInstanceConfig(MediationSdk.AdUnit format, String name, String instanceId, List<InstanceSettings> instances, AdUnitSettings settings, int priority, boolean enabled, int delay, int timeout) {
        this.format = format;
        this.name = name;
        this.instanceId = instanceId;
        this.instances = instances;
        this.settings = settings;
        this.priority = priority;
        this.enabled = enabled;
        this.delay = delay;
        this.timeout = timeout;
    }

    public MediationSdk.AdUnit getFormat() {
        return format;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getName() {
        return name;
    }

    public AdUnitSettings getSettings() {
        return settings;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getPriority() {
        return priority;
    }

    public List<InstanceSettings> getInstances() {
        return instances;
    }

    public int getDelay() {
        return delay;
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Requires non-null settings; true when at least one bidding entry is counted.
     */
    public boolean hasBidding() {
        return settings.getBiddingCount() > 0;
    }

    /**
     * Linear scan that returns the first instance whose id equals the argument, or null when the
     * list is empty or nothing matches.
     */
    public InstanceSettings findInstance(String instanceId) {
        for (InstanceSettings instance : instances) {
            if (instance.getInstanceId().equals(instanceId)) {
                return instance;
            }
        }
        return null;
    }
}
