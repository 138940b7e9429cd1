package unnamed;

/** the resource collects all localization messages */
final class LocaleStringsBundle extends MultiLanguage {

    /**
     * Constructs a new <code>LocaleStringsBundle</code> object.
     */
    LocaleStringsBundle(String[] s) {
        super(s);
    }

    protected final TextReader openResource(String s, String locale) {
        StreamSource src = StreamSource.wrap(Url.parse(s));
        // The cache key depends only on the locale, so all resources read for one locale share one
        // entry.
        src = CachingResource.wrap(src, Session.getStorage(),
                "locale-strings-" + locale, 0);
        return TextReader.fromSource(src);
    }

}
