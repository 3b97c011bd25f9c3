package app.util

import java.util.Locale

/**
 * Checks a country code before it is sent: two letters that name an ISO 3166 country.
 */
class CountryChecker {

    fun isValid(countryCode: String?): Boolean {
        if (countryCode == null || countryCode.length != 2) return false
        return Locale.getISOCountries().contains(countryCode.uppercase(Locale.ROOT))
    }
}
