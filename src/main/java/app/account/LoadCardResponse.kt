package app.account

/** Result of removing a saved card (DELETE app36/services/card/{id}). */
class LoadCardResponse(val removed: Boolean)
