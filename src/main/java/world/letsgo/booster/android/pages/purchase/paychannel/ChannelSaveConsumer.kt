package world.letsgo.booster.android.pages.purchase.paychannel

import io.reactivex.rxjava3.functions.Consumer
import world.letsgo.booster.android.application.LetsApplication
import app.usecase.CardUseCase

class ChannelSaveConsumer(
    private val channel: String, private val fragment: PayChannelFragment,
    private val channelCount: Int,
    private val checked: Boolean
) : Consumer<CardUseCase.ResponseValues> {
    override fun accept(response: CardUseCase.ResponseValues) {
        clearLastChannel(response);
    }

    /**
     * Forgets the last used pay channel if it is this channel, then updates the channel view.
     *
     * @param response The response values of the operation (unused).
     */
    fun clearLastChannel(response: CardUseCase.ResponseValues) {
        // With no stored channel the value is null, which never equals the channel, so nothing is
        // removed.
        val lastChannel = LetsApplication.kv.getString("user_last_use_pay_channel", null)
        // The match ignores case.
        if (lastChannel.equals(channel, ignoreCase = true)) {
            LetsApplication.kv.remove("user_last_use_pay_channel")
        }
        // The view updates whether or not the key was removed.
        PayChannelFragment.updateChannelView(fragment,channelCount,checked)
    }
}
