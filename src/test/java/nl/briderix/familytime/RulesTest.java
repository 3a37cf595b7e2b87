/*
 * Checks two rules without starting an activity: the TripStore point queue, which is bounded at
 * 5000 and trimmed from the oldest end, and Safe.ownUrl's test of what counts as an own link.
 */
package nl.briderix.familytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the trip jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

  @Test
  public void theQueueKeepsTheNewest5000AndDropsFromTheFront() throws Exception {
    TripStore s = new TripStore(RuntimeEnvironment.getApplication());
    // 5002 points with times 0 to 5001 go in. The two oldest are dropped, so the first one kept
    // has time 2.
    for (int i = 0; i < 5002; i++) s.add(i, 52, 5, 3.4);
    assertEquals(5000, s.points().length());
    assertEquals(2, s.points().getJSONArray(0).getLong(0));
    s.drop(4998);
    // drop(4998) removes the oldest 4998 and leaves times 5000 and 5001. Accuracy 3.4 is stored as
    // 3.
    assertEquals("[[5000,52,5,3],[5001,52,5,3]]", s.points().toString());
    // Dropping more points than are queued empties the queue without an error.
    s.drop(5);
    assertEquals(0, s.points().length());
  }

  @Test
  public void onlyHttpsLinksToAnOwnHostOnItsDefaultPortAreOwn() {
    assertTrue(Safe.ownUrl("https://home-site.example/reis"));
    // An upper-case www prefix and an explicit :443 still count as own. The lines below reject
    // http, another port, a user part, a host that only begins with an own name, and null.
    assertTrue(Safe.ownUrl("https://WWW.other-site.example:443/"));
    assertFalse(Safe.ownUrl("http://home-site.example/"));
    assertFalse(Safe.ownUrl("https://home-site.example:8443/"));
    assertFalse(Safe.ownUrl("https://iemand@home-site.example/"));
    assertFalse(Safe.ownUrl("https://home-site.example.elders.example/"));
    assertFalse(Safe.ownUrl(null));
  }
}
