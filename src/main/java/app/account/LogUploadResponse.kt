package app.account

/** Reply to a log upload (POST app36/app/log or app36/app/log/auto): the body's status. */
class LogUploadResponse(val status: Int)
