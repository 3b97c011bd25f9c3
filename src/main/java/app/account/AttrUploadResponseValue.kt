package app.account

/** Reply to POST app36/device/attr; the body carries nothing the caller reads. */
class AttrUploadResponseValue
