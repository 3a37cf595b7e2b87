package nl.briderix.familytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startBuildsTheBridgeWithThePluginsAndLoadsTheOwnSite() {
    Page p = new Page();
    for (String name : new String[] { "FamilyTrip", "FaceLock", "AppUpdate" }) {
      assertNotNull(name, p.app.get().getBridge().getPlugin(name));
    }
    assertEquals("https://" + Safe.HOST, p.url());
  }
}
