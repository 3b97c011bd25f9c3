package app.account

/** The notice list body as the server sent it (JSON text). */
class NotifyResponse(val notifyData: String)
