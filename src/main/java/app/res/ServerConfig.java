package app.res;

/**
 * The fallback servers that the activation check tries in turn. They come from the setting
 * "vts.server.urls" (a comma-separated list of base urls), never from a fixed address.
 */
public final class ServerConfig {
    /**
     * Read once, when the class is first loaded.
     */
    public static String[] serverUrls = load();

    private ServerConfig() {
    }

    private static String[] load() {
        String urls = System.getProperty("vts.server.urls", "").trim();
        // Spaces around commas are dropped, so " a , b " gives ["a", "b"]; an unset or blank
        // setting gives an empty array.
        return urls.isEmpty() ? new String[0] : urls.split("\\s*,\\s*");
    }
}
