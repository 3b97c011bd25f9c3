package world.letsgo.booster.android.application

import app.log.Logger2
import app.usecase.DeviceAttrUploader
import io.reactivex.Observable
import org.json.JSONObject

/**
 * Device attributes reported to POST app36/device/attr: the Google install referrer, the
 * AppsFlyer attribution and the app's own campaign value. Written here with the parts the data
 * layer uses (the content sent and the kinds of attribute).
 */
class DeviceAttrOperate {

    /**
     * Keeps the attribute until it is uploaded: the Google or AppsFlyer JSON, or the app's own
     * value, one per kind. An AppsFlyer attribution also sets the install source: its campaign
     * when it is non-organic, "organic" otherwise.
     */
    fun saveAttr(content: AttrContent, type: AttrType) {
        val value = when (type) {
            AttrType.GOOGLE_ATTR -> content.getGoogleJson()
            AttrType.AF_ATTR -> content.getAfJson()
            AttrType.SELF_ATTR -> content.getSelfValue()
        } ?: return
        LetsApplication.kv.encode(KEY_ATTR + type.name, value)
        if (type == AttrType.AF_ATTR) {
            val af = JSONObject(value)
            val source = if (af.optString("af_status").contains("Non-organic", true)) af.optString("campaign") else "organic"
            LetsApplication.kv.encode(KEY_INSTALL_SOURCE, source)
        }
        Logger2.log("DeviceAttrOperate", "Save Attr ${type.name}")
    }

    /** The source the last AppsFlyer attribution gave, or null before any. */
    fun getInstallSource(): String? = LetsApplication.kv.decodeString(KEY_INSTALL_SOURCE, null)

    /** Saves the attribute and uploads everything saved. */
    fun report(content: AttrContent, type: AttrType) = uploadContent(content, type)

    /** Uploads the saved attributes. */
    fun report() = upload()

    /** True once the Google install referrer has been uploaded. */
    fun hasReported(): Boolean = LetsApplication.kv.decodeBool(KEY_UPLOADED + AttrType.GOOGLE_ATTR.name, false)

    /** True once the app's own value (the ad campaign) has been uploaded. */
    fun hadUploaded(): Boolean = LetsApplication.kv.decodeBool(KEY_UPLOADED + AttrType.SELF_ATTR.name, false)

    fun uploadContent(content: AttrContent, type: AttrType) {
        saveAttr(content, type)
        upload()
    }

    /**
     * Sends every saved attribute, one request each (POST app36/device/attr) with its kind as the
     * category. Each one the server takes is removed and marked uploaded; an error ends the run
     * (AttrUploadErrorHandler). Nothing starts while a run is going on.
     */
    fun upload() {
        if (uploading) return
        val contents = AttrType.values().mapNotNull { type ->
            LetsApplication.kv.decodeString(KEY_ATTR + type.name, null)?.let { value ->
                when (type) {
                    AttrType.GOOGLE_ATTR -> AttrContent(inviterParam = value, category = type.name)
                    AttrType.AF_ATTR -> AttrContent(afAttr = value, category = type.name)
                    AttrType.SELF_ATTR -> AttrContent(category = type.name, selfValue = value)
                }
            }
        }
        if (contents.isEmpty()) return
        setUploading(true)
        Observable.fromIterable(contents)
            .flatMap(AttrContentMapper)
            .subscribe({ result: DeviceAttrUploader.DeviceAttrResult ->
                val type = result.attr.getCategory().orEmpty()
                Logger2.log("DeviceAttrOperate", "AttrApi Upload Result,Success=$type")
                LetsApplication.kv.remove(KEY_ATTR + type)
                LetsApplication.kv.encode(KEY_UPLOADED + type, true)
            }, AttrUploadErrorHandler::accept, { setUploading(false) })
    }

    companion object {
        private const val KEY_ATTR = "DeviceAttr_"
        private const val KEY_UPLOADED = "DeviceAttrUploaded_"
        private const val KEY_INSTALL_SOURCE = "DeviceAttrInstallSource"

        @Volatile
        private var uploading = false

        fun setUploading(uploading: Boolean) {
            this.uploading = uploading
        }
    }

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
