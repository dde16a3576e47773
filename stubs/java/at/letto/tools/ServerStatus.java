// Stand-in for the outside library class at.letto.tools.ServerStatus (not available here).
package at.letto.tools;

/** Information about the running server. */
public class ServerStatus {

    /** The version of the deployed application (from the jar manifest), or "dev" when run from classes. */
    public static String getRevision() {
        String v = ServerStatus.class.getPackage().getImplementationVersion();
        return v != null ? v : "dev";
    }
}
