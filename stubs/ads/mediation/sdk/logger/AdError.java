// Stand-in: the outside mediation SDK's AdError (not served); passed through, never read here.
package ads.mediation.sdk.logger;

public class AdError {
}
