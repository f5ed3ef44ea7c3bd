// Stand-in: the outside mediation SDK's InstanceSettings (not served), with the member the code reads.
package ads.mediation.sdk.model;

public class InstanceSettings {
    private final String instanceId;

    public InstanceSettings(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }
}
