package permission;

/**
 * One runtime permission the activity asks for: its name, the title and text that explain it, and
 * the callback told whether it was granted.
 */
public class PermissionRequest {
    public final String permission;
    public final String title;
    public final String rationale;
    public final PermissionManager.PermissionCallback callback;

    public PermissionRequest(String permission, String title, String rationale, PermissionManager.PermissionCallback callback) {
        this.permission = permission;
        this.title = title;
        this.rationale = rationale;
        this.callback = callback;
    }
}
