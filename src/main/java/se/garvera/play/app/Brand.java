package se.garvera.play.app;

import com.hko.screen.BuildConfig;

/**
 * The orchestras the app is built for, each by its build flavor.
 */
public enum Brand {
    /**
     * Each flavor string must equal a build flavor name, as BuildConfig.FLAVOR holds ("hko").
     */
    HKO("hko"),
    GSO("gso"),
    BPL("bpl"),
    KHPLAY("khplay"),
    KSO("kso"),
    LAHTI("lahti");

    /** The flavor of this build. */
    public static final String appBrand = BuildConfig.FLAVOR;

    public final String flavor;

    Brand(String flavor) {
        this.flavor = flavor;
    }
}
