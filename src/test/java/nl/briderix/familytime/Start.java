/*
 * Builds one Page, from the launcher intent or from a VIEW link when the link property is set, and
 * prints the url its WebView is told to load.
 */
package nl.briderix.familytime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test (mvn test leaves it out): starts the app under Robolectric the way Android
 * does, from the launcher or, given -Dlink=URL, from a VIEW intent for that link, and prints the url
 * the WebView was told to load. Run: mvn -q test -Dtest=Start [-Dlink=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() {
    String link = System.getProperty("link");
    System.out.println("WebView loads " + (link == null ? new Page() : new Page(Page.link(link))).url());
  }
}
