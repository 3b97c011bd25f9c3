/*
 * Pushes account and device details to Intercom each time an account result arrives. It builds
 * UserAttributes and logs in an identified user keyed by the application's gid, running on
 * whichever thread delivers the result.
 */
package app.core2

import app.core.AppVersion
import app.core.DeviceInfo
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration
import io.reactivex.functions.Consumer
import app.usecase.AccountUseCase
import world.letsgo.booster.android.application.LetsApplication
import world.letsgo.booster.android.data.bean.Account

object IntercomAttributeConsumer : Consumer<AccountUseCase.AccountResult> {
    override fun accept(response: AccountUseCase.AccountResult) {
        updateIntercomAttributes(response)
    }

    private fun updateIntercomAttributes(response: AccountUseCase.AccountResult) {
        val account = Account()
        // Language joins the locale language and country with a dash, so "en" and "US" give
        // "en-US" and an empty country gives "en-". Package Name is "play" for a Play build and
        // "home" otherwise.
        val userAttributes = UserAttributes.Builder()
            .withName(response.account.name)
            .withCustomAttribute("OS", "Android")
            .withCustomAttribute("Brand", DeviceInfo.getBrand())
            .withCustomAttribute("Client Version", AppVersion.getVersionName(LetsApplication.instance))
            .withCustomAttribute("User Level", account.getUserCurrentLevel())
            .withCustomAttribute("Country", DeviceInfo.getCountryCode())
            .withCustomAttribute(
                "Language",
                "${DeviceInfo.getLocale().language}-${DeviceInfo.getLocale().country}"
            )
            .withCustomAttribute("Purchase", response.account.purchased)
            .withCustomAttribute("Expire AT", response.account.endDate)
            .withCustomAttribute(
                "Package Name",
                if (LetsApplication.instance.isPlayBuild()) {
                    "play"
                } else {
                    "home"
                }
            )
            .build()
        // Every emitted result repeats the login with the current attributes.
        val registration: Registration = Registration.create()
            .withUserId(LetsApplication.instance.gid.toString())
            .withUserAttributes(userAttributes)

        Intercom.client().loginIdentifiedUser(registration)
    }
}
