package app.util

/**
 * The next service-alive dialog to show: the battery whitelist tutorial, or customer service.
 */
enum class ServiceAliveGuide {
    ToTutorial,
    ToCS,
}
