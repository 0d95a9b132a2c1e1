/*
 * Gives static access to values held in a ProviderValues object behind a shared Supplier. Each
 * static getter calls get() on the current INSTANCE and reads one value from the returned
 * ProviderValues. get() forwards to the provider that the constructor built around a new
 * ProviderInitializer. Nothing is cached in this class, so every getter call goes through the
 * provider again.
 */
package unnamed;

import java.util.function.Supplier;

/**
 * Implements the raw Supplier type, so get() returns Object and its callers must cast, as the
 * static getters do.
 */
public final class ProviderHolder implements Supplier {
    /**
     * Public and not final. The static getters read whatever INSTANCE holds when they are called,
     * so replacing it redirects every getter, and setting it to null makes them throw
     * NullPointerException.
     */
    public static ProviderHolder INSTANCE = new ProviderHolder();
    /**
     * Assigned once per holder; get() reads from it on every call.
     */
    public final Supplier provider;

    public ProviderHolder() {
        // Runs while INSTANCE is created during class initialization, so the provider exists
        // before any static getter can use it.
        this.provider = Suppliers.ofInstance(new ProviderInitializer());
    }

    /**
     * Pattern shared by the getters below: fetch through get(), cast, then return one value.
     */
    public static String getStringA() {
        return ((ProviderValues) INSTANCE.get()).getStringA();
    }

    public static long getLongB() {
        return ((ProviderValues) INSTANCE.get()).getLongB();
    }

    public static long getLongC() {
        return ((ProviderValues) INSTANCE.get()).getLongC();
    }

    public static long getLongD() {
        return ((ProviderValues) INSTANCE.get()).getLongD();
    }

    public static long getLongE() {
        return ((ProviderValues) INSTANCE.get()).getLongE();
    }

    public static long getLongF() {
        return ((ProviderValues) INSTANCE.get()).getLongF();
    }

    public static long getLongG() {
        return ((ProviderValues) INSTANCE.get()).getLongG();
    }

    public static long getLongH() {
        return ((ProviderValues) INSTANCE.get()).getLongH();
    }

    public static long getLongI() {
        return ((ProviderValues) INSTANCE.get()).getLongI();
    }

    public static long getLongJ() {
        return ((ProviderValues) INSTANCE.get()).getLongJ();
    }

    public static long getLongK() {
        return ((ProviderValues) INSTANCE.get()).getLongK();
    }

    public static long getLongL() {
        return ((ProviderValues) INSTANCE.get()).getLongL();
    }

    public static long getLongM() {
        return ((ProviderValues) INSTANCE.get()).getLongM();
    }

    public static long getLongN() {
        return ((ProviderValues) INSTANCE.get()).getLongN();
    }

    public static long getLongO() {
        return ((ProviderValues) INSTANCE.get()).getLongO();
    }

    public static long getLongP() {
        return ((ProviderValues) INSTANCE.get()).getLongP();
    }

    public static long getLongQ() {
        return ((ProviderValues) INSTANCE.get()).getLongQ();
    }

    public static long getLongR() {
        return ((ProviderValues) INSTANCE.get()).getLongR();
    }

    public static long getLongS() {
        return ((ProviderValues) INSTANCE.get()).getLongS();
    }

    public static long getLongT() {
        return ((ProviderValues) INSTANCE.get()).getLongT();
    }

    public static long getLongU() {
        return ((ProviderValues) INSTANCE.get()).getLongU();
    }

    public static long getLongV() {
        return ((ProviderValues) INSTANCE.get()).getLongV();
    }

    public static long getLongW() {
        return ((ProviderValues) INSTANCE.get()).getLongW();
    }

    public static long getLongX() {
        return ((ProviderValues) INSTANCE.get()).getLongX();
    }

    public static long getLongY() {
        return ((ProviderValues) INSTANCE.get()).getLongY();
    }

    public static long getLongZ() {
        return ((ProviderValues) INSTANCE.get()).getLongZ();
    }

    /**
     * Getters with doubled suffixes from here on follow the same single-call pattern as the ones
     * above.
     */
    public static long getLongAa() {
        return ((ProviderValues) INSTANCE.get()).getLongAa();
    }

    public static long getLongBb() {
        return ((ProviderValues) INSTANCE.get()).getLongBb();
    }

    public static long getLongCc() {
        return ((ProviderValues) INSTANCE.get()).getLongCc();
    }

    public static long getLongDd() {
        return ((ProviderValues) INSTANCE.get()).getLongDd();
    }

    public static long getLongEe() {
        return ((ProviderValues) INSTANCE.get()).getLongEe();
    }

    public static long getLongFf() {
        return ((ProviderValues) INSTANCE.get()).getLongFf();
    }

    public static long getLongGg() {
        return ((ProviderValues) INSTANCE.get()).getLongGg();
    }

    public static long getLongHh() {
        return ((ProviderValues) INSTANCE.get()).getLongHh();
    }

    public static long getLongIi() {
        return ((ProviderValues) INSTANCE.get()).getLongIi();
    }

    public static long getLongJj() {
        return ((ProviderValues) INSTANCE.get()).getLongJj();
    }

    public static long getLongKk() {
        return ((ProviderValues) INSTANCE.get()).getLongKk();
    }

    public static long getLongLl() {
        return ((ProviderValues) INSTANCE.get()).getLongLl();
    }

    public static long getLongMm() {
        return ((ProviderValues) INSTANCE.get()).getLongMm();
    }

    public static long getLongNn() {
        return ((ProviderValues) INSTANCE.get()).getLongNn();
    }

    public static long getLongOo() {
        return ((ProviderValues) INSTANCE.get()).getLongOo();
    }

    /**
     * The String getters return the value exactly as ProviderValues gives it, with no null check
     * or default here.
     */
    public static String getStringP() {
        return ((ProviderValues) INSTANCE.get()).getStringP();
    }

    public static String getStringQ() {
        return ((ProviderValues) INSTANCE.get()).getStringQ();
    }

    public static String getStringR() {
        return ((ProviderValues) INSTANCE.get()).getStringR();
    }

    public static String getStringS() {
        return ((ProviderValues) INSTANCE.get()).getStringS();
    }

    public static String getStringT() {
        return ((ProviderValues) INSTANCE.get()).getStringT();
    }

    public static String getStringU() {
        return ((ProviderValues) INSTANCE.get()).getStringU();
    }

    public static String getStringV() {
        return ((ProviderValues) INSTANCE.get()).getStringV();
    }

    public static String getStringW() {
        return ((ProviderValues) INSTANCE.get()).getStringW();
    }

    public static String getStringX() {
        return ((ProviderValues) INSTANCE.get()).getStringX();
    }

    public static String getStringY() {
        return ((ProviderValues) INSTANCE.get()).getStringY();
    }

    public static String getStringZ() {
        return ((ProviderValues) INSTANCE.get()).getStringZ();
    }

    @Override
    public final Object get() {
        // The cast throws ClassCastException if the provider returns anything other than
        // ProviderValues, and every static getter reaches this cast first.
        return (ProviderValues) this.provider.get();
    }
}
