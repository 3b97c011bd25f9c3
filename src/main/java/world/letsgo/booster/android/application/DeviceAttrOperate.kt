package world.letsgo.booster.android.application

/**
 * Device attributes reported to POST app36/device/attr: the Google install referrer, the
 * AppsFlyer attribution and the app's own campaign value. Written here with the parts the data
 * layer uses (the content sent and the kinds of attribute).
 */
class DeviceAttrOperate {

    /** The kinds of attribute that are reported. */
    enum class AttrType {
        GOOGLE_ATTR,
        AF_ATTR,
        SELF_ATTR,
    }

    /**
     * One attribute upload: the Google referrer JSON (inviterParam), the AppsFlyer JSON (afAttr),
     * the category sent as "c", and the app's own value. Absent parts stay null and are not sent.
     */
    class AttrContent(
        inviterParam: String? = null,
        afAttr: String? = null,
        category: String? = null,
        selfValue: String? = null,
    ) {
        private val googleJson = inviterParam
        private val afJson = afAttr
        private val categoryValue = category
        private val self = selfValue

        fun getCategory(): String? = categoryValue

        fun getGoogleJson(): String? = googleJson

        fun getAfJson(): String? = afJson

        fun getSelfValue(): String? = self
    }
}
