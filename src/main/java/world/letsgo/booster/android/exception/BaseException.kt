package world.letsgo.booster.android.exception

/**
 * 基础异常类
 */
public open class BaseException(public open val code: Int, message: String?) : Exception(message)
