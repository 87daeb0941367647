/*
 * Checks RedemptionDatabase.countActiveWhitelistedRedemptions directly, with rows added by
 * saveRedemption and no server running. The count takes a viewer and the list of whitelisted
 * names. As the rows show, it also sets active to 0 on that viewer's rows whose names are missing
 * from the list, and markRedemptionsActive sets it back.
 */
package com.torsavel;

import static com.torsavel.Harness.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torsavel.whitelist.RedemptionDatabase;
import com.torsavel.whitelist.RedemptionEntry;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The active-whitelist count that the per-viewer limit rests on. */
class RedemptionDatabaseTest extends ServerTestBase {
    @Test
    void onlySuccessfulActiveRedemptionsStillWhitelistedCountAndTheRestTurnInactive() throws Exception {
        RedemptionDatabase database = new RedemptionDatabase();
        database.saveRedemption(new RedemptionEntry("r1", "Steve", "Viewer1", "", true, 1));
        database.saveRedemption(new RedemptionEntry("r2", "Alex", "viewer1", "", true, 2));
        database.saveRedemption(new RedemptionEntry("r3", "Notch", "viewer1", "", false, 3));
        database.saveRedemption(new RedemptionEntry("r4", "Jeb", "viewer2", "", true, 4));

        // Only Steve counts: the viewer and the names match without regard to case, Alex is
        // missing from the list, Notch is unsuccessful and Jeb belongs to viewer2.
        assertEquals(1, database.countActiveWhitelistedRedemptions("VIEWER1", List.of("steve", "Notch", "Jeb")));
        // Alex turns inactive because the list omits it, while Jeb, another viewer's row, keeps 1.
        assertEquals(List.of("Steve|1", "Alex|0", "Notch|0", "Jeb|1"), rows("SELECT minecraft_username, active FROM redemptions ORDER BY id"));
        // Alex, once inactive, does not count again until the whitelist watcher marks it active.
        assertEquals(1, database.countActiveWhitelistedRedemptions("viewer1", List.of("Steve", "Alex")));
        database.markRedemptionsActive("alex");
        assertEquals(2, database.countActiveWhitelistedRedemptions("viewer1", List.of("Steve", "Alex")));
        // A null list counts 0.
        assertEquals(0, database.countActiveWhitelistedRedemptions("viewer1", null));
        database.close();
    }
}
