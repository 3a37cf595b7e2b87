/*
 * Starts MainActivity through Page and checks what the WebView is told to load. A launcher start
 * loads the start page, a VIEW intent loads an own https link, and a home set with Safe.setHome is
 * loaded only on a first start. Each Page builds a new activity, while the chosen home is kept on
 * the application across the Pages of one test.
 */
package nl.briderix.familytime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String START = "https://" + Safe.HOST;

  @Test
  public void startBuildsTheBridgeWithThePluginsAndLoadsTheOwnSite() {
    Page p = new Page();
    for (String name : new String[] { "FamilyTrip", "FaceLock", "AppUpdate" }) {
      // The bridge must have all three plugins registered under these names.
      assertNotNull(name, p.app.get().getBridge().getPlugin(name));
    }
    assertEquals(START, p.url());
  }

  @Test
  public void ownLinksOpenAtStartAndWhileRunningOthersAreIgnored() {
    Page p = new Page(Page.link("https://other-site.example/reis/7"));
    assertEquals("https://other-site.example/reis/7", p.url());
    // While the app runs, an own https link replaces the page. The http link and the foreign host
    // after it leave the page as it was.
    p.app.newIntent(Page.link("https://www.home-site.example/kaart"));
    assertEquals("https://www.home-site.example/kaart", p.url());
    p.app.newIntent(Page.link("http://home-site.example/kaart"));
    p.app.newIntent(Page.link("https://elders.example/"));
    assertEquals("https://www.home-site.example/kaart", p.url());
    // At start, a foreign link falls back to the start page instead of being ignored.
    assertEquals(START, new Page(Page.link("https://elders.example/")).url());
  }

  @Test
  public void aChosenHomeOpensOnAFirstStartOnly() {
    Safe.setHome(RuntimeEnvironment.getApplication(), Safe.HOST);
    assertEquals(START, new Page().url());
    Safe.setHome(RuntimeEnvironment.getApplication(), "Other-Site.example");
    Page p = new Page();
    assertEquals("https://other-site.example/", p.url());
    // A recreated activity is not a first start, so it loads START, not the chosen home.
    p.app.recreate();
    assertEquals(START, p.url());
  }
}
