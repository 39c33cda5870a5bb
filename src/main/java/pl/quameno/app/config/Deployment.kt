/*
 * Two deployment targets: a local test setup and production.
 */
package pl.quameno.app.config

enum class Deployment {
    LOCAL_TEST,
    PRODUCTION
}
