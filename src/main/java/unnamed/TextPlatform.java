package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Platform side of TextValue: parses language tags and lists the current values (the default locale).
 */
public final class TextPlatform {
    public static final TextPlatform DELEGATE = new TextPlatform();

    public static TextPlatform delegate() {
        return DELEGATE;
    }

    public List<TextValue> current() {
        return Collections.singletonList(new TextValue(new PlatformText(Locale.getDefault())));
    }

    public PlatformText parse(String text) {
        return new PlatformText(Locale.forLanguageTag(text));
    }
}
