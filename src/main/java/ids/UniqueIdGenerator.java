package ids;

import java.util.UUID;

public final class UniqueIdGenerator {

    private UniqueIdGenerator() {
    }

    /**
     * A fresh folder name for a world: 32 hex digits, new on every call.
     */
    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
