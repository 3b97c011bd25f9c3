package app.home

import Jb.d_2
import Jb.e_2
import Jb.g_2
import android.app.Activity
import app.notification.ProxyServiceManager
import cc.a_2
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import kotlin.Pair
import world.letsgo.booster.android.application.LetsApplication

/**
 * 评分帮助类
 *
 */
class ReviewHelper {

    // 构建评论流
    fun createReviewFlow(activity: Activity): d_2<Boolean> =
        requestReviewInfoSource()
            .o(ReviewLauncher(activity)) // 自定义映射逻辑

            // 指定订阅所在的线程
            .I(a_2.c())

    /**
     * 获取 ReviewInfo
     */
    private fun requestReviewInfoSource(): d_2<Pair<ReviewManager, ReviewInfo>> {
        // The manager is created from the application instance rather than an activity, because
        // the activity is needed only at launch.
        return d_2.d { emitter: e_2<Pair<ReviewManager, ReviewInfo>> ->
            val reviewManager = ReviewManagerFactory.create(LetsApplication.instance)
            // When n() is true, the manager and result go to b as a pair. Otherwise any exception
            // goes to onError. a() is called in both branches.
            reviewManager.requestReviewFlow().addOnCompleteListener { request: Task<ReviewInfo> ->
                    if (request.n()) {
                        // We can get the ReviewInfo object
                        emitter.b(Pair(reviewManager, request.result))
                        emitter.a()
                    } else {
                        // There was some problem, continue regardless of the result.
                        request.exception?.let { emitter.onError(it) }
                        emitter.a()
                    }
                }
        }
    }

    /**
     * 调起评分窗口, 并且返回是否成功
     */
    private class ReviewLauncher(private val activity: Activity) : Mb.d_2<Pair<ReviewManager, ReviewInfo>, g_2<Boolean>> {


        override fun apply(pair: Pair<ReviewManager, ReviewInfo>): g_2<Boolean> {
            return buildReviewFlow(pair)
        }

        /**
         * 创建事件源，用于调起评分窗口
         */
        private fun buildReviewFlow(it: Pair<ReviewManager, ReviewInfo>): g_2<Boolean> {

            return d_2.d { emitter: e_2<Boolean> ->

                fun launchReview(pair: Pair<ReviewManager, ReviewInfo>, activity: Activity, emitter: e_2<Boolean>) {
                    // 判断复购评分是否还未展示
                    val canRequestReview = LetsApplication.kv.getBoolean("repeat_purchased", false)
                    // The flag is checked here and cleared below, so each time it is set the
                    // launch can happen at most once. A later chain finds false and ends with an
                    // error.
                    if (!canRequestReview) {
                        emitter.onError(Exception("The Google Review have been shown"))
                        emitter.a()
                        return ;
                    }
                    // 设置为复购Review已经进行展示
                    LetsApplication.kv.putBoolean("repeat_purchased", false)
                    // The flag was already cleared before this launch, so a launch that fails
                    // still uses it up.
                    val flow = pair.first.launchReviewFlow(activity, pair.second)
                    flow.addOnCompleteListener { result: Task<Void?> ->
                        if (result.n()) {
                            emitter.b(true)
                        } else {
                            // There was some problem, continue regardless of the result.
                            result.exception?.let { emitter.onError(it) }
                        }
                        emitter.a()
                    }
                }

                launchReview(it, activity, emitter)
            }
        }
    }

    // 判断是否进入需要评分
    fun isRepeatPurchaseReviewDue(): Boolean {
        val config = ProxyServiceManager.getInstance().currentConfig()
        // Both conditions must hold: status 2 on the current proxy config and the stored flag. If
        // either is missing, the method returns false.
        if (config.status() == 2) {
            if (LetsApplication.kv.getBoolean("repeat_purchased", false)) {
                return true
            }
        }
        return false
    }
}
