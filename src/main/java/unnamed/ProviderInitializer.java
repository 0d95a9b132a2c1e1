/*
 * Implements ProviderValues by reading JVM system properties named "provider." followed by the
 * value's name. Every lookup goes through the number and text helpers, and each getter reads again
 * on every call, so a later System.setProperty is seen by the next read. Unset long values read as
 * 0 and unset strings as null.
 */
package unnamed;

/**
 * ProviderValues read from system properties "provider.<name>" (e.g. provider.longB): 0 or null when unset.
 */
public final class ProviderInitializer implements ProviderValues {
    /**
     * Long.getLong parses the property with Long.decode, so "42", "0x2A", "#2A" and "052" all give
     * 42. A value that is unset, empty, padded with spaces, non-numeric or beyond the long range
     * gives the default 0.
     */
    private static long number(String name) {
        return Long.getLong("provider." + name, 0L);
    }

    /**
     * Unlike number, this returns the raw text: null only when the property is unset, and an empty
     * or space-padded value exactly as stored.
     */
    private static String text(String name) {
        return System.getProperty("provider." + name);
    }

    @Override
    public String getStringA() {
        // Reads the key provider.stringA; the suffix is case-sensitive, as it is for every getter
        // here.
        return text("stringA");
    }

    @Override
    public long getLongB() {
        // A property set to -5 is returned as -5, with no range check.
        return number("longB");
    }

    @Override
    public long getLongC() {
        return number("longC");
    }

    @Override
    public long getLongD() {
        return number("longD");
    }

    @Override
    public long getLongE() {
        return number("longE");
    }

    @Override
    public long getLongF() {
        return number("longF");
    }

    @Override
    public long getLongG() {
        return number("longG");
    }

    @Override
    public long getLongH() {
        return number("longH");
    }

    @Override
    public long getLongI() {
        return number("longI");
    }

    /**
     * Each getter reads separately, so two getters called in one pass can see different states if
     * another thread sets properties in between.
     */
    @Override
    public long getLongJ() {
        return number("longJ");
    }

    @Override
    public long getLongK() {
        return number("longK");
    }

    @Override
    public long getLongL() {
        return number("longL");
    }

    @Override
    public long getLongM() {
        return number("longM");
    }

    @Override
    public long getLongN() {
        return number("longN");
    }

    @Override
    public long getLongO() {
        return number("longO");
    }

    @Override
    public long getLongP() {
        return number("longP");
    }

    @Override
    public long getLongQ() {
        return number("longQ");
    }

    @Override
    public long getLongR() {
        return number("longR");
    }

    @Override
    public long getLongS() {
        return number("longS");
    }

    @Override
    public long getLongT() {
        return number("longT");
    }

    @Override
    public long getLongU() {
        return number("longU");
    }

    @Override
    public long getLongV() {
        return number("longV");
    }

    @Override
    public long getLongW() {
        return number("longW");
    }

    @Override
    public long getLongX() {
        return number("longX");
    }

    @Override
    public long getLongY() {
        return number("longY");
    }

    @Override
    public long getLongZ() {
        return number("longZ");
    }

    @Override
    public long getLongAa() {
        // The two-letter suffixes follow the same scheme, so this reads provider.longAa.
        return number("longAa");
    }

    @Override
    public long getLongBb() {
        return number("longBb");
    }

    @Override
    public long getLongCc() {
        return number("longCc");
    }

    @Override
    public long getLongDd() {
        return number("longDd");
    }

    @Override
    public long getLongEe() {
        return number("longEe");
    }

    @Override
    public long getLongFf() {
        return number("longFf");
    }

    @Override
    public long getLongGg() {
        return number("longGg");
    }

    @Override
    public long getLongHh() {
        return number("longHh");
    }

    @Override
    public long getLongIi() {
        return number("longIi");
    }

    @Override
    public long getLongJj() {
        return number("longJj");
    }

    @Override
    public long getLongKk() {
        return number("longKk");
    }

    @Override
    public long getLongLl() {
        return number("longLl");
    }

    @Override
    public long getLongMm() {
        return number("longMm");
    }

    @Override
    public long getLongNn() {
        return number("longNn");
    }

    @Override
    public long getLongOo() {
        // As with every long getter, a result of 0 cannot be told apart from an unset or malformed
        // property.
        return number("longOo");
    }

    @Override
    public String getStringP() {
        // After stringA, the string getters continue at P; each one is null until its
        // provider.string<letter> property is set.
        return text("stringP");
    }

    @Override
    public String getStringQ() {
        return text("stringQ");
    }

    @Override
    public String getStringR() {
        return text("stringR");
    }

    @Override
    public String getStringS() {
        return text("stringS");
    }

    @Override
    public String getStringT() {
        return text("stringT");
    }

    @Override
    public String getStringU() {
        return text("stringU");
    }

    @Override
    public String getStringV() {
        return text("stringV");
    }

    @Override
    public String getStringW() {
        return text("stringW");
    }

    @Override
    public String getStringX() {
        return text("stringX");
    }

    @Override
    public String getStringY() {
        return text("stringY");
    }

    @Override
    public String getStringZ() {
        // Like every string getter, this returns null when the property is unset, so a caller that
        // dereferences the result needs a null check.
        return text("stringZ");
    }
}
