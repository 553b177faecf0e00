package result;

/**
 * A result handed to a remote.Listener: the reward-or-buy offer and the stage events share it. The
 * message names what the result is for, e.g. "backup_stage", "share_create" or "share_update".
 */
public class Result {

    public final String message;

    public Result(String message) {
        this.message = message;
    }

}
