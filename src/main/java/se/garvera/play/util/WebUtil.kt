/*
 * Returns web addresses for the orchestra, its privacy policy, tickets, FAQ and social media
 * accounts, chosen by comparing BuildConfig.FLAVOR with each Brand's flavor string. Several
 * addresses also depend on the device locale through AppUtils, giving a local-language page when
 * the locale matches and an English page otherwise. Every method returns an empty string for
 * flavors it has no address for, so empty is the only sign that a link is absent. The functions
 * sit in a companion object with @JvmStatic so both Kotlin and Java call them on WebUtil itself,
 * without an instance.
 */
package se.garvera.play.util

import com.hko.screen.BuildConfig
import se.garvera.play.app.Brand

/**
 * Utility class with some hard-coded urls
 */
class WebUtil {

    /**
     * Holds no state; each call re-reads the build flavor and asks AppUtils for the locale.
     */
    companion object {

        /**
         * Covers GSO and KHPLAY with a Swedish-locale switch, HKO with a Finnish-locale switch,
         * and KSO and BPL with one address each; LAHTI and any other flavor fall through the when
         * to the empty string.
         */
        @JvmStatic
        fun privacyPolicyUrl(): String {
            when (BuildConfig.FLAVOR) {
                Brand.GSO.flavor -> if (AppUtils.isLocaleSweden()) {
                    return "https://www.garvera.se/info/personuppgifter"
                } else {
                    return "https://www.garvera.se/en/personal-data"
                }
                Brand.KSO.flavor -> return "https://www.kilden.com/personvernerklaering"
                Brand.BPL.flavor -> return "https://harmonien.no/personvernerklaering/"
                Brand.KHPLAY.flavor -> if (AppUtils.isLocaleSweden()) {
                    return "https://www.konserthuset.se/ditt-besok/biljetter/personuppgiftspolicy/"
                } else {
                    return "https://www.konserthuset.se/en/your-visit/tickets/data-privacy-policy/"
                }
                Brand.HKO.flavor -> if (AppUtils.isLocaleFinland()) {
                    return "https://helsinginkaupunginorkesteri.fi/fi/tietosuojakaytanto"
                } else {
                    return "https://helsinginkaupunginorkesteri.fi/en/privacy-policy"
                }
            }

            // Reached only when no branch matched, since every branch returns.
            return ""
        }


        /**
         * Only GSO and KHPLAY have ticket pages, each in a Swedish and an English variant; every
         * other flavor gets an empty string.
         */
        @JvmStatic
        fun buyTicketUrl(): String {
            when (BuildConfig.FLAVOR) {
                Brand.GSO.flavor -> if (AppUtils.isLocaleSweden()) {
                    return "http://www.garvera.se/sv/events/Konserter"
                } else {
                    return "https://www.garvera.se/en/programme/concerts/"
                }
                Brand.KHPLAY.flavor -> if (AppUtils.isLocaleSweden()) {
                    return "https://www.konserthuset.se/program-och-biljetter/kalender/"
                } else {
                    return "https://www.konserthuset.se/en/programme/calendar/"
                }
            }

            return ""

        }

        /**
         * Written as a chain of independent ifs rather than a when; since FLAVOR is a single
         * value, at most one block returns. All six brands are covered: GSO and KHPLAY switch on a
         * Swedish locale, KSO and BPL on a Norwegian one, HKO and LAHTI on a Finnish one.
         */
        @JvmStatic
        fun orchestraUrl(): String {
            if (Brand.GSO.flavor == BuildConfig.FLAVOR) {
                if (AppUtils.isLocaleSweden()) {
                    return "https://www.garvera.se"
                } else {
                    return "https://www.garvera.se/en/gothenburg-symphony-orchestra/orkestern/"
                }
            }

            if (Brand.KSO.flavor == BuildConfig.FLAVOR) {
                if (AppUtils.isLocaleNorway()) {
                    return "https://www.kilden.com/kristiansand-symfoniorkester/"
                } else {
                    return "https://www.kilden.com/kristiansand-symfoniorkester/?lang=en"
                }
            }

            if (Brand.BPL.flavor == BuildConfig.FLAVOR) {
                if (AppUtils.isLocaleNorway()) {
                    return "https://harmonien.no"
                } else {
                    return "https://harmonien.no/english/"
                }
            }

            if (Brand.KHPLAY.flavor == BuildConfig.FLAVOR) {
                if (AppUtils.isLocaleSweden()) {
                    return "https://www.konserthuset.se/kungliga-filharmonikerna/"
                } else {
                    return "https://www.konserthuset.se/en/royal-stockholm-philharmonic-orchestra/"
                }
            }

            if (Brand.HKO.flavor == BuildConfig.FLAVOR) {
                if (AppUtils.isLocaleFinland()) {
                    return "https://helsinginkaupunginorkesteri.fi/fi"
                } else {
                    return "https://helsinginkaupunginorkesteri.fi/en"
                }
            }

            if (Brand.LAHTI.flavor == BuildConfig.FLAVOR) {
                if (AppUtils.isLocaleFinland()) {
                    return "https://www.sinfonialahti.fi/orkesteri/"
                } else {
                    return "https://www.sinfonialahti.fi/orchestra/?lang=en"
                }
            }

            // Reached for a flavor outside the six brands checked above.
            return ""
        }

        /**
         * Each of the six brands has a Facebook page here, with no locale variant.
         */
        @JvmStatic
        fun facebookUrl(): String {
            if (Brand.GSO.flavor == BuildConfig.FLAVOR) {
                return "https://www.facebook.com/GSOPlay"
            }

            if (Brand.KSO.flavor == BuildConfig.FLAVOR) {
                return "https://www.facebook.com/krs.symf"
            }

            if (Brand.BPL.flavor == BuildConfig.FLAVOR) {
                return "https://www.facebook.com/MusikkselskapetHarmonien/"
            }

            if (Brand.KHPLAY.flavor == BuildConfig.FLAVOR) {
                return "https://www.facebook.com/kungligafilharmonikerna/"
            }

            if (Brand.HKO.flavor == BuildConfig.FLAVOR) {
                return "https://www.facebook.com/helsinkiphilharmonic"
            }

            if (Brand.LAHTI.flavor == BuildConfig.FLAVOR) {
                return "https://www.facebook.com/lahtisymphony"
            }

            return ""
        }

        /**
         * Only GSO, KSO, BPL and LAHTI have Twitter accounts here; KHPLAY and HKO return an empty
         * string.
         */
        @JvmStatic
        fun twitterUrl(): String {
            if (Brand.GSO.flavor == BuildConfig.FLAVOR) {
                return "https://twitter.com/gbgsymfoniker"
            }

            if (Brand.KSO.flavor == BuildConfig.FLAVOR) {
                return "https://twitter.com/kildenkrs"
            }

            if (Brand.BPL.flavor == BuildConfig.FLAVOR) {
                return "https://twitter.com/bergenfilharmon"
            }

            if (Brand.LAHTI.flavor == BuildConfig.FLAVOR) {
                return "https://twitter.com/lahtisymphony"
            }

            return ""
        }

        /**
         * YouTube channels exist here only for GSO, KHPLAY and HKO.
         */
        @JvmStatic
        fun youtubeUrl(): String {
            if (Brand.GSO.flavor == BuildConfig.FLAVOR) {
                return "https://www.youtube.com/channel/UCfa7htPRS-5gAo2vt1smzTQ"
            }

            if (Brand.KHPLAY.flavor == BuildConfig.FLAVOR) {
                return "https://www.youtube.com/user/RoyalStockholmPhil"
            }

            if (Brand.HKO.flavor == BuildConfig.FLAVOR) {
                return "https://www.youtube.com/user/HelsinkiPhilharmonic"
            }

            return ""
        }

        /**
         * Instagram accounts exist for KSO, KHPLAY, HKO and LAHTI; GSO and BPL return an empty
         * string.
         */
        @JvmStatic
        fun instagramUrl(): String {
            if (Brand.KSO.flavor == BuildConfig.FLAVOR) {
                return "https://www.instagram.com/kildenkrs"
            }

            if (Brand.KHPLAY.flavor == BuildConfig.FLAVOR) {
                return "https://www.instagram.com/kungligafilharmonikerna"
            }

            if (Brand.HKO.flavor == BuildConfig.FLAVOR) {
                return "https://www.instagram.com/helsinkiphilharmonic"
            }

            if (Brand.LAHTI.flavor == BuildConfig.FLAVOR) {
                return "https://www.instagram.com/sinfonialahti/"
            }

            return ""
        }

        /**
         * Only GSO has an FAQ page, in Swedish or English by locale; all other flavors return an
         * empty string.
         */
        @JvmStatic
        fun commonQuestionsUrl(): String {
            if (Brand.GSO.flavor == BuildConfig.FLAVOR) {
                if (AppUtils.isLocaleSweden()) {
                    return "https://www.garvera.se/gsoplay/om-gsoplay/faq/"
                } else {
                    return "https://www.garvera.se/en/gsoplay/about-gsoplay/faq/"
                }
            }

            return ""
        }
    }
}
