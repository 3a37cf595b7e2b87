package nl.briderix.familytime;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Welke sites van de app zelf zijn, en welke daarvan de gebruiker als thuis
 * heeft gekozen.
 */
final class Safe {
    private Safe() {
    }

    // Eigen sites. Alleen links hiernaar worden geopend of bewaard.
    static final String[] HOSTS = { "other-site.example", "home-site.example" };
    static final String HOST = "home-site.example"; // standaard

    static boolean ownHost(String h) {
        if (h == null) return false;
        h = h.toLowerCase();
        if (h.startsWith("www.")) h = h.substring(4);
        for (String x : HOSTS) if (x.equals(h)) return true;
        return false;
    }

    static boolean ownUrl(String url) {
        if (url == null) return false;
        try {
            Uri u = Uri.parse(url);
            // Port -1 means none given. Only the https default 443 is accepted explicitly.
            return "https".equals(u.getScheme())
                && ownHost(u.getHost())
                && u.getUserInfo() == null // geen gebruikersdeel vóór de host
                && (u.getPort() == -1 || u.getPort() == 443);
        } catch (Exception e) {
            // Input that cannot be parsed counts as a foreign site.
            return false;
        }
    }

    // Het thuis-adres van de gebruiker, bewaard in de voorkeuren.
    private static final String PREFS = "ft-site", KEY = "home";

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String home(Context c) {
        String h = prefs(c).getString(KEY, null);
        return ownHost(h) ? h : null;
    }

    // Alleen een eigen site mag thuis worden.
    static boolean setHome(Context c, String host) {
        if (!ownHost(host)) return false;
        // Stored lowercased. apply() writes to disk asynchronously.
        prefs(c).edit().putString(KEY, host.toLowerCase()).apply();
        return true;
    }
}
