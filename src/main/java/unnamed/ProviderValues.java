/*
 * Declares read-only accessors and nothing else: one String getter, forty long getters, then
 * eleven more String getters. Each is abstract, so an implementing class decides how every value
 * is produced, and callers can only read through it.
 */
package unnamed;

/**
 * The values ProviderHolder hands out, one getter each.
 */
public interface ProviderValues {
    String getStringA();

    /**
     * The long getters run from here through getLongOo in one unbroken letter sequence, so adding
     * one means every implementation must supply it too.
     */
    long getLongB();

    long getLongC();

    long getLongD();

    long getLongE();

    long getLongF();

    long getLongG();

    long getLongH();

    long getLongI();

    long getLongJ();

    long getLongK();

    long getLongL();

    long getLongM();

    long getLongN();

    long getLongO();

    long getLongP();

    long getLongQ();

    long getLongR();

    long getLongS();

    long getLongT();

    long getLongU();

    long getLongV();

    long getLongW();

    long getLongX();

    long getLongY();

    long getLongZ();

    long getLongAa();

    long getLongBb();

    long getLongCc();

    long getLongDd();

    long getLongEe();

    long getLongFf();

    long getLongGg();

    long getLongHh();

    long getLongIi();

    long getLongJj();

    long getLongKk();

    long getLongLl();

    long getLongMm();

    long getLongNn();

    long getLongOo();

    String getStringP();

    String getStringQ();

    String getStringR();

    String getStringS();

    String getStringT();

    String getStringU();

    String getStringV();

    String getStringW();

    String getStringX();

    String getStringY();

    String getStringZ();
}
