package unnamed;

import java.util.Locale;

/**
 * Platform value behind a TextValue: a java.util.Locale, whose text is its language tag.
 */
public final class PlatformText {
    public final Locale locale;

    public PlatformText(Locale locale) {
        this.locale = locale;
    }

    public String getText() {
        return locale.toLanguageTag();
    }
}
