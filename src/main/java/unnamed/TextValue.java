/*
 * Wraps a PlatformText. Equality, hashing and toString all work from the string returned by
 * getText(). The Companion's empty returns the first element of TextPlatform.delegate().current(),
 * and the String constructor builds its PlatformText by calling parse on that same delegate.
 */
package unnamed;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TextValue
{
    public static final Companion companion = new Companion(null);

    public final PlatformText value;

    public TextValue(final PlatformText textRef)
    {
        this.value = textRef;
    }

    public final PlatformText getValue()
    {
        return this.value;
    }

    public final String getText()
    {
        return this.value.getText();
    }

    @Override
    public boolean equals(Object other)
    {
        if(other == null)
        {
            return false;
        }

        if(!(other instanceof TextValue))
        {
            return false;
        }

        if(this == other)
        {
            return true;
        }

        // Two values that wrap different PlatformText objects but have the same text compare
        // equal.
        return Intrinsics.areEqual(getText(), ((TextValue) other).getText());
    }

    @Override
    public int hashCode()
    {
        // Uses the same text string as equals, so values that are equal also share a hash.
        return getText().hashCode();
    }

    @Override
    public String toString()
    {
        return getText();
    }

    public static final class Companion
    {
        public Companion()
        {
            /* empty */
        }

        public Companion(DefaultConstructorMarker marker)
        {
            this();
        }

        public final TextValue empty()
        {
            // Returns element 0 of the delegate's current list, so the result depends on whatever
            // that list holds first.
            return TextPlatform.delegate().current().get(0);
        }
    }

    public TextValue(String value)
    {
        // Parses the string through the platform delegate and then wraps the result exactly as the
        // PlatformText constructor does.
        this(TextPlatform.delegate().parse(value));
    }

}
