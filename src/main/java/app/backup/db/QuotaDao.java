/*
 * Abstract storage contract for QuotaItem rows, read by a single key or by an array of keys.
 */
package app.backup.db;

import com.talmedex.android.backup.database.QuotaItem;

import java.util.List;

public abstract class QuotaDao {

    public abstract QuotaItem findByKey(String key);

    public abstract long insert(QuotaItem qi);

    public abstract void update(QuotaItem qi);

    public abstract List<QuotaItem> findByKeys(String[] keys);

}
